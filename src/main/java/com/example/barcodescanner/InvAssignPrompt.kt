/*
 * Bundles an item's source location, position id and quantity with its InvExcess.
 */
package com.example.barcodescanner

data class InvAssignPrompt(
    val itemNo: String,
    val fromLocation: String,
    val positionId: Long,
    val qty: Long,
    val excess: InvExcess
)
