/*
 * Correction result: done, blocked or stale, each carrying one message string.
 */
package com.example.barcodescanner

sealed class InvCorrectionOutcome {
    data class Done(val message: String) : InvCorrectionOutcome()
    data class Blocked(val message: String) : InvCorrectionOutcome()
    data class Stale(val message: String) : InvCorrectionOutcome()
}
