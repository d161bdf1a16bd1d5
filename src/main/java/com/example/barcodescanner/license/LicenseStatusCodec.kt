/*
 * Turns a LicenseStatus into a flat string map serialized by LicenseCanonical, and back again.
 * Null fields are written as empty strings and read back as null, and booleans become "1" or "0".
 */
package com.example.barcodescanner.license

/** Codec for [LicenseStatus] on top of [LicenseCanonical]. */
object LicenseStatusCodec {
    /**
     * The encoding is lossy. A newline in the masked email becomes a space, and phone_ref keeps
     * only its letters and digits, so "ab-12" decodes as "ab12".
     */
    fun encode(s: LicenseStatus): String =
        LicenseCanonical.encode(
            linkedMapOf(
                "state" to s.state.name,
                "type" to (s.type?.name ?: ""),
                "valid_until" to (s.validUntilServerMs?.toString() ?: ""),
                "server_time" to s.serverTimeMs.toString(),
                "trial_started" to (s.trialStartedAtServerMs?.toString() ?: ""),
                "email_verified" to if (s.emailVerified) "1" else "0",
                "trial_eligible" to when (s.trialEligible) {
                    // Three-valued: true becomes "1", false "0", and unknown "". On decode, any
                    // other text becomes null.
                    true -> "1"
                    false -> "0"
                    null -> ""
                },
                "pro_plan" to (s.proPlan?.name ?: ""),
                "email" to (s.verifiedEmailMasked?.replace('\n', ' ') ?: ""),
                "phone_ref" to (s.phoneRef?.filter { it.isLetterOrDigit() } ?: "")
            )
        )

    /** Null on a missing or malformed blob. */
    fun decode(text: String?): LicenseStatus? {
        if (text == null) return null
        val m = LicenseCanonical.decode(text) ?: return null
        // getValue throws if "state" or "server_time" is missing. valueOf throws on an unknown
        // enum name, and toLong throws on non-numeric text. A bad valid_until or trial_started
        // only becomes null.
        return try {
            LicenseStatus(
                state = LicenseState.valueOf(m.getValue("state")),
                type = m["type"]?.takeIf { it.isNotEmpty() }?.let(LicenseType::valueOf),
                validUntilServerMs = m["valid_until"]?.toLongOrNull(),
                serverTimeMs = m.getValue("server_time").toLong(),
                trialStartedAtServerMs = m["trial_started"]?.toLongOrNull(),
                emailVerified = m["email_verified"] == "1",
                trialEligible = when (m["trial_eligible"]) {
                    "1" -> true
                    "0" -> false
                    else -> null
                },
                proPlan = m["pro_plan"]?.takeIf { it.isNotEmpty() }?.let(ProPlan::valueOf),
                verifiedEmailMasked = m["email"]?.takeIf { it.isNotEmpty() },
                phoneRef = m["phone_ref"]?.takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            // Any failure above yields null rather than a partial status.
            null
        }
    }
}
