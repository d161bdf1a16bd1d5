package com.example.barcodescanner

/**
 * Outcome of one extra write; map fields stay null when no map row was touched.
 */
data class RackviaExtraWriteResult(
    val rowId: Long,
    val merged: Boolean,
    val total: Long,
    /** Map row removed (barcode), if any. */
    val mapRemoved: String? = null,
    /** Code of the map row that was kept and used, if any. */
    val mapKeptUsed: String? = null,
    /** Barcodes touched by the write. */
    val touchedBarcodes: List<String> = emptyList()
)
