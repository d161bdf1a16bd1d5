package com.example.barcodescanner

/** One BARCODE -> CODE row from an import file. */
data class RackviaBarcodeMapRow(
    val lineNumber: Int,
    val barcode: String,
    val prekesNr: String,
)
