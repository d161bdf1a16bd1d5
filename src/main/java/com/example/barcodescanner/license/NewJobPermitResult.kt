/*
 * A new-job request either yields a permit or a denial carrying its reason.
 */
package com.example.barcodescanner.license

sealed class NewJobPermitResult {
    data class Granted(val permit: NewJobPermit) : NewJobPermitResult()
    data class Denied(val reason: DenyReason) : NewJobPermitResult()
}
