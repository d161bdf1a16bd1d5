package com.example.barcodescanner

/** One skipped import row. */
data class InvSkippedRow(
    val rowNo: Int,
    val reason: String,
    val raw: String = "",
    val kind: InvSkipKind = InvSkipKind.INVALID,
)
