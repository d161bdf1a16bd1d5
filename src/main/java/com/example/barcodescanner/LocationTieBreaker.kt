/*
 * Wraps a primary product ordering and, only when it reports a tie, breaks the tie by comparing
 * the smart location keys of both products.
 */
package com.example.barcodescanner

import java.util.Comparator
import kotlin.comparisons.compareValues

class LocationTieBreaker(
    private val primary: Comparator<Product>,
) : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        return compareValues(smartLocationKey(a.vieta), smartLocationKey(b.vieta))
    }
}
