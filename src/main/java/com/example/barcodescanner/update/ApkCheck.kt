/*
 * Verifies a downloaded update APK against the server's offer and returns Ok or Failed with a
 * short reason code. verify stops at the first check that fails. It first runs the cheap checks on
 * the file and device: that the file exists, its exact byte length, the SHA-256 of the whole file
 * and the device SDK. Only then does the platform parse the archive, so the package name, version
 * code and signing certificates can be compared. Both sha256Hex overloads produce hex text that is
 * compared to the offer's values by exact string equality.
 */
package com.example.barcodescanner.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.example.barcodescanner.license.UpdateOffer
import com.example.barcodescanner.rackviaDigestHex
import com.example.barcodescanner.rackviaInputSha256
import java.io.File
import java.security.MessageDigest

/**
 * Checks a downloaded APK against the server's [UpdateOffer] before it may be installed:
 * size, SHA-256, package name, version, signing certificate and minimum SDK.
 */
object ApkCheck {

    fun verify(context: Context, file: File, offer: UpdateOffer, currentVersionCode: Int): ApkCheckResult {
        // The order decides which reason is reported when several checks would fail. The size is
        // compared before the file is hashed, so a truncated or overlong download is rejected
        // without reading it through.
        if (!file.isFile) return ApkCheckResult.Failed("missing")
        if (file.length() != offer.sizeBytes) return ApkCheckResult.Failed("size")
        if (sha256Hex(file) != offer.sha256) return ApkCheckResult.Failed("sha256")
        if (Build.VERSION.SDK_INT < offer.minSdk) return ApkCheckResult.Failed("min_sdk")

        val info = archiveInfo(context, file) ?: return ApkCheckResult.Failed("unreadable")
        if (info.packageName != offer.packageName) return ApkCheckResult.Failed("package")
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        // The code must equal the offered one and be strictly newer than the running build. With
        // currentVersionCode 145, an APK of 146 offered as 146 passes. An APK of 145 offered as
        // 145 fails, and so does an APK of 147 offered as 146; both report "version".
        if (versionCode != offer.versionCode.toLong() || versionCode <= currentVersionCode) {
            return ApkCheckResult.Failed("version")
        }
        val signers = signers(info)
        // Every signer must match the offered certificate hash, not just one of them. An archive
        // without signer info yields an empty list and is rejected as well.
        if (signers.isEmpty() || signers.any { sha256Hex(it.toByteArray()) != offer.signingCertSha256 }) {
            return ApkCheckResult.Failed("signature")
        }
        return ApkCheckResult.Ok
    }

    /**
     * Null when the platform throws while reading the archive. On P and later the
     * signing-certificate flag is requested so that signingInfo is filled; earlier versions use
     * the legacy signatures flag.
     */
    private fun archiveInfo(context: Context, file: File): PackageInfo? =
        try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Reads whichever certificate field matches the flag archiveInfo used for this SDK level. Null
     * fields become an empty list.
     */
    private fun signers(info: PackageInfo): List<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList().orEmpty()
        }

    /**
     * use closes the stream even when hashing throws.
     */
    private fun sha256Hex(file: File): String = file.inputStream().use { rackviaInputSha256(it) }

    private fun sha256Hex(bytes: ByteArray): String =
        rackviaDigestHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
