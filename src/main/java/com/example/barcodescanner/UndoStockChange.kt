/*
 * Immutable record of a quantity with item and loc keys and an optional position id.
 */
package com.example.barcodescanner

data class C(
    val qty: Long,
    val itemKey: String,
    val locKey: String,
    val positionId: Long?
)
