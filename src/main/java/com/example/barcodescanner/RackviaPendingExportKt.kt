/*
 * Stores one pending export in SharedPreferences under four fixed keys and returns it only for the
 * same session and folder. Each save overwrites the earlier entry, and clearing removes all four
 * keys.
 */
@file:JvmName("RackviaPendingExportKt")

package com.example.barcodescanner

import android.content.SharedPreferences

private const val PENDING_EXPORT_SESSION = "rackviaPendingExportSession"

private const val PENDING_EXPORT_FOLDER = "rackviaPendingExportFolder"

private const val PENDING_EXPORT_URI = "rackviaPendingExportUri"

private const val PENDING_EXPORT_NAME = "rackviaPendingExportName"

/**
 * A record saved for session "s1" in folder "f" matches ("s1", "f") but not ("s1", "g"); a blank
 * session id never matches, even one equal to a blank stored id.
 */
fun rackviaPendingExportMatches(
    pending: RackviaPendingExport?,
    sessionId: String,
    folderUri: String
): Boolean =
    pending != null &&
        sessionId.isNotBlank() &&
        pending.sessionId == sessionId &&
        pending.folderUri == folderUri &&
        pending.uri.isNotBlank()

fun rackviaPendingExportFor(
    prefs: SharedPreferences,
    sessionId: String,
    folderUri: String
): RackviaPendingExport? {
    // Missing keys become empty strings, so after a clear the rebuilt record has a blank uri and
    // the match below rejects it.
    val pending = RackviaPendingExport(
        sessionId = prefs.getString(PENDING_EXPORT_SESSION, null).orEmpty(),
        folderUri = prefs.getString(PENDING_EXPORT_FOLDER, null).orEmpty(),
        uri = prefs.getString(PENDING_EXPORT_URI, null).orEmpty(),
        name = prefs.getString(PENDING_EXPORT_NAME, null).orEmpty(),
    )
    return pending.takeIf { rackviaPendingExportMatches(it, sessionId, folderUri) }
}

fun rackviaSavePendingExport(prefs: SharedPreferences, pending: RackviaPendingExport) {
    // commit writes synchronously, so the entry is stored before this returns; clearing uses
    // apply, which writes in the background.
    prefs.edit()
        .putString(PENDING_EXPORT_SESSION, pending.sessionId)
        .putString(PENDING_EXPORT_FOLDER, pending.folderUri)
        .putString(PENDING_EXPORT_URI, pending.uri)
        .putString(PENDING_EXPORT_NAME, pending.name)
        .commit()
}

fun rackviaClearPendingExport(prefs: SharedPreferences) {
    prefs.edit()
        .remove(PENDING_EXPORT_SESSION)
        .remove(PENDING_EXPORT_FOLDER)
        .remove(PENDING_EXPORT_URI)
        .remove(PENDING_EXPORT_NAME)
        .apply()
}
