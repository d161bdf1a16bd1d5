package com.example.barcodescanner.license

/** Trial length in days. */
const val WAREVINTO_TRIAL_DAYS = 14

/**
 * Picks the expiry banner for [status]: ended warnings for expired states, and
 * last-day / ends-soon warnings when one or three days are left.
 */
fun licenseWarningFor(status: LicenseStatus?): LicenseWarning? {
    if (status == null) return null
    // A null day count gives no ends-soon banner, but expired states warn whatever the count.
    val days = status.daysLeft()
    return when (status.state) {
        LicenseState.TRIAL_EXPIRED -> LicenseWarning.TRIAL_ENDED
        LicenseState.PRO_EXPIRED -> LicenseWarning.PRO_ENDED
        LicenseState.TRIAL_ACTIVE -> when {
            days == null -> null
            // Zero or negative days also count as the last day.
            days <= 1 -> LicenseWarning.TRIAL_LAST_DAY
            days <= 3 -> LicenseWarning.TRIAL_ENDS_SOON
            else -> null
        }
        LicenseState.PRO_ACTIVE -> when {
            days == null -> null
            days <= 1 -> LicenseWarning.PRO_LAST_DAY
            days <= 3 -> LicenseWarning.PRO_ENDS_SOON
            else -> null
        }
        else -> null
    }
}

/** Client-side email sanity check on the trimmed address. */
fun licenseEmailLooksValid(email: String): Boolean {
    val trimmed = email.trim()
    return trimmed.matches(Regex("^[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]{2,}$")) &&
        trimmed.length <= 254
}
