/*
 * Maps a list index to the key of the product at that index.
 */
package com.example.barcodescanner

private class ArchivePreviewItemKey(
    private val key: Function1<Product, Any>,
    private val items: List<Product>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
