/*
 * Holds one barkodas to prekesNr mapping with its creation time.
 */
package com.example.barcodescanner

data class DbBarcodeMap(
    val barkodas: String,
    val prekesNr: String,
    val createdAt: Long,
)
