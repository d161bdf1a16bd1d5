package com.example.barcodescanner

/**
 * Запись журнала перемещений: итем [itemNo] перенесён из [fromLocation]
 * в [toLocation] в количестве [qty].
 */
data class InvExportMove(
    val moveId: Long,
    val itemKey: String,
    val itemNo: String,
    val fromLocation: String,
    val fromKey: String,
    val positionId: Long,
    val toLocation: String,
    val qty: Long,
    val confirmed: Boolean,
    val createdAt: Long,
    val confirmedAt: Long?
)
