package com.example.barcodescanner.update

/** Result of checking a downloaded APK against its offer; [Failed.reason] is a short code for the report. */
sealed class ApkCheckResult {
    data object Ok : ApkCheckResult()
    data class Failed(val reason: String) : ApkCheckResult()
}
