/*
 * Pairs an item number with the CSV locations listed for it.
 */
package com.example.barcodescanner

data class InvCsvItemOption(val itemNo: String, val csvLocations: List<String>)
