/*
 * Holds one counted quantity for an item at its actual location.
 */
package com.example.barcodescanner

data class InvCountRec(
    val itemKey: String,
    val itemNo: String,
    val actualLocation: String,
    val actualLocationKey: String,
    val positionId: Long?,
    val qty: Long,
    val zeroFixed: Boolean = false
)
