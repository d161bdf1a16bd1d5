/*
 * Stores a product's paired old and new Suskaiciuota, Padeta and Vieta values alongside barcode
 * maps, action text and creation time.
 */
package com.example.barcodescanner

/**
 * The last four fields default to null, so callers may omit them.
 */
data class DbUndoAction(
    val id: Long,
    val productId: Long,

    val oldSuskaiciuota: Long,
    val newSuskaiciuota: Long,

    val oldPadeta: Long,
    val newPadeta: Long,

    val oldVieta: String,
    val newVieta: String,

    val createdBarcodeMap: String,
    val actionText: String,
    val createdAt: Long,

    val previousBarcodeMap: String? = null,
    val extraUndo: String? = null,

    val oldPadetaAuto: Long? = null,
    val newPadetaAuto: Long? = null,
)
