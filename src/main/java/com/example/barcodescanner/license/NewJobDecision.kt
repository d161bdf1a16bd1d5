/*
 * Outcome of a new-job request: allowed with grant, token and status, or denied with a reason.
 */
package com.example.barcodescanner.license

sealed class NewJobDecision {
    data class Allowed(
        val grant: JobGrant,
        val grantToken: String,
        val status: LicenseStatus,
    ) : NewJobDecision()

    data class Denied(val reason: DenyReason) : NewJobDecision()
}
