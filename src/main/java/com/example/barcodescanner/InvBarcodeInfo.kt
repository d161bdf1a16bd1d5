package com.example.barcodescanner

/**
 * csvItems can list several items; mappedItemNo and decision may each be null.
 */
data class InvBarcodeInfo(
    val barcode: String,
    /** Distinct item numbers in the CSV sharing this barcode. */
    val csvItems: List<String>,
    /** The item number this barcode is mapped to, if any. */
    val mappedItemNo: String?,
    val decision: RackviaInventoryStore.BarcodeDecision?,
    val extraItems: List<String>
)
