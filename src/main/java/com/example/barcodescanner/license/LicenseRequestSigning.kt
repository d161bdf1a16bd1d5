/*
 * Builds the canonical texts that the device key signs for license calls. Each text method puts
 * the call's fields, plus action and challenge, into a map and hands it to
 * LicenseCanonical.encode. signedInstallation and signedReserve then take that text as UTF-8
 * bytes, sign it with DeviceKey.sign, and store the Base64url result in the request they return.
 * Renaming a key or changing how a value is rendered changes the signed bytes.
 */
package com.example.barcodescanner.license

/**
 * The exact signed-text encoding for the license calls. Every signed text is
 * built through [LicenseCanonical].
 */
internal object LicenseRequestSigning {

    fun registerText(r: DeviceRegistrationRequest): String =
        LicenseCanonical.encode(buildMap {
            put("action", "register_device")
            put("public_key", r.publicKeySpki)
            put("challenge", r.serverChallenge)
            put("app_version", r.appVersionCode.toString())
            // A missing androidIdSha256 is still signed, as an empty string, so this key is always
            // in the text.
            put("android_id_sha256", r.androidIdSha256.orEmpty())
            // Previous-installation fields are only included when a previous
            // installation is named.
            if (r.previousInstallationId != null) {
                put("previous_installation_id", r.previousInstallationId)
                // When a previous installation is named but no phone ref is given,
                // previous_phone_ref is still signed, as an empty string.
                put("previous_phone_ref", r.previousPhoneRef.orEmpty())
            }
        })

    /**
     * Caller fields come first and the three fixed entries second. Map plus lets the right-hand
     * side win, so a caller field named action, installation_id or challenge is replaced by the
     * parameter value.
     */
    fun installationText(
        action: String,
        installationId: String,
        challenge: String,
        fields: Map<String, String>,
    ): String =
        LicenseCanonical.encode(
            fields + mapOf(
                "action" to action,
                "installation_id" to installationId,
                "challenge" to challenge,
            ),
        )

    fun signedInstallation(
        action: String,
        installationId: String,
        challenge: String,
        fields: Map<String, String>,
        device: DeviceKey,
    ): SignedInstallationRequest {
        val bytes = installationText(action, installationId, challenge, fields)
            .toByteArray(Charsets.UTF_8)
        // The returned fields carry action but not installation_id or challenge, which travel in
        // their own properties. The signature covers all three.
        return SignedInstallationRequest(
            installationId = installationId,
            serverChallenge = challenge,
            fields = fields + ("action" to action),
            signature = LicenseBase64Url.encode(device.sign(bytes)),
        )
    }

    /**
     * A null originalGrantToken is signed as an empty string, so original_grant is always present
     * in the text.
     */
    fun recoveryText(r: RecoveryRequest): String = LicenseCanonical.encode(
        mapOf(
            "action" to "request_recovery",
            "installation_id" to r.installationId,
            "session_id" to r.sessionId,
            "file_binding" to r.fileBinding,
            "original_grant" to (r.originalGrantToken ?: ""),
            "old_device_key" to r.oldDeviceKeySha256,
            "new_public_key" to r.newPublicKeySpki,
            "new_device_key" to r.newDeviceKeySha256,
            "nonce" to r.clientNonce,
            "challenge" to r.serverChallenge,
        ),
    )

    fun reserveJobText(r: JobReserveRequest): String = LicenseCanonical.encode(
        buildMap {
            put("action", "reserve_job")
            put("installation_id", r.installationId)
            put("op_id", r.opId)
            put("session_id", r.sessionId)
            put("file_binding", r.fileBinding)
            put("nonce", r.clientNonce)
            put("challenge", r.serverChallenge)
            // Unlike registerText, a null version code leaves app_version out of the signed text
            // entirely instead of signing an empty value.
            r.appVersionCode?.let {
                put("app_version", it.toString())
            }
        },
    )

    /** Builds the job reservation request and signs it with the device key. */
    fun signedReserve(
        installationId: String,
        attempt: NewJobAttempt,
        challenge: String,
        device: DeviceKey,
        appVersionCode: Int? = null,
    ): JobReserveRequest {
        // reserveJobText does not read signature, so this placeholder has no effect on the bytes
        // that get signed.
        val unsigned = JobReserveRequest(
            installationId = installationId,
            opId = attempt.opId,
            sessionId = attempt.sessionId,
            fileBinding = attempt.fileBinding,
            clientNonce = attempt.clientNonce,
            serverChallenge = challenge,
            signature = "",
            appVersionCode = appVersionCode,
        )
        val bytes = reserveJobText(unsigned).toByteArray(Charsets.UTF_8)
        // copy changes only the signature, so the request that is sent carries exactly the fields
        // whose text was signed.
        return unsigned.copy(signature = LicenseBase64Url.encode(device.sign(bytes)))
    }
}
