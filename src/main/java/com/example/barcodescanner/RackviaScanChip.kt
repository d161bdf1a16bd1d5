/*
 * Pairs a label with a value for one card chip, unhighlighted by default.
 */
package com.example.barcodescanner

data class RackviaScanChip(
    val label: String,
    val value: String,
    val highlighted: Boolean = false
)
