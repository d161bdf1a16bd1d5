/*
 * Holds the computed result of a barcode map import: the pairs to save and the rejected entries by
 * kind, with counts and a problem flag recomputed from those lists on each read.
 */
package com.example.barcodescanner

/** Planned outcome of a barcode map import, ready to render. */
data class RackviaBarcodeMapImportPlan(
    val toSave: List<Pair<String, String>>,
    val unchanged: Int,
    val conflictsWithExisting: List<String>,
    val conflictsInFile: List<String>,
    val invalid: List<String>,
    val blankRows: Int,
    val blankSamples: List<String>,
) {
    val conflictCount: Int get() = conflictsWithExisting.size
    val inFileConflictCount: Int get() = conflictsInFile.size
    val invalidCount: Int get() = invalid.size
    /**
     * Blank rows count as a problem even though they carry no entries, while unchanged rows never
     * do.
     */
    val hasProblems: Boolean
        get() = conflictsWithExisting.isNotEmpty() ||
            conflictsInFile.isNotEmpty() || invalid.isNotEmpty() || blankRows > 0
}
