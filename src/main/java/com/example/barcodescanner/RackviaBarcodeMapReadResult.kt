package com.example.barcodescanner

/** Outcome of reading an import file. */
data class RackviaBarcodeMapReadResult(
    val rows: List<RackviaBarcodeMapRow>,
    val blankRows: Int,
    val blankSamples: List<String>,
    val error: String? = null,
)
