package com.example.barcodescanner

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/** This app's version code as installed; 0 when it cannot be read. */
fun rackviaAppVersionCode(context: Context): Int =
    try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    } catch (e: Exception) {
        0
    }

/** This app's version name as installed; empty when it cannot be read. */
fun rackviaAppVersionName(context: Context): String =
    try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }

/** Lowercase hex SHA-256 of ANDROID_ID; null when the device gives none. */
fun rackviaAndroidIdSha256(context: Context): String? {
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    if (id.isNullOrBlank()) return null
    return rackviaDigestHex(MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8)))
}
