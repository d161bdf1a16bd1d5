package com.example.barcodescanner

/**
 * An inventory position being assembled; [rows] lists the source rows it was built from.
 */
data class InvPositionDraft(
    val itemKey: String,
    val itemNo: String,
    val location: String,
    val locationKey: String,
    val expected: Long?,
    val rows: List<Int>,
) {
    /** True when the position has a non-empty location key. */
    val hasLocation: Boolean get() = locationKey.isNotEmpty()
}
