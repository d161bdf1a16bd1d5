/*
 * Value holder for one export job: source file and hash, timing, route, header, column map,
 * charset and row counts.
 */
package com.example.barcodescanner

/**
 * Among the timestamps only finishedAt may be null, and openActions is an empty list when not
 * given.
 */
data class InvExportMeta(
    val jobId: String,
    val sourceFile: String,
    val sourceSha256: String,
    val sourceKind: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val finishedBy: String,
    val interim: Boolean,
    val exportedAt: Long,
    val routeLabel: String,
    val routeSha: String,
    val routeJson: String,
    val sourceHeader: String,
    val columnMap: String,
    val charsetName: String,
    val fractional: Boolean,
    val importedRows: Int,
    val skippedCount: Int,
    val openActions: List<String> = emptyList()
)
