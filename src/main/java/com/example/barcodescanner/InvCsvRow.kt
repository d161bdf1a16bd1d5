/*
 * Keeps one raw CSV line's text with its line number.
 */
package com.example.barcodescanner

data class InvCsvRow(val lineNo: Int, val raw: String)
