package com.example.barcodescanner

/** Barcode shared by multiple different item numbers, with the line numbers involved. */
data class InvBarcodeConflict(
    val barcode: String,
    val itemNos: List<String>,
    val lineNos: List<Int>
)
