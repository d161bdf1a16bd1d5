package com.example.barcodescanner.license

/**
 * Why a request is denied.
 */
sealed class DenyReason {
    /** The license was rejected. */
    data class License(val rejection: LicenseRejection, val status: LicenseStatus?) : DenyReason()

    /** The grant is invalid. */
    data class InvalidGrant(val problem: GrantProblem) : DenyReason()

    /** No device key is available. */
    data object DeviceKeyUnavailable : DenyReason()

    /** A connection failure. */
    data class Connection(val problem: ConnectionProblem) : DenyReason()
}
