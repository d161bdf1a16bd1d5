package com.example.barcodescanner

/**
 * One worksheet allocation record of an item at its source location.
 *
 * [qty] is the record's quantity; [confirmed] tells whether the record is
 * already confirmed.
 */
data class InvMoveRec(
    val itemKey: String,
    val fromLocationKey: String,
    val positionId: Long,
    val qty: Long,
    val confirmed: Boolean
)
