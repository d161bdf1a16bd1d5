package com.example.barcodescanner.license

/**
 * Why continuation was blocked.
 */
sealed class ContinueBlock {
    /** The stored grant failed validation. */
    data class GrantInvalid(val problem: GrantProblem) : ContinueBlock()

    /** No verified license binding is available. */
    data object NoLicenseBinding : ContinueBlock()

    /** Existing proof cannot be verified. */
    data object LegacyUnverified : ContinueBlock()

    /** The device key has to be recovered before continuing. */
    data class DeviceKeyRecoveryRequired(val proof: KeyProof) : ContinueBlock()
}
