package com.example.barcodescanner

/** A pending mapping change for [barcode]: the new code and the previous one, if any. */
data class RackviaMapChange(
    val barcode: String,
    val newCode: String,
    val previousCode: String?
)
