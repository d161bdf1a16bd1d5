/*
 * An immutable value holder whose fields are all Strings except the nullable originalGrantToken
 * and the list newAttestationChain; the generated equality compares every field.
 */
package com.example.barcodescanner.license

data class RecoveryRequest(
    val installationId: String,
    val sessionId: String,
    val fileBinding: String,
    val originalGrantToken: String?,
    val oldDeviceKeySha256: String,
    val newPublicKeySpki: String,
    val newDeviceKeySha256: String,
    val newAttestationChain: List<String>,
    val clientNonce: String,
    val serverChallenge: String,
    val signature: String,
)
