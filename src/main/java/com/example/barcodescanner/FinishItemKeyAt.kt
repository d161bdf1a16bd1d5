package com.example.barcodescanner

// Maps a list index to the key of the item at that position.
internal class FinishItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be valid for items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
