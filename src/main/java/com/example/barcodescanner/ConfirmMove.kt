/*
 * Immutable value holding item and source keys, a position id, a quantity and a confirmed flag.
 */
package com.example.barcodescanner

data class M(
    val itemKey: String,
    val fromKey: String,
    val positionId: Long,
    val qty: Long,
    val confirmed: Boolean
)
