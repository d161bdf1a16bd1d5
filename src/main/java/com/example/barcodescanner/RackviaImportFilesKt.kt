/*
 * Streams input through SHA-256 and renders the digest as lowercase hex, two characters per byte,
 * and turns byte counts into whole-kilobyte size text.
 */
@file:JvmName("RackviaImportFilesKt")

package com.example.barcodescanner

import java.io.InputStream
import java.security.MessageDigest

const val RACKVIA_IMPORTED_SHA_PREFIX = "rackvia_imported_sha256_"

fun rackviaDigestHex(digestBytes: ByteArray): String =
    digestBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun rackviaInputSha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(32 * 1024)
    // Reads 32 KB chunks until read returns -1; a zero-byte read adds nothing.
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read > 0) digest.update(buffer, 0, read)
    }
    return rackviaDigestHex(digest.digest())
}

fun rackviaFileSizeText(sizeBytes: Long): String =
    when {
        sizeBytes < 0L -> "dydis nežinomas"
        // Larger sizes are truncated, so 2047 bytes gives "1 KB".
        sizeBytes < 1024L -> "<1 KB"
        else -> "${sizeBytes / 1024L} KB"
    }
