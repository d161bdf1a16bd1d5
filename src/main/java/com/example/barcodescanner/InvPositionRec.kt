/*
 * Immutable record of one inventory position: item, location, optional expected quantity and
 * integer rows.
 */
package com.example.barcodescanner

data class InvPositionRec(
    val positionId: Long,
    val itemKey: String,
    val itemNo: String,
     val location: String,
    val locationKey: String,
    val expected: Long?,
    val rows: List<Int>
) {
    /**
     * An empty locationKey means the position has no location.
     */
    val hasLocation: Boolean get() = locationKey.isNotEmpty()
}
