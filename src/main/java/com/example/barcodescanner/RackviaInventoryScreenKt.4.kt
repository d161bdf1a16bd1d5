/*
 * Renders the dialog for adding an extra inventory entry, driven entirely by a
 * RackviaInventoryUiState. It is composed only while the state's isExtraDialogOpen flag is set.
 * Each input reads its value from the state and writes edits straight back, so the state is the
 * single source of truth and recomposition redraws the fields. Saving and cancelling are handed to
 * the state's saveExtra and cancelExtra.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val INV_RED = Color(0xFFC62828)

@Composable
private fun InventoryI5Dialogs(state: RackviaInventoryUiState) {
    // When the flag is false nothing is composed, so the dialog leaves the composition instead of
    // being hidden.
    if (state.isExtraDialogOpen) {
        // A back press or outside tap calls the same cancelExtra as the cancel button.
        AlertDialog(
            onDismissRequest = { state.cancelExtra() },
            confirmButton = {
                Button(
                    onClick = { state.saveExtra() },
                    enabled = state.canContinue,
                ) {
                    Text("Pridėti")
                }
            },
            dismissButton = {
                TextButton(onClick = { state.cancelExtra() }) {
                    Text("Atšaukti")
                }
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = state.extraBarcodeInput,
                        onValueChange = { state.extraBarcodeInput = it },
                        label = { Text("Kodas arba QR kodas") },
                        keyboardActions = KeyboardActions(onDone = { state.saveExtra() }),
                    )
                    OutlinedTextField(
                        value = state.extraQtyInput,
                        onValueChange = { state.extraQtyInput = it },
                        label = { Text("Kiekis") },
                    )
                    // The options and displayed label come from state. Choosing an item passes
                    // along whatever barcode text is in the first field at that moment.
                    ItemDropdownField(
                        label = "Produkto kodas iš plano",
                        placeholder = "Ieškokite pagal kodą ar varnelę",
                        value = state.extraItemInput,
                        // Picking an item links it to the barcode being entered
                        onValueChange = { item -> state.chooseMappingItem(state.extraBarcodeInput, item) },
                        items = state.dropdownItems,
                        selectedLabel = state.selectedDropdownLabel,
                    )
                    // Error output is drawn from the same state, below the inputs.
                    InvDialogError(state)
                }
            },
        )
    }
}
