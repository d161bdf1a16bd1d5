/*
 * Value holder for one item at one location, with its quantity and barcodes.
 */
package com.example.barcodescanner

data class InvExportExtra(
    val itemNo: String,
    val itemKey: String,
    val location: String,
    val locationKey: String,
    val qty: Long,
    val barcodes: List<String>
)
