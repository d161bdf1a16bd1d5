package com.example.barcodescanner.license

import java.security.SecureRandom
import java.security.Signature
import java.util.UUID

/**
 * Local decisions of the license grant flow: new-job grants, continuing an
 * existing session and accepting recovery grants.
 */
object LicenseGate {

    /** A new job attempt with a fresh operation id and a random client nonce. */
    fun newAttempt(sessionId: String, fileSha256Hex: String, deviceKeySha256: String): NewJobAttempt {
        val nonce = ByteArray(16).also { random.nextBytes(it) }
        return NewJobAttempt(
            UUID.randomUUID().toString(),
            sessionId,
            LicenseBinding.fileBinding(fileSha256Hex, sessionId),
            LicenseBase64Url.encode(nonce),
            deviceKeySha256
        )
    }

    fun newNonce(): String = LicenseBase64Url.encode(ByteArray(16).also { random.nextBytes(it) })

    /** Validates the reservation and its grant against the local attempt. */
    fun decideNewJob(
        attempt: NewJobAttempt,
        result: ServerResult<JobReserveResponse>,
        verifier: JobGrantVerifier
    ): NewJobDecision {
        val ok = when (result) {
            is ServerResult.Unreachable -> return NewJobDecision.Denied(DenyReason.Connection(result.problem))
            is ServerResult.Rejected -> return NewJobDecision.Denied(DenyReason.License(result.reason, result.status))
            is ServerResult.Ok -> result.value
        }
        val grant = when (val c = verifier.verifyForNewJob(ok.grantToken)) {
            is GrantCheck.Invalid -> return NewJobDecision.Denied(DenyReason.InvalidGrant(c.problem))
            is GrantCheck.Valid -> c.grant
        }
        val problem =
            if (grant.opId != attempt.opId) GrantProblem.OP_MISMATCH
            else if (grant.sessionId != attempt.sessionId) GrantProblem.SESSION_MISMATCH
            else if (grant.clientNonce != attempt.clientNonce) GrantProblem.NONCE_MISMATCH
            else if (grant.deviceKeySha256 != attempt.deviceKeySha256) GrantProblem.DEVICE_MISMATCH
            else if (grant.fileBinding != attempt.fileBinding) GrantProblem.FILE_MISMATCH
            else null
        if (problem != null) return NewJobDecision.Denied(DenyReason.InvalidGrant(problem))
        return NewJobDecision.Allowed(grant, ok.grantToken, ok.status)
    }

    /** Proves possession of [key], first that the key matches the expected hash,
     *  then that it genuinely signs for it. A fresh random challenge per call. */
    fun proveKeyPossession(key: DeviceKey?, expectedDeviceKeySha256: String): KeyProof {
        if (key == null) return KeyProof.KEY_MISSING
        val spki = try {
            key.publicKeySpki
        } catch (e: Exception) {
            return KeyProof.KEY_BROKEN
        }
        if (LicenseBinding.deviceKeySha256(spki) != expectedDeviceKeySha256) return KeyProof.KEY_MISMATCH
        val publicKey = JobGrantVerifier.ecPublicKeyFromSpki(spki) ?: return KeyProof.KEY_BROKEN
        val challenge = ByteArray(32).also { random.nextBytes(it) }
        return try {
            val signature = key.sign(challenge)
            val verify = Signature.getInstance("")
            verify.initVerify(publicKey)
            verify.update(challenge)
            if (verify.verify(signature)) KeyProof.OK else KeyProof.KEY_BROKEN
        } catch (e: Exception) {
            KeyProof.KEY_BROKEN
        }
    }

    /**
     * Whether an existing session may be continued. The binding must name this
     * session and file, and the matching key must still be possessed.
     */
    fun decideContinue(
        sessionId: String,
        binding: SessionBinding?,
        deviceKey: DeviceKey?,
        verifier: JobGrantVerifier
    ): ContinueDecision {
        if (binding == null || binding.sessionId != sessionId) {
            return ContinueDecision.Blocked(ContinueBlock.NoLicenseBinding)
        }
        val fileBinding = LicenseBinding.fileBinding(binding.sourceSha256, sessionId)
        val deviceKeySha256: String
        val basis: ContinueBasis
        when (binding.kind) {
            "SERVER_GRANT" -> {
                when (val c = verifier.verify(binding.grantToken)) {
                    is GrantCheck.Invalid -> return ContinueDecision.Blocked(ContinueBlock.GrantInvalid(c.problem))
                    is GrantCheck.Valid -> {
                        val g = c.grant
                        if (g.sessionId != sessionId) return blockedGrant(GrantProblem.SESSION_MISMATCH)
                        if (g.fileBinding != fileBinding) return blockedGrant(GrantProblem.FILE_MISMATCH)
                        if (g.deviceKeySha256 != binding.deviceKeySha256) {
                            return blockedGrant(GrantProblem.DEVICE_MISMATCH)
                        }
                        deviceKeySha256 = g.deviceKeySha256
                        basis = ContinueBasis.SERVER_GRANT
                    }
                }
            }
            "RECOVERED" -> {
                // Without a stored grant the original key is the legacy marker.
                val originalKey = if (binding.grantToken == null) {
                    "LEGACY"
                } else {
                    when (val g = verifier.verify(binding.grantToken)) {
                        is GrantCheck.Invalid -> return ContinueDecision.Blocked(ContinueBlock.GrantInvalid(g.problem))
                        is GrantCheck.Valid -> {
                            if (g.grant.sessionId != sessionId) return blockedGrant(GrantProblem.SESSION_MISMATCH)
                            if (g.grant.fileBinding != fileBinding) return blockedGrant(GrantProblem.FILE_MISMATCH)
                            g.grant.deviceKeySha256
                        }
                    }
                }
                when (val r = verifier.verifyRecovery(binding.recoveryToken)) {
                    is RecoveryCheck.Invalid -> return ContinueDecision.Blocked(ContinueBlock.GrantInvalid(r.problem))
                    is RecoveryCheck.Valid -> {
                        val g = r.grant
                        recoveryMismatch(g, sessionId, fileBinding, originalKey)?.let { return blockedGrant(it) }
                        if (g.newDeviceKeySha256 != binding.deviceKeySha256) {
                            return blockedGrant(GrantProblem.DEVICE_MISMATCH)
                        }
                        // The recovered key is the one that must be possessed now.
                        deviceKeySha256 = g.newDeviceKeySha256
                        basis = ContinueBasis.RECOVERED
                    }
                }
            }
            "LEGACY_UNVERIFIED" -> {
                // A legacy file without a verified binding cannot be continued.
                return ContinueDecision.Blocked(ContinueBlock.LegacyUnverified)
            }
            else -> return ContinueDecision.Blocked(ContinueBlock.NoLicenseBinding)
        }
        // The device must still hold the bound key.
        val proof = proveKeyPossession(deviceKey, deviceKeySha256)
        if (proof != KeyProof.OK) return ContinueDecision.Blocked(ContinueBlock.DeviceKeyRecoveryRequired(proof))
        return ContinueDecision.Allowed(basis)
    }

    /**
     * Accepts a recovery grant only if it matches this session and file, replaces
     * the key the binding was made with, names the new key being bound and echoes
     * the expected nonce. A legacy original key requires admin approval.
     */
    fun checkRecoveryGrant(
        token: String?,
        binding: SessionBinding,
        newDeviceKeySha256: String,
        expectedNonce: String,
        verifier: JobGrantVerifier
    ): RecoveryCheck {
        val grant = when (val r = verifier.verifyRecovery(token, true)) {
            is RecoveryCheck.Invalid -> return r
            is RecoveryCheck.Valid -> r.grant
        }
        val sessionId = binding.sessionId
        val fileBinding = LicenseBinding.fileBinding(binding.sourceSha256, sessionId)
        val originalKey = when (binding.kind) {
            "LEGACY_UNVERIFIED" -> "LEGACY"
            "SERVER_GRANT", "RECOVERED" ->
                (verifier.verify(binding.grantToken) as? GrantCheck.Valid)?.grant?.deviceKeySha256
            else -> null
        } ?: return RecoveryCheck.Invalid(GrantProblem.MISSING)
        recoveryMismatch(grant, sessionId, fileBinding, originalKey)
            ?.let { return RecoveryCheck.Invalid(it) }
        if (grant.newDeviceKeySha256 != newDeviceKeySha256) return RecoveryCheck.Invalid(GrantProblem.DEVICE_MISMATCH)
        if (grant.clientNonce != expectedNonce) return RecoveryCheck.Invalid(GrantProblem.NONCE_MISMATCH)
        return RecoveryCheck.Valid(grant)
    }

    /** The shared recovery-grant checks against the original key. */
    private fun recoveryMismatch(
        g: RecoveryGrant,
        sessionId: String,
        fileBinding: String,
        originalKey: String
    ): GrantProblem? {
        if (g.sessionId != sessionId) return GrantProblem.SESSION_MISMATCH
        if (g.fileBinding != fileBinding) return GrantProblem.FILE_MISMATCH
        if (g.oldDeviceKeySha256 != originalKey) return GrantProblem.DEVICE_MISMATCH
        if (originalKey == "LEGACY" &&
            g.authorization != RecoveryAuthorization.ADMIN_APPROVED
        ) return GrantProblem.AUTHORIZATION_MISMATCH
        return null
    }

    private fun blockedGrant(problem: GrantProblem) =
        ContinueDecision.Blocked(ContinueBlock.GrantInvalid(problem))

    /** Shared source of nonces and key-possession challenges. */
    private val random = SecureRandom()
}
