/*
 * Describes one target position and location, with its expected quantity (null when absent), its
 * counted quantity and its already-assigned quantity.
 */
package com.example.barcodescanner

data class InvDestination(
    val positionId: Long,
    val location: String,
    val expected: Long?,
    val countedThere: Long,
    val assignedBefore: Long
)
