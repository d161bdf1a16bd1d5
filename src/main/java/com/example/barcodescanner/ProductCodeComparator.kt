package com.example.barcodescanner

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders products by their natural product-code key; the tie-breakers
 *  refine it by code text, location and barcode. */
class ProductCodeComparator : Comparator<Product> {
    /**
     * Only the code key is compared. Equal keys return 0 and are left to wrapping tie-breakers.
     */
    override fun compare(a: Product, b: Product): Int =
        compareValues(naturalProductCodeKey(a.prekesNr), naturalProductCodeKey(b.prekesNr))
}
