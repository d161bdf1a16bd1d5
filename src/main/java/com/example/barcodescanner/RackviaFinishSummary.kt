package com.example.barcodescanner

/**
 * Counts and collected product lists shown by the Rackvia finish summary.
 */
data class RackviaFinishSummary(
    val diagnostics: DbDiagnostics?,
    val changedLocationTotal: Int,
    val uniqueMismatchTotal: Int,
    val noLocationTotal: Int,
    val jobHasLocations: Boolean,
    val missingProducts: List<Product>,
    val extraProducts: List<Product>,
    val noLocationProducts: List<Product>,
    val changedLocationProducts: List<Product>,
    val notPutAwayProducts: List<Product>,
    val tooMuchPutAwayProducts: List<Product>
)
