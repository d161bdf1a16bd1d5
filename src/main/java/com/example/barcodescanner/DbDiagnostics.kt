/*
 * Carries counts for a database diagnostics summary; every field defaults to zero, so
 * DbDiagnostics() stands for an empty result.
 */
package com.example.barcodescanner

data class DbDiagnostics(
    val totalProducts: Int = 0,
    val missingCount: Int = 0,
    val extraCount: Int = 0,
    val putawayMissingCount: Int = 0,
    val putawayExtraCount: Int = 0,
    val noLocationCount: Int = 0,
    val changedLocationCount: Int = 0,
    val priceMismatchCount: Int = 0,
    val duplicateBarcodeGroups: Int = 0,
    val duplicateProductGroups: Int = 0
)
