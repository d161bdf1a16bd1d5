/*
 * recoveryToken may be null independently of the pendingAdminReview flag.
 */
package com.example.barcodescanner.license

data class RecoveryResponse(
    val recoveryToken: String?,
    val pendingAdminReview: Boolean,
)
