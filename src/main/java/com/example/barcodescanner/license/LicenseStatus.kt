package com.example.barcodescanner.license

/**
 * License status as issued by the server.
 */
data class LicenseStatus(
    val state: LicenseState,
    val type: LicenseType?,
        /** Server timestamp (ms) when the current period ends; null if unknown. */
    val validUntilServerMs: Long?,
        /** Server's clock (ms) at issuance. */
    val serverTimeMs: Long,
        /** Server timestamp (ms) when the trial started. */
    val trialStartedAtServerMs: Long? = null,
    val emailVerified: Boolean = false,
    val trialEligible: Boolean? = null,
    val proPlan: ProPlan? = null,
    val verifiedEmailMasked: String? = null,
    val phoneRef: String? = null
) {
    companion object {
        const val DAY_MS = 86_400_000L
    }

    /**
     * Whole days left, measured against the server clock.
     * Null when the period end is unknown. Clamped at zero; rounded up so
     * "1 second left" reads as 1 day rather than 0.
     */
    fun daysLeft(): Int? {
        val until = validUntilServerMs ?: return null
        // Both ends use the server clock, so device clock skew does not change the result.
        val remainingMs = until - serverTimeMs
        if (remainingMs <= 0) return 0
        // This is a ceiling division: 1 ms left gives 1 day, 86,400,000 ms gives 1, and 86,400,001
        // ms gives 2.
        return ((remainingMs + DAY_MS - 1) / DAY_MS).toInt()
    }
}
