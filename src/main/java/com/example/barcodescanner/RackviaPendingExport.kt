/*
 * Immutable record linking a session and folder to an export's uri and name.
 */
package com.example.barcodescanner

data class RackviaPendingExport(
    val sessionId: String,
    val folderUri: String,
    val uri: String,
    val name: String
)
