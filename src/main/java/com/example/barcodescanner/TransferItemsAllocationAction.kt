/*
 * Invoking it opens allocation for the transfer task's item at its source location.
 */
package com.example.barcodescanner

private class TransferItemsAllocationAction(
    private val state: RackviaInventoryUiState,
    private val t: InvTransferTask,
) {
    operator fun invoke() = state.openAllocation(t.itemNo, t.fromLocation)
}
