package com.example.barcodescanner

// Maps a list index to the content type of the item at that position.
internal class FinishItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; a null result is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
