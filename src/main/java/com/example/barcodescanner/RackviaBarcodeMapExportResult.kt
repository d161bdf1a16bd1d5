package com.example.barcodescanner

/**
 * skippedUnsafe holds the barcode of each row skipped for tabs or line breaks.
 */
data class RackviaBarcodeMapExportResult(
    val written: Int,
    val skippedUnsafe: List<String>,
    val suspicious: Int   // barkodas/prekės Nr. prasideda „=" (galima sugadinta reikšmė)
)
