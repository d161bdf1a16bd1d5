package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun AmbiguityLines(ambiguity: InvAmbiguity) {
    // With one line or none, drop(1) leaves nothing and the column renders empty without failing.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Every line but the first.
        rackviaInvAmbiguityLines(
            ambiguity.itemNo, ambiguity.from, ambiguity.destination, ambiguity.qty,
        ).drop(1).forEach { Text(it) }
    }
}

@Composable
private fun ReconcileButton(state: RackviaInventoryUiState) {
    Button(onClick = { state.startReconcile() }, enabled = state.canContinue) {
        Text(rackviaInvReconcileButtonLabel())
    }
}

@Composable
private fun CancelAmbiguityButton(state: RackviaInventoryUiState) {
    // Not gated on canContinue, so cancelling stays available while reconciling is disabled.
    TextButton(
        onClick = { state.cancelAmbiguity() },
    ) { Text(rackviaInvCancelLabel()) }
}

@Composable
private fun MoveBlockLines(block: RackviaInventoryStore.MoveBlock) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Every line but the first.
        rackviaInvMoveBlockLines(block).drop(1).forEach { Text(it) }
    }
}

@Composable
private fun DismissMoveBlockedButton(state: RackviaInventoryUiState) {
    Button(onClick = { state.dismissMoveBlocked() }) {
        Text(rackviaInvDismissLabel())
    }
}

@Composable
private fun OpenTransfersButton(state: RackviaInventoryUiState) {
    // Shares the canContinue gate with the reconcile button, so both enable together.
    TextButton(
        onClick = { state.openTransfersFromBlock() },
        enabled = state.canContinue,
    ) { Text(rackviaInvOpenTransfersLabel()) }
}

/**
 * Throws NoSuchElementException on an empty list, so callers must pass at least one line.
 */
@Composable
private fun RecountTitle(list: List<String>) {
    Text(list.first(), fontWeight = FontWeight.Bold)
}
