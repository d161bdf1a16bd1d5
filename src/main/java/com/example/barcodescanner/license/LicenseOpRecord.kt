package com.example.barcodescanner.license

/**
 * The persisted form of a pending license operation. [lastError] defaults to
 * an empty string.
 */
data class LicenseOpRecord(
    val opId: String,
    val sessionId: String,
    val state: String,
    val fileBinding: String,
    val clientNonce: String,
    val deviceKeySha256: String,
    val grantToken: String?,
    val lastError: String = "",
)
