/*
 * Closes the finish dialog and opens the extra-row editor for the row's id. Unlike the product
 * actions, it sets no return-to-summary flag.
 */
package com.example.barcodescanner

internal class FinishExtraEditAction(private val state: RackviaScreenState, private val row: DbExtraFound) : Function0<Unit> {
    override fun invoke() {
        state.showFinishDialog = false
        state.workScreenOpened = true
        state.restoredSessionChoicePending = false
        state.openExtraEdit(row.id)
    }
}
