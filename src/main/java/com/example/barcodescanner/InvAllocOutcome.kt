/*
 * Being sealed, its four cases can be matched exhaustively in a when expression without an else
 * branch.
 */
package com.example.barcodescanner

// Allokavimo rezultatas.

sealed class InvAllocOutcome {
    data class Done(val message: String, val unknownExpected: List<String>) : InvAllocOutcome()
    data class NeedsExcessConfirm(val excesses: List<InvExcess>) : InvAllocOutcome()
    /**
     * Carries one item, source location, position id, destination and quantity.
     */
    data class Ambiguous(
        val itemNo: String, val fromLocation: String,
        val positionId: Long, val destination: String, val qty: Long
    ) : InvAllocOutcome()
    data class Invalid(val message: String) : InvAllocOutcome()
}
