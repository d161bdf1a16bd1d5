/*
 * Record pairing a barcode with two item numbers, csvItemNo and mapItemNo, plus lineNos.
 */
package com.example.barcodescanner

data class InvMapConflict(
    val barcode: String,
    val csvItemNo: String,
    val mapItemNo: String,
    val lineNos: List<Int>
)
