/*
 * Tallies per column the non-blank cells, the cells that parse as quantities and the all-digit
 * cells of 8 to 14 characters, keeping the first three values as samples; build() snapshots these
 * counters after the add() calls.
 */
package com.example.barcodescanner

/** Akkumulátor oszlop-statisztikához. Single-pass, soronként olvasva: add() soronként,
 *  végül build() adja oszloponként a mintákat és a számlálókat. */
class RackviaColumnStatsBuilder(private val columnCount: Int, private val fractional: Boolean) {
    /** Eddig összesen hozzáadott sorok száma. */
    var rows = 0
        private set
    private val samples = List(columnCount) { mutableListOf<String>() }
    private val filled = IntArray(columnCount)
    private val qty = IntArray(columnCount)
    private val barcode = IntArray(columnCount)

    fun add(cells: List<String>) {
        rows++
        for (i in 0 until columnCount) {
            // Missing cells in short rows and whitespace-only cells are skipped entirely.
            val v = cells.getOrNull(i)?.trim().orEmpty()
            if (v.isEmpty()) continue
            filled[i]++
            if (samples[i].size < 3) samples[i].add(v)
            // Only cells starting with a digit, comma or dot are tried as quantities, e.g. "3,5"
            // but not "x3".
            if (v[0].isDigit() || v[0] == ',' || v[0] == '.') {
                if (rackviaParseQuantity(v, fractional, false) != null) qty[i]++
            }
            if (v.length in 8..14 && v.all { it in '0'..'9' }) barcode[i]++
        }
    }

    fun build(): List<RackviaColumnStats> = List(columnCount) { RackviaColumnStats(samples[it].toList(), filled[it], qty[it], barcode[it]) }
}
