package com.example.barcodescanner.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.barcodescanner.license.UpdateOffer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkCheckTest {

    @Test
    fun fileMustMatchTheOfferedSizeAndSha256() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val bytes = "not really an apk".toByteArray()
        val file = File(context.filesDir, "update.apk").apply { writeBytes(bytes) }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val offer = UpdateOffer(
            "a1", 2, "2.0", bytes.size.toLong(), sha, false, context.packageName, "0".repeat(64), 26,
            "/v1/updates/download/a1", 0L,
        )

        assertEquals(ApkCheckResult.Failed("size"), ApkCheck.verify(context, file, offer.copy(sizeBytes = 1L), 1))
        assertEquals(ApkCheckResult.Failed("sha256"), ApkCheck.verify(context, file, offer.copy(sha256 = "0".repeat(64)), 1))
        // Size and checksum match, but the file is no package: still refused.
        assertTrue(ApkCheck.verify(context, file, offer, 1) is ApkCheckResult.Failed)
    }
}
