package com.example.barcodescanner

// Lookup that never resolves a code to anything.
internal object RackviaInventoryCounterNoLookup : (String) -> Nothing? {
    /**
     * Returns null for every input, so callers must handle an unmatched code.
     */
    override fun invoke(it: String): Nothing? = null
}
