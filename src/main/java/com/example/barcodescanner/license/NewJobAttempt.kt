/*
 * Op, session, file binding, nonce and device-key hash for one job request.
 */
package com.example.barcodescanner.license

data class NewJobAttempt(
    val opId: String,
    val sessionId: String,
    val fileBinding: String,
    val clientNonce: String,
    val deviceKeySha256: String,
)
