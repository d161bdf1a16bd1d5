/*
 * Result of a reconcile attempt: Done carries the item, destination and before/after figures;
 * Invalid and Stale carry only a message.
 */
package com.example.barcodescanner

sealed class InvReconcileOutcome {
    data class Done(val itemNo: String, val destination: String, val countedBefore: Long, val countedAfter: Long, val confirmedAfter: Long, val total: Long) : InvReconcileOutcome()
    data class Invalid(val message: String) : InvReconcileOutcome()
    data class Stale(val message: String) : InvReconcileOutcome()
}
