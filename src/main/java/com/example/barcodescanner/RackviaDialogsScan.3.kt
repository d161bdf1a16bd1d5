package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RackviaScreenState.CheckProductInfoDialog() {
    // The dialog exists only while the flag is true; every close path sets it false.
    if (!checkProductInfoDialog) return
    AlertDialog(
        onDismissRequest = { checkProductInfoDialog = false },
        confirmButton = {
            Button(onClick = { checkProductInfoDialog = false }) { Text("Supratau") }
        },
        title = { Text(checkProductInfoTitle) },
        text = { Text(checkProductInfoText) }
    )
}

@Composable
fun RackviaScreenState.InventoryZoneDialog() {
    if (!inventoryZoneDialog) return
    AlertDialog(
        onDismissRequest = { inventoryZoneDialog = false },
        confirmButton = {
            Button(
                onClick = {
                    val zone = inventoryZoneText.trim()
                    if (zone.isBlank()) {
                        // Whitespace-only input such as "  " trims to empty and is rejected here;
                        // accepted zones are stored trimmed.
                        inventoryZoneError = "Įveskite zoną"
                        // return@Button leaves only the click lambda, so the dialog stays open
                        // with the error shown and the saved zone unchanged.
                        return@Button
                    }
                    inventoryZone = zone
                    inventoryZoneDialog = false
                    prefs.edit().putString("inventoryZone", inventoryZone).apply()
                    status = "Aktyvi zona: $inventoryZone"
                    playSuccessFeedback(context)
                }
            ) {
                Text("Išsaugoti")
            }
        },
        dismissButton = {
            TextButton(onClick = { inventoryZoneDialog = false }) {
                // Cancelling closes without touching inventoryZone or prefs; the typed text stays
                // in inventoryZoneText for the next opening.
                Text("Atšaukti")
            }
        },
        title = { Text("Nurodykite inventorizacijos zoną") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Įveskite arba nuskenuokite zoną, pvz. 1A2.")
                Spacer(Modifier.height(8.dp))
                // Each edit clears the error, so the red outline and message disappear until the
                // next failed save.
                OutlinedTextField(
                    value = inventoryZoneText,
                    onValueChange = {
                        inventoryZoneText = it
                        inventoryZoneError = ""
                    },
                    singleLine = true,
                    isError = inventoryZoneError.isNotBlank(),
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD
                )
                if (inventoryZoneError.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(inventoryZoneError, color = Color.Red)
                }
            }
        }
    )
}
