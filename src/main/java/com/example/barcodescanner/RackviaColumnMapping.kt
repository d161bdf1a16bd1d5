/*
 * Records which column index feeds each field of a data row, and round-trips that choice through a
 * six-number comma-separated string; decode returns null unless the text yields a complete
 * mapping.
 */
package com.example.barcodescanner

/** Maps each of a data row's fields to a column, or -1 for "not used". */
data class RackviaColumnMapping(
    val barcode: Int = 0,
    val code: Int = 1,
    val qty: Int = 2,
    val location: Int = 3,
    val counted: Int = -1,
    val putaway: Int = -1,
) {
    fun isComplete(): Boolean {
        if (barcode < 0 || code < 0 || qty < 0) return false
        // The three required fields must point at distinct columns: for example, 0,1,1 fails
        // because the set shrinks to two elements.
        return setOf(barcode, code, qty).size == 3
    }

    fun encode(): String =
        listOf(barcode, code, qty, location, counted, putaway).joinToString(",")

    companion object {
        fun decode(text: String?): RackviaColumnMapping? {
            val parts = text?.split(",")?.map { it.trim().toIntOrNull() } ?: return null
            if (parts.size != 6 || parts.any { it == null }) return null
            val mapping = RackviaColumnMapping(
                parts[0]!!, parts[1]!!, parts[2]!!, parts[3]!!,
                parts[4]!!, parts[5]!!,
            )
            return mapping.takeIf { it.isComplete() }
        }
    }
}
