/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.barcodescanner

private object CountingItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
