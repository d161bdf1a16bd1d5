package com.example.barcodescanner.license

import java.util.Base64

/** URL-safe Base64 without padding, as used in tokens, keys and signatures. */
object LicenseBase64Url {
    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Null when [text] is not valid URL-safe Base64. */
    fun decode(text: String): ByteArray? =
        try {
            Base64.getUrlDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            null
        }
}
