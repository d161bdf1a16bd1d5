/*
 * Maps license-server JSON objects onto LicenseStatus and UpdateOffer values. The two parsers keep
 * no state, and each one reads every field straight from the given object.
 */
package com.example.barcodescanner.license

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsers for the license server's JSON responses.
 *
 * Parsing is strict: a missing required field or an unknown enum value throws.
 */
internal object LicenseJson {

    /**
     * Enum fields go through valueOf, so an unknown name throws IllegalArgumentException, not the
     * declared JSONException. getLong and getBoolean throw JSONException when server_time_ms or
     * email_verified is absent. trial_eligible becomes null when the key is missing or JSON null,
     * since isNull covers both cases.
     */
    @Throws(JSONException::class)
    fun status(o: JSONObject): LicenseStatus = LicenseStatus(
        state = LicenseState.valueOf(o.reqStr("state")),
        type = o.optStr("type")?.let { LicenseType.valueOf(it) },
        validUntilServerMs = o.optLongOrNull("valid_until_ms"),
        serverTimeMs = o.getLong("server_time_ms"),
        trialStartedAtServerMs = o.optLongOrNull("trial_started_ms"),
        emailVerified = o.getBoolean("email_verified"),
        trialEligible = if (o.isNull("trial_eligible")) null else o.getBoolean("trial_eligible"),
        proPlan = o.optStr("pro_plan")?.let { ProPlan.valueOf(it) },
        verifiedEmailMasked = o.optStr("verified_email_masked"),
        phoneRef = o.optStr("phone_ref"),
    )

    /**
     * getInt and getLong throw JSONException on any missing numeric field, so an offer is built
     * only when all of them are present.
     */
    fun updateOffer(o: JSONObject): UpdateOffer = UpdateOffer(
        assignmentId = o.reqStr("assignment_id"),
        versionCode = o.getInt("version_code"),
        versionName = o.reqStr("version_name"),
        sizeBytes = o.getLong("size_bytes"),
        sha256 = o.reqStr("sha256").lowercase().also {
            // The check runs after lowercasing, so an uppercase hex digest passes. Anything other
            // than exactly 64 hex characters makes require throw IllegalArgumentException.
            require(it.matches(Regex("^[0-9a-f]{64}$")))
        },
        mandatory = o.getBoolean("mandatory"),
        packageName = o.reqStr("package_name"),
        signingCertSha256 = o.reqStr("signing_cert_sha256").lowercase(),
        minSdk = o.getInt("min_sdk"),
        downloadPath = o.reqStr("download_path"),
        downloadExpiresAtServerMs = o.getLong("download_expires_ms"),
    )
}
