/*
 * Describes one update offered by the server: its version, expected size and SHA-256, signing
 * certificate digest, minimum SDK, and download path with its expiry.
 */
package com.example.barcodescanner.license

data class UpdateOffer(
    val assignmentId: String,
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,
    val packageName: String,
    val signingCertSha256: String,
    val minSdk: Int,
    val downloadPath: String,
    val downloadExpiresAtServerMs: Long,
)
