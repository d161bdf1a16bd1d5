/*
 * Describes one import file: URI text, size, modification time, optional SHA-256 hash,
 * prior-import flag and error.
 */
package com.example.barcodescanner

data class RackviaImportFile(
    val uriText: String,
    val name: String,
    val sizeBytes: Long,
    val modifiedMs: Long,
    val sha256: String?,
    val importedBefore: Boolean,
    val error: String? = null
)
