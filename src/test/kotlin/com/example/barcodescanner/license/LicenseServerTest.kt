package com.example.barcodescanner.license

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.test.core.app.ApplicationProvider
import com.example.barcodescanner.stubs.LicenseServerStandIn
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseServerTest {

    private fun rejection(r: ServerResult<*>): LicenseRejection = (r as ServerResult.Rejected).reason

    @Test
    fun everyCallReachesTheServerAndItsRefusalIsRejected() {
        LicenseServerStandIn().use { standIn ->
            val http = HttpLicenseServer(standIn.baseUrl)
            val first = (http.challenge() as ServerResult.Ok).value
            val second = (http.challenge() as ServerResult.Ok).value
            assertNotEquals(first.challenge, second.challenge)

            val ch = first.challenge
            val signed = SignedInstallationRequest("inst", ch, mapOf("action" to "status"), "sig")
            assertEquals(
                LicenseRejection.ADMIN_REVIEW_REQUIRED,
                rejection(http.registerDevice(DeviceRegistrationRequest("spki", emptyList(), null, 1, ch, "sig"))),
            )
            val installationCalls = listOf(
                http.startEmailVerification(signed),
                http.verifyEmail(signed),
                http.activatePro(signed),
                http.status(signed),
                http.reserveJob(JobReserveRequest("inst", "op", "s1", "fb", "nonce", ch, "sig", 1)),
                http.commitJob(signed),
                http.abortJob(signed),
                http.requestRecovery(
                    RecoveryRequest("inst", "s1", "fb", null, "old", "spki", "new", emptyList(), "nonce", ch, "sig"),
                ),
                http.checkUpdate(signed),
                http.reportUpdate(signed),
                http.checkRoute(signed),
                http.reportRoute(signed),
                http.syncZoneHistory(signed, "[]"),
            )
            installationCalls.forEach { assertEquals(LicenseRejection.DEVICE_NOT_REGISTERED, rejection(it)) }

            val target = File.createTempFile("update", ".apk.part")
            target.delete()
            val download = http.download("/v1/updates/download/x", target, { false }, { _, _ -> })
            assertEquals(LicenseRejection.UNKNOWN, rejection(download))
            assertTrue(!target.exists() || target.length() == 0L)

            // No protocol body (404 without one) is not a server answer.
            val wrongBase = HttpLicenseServer(standIn.baseUrl + "/nothing")
            assertEquals(ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE), wrongBase.challenge())
        }
        val http = HttpLicenseServer("http://127.0.0.1:1")
        assertEquals(
            ServerResult.Unreachable(ConnectionProblem.SERVER_UNAVAILABLE),
            http.mapResponse(502, "<html>Bad gateway</html>") { },
        )
        assertEquals(
            ServerResult.Unreachable(ConnectionProblem.SERVER_UNAVAILABLE),
            http.mapResponse(500, """{"ok":false,"error":"SOMETHING_NEW"}""") { },
        )
        assertEquals(ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE), http.mapResponse(200, "[]") { })
        assertEquals(
            ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE),
            http.mapResponse(200, """{"ok":false,"error":"CHALLENGE_INVALID"}""") { },
        )
    }

    @Test
    fun refusedNewJobLeavesItsOperationAbortedAndNoPermit() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val helper = object : SQLiteOpenHelper(context, "license-test.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = LicenseSchema.ensureSchema(db)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val store = LicenseStore(helper) { System.currentTimeMillis() }
        val keys = SoftwareKeys()
        val installation = LicenseInstallationStore(
            context.getSharedPreferences(LicenseInstallationStore.PREFS_NAME, Context.MODE_PRIVATE),
        )
        // An installation this device registered earlier; the server no longer knows it.
        installation.save("inst-1", LicenseBinding.deviceKeySha256(keys.getOrCreate().publicKeySpki))

        LicenseServerStandIn().use { standIn ->
            val coordinator = LicenseCoordinator(
                server = HttpLicenseServer(standIn.baseUrl),
                verifier = JobGrantVerifier.production(),
                keys = keys,
                store = store,
                installation = installation,
                appVersionCode = 1,
            )
            val result = coordinator.prepareNewJob("session-1", "AB".repeat(32))

            assertEquals(
                NewJobPermitResult.Denied(DenyReason.License(LicenseRejection.ADMIN_REVIEW_REQUIRED, null)),
                result,
            )
        }
        assertEquals(1, store.opCount())
        assertTrue(store.unresolvedOps().isEmpty())
        assertEquals("inst-1", installation.lostInstallationId())
        assertNull(store.sessionBinding("session-1"))
        assertEquals(
            "ABORTED",
            helper.readableDatabase.rawQuery("SELECT state FROM license_job_ops", null)
                .use { it.moveToFirst(); it.getString(0) },
        )
    }

    /** A software P-256 key standing in for the keystore, which Robolectric does not have. */
    private class SoftwareKeys : DeviceKeyProvider {
        private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        private val key = object : DeviceKey {
            override val publicKeySpki: ByteArray = pair.public.encoded
            override fun sign(data: ByteArray): ByteArray =
                Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(data); sign() }
            override fun attestationChain(): List<ByteArray> = emptyList()
        }

        override fun existing(): DeviceKey = key
        override fun getOrCreate(attestationChallenge: ByteArray?): DeviceKey = key
        override fun securityLevel() = KeySecurityLevel.SOFTWARE
    }
}
