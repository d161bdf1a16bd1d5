/*
 * Invoking it starts a correction on the shared UI state for the captured location row.
 */
package com.example.barcodescanner

import com.example.barcodescanner.RackviaInventoryStore.LocationRow

private class CountingItemsCorrectionAction(
    private val state: RackviaInventoryUiState,
    private val row: LocationRow,
) {
    operator fun invoke() = state.startCorrection(row)
}
