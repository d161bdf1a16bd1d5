/*
 * Returns null for every product it is given, whatever its fields.
 */
package com.example.barcodescanner

private object ArchivePreviewNullKey : Function1<Product, Any?> {
    override fun invoke(it: Product): Any? = null
}
