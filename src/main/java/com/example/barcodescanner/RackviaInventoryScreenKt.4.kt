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
    if (state.isExtraDialogOpen) {
        // Tapping outside and the cancel button both call cancelExtra, so both ways of closing
        // behave the same.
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
                    // The barcode text present at the moment of picking is what gets linked, so
                    // the code should be entered before choosing an item.
                    ItemDropdownField(
                        label = "Produkto kodas iš plano",
                        placeholder = "Ieškokite pagal kodą ar varnelę",
                        value = state.extraItemInput,
                        // Picking an item links it to the barcode being entered
                        onValueChange = { item -> state.chooseMappingItem(state.extraBarcodeInput, item) },
                        items = state.dropdownItems,
                        selectedLabel = state.selectedDropdownLabel,
                    )
                    // Renders nothing when dialogError is blank, so the dialog keeps its layout
                    // with no error.
                    InvDialogError(state)
                }
            },
        )
    }

    // This dialog depends only on extraConflictMessage, not on isExtraDialogOpen, so it can appear
    // alongside the add dialog and stays until the message is cleared.
    state.extraConflictMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { state.cancelExtraConflict() },
            confirmButton = {
                // Saving again with force = true overrides the conflict
                Button(
                    onClick = { state.saveExtra(true) },
                    enabled = state.canContinue,
                ) {
                    Text("Perrašyti")
                }
            },
            dismissButton = {
                TextButton(onClick = { state.cancelExtraConflict() }) {
                    Text("Atšaukti")
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(message)
                    // Shows the same item input as the add dialog, trimmed, so the number being
                    // overwritten matches what was typed without stray spaces.
                    Text("Prekės Nr.: " + state.extraItemInput.trim())
                }
            },
        )
    }
}

@Composable
private fun InvDialogError(state: RackviaInventoryUiState) {
    if (state.dialogError.isNotBlank()) {
        Text(
            text = state.dialogError,
            color = INV_RED,
        )
    }
}

// Shown only when the host provides a camera request callback
@Composable
private fun InvCameraButton(state: RackviaInventoryUiState) {
    val onCameraRequest = state.onCameraRequest ?: return
    // Uses the same canContinue flag as the save buttons and always requests the ITEM target.
    OutlinedButton(
        onClick = { onCameraRequest(InvCameraTarget.ITEM) },
        enabled = state.canContinue,
    ) {
        Icon(Icons.Outlined.CameraAlt, contentDescription = null, modifier = Modifier.size(22.dp))
    }
}
