/*
 * Immutable ten-field record: ids, a delta, an optional before value, move details and a barcode.
 */
package com.example.barcodescanner

data class A(
    val id: Long,
    val countId: Long,
    val delta: Long,
    val before: Long?,
    val beforeZero: Long,
    val moveId: Long?,
    val moveQty: Long,
    val moveCreated: Boolean,
    val movedIn: Long?,
    val barcode: String
)
