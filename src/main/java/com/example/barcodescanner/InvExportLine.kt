/*
 * Value holder for one numbered row; expected may be null.
 */
package com.example.barcodescanner

data class InvExportLine(
    val rowNo: Int,
    val barcode: String,
    val itemNo: String,
    val expected: Long?,
    val location: String,
    val raw: String,
    val positionId: Long
)
