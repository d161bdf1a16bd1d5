package com.example.barcodescanner

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    // Each block below is gated only by its own nullable field, with no else between them, so
    // every non-null field composes its dialog in the same pass.
    state.confirmLeave?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmLeaveDismiss() } },
            confirmButton = { TextButton(onClick = { state.confirmLeaveConfirm() }) { Text(confirmLeaveDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.confirmLeaveDismiss() }) { Text(confirmLeaveDismissButton()) } },
            title = { confirmLeaveTitle() }, text = { confirmLeaveText(m) },
        )
    }
    state.confirmReopen?.let { title ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmReopenDismiss() } },
            confirmButton = { TextButton(onClick = { state.confirmReopenConfirm() }) { Text(confirmReopenDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.confirmReopenDismiss() }) { Text(confirmReopenDismissButton()) } },
            title = { confirmReopenTitle(title) }, text = { confirmReopenText() },
        )
    }
    state.chooseItem?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.chooseItemDismiss() } },
            confirmButton = { TextButton(enabled = false, onClick = {}) { chooseItemConfirm() } },
            dismissButton = { TextButton(onClick = { state.chooseItemDismiss() }) { Text(chooseItemDismissButton()) } },
            title = { chooseItemTitle() }, text = { chooseItemText(m, state) },
        )
    }
    state.choosePosition?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.choosePositionDismiss() } },
            confirmButton = { TextButton(enabled = false, onClick = {}) { choosePositionConfirm() } },
            dismissButton = { TextButton(onClick = { state.choosePositionDismiss() }) { Text(choosePositionDismissButton()) } },
            title = { choosePositionTitle() }, text = { choosePositionText(m, state) },
        )
    }
    state.confirmFound?.let { item ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmFoundDismiss() } },
            confirmButton = { TextButton(onClick = { state.confirmFoundConfirm() }) { Text(confirmFoundDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.confirmFoundDismiss() }) { Text(confirmFoundDismissButton()) } },
            title = { confirmFoundTitle() }, text = { confirmFoundText(item) },
        )
    }
    state.mapConflict?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.mapConflictDismiss() } },
            confirmButton = { TextButton(enabled = false, onClick = {}) { mapConflictConfirm() } },
            dismissButton = { TextButton(onClick = { state.mapConflictDismiss() }) { Text(mapConflictDismissButton()) } },
            title = { mapConflictTitle() }, text = { mapConflictText(m, state) },
        )
    }
    state.quantityTarget?.let { target ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.quantityTargetDismiss() } },
            confirmButton = { TextButton(onClick = { state.quantityTargetConfirm() }) { Text(quantityTargetDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.quantityTargetDismiss() }) { Text(quantityTargetDismissButton()) } },
            title = { quantityTargetTitle(target) }, text = { quantityTargetText(target, state) },
        )
    }
    state.assignPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.assignPromptDismiss() } },
            confirmButton = { TextButton(onClick = { state.assignPromptConfirm() }) { Text(assignPromptDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.assignPromptDismiss() }) { Text(assignPromptDismissButton()) } },
            title = { assignPromptTitle() }, text = { assignPromptText(prompt) },
        )
    }
    state.allocation?.let { m ->
        // The over-allocation confirmation for the excess lines.
        val excess = state.allocationExcess
        AlertDialog(
            onDismissRequest = remember(excess, state) { { state.allocationDismiss(excess) } },
            confirmButton = { TextButton(onClick = { state.allocationConfirm(excess, m) }) { Text(allocationDismissButton(excess)) } },
            dismissButton = { TextButton(onClick = { state.allocationDismiss(excess) }) { Text(allocationDismissButton(excess)) } },
            title = { allocationTitle(excess) }, text = { allocationText(m, excess, state) },
        )
    }
    state.moveConfirm?.let { move ->
        val mark = move.destinationState == InvLocationState.UZBAIGTA
        AlertDialog(
            onDismissRequest = remember(state) { { state.moveConfirmDismiss() } },
            confirmButton = { TextButton(onClick = { state.moveConfirmConfirm(mark) }) { Text(moveConfirmDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.moveConfirmDismiss() }) { Text(moveConfirmDismissButton()) } },
            title = { moveConfirmTitle() }, text = { moveConfirmText(move, mark, state) },
        )
    }
    state.ambiguity?.let { amb ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.ambiguityDismiss() } },
            confirmButton = { TextButton(onClick = { state.ambiguityConfirm() }) { Text(ambiguityDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.ambiguityDismiss() }) { Text(ambiguityDismissButton()) } },
            title = { ambiguityTitle() }, text = { ambiguityText(amb) },
        )
    }
    // This plan gets its own composable instead of an inline AlertDialog, and no dismiss wiring is
    // set up here.
    state.reconcilePlan?.let { plan -> InventoryReconcileDialog(state, plan) }
    state.moveBlocked?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.moveBlockedDismiss() } },
            confirmButton = { TextButton(onClick = { state.moveBlockedConfirm() }) { Text(moveBlockedDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.moveBlockedDismiss() }) { Text(moveBlockedDismissButton()) } },
            title = { moveBlockedTitle() }, text = { moveBlockedText(m) },
        )
    }
    state.recount?.let { lines ->
        val viewLines = rackviaInvRecountLines(lines)
        AlertDialog(
            onDismissRequest = remember(state) { { state.recountDismiss() } },
            confirmButton = { TextButton(onClick = { state.recountConfirm(lines) }) { Text(recountDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.recountDismiss() }) { Text(recountDismissButton()) } },
            title = { recountTitle(viewLines) }, text = { recountText(viewLines, lines, state) },
        )
    }
    state.unassignConfirm?.let { u ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.unassignDismiss() } },
            confirmButton = { TextButton(onClick = { state.unassignConfirm() }) { Text(unassignDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.unassignDismiss() }) { Text(unassignDismissButton()) } },
            title = { unassignTitle() }, text = { unassignText(u) },
        )
    }
    // Operator-name capture.
    if (state.employeeDialog) {
        AlertDialog(
            onDismissRequest = remember(state) { { state.employeeDialogDismiss() } },
            confirmButton = {
                TextButton(enabled = state.employeeNameInput.trim().isNotEmpty(),
                    onClick = { state.employeeDialogConfirm() }) { Text(employeeDialogDismissButton()) }
            },
            dismissButton = { TextButton(onClick = { state.employeeDialogDismiss() }) { Text(employeeDialogDismissButton()) } },
            title = { employeeDialogTitle() }, text = { employeeDialogText(state) },
        )
    }
    state.confirmComplete?.let { mismatch ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmCompleteDismiss() } },
            confirmButton = { TextButton(onClick = { state.confirmCompleteConfirm() }) { Text(confirmCompleteDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.confirmCompleteDismiss() }) { Text(confirmCompleteDismissButton()) } },
            title = { confirmCompleteTitle() }, text = { confirmCompleteText(mismatch) },
        )
    }
    state.confirmGeneral?.let { scan ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmGeneralDismiss() } },
            confirmButton = { TextButton(onClick = { state.confirmGeneralConfirm() }) { Text(confirmGeneralDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.confirmGeneralDismiss() }) { Text(confirmGeneralDismissButton()) } },
            title = { confirmGeneralTitle() }, text = { confirmGeneralText(scan) },
        )
    }
    state.correcting?.let { qty ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.correctingDismiss() } },
            confirmButton = { TextButton(enabled = state.correctingEditValue.toIntOrNull() != null,
                onClick = { state.correctingConfirm() }) { Text(correctingDialogDismissButton()) } },
            dismissButton = { TextButton(onClick = { state.correctingDismiss() }) { Text(correctingDialogDismissButton()) } },
            title = { correctingTitle() }, text = { correctingText(qty, state) },
        )
    }
    // Composed unconditionally after every dialog above, whichever state fields are set.
    InventoryI5Dialogs(state)
}
