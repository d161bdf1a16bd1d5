package com.example.barcodescanner

/** One row of an imported source. */
data class InvSourceLine(
    val rowNo: Int,
    val barcode: String,
    val itemNo: String,
    val expected: Long?,
    val location: String,
)
