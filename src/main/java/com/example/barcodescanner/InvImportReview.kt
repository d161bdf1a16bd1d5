/*
 * Summarises a parsed import file before it is applied: source fingerprint and format, column
 * mapping, accepted and rejected rows, and barcode conflicts. Derived flags decide whether
 * importing is allowed and which extra confirmations it needs.
 */
package com.example.barcodescanner

data class InvImportReview(
    val sourceFile: String,
    val sha256: String,
    val charsetName: String,
    val delimiter: String,
    val hasHeader: Boolean,
    val header: String,
    val mapping: InvColumnMapping,
    /** Non-null when the columns could not be mapped; blocks the import. */
    val mappingProblem: String?,
    val totalRows: Int,
    /** Import-ready rows. */
    val valid: List<InvImportLine>,
    val invalid: List<InvRowError>,
    val csvBarcodeConflicts: List<InvBarcodeConflict>,
    val barcodeMapConflicts: List<InvMapConflict>,
    /** [InvSourceKind.CSV] (the default) needs no results-file confirmation. */
    val sourceKind: InvSourceKind = InvSourceKind.CSV,
    val excludedExtraFound: List<InvRowError> = emptyList(),
) {
    val isWarevintoResultsFile get() = sourceKind != InvSourceKind.CSV
    /**
     * Asked only when importing is otherwise allowed, so a blocked non-CSV file never prompts.
     */
    val needsResultsFileConfirmation get() = canImport && isWarevintoResultsFile
    val validRows get() = valid.size
    val invalidRows get() = invalid.size
    /**
     * A file with no mapping problem but zero valid rows still gives false.
     */
    val canImport get() = mappingProblem == null && valid.isNotEmpty()
    val needsSkipConfirmation get() = canImport && invalid.isNotEmpty()

    /**
     * Counts valid rows whose expected quantity is null, not those where it is zero.
     */
    val unknownQuantityRows get() = valid.count { it.line.expected == null }
    val noLocationRows get() = valid.count { it.line.location.isBlank() }
}
