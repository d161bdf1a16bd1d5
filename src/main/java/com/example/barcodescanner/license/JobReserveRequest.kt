package com.example.barcodescanner.license

/** A signed request to reserve one new job; [appVersionCode] is optional. */
data class JobReserveRequest(
    val installationId: String,
    val opId: String,
    val sessionId: String,
    val fileBinding: String,
    val clientNonce: String,
    val serverChallenge: String,
    val signature: String,
    val appVersionCode: Int? = null,
)
