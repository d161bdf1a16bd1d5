package com.example.barcodescanner.license

/**
 * Registration state of an installation.
 */
data class DeviceRegistration(
    val installationId: String,
    val deviceRecognized: Boolean,
    val status: LicenseStatus,
    val restorePending: Boolean = false,
)
