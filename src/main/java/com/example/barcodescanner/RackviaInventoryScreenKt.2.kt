/*
 * Shows up to three alert dialogs during inventory counting, and routes every button press and
 * dismissal back into the shared RackviaInventoryUiState. A ChoosePosition outcome opens a dialog
 * with one button per candidate position. A non-null result from rackviaInvFoundElsewhere opens a
 * confirm/cancel dialog built from its target. The showConflict flag opens a third dialog. Each
 * condition is checked on its own, so more than one dialog can be composed in the same pass.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun InventoryCountingDialogs(
    state: RackviaInventoryUiState,
    outcome: InvScanOutcome?,
    invKindLabel: String,
    showConflict: Boolean,
) {
    // ---- Padėties pasirinkimo dialogas (ChoosePosition) ----
    if (outcome is InvScanOutcome.ChoosePosition) {
        // Tapping outside the dialog and pressing Cancel both call cancelChoice, so they end the
        // same way; the confirm slot is empty because tapping an option is the confirmation.
        AlertDialog(
            onDismissRequest = { state.cancelChoice() },
            title = { Text(invKindLabel) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(rackviaInvChoosePositionText(outcome.itemNo))
                    // Each option becomes a full-width button that passes its positionId; an empty
                    // options list leaves only the prompt and Cancel.
                    outcome.options.forEach { option ->
                        OutlinedButton(
                            onClick = { state.choosePositionId(option.positionId) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(rackviaInvPositionOptionText(option)) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { state.cancelChoice() }) {
                    Text(stringResource(R.string.inv_cancel))
                }
            },
        )
    }

    // ---- "Rasta kitoje vietoje" dialogas (FoundElsewhere) ----
    val foundElsewhere = rackviaInvFoundElsewhere(outcome)
    if (foundElsewhere != null) {
        // Only the first and fourth components are used: the title text and the target that the
        // body lines are rebuilt from.
        val (fTitle, _, _, target) = foundElsewhere
        AlertDialog(
            onDismissRequest = { state.cancelFoundElsewhere() },
            title = { Text(fTitle) },
            text = {
                // The first line is shown as the title, so it is skipped here.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // If the target yields zero or one line, the body is left empty.
                    rackviaInvFoundElsewhereLines(target).drop(1).forEach { Text(it) }
                }
            },
            confirmButton = {
                Button(onClick = { state.confirmFoundElsewhere() }) { Text(stringResource(R.string.inv_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { state.cancelFoundElsewhere() }) {
                    Text(stringResource(R.string.inv_cancel))
                }
            },
        )
    }

    // ---- Konflikto dialogas ----
    if (showConflict) {
        // This dialog has no title, text or buttons, so it can only be closed through
        // onDismissRequest, which calls dismissConflict.
        AlertDialog(
            onDismissRequest = { state.dismissConflict() },
            confirmButton = {},
        )
    }
}
