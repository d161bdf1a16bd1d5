package com.example.barcodescanner

/** One row of a query result, read by column index. */
interface InvRow {
    /**
     * Both getters return nullable types, so callers must handle a column without a value.
     */
    fun str(i: Int): String?
    fun long(i: Int): Long?
}
