package com.example.barcodescanner

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Max paieškos užklausos ilgis. */
const val RACKVIA_ARCHIVE_SEARCH_MAX = 80

/**
 * NFC makes composed and decomposed accented letters compare equal; Locale.ROOT avoids
 * locale-specific lowercasing rules.
 */
fun rackviaSearchFold(text: String): String {
    val n = Normalizer.normalize(text, Normalizer.Form.NFC)
    return n.lowercase(Locale.ROOT)
}

/**
 * Trimming before truncating keeps leading spaces from using up the 80-character limit.
 */
fun rackviaArchiveSearchNeedle(search: String): String =
    rackviaSearchFold(search.trim().take(RACKVIA_ARCHIVE_SEARCH_MAX))

/**
 * SimpleDateFormat is not thread-safe, so each call builds its own instance.
 */
fun rackviaArchiveDayFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

fun rackviaArchiveDay(finishedAt: Long, format: SimpleDateFormat = rackviaArchiveDayFormat()): String =
    format.format(Date(finishedAt))

/**
 * Tuščias [needle] atitinka viską; kitaip ieškoma (didžiosios/mažosios nesvarbios) darbuotojo,
 * režimo ir jo EN vertimo, failų pavadinimų bei dienos tekste. [needle] jau turi būti fold'intas.
 */
fun rackviaArchiveMatches(
    needle: String,
    employee: String,
    mode: String,
    sourceFile: String,
    exportName: String,
    finishedDay: String,
): Boolean {
    if (needle.isEmpty()) return true
    val hay =
        sequenceOf(
            employee,
            mode,
            rackviaTranslate(mode, "en"),
            sourceFile,
            exportName,
            finishedDay,
        )
    return hay.any { rackviaSearchFold(it).contains(needle) }
}
