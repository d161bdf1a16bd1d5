/*
 * Invoking it starts a recount for the row's position id; a row without one does nothing and
 * yields null.
 */
package com.example.barcodescanner

import com.example.barcodescanner.RackviaInventoryStore.LocationRow

private class CountingItemsRecountAction(
    private val state: RackviaInventoryUiState,
    private val row: LocationRow,
) {
    operator fun invoke() = row.positionId?.let(state::startRecount)
}
