/*
 * Bundles parsed CSV rows with a SHA-256 string and a charset name.
 */
package com.example.barcodescanner

data class InvCsvFile(val rows: List<InvCsvRow>, val sha256: String, val charsetName: String)
