/*
 * Checks LicenseGate's decisions for starting a new job and for continuing one, using a signing
 * key made by the test. token() signs the canonical encoding of a grant and joins payload and
 * signature in base64url with a dot. Any grant field can therefore be changed and re-signed, so
 * each check fails on its own. The shared attempt supplies the ids, nonce, device hash and file
 * binding that the base grant copies, so that grant matches until a test alters one field.
 */
package com.example.barcodescanner.license

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {

    /**
     * Each call makes a new P-256 (secp256r1) EC key pair.
     */
    private fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** A key of this test only: the app's own config trusts no key at all. */
    private val testSigner = ecKeyPair()
    /**
     * The grant names the key id "test", which this verifier maps to the test key's public half.
     */
    private val testVerifier = JobGrantVerifier(mapOf("test" to testSigner.public))

    private fun token(grant: JobGrant): String {
        // The signed bytes are the UTF-8 canonical text of the grant's fields, and the same bytes
        // are sent as the payload.
        val payload = LicenseCanonical.encode(grant.toFields()).toByteArray(Charsets.UTF_8)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(testSigner.private); update(payload); sign() }
        return LicenseBase64Url.encode(payload) + "." + LicenseBase64Url.encode(sig)
    }

    /**
     * Taken from the public key of a second pair, so the device key differs from the signing key.
     */
    private val deviceKeySha = LicenseBinding.deviceKeySha256(ecKeyPair().public.encoded)
    private val attempt = LicenseGate.newAttempt("session-1", "ab".repeat(32), deviceKeySha)
    private val grant = JobGrant(
        JobGrant.CURRENT_VERSION, "test", JobGrant.KIND_JOB, "grant-1", attempt.opId, attempt.sessionId,
        attempt.deviceKeySha256, attempt.fileBinding, attempt.clientNonce, LicenseType.TRIAL, 1L,
    )
    private val status = LicenseStatus(LicenseState.TRIAL_ACTIVE, LicenseType.TRIAL, null, 1L)

    /**
     * The server answers Ok with the freshly signed token and a trial status, so only the grant's
     * contents decide.
     */
    private fun decideNew(g: JobGrant, verifier: JobGrantVerifier = testVerifier) =
        LicenseGate.decideNewJob(attempt, ServerResult.Ok(JobReserveResponse(token(g), status)), verifier)

    private fun invalid(problem: GrantProblem) = NewJobDecision.Denied(DenyReason.InvalidGrant(problem))

    @Test
    fun newJobGrantMustBeVerifiedAndMatchTheAttempt() {
        // The app's own verifier knows no key, so no grant verifies.
        assertEquals(invalid(GrantProblem.UNKNOWN_KEY), decideNew(grant, JobGrantVerifier.production()))
        // Each copy changes one field and is signed again. The signature still verifies, and the
        // named mismatch is what is reported.
        assertEquals(invalid(GrantProblem.OP_MISMATCH), decideNew(grant.copy(opId = "other")))
        assertEquals(invalid(GrantProblem.SESSION_MISMATCH), decideNew(grant.copy(sessionId = "session-2")))
        assertEquals(invalid(GrantProblem.NONCE_MISMATCH), decideNew(grant.copy(clientNonce = "other")))
        assertEquals(invalid(GrantProblem.DEVICE_MISMATCH), decideNew(grant.copy(deviceKeySha256 = "0".repeat(64))))
        // A file binding made from other content for the same session gives FILE_MISMATCH.
        assertEquals(
            invalid(GrantProblem.FILE_MISMATCH),
            decideNew(grant.copy(fileBinding = LicenseBinding.fileBinding("cd".repeat(32), "session-1"))),
        )
        // A server rejection passes through as a License denial carrying the rejection and null.
        assertEquals(
            NewJobDecision.Denied(DenyReason.License(LicenseRejection.EMAIL_NOT_VERIFIED, null)),
            LicenseGate.decideNewJob(attempt, ServerResult.Rejected(LicenseRejection.EMAIL_NOT_VERIFIED), testVerifier),
        )
    }

    @Test
    fun continueNeedsAVerifiedGrantForThisSessionAndFile() {
        // A stored binding for session-1, of kind SERVER_GRANT by default, with an optional token.
        fun binding(token: String?, kind: String = "SERVER_GRANT") =
            SessionBinding("session-1", kind, attempt.opId, token, "ab".repeat(32), deviceKeySha, null)
        fun decide(b: SessionBinding?, verifier: JobGrantVerifier = testVerifier) =
            LicenseGate.decideContinue("session-1", b, null, verifier)
        fun blocked(problem: GrantProblem) = ContinueDecision.Blocked(ContinueBlock.GrantInvalid(problem))

        // No binding blocks with NoLicenseBinding, a binding with no token is MISSING, and a token
        // not in the signed form is MALFORMED.
        assertEquals(ContinueDecision.Blocked(ContinueBlock.NoLicenseBinding), decide(null))
        assertEquals(blocked(GrantProblem.MISSING), decide(binding(null)))
        assertEquals(blocked(GrantProblem.UNKNOWN_KEY), decide(binding(token(grant)), JobGrantVerifier.production()))
        assertEquals(blocked(GrantProblem.MALFORMED), decide(binding("not.a-grant")))
        // A LEGACY_UNVERIFIED binding blocks with its own reason rather than a grant problem, even
        // without a token.
        assertEquals(ContinueDecision.Blocked(ContinueBlock.LegacyUnverified), decide(binding(null, "LEGACY_UNVERIFIED")))
        assertEquals(blocked(GrantProblem.SESSION_MISMATCH), decide(binding(token(grant.copy(sessionId = "session-2")))))
        assertEquals(blocked(GrantProblem.FILE_MISMATCH), decide(binding(token(grant.copy(fileBinding = "other")))))
        assertEquals(blocked(GrantProblem.DEVICE_MISMATCH), decide(binding(token(grant.copy(deviceKeySha256 = "0".repeat(64))))))
        // Even a matching grant leaves the key to be proven, and without the key nothing continues.
        assertEquals(
            ContinueDecision.Blocked(ContinueBlock.DeviceKeyRecoveryRequired(KeyProof.KEY_MISSING)),
            decide(binding(token(grant))),
        )
    }
}
