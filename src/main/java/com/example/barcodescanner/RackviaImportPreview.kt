/*
 * Holds an immutable summary of a candidate import: the source's URI text, name and SHA-256
 * string, counts of valid, invalid, fractional and barcode-conflict rows with sample lines, the
 * active and suggested column mappings, per-column statistics, charset name, and per-zone row
 * counts.
 */
package com.example.barcodescanner

/**
 * Only the first eight fields lack defaults, so a preview can be built from the source and basic
 * counts alone; error stays null unless set, and a null autoZones differs from an empty list.
 */
data class RackviaImportPreview(
    val uriText: String,
    val name: String,
    val sha256: String,
    val validRows: Int,
    val invalidRows: Int,
    val sampleRows: List<Product>,
    val invalidSamples: List<String>,
    val importedBefore: Boolean,
    val error: String? = null,
    val fractionalQuantities: Boolean = false,
    val fractionalValueRows: Int = 0,
    val barcodeConflictRows: Int = 0,
    val extraFoundRows: Int = 0,
    val barcodeConflictSamples: List<String> = emptyList(),
    val mapping: RackviaColumnMapping = RackviaColumnMapping(),
    val hasHeader: Boolean = true,
    val signature: String = "",
    val columnNames: List<String> = emptyList(),
    val sampleValues: List<String> = emptyList(),
    val columnStats: List<RackviaColumnStats> = emptyList(),
    val dataRows: Int = 0,
    val suggested: RackviaColumnMapping = RackviaColumnMapping(),
    val knownFile: Boolean = false,
    val charsetName: String = "UTF-8",
    val csvZones: List<String> = emptyList(),
    val zoneRowCounts: Map<String, Int> = emptyMap(),
    val routeLabel: String = "",
    val routeUnmatchedRows: Int = 0,
    val routeUnmatchedSamples: List<String> = emptyList(),
    val autoZones: List<String>? = null
)
