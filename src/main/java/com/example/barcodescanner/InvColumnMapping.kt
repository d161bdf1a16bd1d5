package com.example.barcodescanner

// Privalomi tik barkodo ir prekės numerio stulpeliai. Kiekis ir lokacija yra
// pasirenkami; -1 reiškia, kad stulpelis nepriskirtas.
data class InvColumnMapping(
    val barcode: Int,  // privaloma — barkodų stulpelis
    val code: Int,     // privaloma — prekės numerio stulpelis
    val qty: Int = -1, // pasirenkama — kiekio stulpelis (-1 = nepriskirtas)
    val location: Int = -1, // pasirenkama — lokacijos stulpelis
) {
    /**
     * Field order must match decode; e.g. barcode 0, code 2, no qty, location 5 gives "0,2,-1,5".
     */
    fun encode(): String = "$barcode,$code,$qty,$location"

    // Validacija prieš priskyrimą: barkodas ir code privalomi, nesikartojantys indeksai.
    // columnCount — failo stulpelių skaičius; bet koks priskirtas indeksas >= columnCount
    // (stulpelis, kurio faile nėra) grąžina klaidą.
    fun problem(columnCount: Int): String? {
        if (barcode < 0) return "Nepriskirtas barkodo stulpelis"
        if (code < 0) return "Nepriskirtas prekės numerio stulpelis"
        // Unassigned -1 entries are dropped first, so qty and location both unset aren't counted
        // as duplicates.
        val used = listOf(barcode, code, qty, location).filter { it >= 0 }
        if (used.size != used.toSet().size) return "Tas pats stulpelis priskirtas keliems laukams"
        if (used.any { it >= columnCount }) return "Priskirtas stulpelis, kurio faile nėra"
        return null
    }

    companion object {
        fun decode(text: String?): InvColumnMapping? {
            if (text.isNullOrBlank()) return null
            val parts = text.split(",").map { it.trim().toIntOrNull() }
            // Any part count other than four, or any non-integer part, yields null. Indexes are
            // not range-checked here.
            if (parts.size != 4 || parts.any { it == null }) return null
            return InvColumnMapping(parts[0]!!, parts[1]!!, parts[2]!!, parts[3]!!)
        }
    }
}
