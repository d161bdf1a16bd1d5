/*
 * Invoking it asks the shared UI state to unassign the captured transfer task.
 */
package com.example.barcodescanner

private class TransferItemsUnassignAction(
    private val state: RackviaInventoryUiState,
    private val t: InvTransferTask,
) {
    operator fun invoke() = state.requestUnassign(t)
}
