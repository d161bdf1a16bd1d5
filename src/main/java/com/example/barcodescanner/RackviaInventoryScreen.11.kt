package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

fun reconcileToggleBatch(state: RackviaInventoryUiState, b: RackviaInventoryStore.PendingBatch) = state.toggleReconcileBatch(b.moveId)
/**
 * The checked value is not used: this flips the batch keyed by moveId, the same as
 * reconcileToggleBatch.
 */
fun reconcileToggleBatchChecked(state: RackviaInventoryUiState, b: RackviaInventoryStore.PendingBatch, checked: Boolean) = state.toggleReconcileBatch(b.moveId)
private fun reconcileScanInputChanged(state: RackviaInventoryUiState, v: String) { state.reconcileScanInput = v }
/**
 * The keyboard action submits the same as the SCAN step's TĀLĀK button.
 */
private fun reconcileScanSubmitted(state: RackviaInventoryUiState, @Suppress("UNUSED_PARAMETER") k: KeyboardActionScope) = state.reconcileSubmitScan()
private fun reconcileTotalInputChanged(state: RackviaInventoryUiState, v: String) { state.reconcileTotalInput = v }
private fun reconcileTotalSubmitted(state: RackviaInventoryUiState, @Suppress("UNUSED_PARAMETER") k: KeyboardActionScope) = state.reconcileSubmitTotal()

@Composable
private fun reconcileStepButton(step: InvReconcileStep, state: RackviaInventoryUiState) {
    when (step) {
        InvReconcileStep.CHOOSE -> Button(onClick = { state.reconcileChooseNext() }) {
            Text("DARBĪBA ESOŠĀ")
        }
        InvReconcileStep.PHYSICAL -> Button(onClick = { state.reconcilePhysicalYes() }) { Text("JĀ") }
        InvReconcileStep.SCAN -> Button(onClick = { state.reconcileSubmitScan() }) { Text("TĀLĀK") }
        InvReconcileStep.TOTAL -> Button(onClick = { state.reconcileSubmitTotal() }) { Text("TĀLĀK") }
        // Confirming stays disabled until state.canContinue is true.
        InvReconcileStep.SUMMARY -> Button(onClick = { state.reconcileConfirm() }, enabled = state.canContinue) {
            Text("IZSKAITĪT")
        }
    }
}

@Composable
private fun reconcileCancelButton(step: InvReconcileStep, state: RackviaInventoryUiState) {
    // On PHYSICAL the cancel button reads "NE", so answering no ends the reconciliation through
    // cancelReconcile, the same as cancelling on any other step.
    TextButton(onClick = { state.cancelReconcile() }) { Text(if (step == InvReconcileStep.PHYSICAL) "NE" else "ATŠAUKTI") }
}


/** Shows the excess lines without the first and the last one. */
@Composable private fun InvExcessText(excess: InvExcess) { Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { rackviaInvExcessLines(excess).drop(1).dropLast(1).forEach { Text(it) } } }
