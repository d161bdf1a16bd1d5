/*
 * Holds one item's quantity moving from a location to a destination position; moveId may be null.
 */
package com.example.barcodescanner

data class InvAmbiguity(
    val itemNo: String,
    val from: String,
    val destination: String,
    val destinationPositionId: Long,
    val qty: Long,
    val moveId: Long?
)
