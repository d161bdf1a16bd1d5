package com.example.barcodescanner

/** Summary of the outstanding inventory actions; [lines] renders it as ready-made text lines. */
data class InvOpenActions(
    val neverCheckedLocations: List<String>,
    val inProgressLocations: List<String>,
    val unallocatedQty: Long,
    val pendingMoveQty: Long,
    val pendingMoves: Int,
    val openCorrections: Int,
    val openCorrectionQty: Long,
    val noLocationUnchecked: Int,
    val generalCountFinished: Boolean,
    val hasNoLocationPositions: Boolean,
) {
    /** One line per kind of outstanding action. The line about unchecked items without a CSV
     *  location is only added while the general count is not finished. */
    fun lines(): List<String> = buildList {
        if (neverCheckedLocations.isNotEmpty()) {
            // The count is the full size, but only the first ten names are listed; with 12
            // locations it shows ten names, then "…".
            add("Niekada nepatikrintos vietos: ${neverCheckedLocations.size} " +
                "(${neverCheckedLocations.take(10).joinToString(", ")}" +
                (if (neverCheckedLocations.size > 10) "…" else "") + ")")
        }
        if (inProgressLocations.isNotEmpty()) {
            // All in-progress locations are listed, with no cap.
            add("Neužbaigtos vietos: ${inProgressLocations.joinToString(", ")}")
        }
        if (unallocatedQty > 0) add("Nepaskirstytas kiekis: ${rackviaFormatQuantity(unallocatedQty)}")
        // Only the move count gates this line; a nonzero quantity with zero moves adds nothing.
        if (pendingMoves > 0) add("Laukiantys perkėlimai: $pendingMoves " +
            "(${rackviaFormatQuantity(pendingMoveQty)})")
        if (openCorrections > 0) add("Neišspręstos korekcijos: $openCorrections " +
            "(${rackviaFormatQuantity(openCorrectionQty)})")
        if (hasNoLocationPositions && !generalCountFinished && noLocationUnchecked > 0) {
            add("Prekės be CSV vietos nepatikrintos: $noLocationUnchecked (BAIGTI SKAIČIAVIMĄ neatliktas)")
        }
    }
}
