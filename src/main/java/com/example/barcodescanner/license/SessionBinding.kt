package com.example.barcodescanner.license

/** Datos de esta sesión que se vinculan a la operación y al dispositivo. */
data class SessionBinding(
    val sessionId: String,
    val kind: String,
    val opId: String?,
    val grantToken: String?,
    val sourceSha256: String,
    val deviceKeySha256: String,
    val recoveryToken: String?,
)
