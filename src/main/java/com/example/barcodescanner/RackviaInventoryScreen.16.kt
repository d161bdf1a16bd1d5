package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val INV_RED = Color(0xFFC62828)
private val INV_MUTED = Color(0xFF536173)

// Move confirmation dialog; the destination scan field is only shown when a scan is required.
@Composable
private fun RackviaInvMoveConfirmDialog(state: RackviaInventoryUiState, task: InvTransferTask) {
    // When no destination scan is required, the dialog has no confirm button, so the only action
    // is "Grįžti" or dismissing, which both cancel.
    val scanDestination = rackviaInvMoveRequiresDestinationScan(task)
    AlertDialog(
        onDismissRequest = { state.cancelMoveConfirm() },
        confirmButton = {
            if (scanDestination) {
                Button(onClick = { state.submitMoveConfirm() }) {
                    Text("Patvirtinti")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { state.cancelMoveConfirm() }) {
                Text("Grįžti")
            }
        },
        title = { Text("Perkelimo patvirtinimas") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Prekė: ${task.itemNo}", fontWeight = FontWeight.Bold)
                Text("FAKTINĖ VIETA: ${task.fromLocation}")
                Text("CSV VIETA: ${task.toLocation}")
                Text(
                    "Perkelti: ${rackviaFormatQuantity(task.qty)}",
                    fontWeight = FontWeight.Bold,
                )
                // The note turns red exactly when no scan field is shown, so it stands out when
                // the move cannot be confirmed here.
                Text(
                    rackviaInvMoveDestinationNote(task),
                    color = if (scanDestination) INV_MUTED else INV_RED,
                )
                if (scanDestination) {
                    Text("Nuskenuokite paskirties vietos barkodą")
                    OutlinedTextField(
                        value = state.moveScanInput,
                        onValueChange = { state.moveScanInput = it },
                        label = { Text("Vieta") },
                        keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { state.submitMoveConfirm() }),
                        singleLine = true,
                    )
                    InvCameraButton(state = state)
                }
            }
        },
    )
}

// ── Dialogs ──────────────────────────────────────────────────────────────────

private fun setAllocationInput(
    state: RackviaInventoryUiState,
    destination: InvDestination,
    value: String,
) {
    // Inputs are keyed by positionId, not by list index, so destinations sharing a positionId
    // share one value.
    state.allocationInputs[destination.positionId] = value
}

@Composable
private fun RackviaInvAmbiguityDialog(
    state: RackviaInventoryUiState,
    data: InvAmbiguityDialogData,
) {
    RackviaInventoryDialog(
        title = "Kelios vietos su tuo pačiu barkodu",
        subtitle = if (data.effectiveIsSourceScan) {
            "Pasirinkite iš kurios vietos paimsite."
        } else {
            "Pasirinkite į kurią vietą talpinsite."
        },
        // OK stays disabled until the focused choice has a value.
        submitEnabled = data.focusedIndex in data.values.indices &&
            data.values[data.focusedIndex].trim().isNotEmpty(),
        onSubmit = state::submitAmbiguity,
        onCancel = state::cancelAmbiguity,
        cancelText = "Grįžti",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (data.effectiveIsSourceScan) {
                // Each card passes its own index, so focusedIndex refers to the sources list here
                // and to destinations below.
                data.sources.forEachIndexed { index, source ->
                    RackviaInvRadioCard(
                        selected = data.focusedIndex == index,
                        title = source.locationCode,
                        body = "${rackviaValue(source.zone)} · ${source.bin} · FAKTIN ${rackviaFormatQuantity(source.qtyAvailable)}",
                        onClick = { state.selectAmbiguityOption(index) },
                    )
                }
            } else {
                data.destinations.forEachIndexed { index, destination ->
                    RackviaInvRadioCard(
                        selected = data.focusedIndex == index,
                        title = destination.locationCode,
                        body = "${rackviaValue(destination.zone)} · ${destination.bin} · ${rackviaInvRemaining(destination)}",
                        onClick = { state.selectAmbiguityOption(index) },
                    )
                }
            }
            // An out-of-range focusedIndex shows an empty field instead of throwing.
            RackviaInvScanField(
                value = data.values.getOrElse(data.focusedIndex) { "" },
                label = "Vieta arba barkodas",
                onValue = state::updateAmbiguityValue,
                onDone = state::submitAmbiguity,
            )
        }
    }
}

@Composable
private fun AllocationButtons(excess: List<*>?, state: RackviaInventoryUiState, view: InvAllocationView) {
    // Any non-null excess list, even an empty one, switches to excess mode. In that mode the
    // button is always enabled, whatever the destinations.
    if (excess != null) {
        Button(onClick = { state.submitAllocation(useExcess = true) }) {
            Text("Nukelti perteklių")
        }
    } else {
        // Normal confirm stays disabled while there are no destinations to allocate to.
        Button(onClick = { state.submitAllocation() }, enabled = view.destinations.isNotEmpty()) {
            Text("Patvirtinti")
        }
    }
}

@Composable
private fun CancelAllocationButton(excess: List<*>?, state: RackviaInventoryUiState) {
    // The same null check as AllocationButtons picks the cancel path, so both buttons always act
    // on the same mode.
    TextButton(onClick = { if (excess != null) state.cancelAllocationExcess() else state.cancelAllocation() }) {
        Text("Grįžti")
    }
}
