package com.example.barcodescanner.license

/**
 * Rejection codes answered by the license server, plus [UNKNOWN] for
 * unrecognized values.
 */
enum class LicenseRejection {
    TRIAL_NOT_ELIGIBLE, TRIAL_EXPIRED, PRO_EXPIRED, LICENSE_REVOKED,
    LICENSE_TRANSFERRED, EMAIL_NOT_VERIFIED, EMAIL_CODE_INVALID,
    DEVICE_NOT_REGISTERED, CODE_INVALID, CODE_ALREADY_USED, EMAIL_CODE_EXPIRED,
    TOO_MANY_ATTEMPTS, EMAIL_NOT_SENT, RESEND_TOO_SOON,
    EMAIL_TRIAL_USED, DEVICE_TRIAL_USED, ADMIN_REVIEW_REQUIRED,
    PENDING_OPERATION, RATE_LIMITED,
    UPGRADE_REQUIRED,
    /**
     * Stands for any code not listed above. The server does not send it.
     */
    UNKNOWN,
}
