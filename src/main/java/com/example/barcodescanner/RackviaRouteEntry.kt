package com.example.barcodescanner

/**
 * Visible only in this file; pairs a product with its string key.
 */
private class RackviaRouteEntry(
    val key: String,
    val product: Product,
)
