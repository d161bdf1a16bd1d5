/*
 * Checks signed license tokens and turns them into typed grants. Each public check runs the shared
 * signature step, which splits and decodes the token, reads the version and key id, picks a key,
 * and verifies the ECDSA signature over the raw payload bytes. The job or recovery check then
 * tests the kind field and parses the fields, mapping every failure to a GrantProblem. The key set
 * used depends on whether the token is starting a new job.
 */
package com.example.barcodescanner.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies signed job tokens ([verify] / [verifyForNewJob]) and recovery grants
 * ([verifyRecovery]). Tokens signed with [trustedKeys] are always accepted; tokens
 * signed with [continueOnlyKeys] are rejected when verifying for a new job.
 */
class JobGrantVerifier(
    /** Keys accepted for all tokens, including new jobs. */
    private val trustedKeys: Map<String, PublicKey>,
    /** Keys accepted only when not verifying for a new job. */
    private val continueOnlyKeys: Map<String, PublicKey> = emptyMap(),
) {
    /**
     * If a key id appears in both maps, the continue-only key wins, because Map plus keeps the
     * right-hand value.
     */
    private val allKeys: Map<String, PublicKey> = trustedKeys + continueOnlyKeys

    fun verify(token: String?): GrantCheck = verifyJob(token, newIssue = false)

    fun verifyForNewJob(token: String?): GrantCheck = verifyJob(token, newIssue = true)

    /**
     * Returns Valid only when the signature, kind and full field shape all pass.
     */
    private fun verifyJob(
        token: String?,
        newIssue: Boolean,
    ): GrantCheck {
        return when (val signed = verifySigned(token, newIssue)) {
            is Signed.Bad -> GrantCheck.Invalid(signed.problem)
            is Signed.Ok ->
                when {
                    // The kind is checked before parsing, so a recovery token reports WRONG_KIND
                    // rather than MALFORMED.
                    signed.fields["kind"] != JobGrant.KIND_JOB -> GrantCheck.Invalid(GrantProblem.WRONG_KIND)
                    else -> JobGrant.fromFields(signed.fields)?.let { GrantCheck.Valid(it) }
                        ?: GrantCheck.Invalid(GrantProblem.MALFORMED)
                }
        }
    }

    fun verifyRecovery(
        token: String?,
        newIssue: Boolean = false,
    ): RecoveryCheck {
        return when (val signed = verifySigned(token, newIssue)) {
            is Signed.Bad -> RecoveryCheck.Invalid(signed.problem)
            is Signed.Ok ->
                when {
                    // Recovery tokens share the version rule, so they also need "v" equal to
                    // JobGrant.CURRENT_VERSION.
                    signed.fields["kind"] != "RECOVERY" -> RecoveryCheck.Invalid(GrantProblem.WRONG_KIND)
                    else -> RecoveryGrant.fromFields(signed.fields)?.let { RecoveryCheck.Valid(it) }
                        ?: RecoveryCheck.Invalid(GrantProblem.MALFORMED)
                }
        }
    }

    /**
     * Carries the decoded fields only after the signature has been checked.
     */
    private sealed class Signed {
        class Ok(val fields: Map<String, String>) : Signed()

        class Bad(val problem: GrantProblem) : Signed()
    }

    /** Token format: base64url(canonical payload) "." base64url(ECDSA SHA-256 signature). */
    private fun verifySigned(
        token: String?,
        newIssue: Boolean,
    ): Signed {
        if (token.isNullOrEmpty()) return Signed.Bad(GrantProblem.MISSING)
        // The length cap applies before any splitting or decoding work.
        if (token.length > MAX_TOKEN_LENGTH) return Signed.Bad(GrantProblem.MALFORMED)

        val parts = token.split(".")
        // Exactly one dot is required. For example, "a.b.c" splits into 3 parts and is rejected.
        if (parts.size != 2) return Signed.Bad(GrantProblem.MALFORMED)
        val payloadBytes = LicenseBase64Url.decode(parts[0]) ?: return Signed.Bad(GrantProblem.MALFORMED)
        val sigBytes = LicenseBase64Url.decode(parts[1]) ?: return Signed.Bad(GrantProblem.MALFORMED)

        val fields =
            LicenseCanonical.decode(String(payloadBytes, Charsets.UTF_8))
                ?: return Signed.Bad(GrantProblem.MALFORMED)

        // The version and key id are read from the payload before the signature is checked, so
        // these problem codes depend on unverified data.
        val version = fields["v"]?.toIntOrNull() ?: return Signed.Bad(GrantProblem.MALFORMED)
        if (version != JobGrant.CURRENT_VERSION) {
            return Signed.Bad(GrantProblem.UNSUPPORTED_VERSION)
        }
        val kid = fields["kid"] ?: return Signed.Bad(GrantProblem.MALFORMED)
        // Checking this before the key lookup gives KEY_NOT_FOR_NEW_JOBS instead of UNKNOWN_KEY
        // for a continue-only key id.
        if (newIssue && kid in continueOnlyKeys) {
            return Signed.Bad(GrantProblem.KEY_NOT_FOR_NEW_JOBS)
        }
        val key = (if (newIssue) trustedKeys else allKeys)[kid] ?: return Signed.Bad(GrantProblem.UNKNOWN_KEY)

        val verified =
            try {
                val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
                sig.initVerify(key)
                sig.update(payloadBytes)
                sig.verify(sigBytes)
            } catch (e: Exception) {
                false
            }
        if (!verified) return Signed.Bad(GrantProblem.BAD_SIGNATURE)

        return Signed.Ok(fields)
    }

    companion object {
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val MAX_TOKEN_LENGTH = 4096

        /**
         * Expects an X.509 SubjectPublicKeyInfo encoding and returns null for anything it cannot
         * parse.
         */
        fun ecPublicKeyFromSpki(spki: ByteArray): PublicKey? =
            try {
                KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            } catch (e: Exception) {
                null
            }

        /**
         * An entry whose base64 or SPKI does not decode is silently dropped by mapNotNull.
         */
        private fun productionKeys(map: Map<String, String>): Map<String, PublicKey> =
            map.mapNotNull { (kid, b64) ->
                val key = LicenseBase64Url.decode(b64)?.let { ecPublicKeyFromSpki(it) }
                key?.let { kid to it }
            }.toMap()

        /**
         * Production verifier built from the [LicenseConfig] keys; keys listed as
         * continue-only are removed from the trusted set.
         */
        fun production(): JobGrantVerifier {
            val continueKeys = productionKeys(LicenseConfig.CONTINUE_ONLY_SERVER_KEYS_SPKI)
            // Subtracting the keys means a key id listed in both configs ends up only in the
            // continue-only set.
            val current = productionKeys(LicenseConfig.TRUSTED_SERVER_KEYS_SPKI) - continueKeys.keys
            return JobGrantVerifier(current, continueKeys)
        }
    }
}
