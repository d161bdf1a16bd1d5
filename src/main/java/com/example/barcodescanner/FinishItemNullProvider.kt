package com.example.barcodescanner

// Default provider that yields no value for any item.
internal object FinishItemNullProvider : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
