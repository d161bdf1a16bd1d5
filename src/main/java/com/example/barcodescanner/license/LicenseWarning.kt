/*
 * Ending-soon, last-day and ended warnings for each license kind.
 */
package com.example.barcodescanner.license

enum class LicenseWarning {
    TRIAL_ENDS_SOON,
    TRIAL_LAST_DAY,
    TRIAL_ENDED,
    PRO_ENDS_SOON,
    PRO_LAST_DAY,
    PRO_ENDED,
}
