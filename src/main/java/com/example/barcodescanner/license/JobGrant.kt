package com.example.barcodescanner.license

/**
 * A signed grant for one scan job. It binds the device key ([deviceKeySha256]),
 * the job ([opId], [sessionId], [fileBinding]), the client nonce, the license type
 * and the server issue time, under the signing key [keyId].
 */
data class JobGrant(
    val version: Int,
    val keyId: String,
    val kind: String,
    val grantId: String,
    val opId: String,
    val sessionId: String,
    val deviceKeySha256: String,
    val fileBinding: String,
    val clientNonce: String,
    val licenseType: LicenseType,
    val issuedAtServerMs: Long,
) {
    /**
     * These keys must stay identical to FIELDS, or fromFields rejects every map this produces.
     */
    fun toFields(): Map<String, String> = mapOf(
        "v" to version.toString(),
        "kid" to keyId,
        "kind" to kind,
        "grant_id" to grantId,
        "op_id" to opId,
        "session_id" to sessionId,
        "device_key" to deviceKeySha256,
        "file_binding" to fileBinding,
        "nonce" to clientNonce,
        "license" to licenseType.name,
        "issued_at" to issuedAtServerMs.toString(),
    )

    companion object {
        /** The only grant version this build understands. */
        const val CURRENT_VERSION = 1
        // fromFields does not check kind; JobGrantVerifier compares it before parsing.
        const val KIND_JOB = "JOB"

        /**
         * Parse a verified field map into a JobGrant, or null on ANY shape problem
         * (missing/extra field, blank value, version not an integer, unknown enum,
         * non-numeric timestamp).
         */
        fun fromFields(f: Map<String, String>): JobGrant? {
            // Exact set equality means one extra or missing key rejects the map. A new field must
            // be added here, in toFields and in FIELDS.
            if (f.keys != FIELDS) return null
            // Every field must be non-blank.
            if (f.values.any { it.isBlank() }) return null
            // The non-null assertions cannot fail, since the key set was just checked to equal
            // FIELDS.
            val version = f["v"]!!.toIntOrNull() ?: return null
            // Enum names must match exactly, so a value differing only in case is rejected.
            val license = LicenseType.entries.find { it.name == f["license"] } ?: return null
            val issuedAt = f["issued_at"]!!.toLongOrNull() ?: return null
            return JobGrant(
                version,
                f["kid"]!!,
                f["kind"]!!,
                f["grant_id"]!!,
                f["op_id"]!!,
                f["session_id"]!!,
                f["device_key"]!!,
                f["file_binding"]!!,
                f["nonce"]!!,
                license,
                issuedAt,
            )
        }

        val FIELDS = setOf(
            "v",
            "kid",
            "kind",
            "grant_id",
            "op_id",
            "session_id",
            "device_key",
            "file_binding",
            "nonce",
            "license",
            "issued_at",
        )
    }
}
