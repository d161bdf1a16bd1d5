package com.example.barcodescanner

/**
 * A location split by wvParseLocation: normalized zone, shelf letters ("" when none) and the
 * remaining position parts in order.
 */
data class WvParsedLocation(val zone: String, val letter: String, val rest: List<String>)
