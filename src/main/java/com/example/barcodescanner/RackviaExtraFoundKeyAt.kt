/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package com.example.barcodescanner

internal class RackviaExtraFoundKeyAt(
    private val key: (DbExtraFound) -> Any,
    private val items: List<DbExtraFound>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
