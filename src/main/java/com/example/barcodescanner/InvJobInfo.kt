package com.example.barcodescanner

// Pilna uzduoties informacija kartu su baigimo ir eksporto laukais.
data class InvJobInfo(
    val jobId: String,
    val state: String,
    val sourceFile: String,
    val sourceSha256: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val finishStage: String,
    val finishedBy: String,
    val exportName: String,
    val exportUri: String,
    val exportSha256: String,
    val finishError: String,
    val fractional: Boolean,
    val generalCountFinished: Boolean,
    val activeLocation: String,
    val importedRows: Int,
    val skippedCount: Int,
)
