package com.example.barcodescanner

/**
 * Visible only inside the app module; pairs a product with its string key.
 */
internal class RackviaRouteEntry(
    val key: String,
    val product: Product,
)
