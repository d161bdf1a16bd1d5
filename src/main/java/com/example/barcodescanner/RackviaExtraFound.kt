package com.example.barcodescanner

import java.util.Locale

/**
 * Locale.ROOT keeps the uppercase result independent of the device language, so keys compare the
 * same everywhere.
 */
fun rackviaItemKey(code: String): String = code.trim().uppercase(Locale.ROOT)

/** True only for another row of the *same item in the same physical location*. */
fun rackviaExtraSameGroup(
    prekesNrA: String,
    vietaA: String,
    prekesNrB: String,
    vietaB: String
): Boolean =
    rackviaItemKey(prekesNrA) == rackviaItemKey(prekesNrB) &&
        rackviaLocationKey(vietaA) == rackviaLocationKey(vietaB)

/**
 * The row a new extra (item + location) adds onto, within [rows].
 * Identical item+location only — no similarity picking. Null if there is none.
 * [excludeId] skips the row being edited.
 */
fun rackviaExtraMergeTarget(
    rows: List<DbExtraFound>,
    prekesNr: String,
    vieta: String,
    excludeId: Long = 0L
): DbExtraFound? = rows.firstOrNull { row ->
    row.id != excludeId &&
        rackviaExtraSameGroup(
            row.prekesNr,
            row.vieta,
            prekesNr,
            vieta
        )
}

/**
 * Newest first (updatedAt, then id), so after dedup each location keeps its most recent spelling.
 */
fun rackviaExtraPreviousLocations(rows: List<DbExtraFound>, prekesNr: String): List<String> =
    rows.filter { rackviaItemKey(it.prekesNr) == rackviaItemKey(prekesNr) }
        .sortedWith(compareByDescending<DbExtraFound> { it.updatedAt }.thenByDescending { it.id })
        .map { it.vieta }
        .distinctBy { rackviaLocationKey(it) }

/**
 * Checks run in order and only the first failure is reported, e.g. a blank barcode hides every
 * later error.
 */
fun rackviaExtraInputError(
    barcode: String,
    prekesNr: String,
    vieta: String,
    qty: Long?,
    locationRequired: Boolean,
    prekesNrInCsv: Boolean
): String? = when {
    barcode.isBlank() -> "Įveskite barkodą"
    prekesNr.isBlank() -> "Įveskite prekės numerį"
    prekesNrInCsv -> "Ši prekė yra darbo sąraše – naudokite įprastą skenavimą arba susiejimą"
    locationRequired && vieta.isBlank() -> "Nurodykite faktinę radimo vietą"
    // Null means the quantity text did not parse; zero and negatives are rejected too.
    qty == null || qty <= 0L -> "Įveskite teisingą kiekį"
    else -> null
}

/**
 * Extras count as both done and total: 3 of 10 with 2 extras gives 5 of 12.
 */
fun rackviaProgressWithExtras(csvDone: Int, csvTotal: Int, extraRows: Int): Pair<Int, Int> =
    csvDone + extraRows to csvTotal + extraRows
