/*
 * Turns a per-item content-type function into an index lookup over the given list; an out-of-range
 * index throws.
 */
package com.example.barcodescanner

internal class RackviaExtraFoundContentTypeAt(
    private val contentType: (DbExtraFound) -> Any?,
    private val items: List<DbExtraFound>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
