/*
 * Adapts a per-product content-type function into a lookup by list index.
 */
package com.example.barcodescanner

private class ArchivePreviewContentType(
    private val contentType: Function1<Product, Any?>,
    private val items: List<Product>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
