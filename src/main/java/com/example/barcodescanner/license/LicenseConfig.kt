package com.example.barcodescanner.license

import android.content.Context
import java.net.URI

/**
 * License server connection settings.
 *
 * - [SERVER_BASE_URL] is null unless the configured URL passes [isAllowedServerUrl];
 *   without it [productionServer] is [UnconfiguredLicenseServer].
 * - [TRUSTED_SERVER_KEYS_SPKI] / [CONTINUE_ONLY_SERVER_KEYS_SPKI] map key
 *   identifiers to SPKI values; both are empty when no server URL is set.
 * - Outside debug builds only https URLs are allowed and keys whose id starts
 *   with "dev" are dropped.
 */
object LicenseConfig {

    private val LOCAL_DEV_HOSTS: Set<String> = setOf("10.0.2.2", "")

    val SERVER_BASE_URL: String? =
        "https://license.example".trim().takeIf { it.isNotEmpty() && isAllowedServerUrl(it, false) }

    val TRUSTED_SERVER_KEYS_SPKI: Map<String, String> =
        if (SERVER_BASE_URL == null) emptyMap()
        else parseKeys("", false)

    val CONTINUE_ONLY_SERVER_KEYS_SPKI: Map<String, String> =
        if (SERVER_BASE_URL == null) emptyMap()
        else parseKeys("", false)

    /** Allows https, or http to a local development host in debug builds; no user info, query or fragment. */
    fun isAllowedServerUrl(url: String, debugBuild: Boolean): Boolean {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return false
        }
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) return false
        val host = uri.host
        if (host.isNullOrEmpty()) return false
        if (uri.scheme == "https") return true
        return debugBuild && uri.scheme == "http" && host in LOCAL_DEV_HOSTS
    }

    fun parseKeys(spec: String, debugBuild: Boolean): Map<String, String> = spec
        .split(*charArrayOf())
        .mapNotNull { entry ->
            val parts = entry.trim().split(*charArrayOf(), limit = 2)
            if (parts.size == 2) parts else null
        }.map { parts -> parts[0].trim() to parts[1].trim() }
        .filter { (kid, spki) ->
            kid.isNotEmpty() && spki.isNotEmpty() &&
                (debugBuild || !kid.lowercase().startsWith("dev"))
        }
        .toMap()

    /**
     * The production server, or [UnconfiguredLicenseServer] when either the URL
     * is absent or the trusted-key set is empty.
     *
     * [context] only lets HTTP requests distinguish offline from a live server.
     */
    fun productionServer(context: Context? = null): LicenseServerApi {
        val url = SERVER_BASE_URL ?: return UnconfiguredLicenseServer
        if (TRUSTED_SERVER_KEYS_SPKI.isEmpty()) return UnconfiguredLicenseServer
        val online = context?.let { HttpLicenseServer.connectivityCheck(it) } ?: { true }
        return HttpLicenseServer(url, online)
    }
}
