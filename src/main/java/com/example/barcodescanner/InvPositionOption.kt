package com.example.barcodescanner

/**
 * A position offered for selection, with its CSV location and expected quantity.
 */
data class InvPositionOption(
    val positionId: Long,
    val itemNo: String,
    val csvLocation: String,
    val expected: Long?,
)
