/*
 * Switches from the finish dialog to the work screen to edit the product at index. Afterwards,
 * control goes back to the finish summary.
 */
package com.example.barcodescanner

internal class FinishEditNoLocationProductAction(private val state: RackviaScreenState, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        state.showFinishDialog = false
        state.workScreenOpened = true
        state.restoredSessionChoicePending = false
        state.returnToFinishSummaryAfterEdit = true
        state.openEditProduct(index)
    }
}
