/*
 * Describes one item to count, with expected and counted quantities, CSV and actual locations and
 * position ids; chosenPositionId defaults to positionId.
 */
package com.example.barcodescanner

data class InvCountTarget(
    val barcode: String,
    val itemNo: String,
    val positionId: Long?,
    val csvLocation: String,
    val actualLocation: String,
    val expected: Long?,
    val counted: Long?,
    val foundElsewhere: Boolean = false,
    val csvLocations: List<String> = emptyList(),
    val destinationPositionId: Long? = null,
    val chosenPositionId: Long? = positionId
) {
    /**
     * True only when the item was not found elsewhere and its CSV location is blank.
     */
    val noCsvLocation: Boolean get() = !foundElsewhere && csvLocation.isBlank()
}
