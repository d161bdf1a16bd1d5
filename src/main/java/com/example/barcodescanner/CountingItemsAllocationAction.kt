/*
 * Invoking it opens allocation on the shared UI state for the row's item at the view's active
 * location.
 */
package com.example.barcodescanner

import com.example.barcodescanner.RackviaInventoryStore.LocationRow

private class CountingItemsAllocationAction(
    private val state: RackviaInventoryUiState,
    private val row: LocationRow,
    private val v: InvCountingView,
) {
    operator fun invoke() = state.openAllocation(row.itemNo, v.activeLocation)
}
