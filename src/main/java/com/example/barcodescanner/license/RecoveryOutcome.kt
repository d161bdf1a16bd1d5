/*
 * A closed set of three recovery results; only Denied carries a DenyReason.
 */
package com.example.barcodescanner.license

sealed class RecoveryOutcome {
    data object Recovered : RecoveryOutcome()
    data object PendingAdminReview : RecoveryOutcome()
    data class Denied(val reason: DenyReason) : RecoveryOutcome()
}
