package com.example.barcodescanner.license

import android.content.SharedPreferences

/**
 * The installation id this install was activated as, plus the SHA-256 of the
 * device key it bound with. The ids are written with `commit()`.
 */
class LicenseInstallationStore(private val prefs: SharedPreferences) {

    fun installationId(): String? = prefs.getString(KEY_INSTALLATION, null)
    fun deviceKeySha256(): String? = prefs.getString(KEY_DEVICE, null)

    fun save(installationId: String, deviceKeySha256: String) {
        prefs.edit()
            .putString(KEY_INSTALLATION, installationId)
            .putString(KEY_DEVICE, deviceKeySha256)
            .commit()
    }

    /**
     * Keeps the current installation id as the lost one and clears the active id.
     * A no-op without an active id.
     */
    fun markLost() {
        val currentId = installationId() ?: return
        prefs.edit()
            // An already kept lost id is not replaced.
            .putString(KEY_LOST_INSTALLATION, prefs.getString(KEY_LOST_INSTALLATION, null) ?: currentId)
            .remove(KEY_INSTALLATION)
            .commit()
    }

    /** The kept lost installation id, or null. */
    fun lostInstallationId(): String? = prefs.getString(KEY_LOST_INSTALLATION, null)

    /** Drops the kept lost installation id. */
    fun clearLost() {
        prefs.edit().remove(KEY_LOST_INSTALLATION).commit()
    }

    /** The status last saved by [saveLastKnownStatus], decoded by [LicenseStatusCodec]. */
    fun lastKnownStatus(): LicenseStatus? =
        LicenseStatusCodec.decode(prefs.getString(KEY_LAST_STATUS, null))

    /** Written with `apply()`, unlike [save]. */
    fun saveLastKnownStatus(status: LicenseStatus) {
        prefs.edit().putString(KEY_LAST_STATUS, LicenseStatusCodec.encode(status)).apply()
    }

    companion object {
        const val PREFS_NAME = "warevinto_license"
        private const val KEY_INSTALLATION = "installation_id"
        private const val KEY_DEVICE = "device_key_sha256"
        private const val KEY_LOST_INSTALLATION = "lost_installation_id"
        private const val KEY_LAST_STATUS = "last_known_status"
    }
}
