package com.example.barcodescanner

// Importuota CSV uzduotis ir jos aktyvus kontekstas.
data class InvJob(
    val jobId: String,
    val state: String,
    val sourceFile: String,
    val sourceSha256: String,
    val startedAt: Long,
    val fractional: Boolean,
    val generalCountFinished: Boolean,
    val activeLocation: String,
    val routeLabel: String,
    val importedRows: Int,
    val finishStage: String = "",
) {
    // Uzduotis baigiama, kai nurodytas baigimo etapas.
    val finishing: Boolean get() = finishStage.isNotEmpty()
}
