package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RackviaScreenState.InventoryWrongZoneDialog() {
    // Every exit path clears both the flag and the index, so the next opening starts without a
    // stale selection.
    if (!inventoryWrongZoneDialog) {
        return
    }

    val index = inventoryWrongZoneIndex
    // getOrNull turns a null or out-of-range index into a null product, so the dialog shows its
    // not-found text instead of throwing.
    val product = index?.let { products.getOrNull(it) }

    // Tapping outside behaves like NE: both clear the flag and the index and set the same status,
    // so nothing is counted.
    AlertDialog(
        onDismissRequest = {
            inventoryWrongZoneDialog = false
            inventoryWrongZoneIndex = null
            status = "Neužskaityta"
        },
        title = { Text("InventorizacijA!") },
        text = {
            val activeZone = inventoryZone
                .ifBlank { "-" }
            Text(
                if (product == null) {
                    "Prekė nerasta."
                } else {
                    "Aktyvi zona: $activeZone\n" +
                        "Prekės vieta: ${product.vieta}\n" +
                        "Prekės Nr.: ${product.prekesNr}\n\n" +
                        "Ar užskaityti vis tiek?"
                }
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val selectedIndex = inventoryWrongZoneIndex
                    inventoryWrongZoneDialog = false
                    inventoryWrongZoneIndex = null

                    if (selectedIndex != null) {
                        // The index is read before the state is cleared, since clearing sets
                        // inventoryWrongZoneIndex to null and would skip the add.
                        addInventoryQty(this, selectedIndex, 100L)
                    }
                }
            ) {
                Text("TAIP")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    inventoryWrongZoneDialog = false
                    inventoryWrongZoneIndex = null
                    status = "Neužskaityta"
                }
            ) {
                Text("NE")
            }
        }
    )
}

@Composable
fun RackviaScreenState.ManualSearchDialog() {
    // Dismissing outside the buttons closes the dialog and records a cancelled-search status.
    if (manualSearchDialog) {
        AlertDialog(
            onDismissRequest = {
                manualSearchDialog = false
                status = "Rankinė paieška atšaukta"
            },

            confirmButton = {
                manualSearchConfirm(this@ManualSearchDialog)
            },

            dismissButton = {
                manualSearchDismiss(this@ManualSearchDialog)
            },

            title = {
                Text(
                    text = if (manualBarcode.isBlank())
                        "Prekės paieška"
                    else
                        "Barkodas nerastas"
                )
            },

            text = {
                Column {

                    Text("Įveskite prekės numerį arba jo dalį:")

                    Spacer(Modifier.height(8.dp))

                    OutlinedTextField(
                        value = manualSearchText,
                        onValueChange = { manualSearchTextChanged(this@ManualSearchDialog, it) },
                        singleLine = true,
                        keyboardOptions = RACKVIA_TEXT_KEYBOARD
                    )

                    // The extra action is offered only in this work mode.
                    if (workMode == "SUTIKRINIMAS") {
                        Spacer(Modifier.height(8.dp))

                        TextButton(
                            onClick = { manualSearchSutikrinimasAction(this@ManualSearchDialog) }
                        ) {
                        }
                    }
                }
            }
        )
    }
}
