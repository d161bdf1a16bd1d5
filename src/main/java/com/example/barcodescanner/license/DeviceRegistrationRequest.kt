/*
 * Holds the fields sent to the device registration endpoint. The three previous-installation
 * fields default to absent or empty.
 */
package com.example.barcodescanner.license

data class DeviceRegistrationRequest(
    val publicKeySpki: String,
    val attestationChain: List<String>,
    val androidIdSha256: String?,
    val appVersionCode: Int,
    val serverChallenge: String,
    val signature: String,
    val previousInstallationId: String? = null,
    val previousPhoneRef: String? = null,
    val evidenceGrants: List<String> = emptyList(),
)
