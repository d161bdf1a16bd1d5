/*
 * Holds the result of an import: an error, a summary text and a problem flag.
 */
package com.example.barcodescanner

data class RackviaBarcodeMapImportOutcome(
    val error: String?,
    val summary: String,
    val hasProblems: Boolean
)
