/*
 * Records one zone change for a job: added, removed and selected zone lists, with createdAt and
 * syncedAt.
 */
package com.example.barcodescanner

data class RackviaZoneHistoryEntry(
    val entryId: String,
    val createdAt: Long,
    val kind: String,
    val jobId: String,
    val added: List<String>,
    val removed: List<String>,
    val selected: List<String>,
    val syncedAt: Long
)
