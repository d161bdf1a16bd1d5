package com.example.barcodescanner.license

/**
 * A recovery grant: authorizes replacing the licence bound to one device key
 * with a licence for another. Encoded to and decoded from a flat field map.
 */
data class RecoveryGrant(
    val version: Int,
    val keyId: String,
    val recoveryId: String,
    val sessionId: String,
    val fileBinding: String,
    /** SHA-256 of the old device key. */
    val oldDeviceKeySha256: String,
    val newDeviceKeySha256: String,
    val clientNonce: String,
    val authorization: RecoveryAuthorization,
    val issuedAtServerMs: Long
) {
    /**
     * Keys here must stay identical to FIELDS, or fromFields rejects this grant's own output. kind
     * is always KIND_RECOVERY.
     */
    fun toFields(): Map<String, String> = mapOf(
        "v" to version.toString(),
        "kid" to keyId,
        "kind" to KIND_RECOVERY,
        "recovery_id" to recoveryId,
        "session_id" to sessionId,
        "file_binding" to fileBinding,
        "old_device_key" to oldDeviceKeySha256,
        "new_device_key" to newDeviceKeySha256,
        "nonce" to clientNonce,
        "authorization" to authorization.name,
        "issued_at" to issuedAtServerMs.toString(),
    )

    companion object {
        const val KIND_RECOVERY = "RECOVERY"

        const val LEGACY_DEVICE_KEY = "LEGACY"

        val FIELDS: Set<String> = setOf(
            "v", "kid", "kind", "recovery_id", "session_id", "file_binding",
            "old_device_key", "new_device_key", "nonce", "authorization", "issued_at",
        )

        /** Returns null unless the map has exactly [FIELDS], none blank, and all values parse. */
        fun fromFields(f: Map<String, String>): RecoveryGrant? {
            // Set equality rejects both missing and extra keys. Blank values fail even for
            // free-text fields such as nonce.
            if (f.keys != FIELDS || f.values.any { it.isBlank() }) return null
            val version = f.getValue("v").toIntOrNull() ?: return null
            val keyId = f.getValue("kid")
            val recoveryId = f.getValue("recovery_id")
            val sessionId = f.getValue("session_id")
            val fileBinding = f.getValue("file_binding")
            val oldDeviceKey = f.getValue("old_device_key")
            val newDeviceKey = f.getValue("new_device_key")
            val nonce = f.getValue("nonce")
            // Matches enum names exactly and case-sensitively; an unknown name yields null, not an
            // exception.
            val authorization = RecoveryAuthorization.entries
                .firstOrNull { it.name == f.getValue("authorization") } ?: return null
            // issued_at must parse as a Long; "12a" or an overflowing value returns null.
            val issuedAt = f.getValue("issued_at").toLongOrNull() ?: return null
            return RecoveryGrant(
                version, keyId, recoveryId, sessionId, fileBinding,
                oldDeviceKey, newDeviceKey, nonce, authorization, issuedAt,
            )
        }
    }
}
