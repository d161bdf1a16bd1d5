/*
 * Metadata of one finished job, matching one row of the archive's session table.
 */
package com.example.barcodescanner

data class RackviaArchivedSession(
    val id: String,
    val employee: String,
    val mode: String,
    val sourceFile: String,
    val startedAt: Long,
    val finishedAt: Long,
    val exportName: String,
    val exportUri: String,
    val exportSha256: String,
    val productCount: Int
)
