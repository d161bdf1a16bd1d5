package com.example.barcodescanner.license

/** Petición al servidor con sus campos y la firma de la instalación. */
data class SignedInstallationRequest(
    val installationId: String,
    val serverChallenge: String,
    val fields: Map<String, String>,
    val signature: String,
)
