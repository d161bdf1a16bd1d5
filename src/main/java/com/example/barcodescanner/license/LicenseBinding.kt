package com.example.barcodescanner.license

import com.example.barcodescanner.rackviaDigestHex
import java.security.MessageDigest

/** Hashes that bind a grant to a work file and to a device key (lowercase hex SHA-256). */
object LicenseBinding {
    /** Binds the source file hash (case-insensitive) to the session it was imported as. */
    fun fileBinding(sourceSha256Hex: String, sessionId: String): String =
        sha256Hex(
            LicenseCanonical.encode(
                mapOf("source_sha256" to sourceSha256Hex.lowercase(), "session_id" to sessionId),
            ).toByteArray(Charsets.UTF_8),
        )

    fun deviceKeySha256(spki: ByteArray): String = sha256Hex(spki)

    private fun sha256Hex(bytes: ByteArray): String =
        rackviaDigestHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
