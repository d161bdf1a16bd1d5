/*
 * Holds a correction's from and to item keys, quantity and open flag.
 */
package com.example.barcodescanner

data class InvCorrectionRec(
    val fromItemKey: String,
    val toItemKey: String,
    val qty: Long,
    val open: Boolean,
    val fromPositionId: Long? = null,
    val fromLocationKey: String = "",
)
