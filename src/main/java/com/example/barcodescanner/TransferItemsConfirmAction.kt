/*
 * Invoking it starts move confirmation on the shared UI state for the captured transfer task.
 */
package com.example.barcodescanner

private class TransferItemsConfirmAction(
    private val state: RackviaInventoryUiState,
    private val t: InvTransferTask,
) {
    operator fun invoke() = state.startMoveConfirm(t)
}
