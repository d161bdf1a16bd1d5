/*
 * Reads a delimited text import, profiles its columns and proposes which column holds the barcode,
 * product code, quantity, location and status flags. rackviaReadColumnSummary skips leading blank
 * and "sep=" lines, detects the delimiter from the first real line, decides whether that line is a
 * header, feeds the remaining rows to a stats builder and hands the result to
 * rackviaGuessColumnMapping. The guesser claims columns in one shared set, trying header names
 * first, then content statistics, then fixed positions, so no column is assigned twice. Charset
 * detection works on the raw byte stream: input that passes UTF-8 validation is read as UTF-8,
 * anything else as windows-1257.
 */
package com.example.barcodescanner

import java.io.BufferedReader
import java.io.InputStream
import java.nio.charset.Charset
import java.util.LinkedHashSet
import java.util.Locale

internal const val RACKVIA_CHARSET_UTF8 = "UTF-8"
internal const val RACKVIA_CHARSET_WINDOWS_1257 = "windows-1257"

internal const val RACKVIA_COLUMN_WIZARD_STEPS = 4

internal const val RACKVIA_STAT_NEUTRAL = 0
internal const val RACKVIA_STAT_OK = 1
internal const val RACKVIA_STAT_WARN = 2

/** Žmogaus kalba rodomi laukai. */
internal val RACKVIA_COLUMN_ASK = mapOf(
    "barcode" to "BARKODAS",
    "code" to "PREKĖS NR.",
    "qty" to "KIEKIS",
    "location" to "VIETA",
    "counted" to "JAU SUSKAIČIUOTA",
    "putaway" to "JAU PADĖTA",
)

/** Papildomi automatinio atpažinimo variantai, išorinėse CSV formose. */
private val RACKVIA_EXTRA_BARCODE_NAMES = setOf(
    "ean", "ean13", "ean8", "gtin", "upc", "eankodas", "barkodasean"
)
private val RACKVIA_EXTRA_CODE_NAMES = setOf(
    "sku", "item", "itemno", "itemnr", "itemnumber", "itemcode", "artikulas",
    "prekeskodas", "kodas", "productcode", "productid", "productno", "artnr", "prekesnr"
)
private val RACKVIA_EXTRA_QTY_NAMES = setOf(
    "qty", "quantity", "kiekis", "kiek", "received", "receivedqty", "amount"
)
private val RACKVIA_EXTRA_LOCATION_NAMES = setOf(
    "location", "bin", "binlocation", "vietoskodas", "lokacija"
)

/**
 * Returns display text plus a status code. Quantity columns are judged by qtyValid and other
 * columns by filled. For example, total 10 with qtyValid 7 gives a warning reading 7 of 10, while
 * 10 of 10 filled is OK. A partly filled column stays neutral rather than becoming a warning. Null
 * stats or a non-positive total give empty neutral text.
 */
internal fun rackviaColumnStatText(stats: RackviaColumnStats?, total: Int, quantity: Boolean): Pair<String, Int> {
    if (stats == null || total <= 0) return "" to RACKVIA_STAT_NEUTRAL
    return if (quantity) when (stats.qtyValid) {
        total -> "kiekis tinka $total iš $total" to RACKVIA_STAT_OK
        0 -> "⚠ ne kiekiai – tinka 0 iš $total" to RACKVIA_STAT_WARN
        else -> "⚠ kiekis tinka ${stats.qtyValid} iš $total" to RACKVIA_STAT_WARN
    } else if (stats.filled >= total) {
        "užpildyta $total iš $total" to RACKVIA_STAT_OK
    } else {
        "užpildyta ${stats.filled} iš $total · tuščių: ${total - stats.filled}" to RACKVIA_STAT_NEUTRAL
    }
}

/**
 * Each name check accepts either the shared header predicate or the trimmed, normalized value
 * found in the matching extra set above.
 */
internal fun rackviaIsBarcodeName(value: String): Boolean = isBarcodeHeader(value) || normalizeText(value.trim()) in RACKVIA_EXTRA_BARCODE_NAMES
internal fun rackviaIsCodeName(value: String): Boolean = isProductHeader(value) || normalizeText(value.trim()) in RACKVIA_EXTRA_CODE_NAMES
internal fun rackviaIsQtyName(value: String): Boolean = isGautaHeader(value) || normalizeText(value.trim()) in RACKVIA_EXTRA_QTY_NAMES
internal fun rackviaIsLocationName(value: String): Boolean = isVietaHeader(value) || normalizeText(value.trim()) in RACKVIA_EXTRA_LOCATION_NAMES

/**
 * Lets the caller treat the first row as a header for mapping when any cell matches a known name.
 */
internal fun rackviaRowHasKnownHeaderName(row: List<String>): Boolean =
    row.any { rackviaIsBarcodeName(it) || rackviaIsCodeName(it) || rackviaIsQtyName(it) || rackviaIsLocationName(it) }

/**
 * Automatiškai pasiūlo stulpelių susiejimą.
 * Pirma – pagal antraščių pavadinimus, paskui – pagal failo turinį ir stulpelių padėtį.
 */
internal fun rackviaGuessColumnMapping(
    firstRow: List<String>,
    hasHeader: Boolean,
    stats: List<RackviaColumnStats> = emptyList(),
    dataRows: Int = 0,
): RackviaColumnMapping {
    val width = firstRow.size
    // Holds every claimed column. All three helpers skip its members and add the index they
    // return, so the order of the calls below sets the priority between fields.
    val used = LinkedHashSet<Int>()

    fun byName(predicate: (String) -> Boolean): Int {
        if (!hasHeader) return -1
        val idx = firstRow.indices.firstOrNull { it !in used && predicate(firstRow[it]) } ?: return -1
        used += idx
        return idx
    }

    fun byContent(predicate: (RackviaColumnStats) -> Boolean): Int {
        if (dataRows <= 0) return -1
        val idx = (0 until width).firstOrNull { i ->
            i !in used && stats.getOrNull(i)?.let(predicate) == true
        } ?: return -1
        used += idx
        return idx
    }

    fun byPosition(position: Int): Int {
        // Falls back to the first unused column when the preferred position is taken or out of
        // range. It returns -1 only when every column is used. For example, if barcode took column
        // 1 by name, code's byPosition(1) then takes column 0.
        val idx = when {
            position < width && position !in used -> position
            else -> (0 until width).firstOrNull { it !in used } ?: return -1
        }
        used += idx
        return idx
    }

    var barcode = byName(::rackviaIsBarcodeName)
    var code = byName(::rackviaIsCodeName)
    var qty = byName(::rackviaIsQtyName)
    var location = byName(::rackviaIsLocationName)
    val counted = byName(::isCountedHeader)
    val putaway = byName(::rackviaIsPutawayHeader)

    // Counts only the four main fields, so counted and putaway hits do not block the location
    // fallback.
    val nameHits = listOf(barcode, code, qty, location).count { it >= 0 }

    if (barcode < 0) {
        // Requires at least 90% of rows filled and 90% of the filled cells barcode-like. With 20
        // rows, at least 18 must be filled, and with 18 filled, at least 17 must look like
        // barcodes.
        barcode = byContent { it.filled * 10 >= dataRows * 9 && it.barcodeLike * 10 >= it.filled * 9 }
    }
    if (qty < 0) {
        // Every data row must hold a valid quantity, and fewer than half of the filled cells may
        // look like barcodes, which keeps numeric barcode columns out.
        qty = byContent { it.qtyValid == dataRows && it.barcodeLike * 2 < it.filled }
    }
    if (barcode < 0) barcode = byPosition(0)
    if (code < 0) code = byPosition(1)
    if (qty < 0) qty = byPosition(2)
    // Location is forced to column 3 only when no header name matched, there are more than three
    // columns and column 3 is free. counted and putaway never fall back.
    if (location < 0 && nameHits == 0 && width > 3 && 3 !in used) {
        location = 3.also { used += it }
    }

    return RackviaColumnMapping(
        barcode = barcode,
        code = code,
        qty = qty,
        counted = counted,
        putaway = putaway,
        location = location,
    )
}

internal fun rackviaReadColumnSummary(
    reader: BufferedReader,
    qtyIndex: Int,
    fractional: Boolean,
): RackviaColumnFileSummary? {
    var firstLine: String? = null
    while (true) {
        val line = reader.readLine() ?: break
        // Skips blank lines and any line starting with "sep=" in any case, and strips the
        // byte-order mark from the first kept line.
        if (line.isNotBlank() && !line.trim().lowercase(Locale.ROOT).startsWith("sep=")) {
            firstLine = line.replace("\uFEFF", "")
            break
        }
    }
    // Returns null when the input has no usable line.
    val sepLine = firstLine ?: return null
    val delim = detectCsvDelimiter(sepLine.trim())
    val firstFields = rackviaCsvFields(sepLine, delim).map { it.trim() }
    val hasHeader = rackviaRowLooksLikeHeader(firstFields, qtyIndex, fractional)
    val statsBuilder = RackviaColumnStatsBuilder(firstFields.size, fractional)
    // A header row is kept out of the stats, so rows counts data lines only.
    if (!hasHeader) statsBuilder.add(firstFields)
    while (true) {
        val line = reader.readLine() ?: break
        if (line.isBlank()) continue
        statsBuilder.add(rackviaCsvFields(line, delim))
    }
    val stats = statsBuilder.build()
    val headers = if (hasHeader) {
        firstFields
    } else {
        // Without a header, columns get generated numbered labels instead.
        firstFields.indices.map { "Stulpelis ${it + 1}" }
    }
    val mapping = rackviaGuessColumnMapping(
        firstRow = firstFields,
        hasHeader = hasHeader || rackviaRowHasKnownHeaderName(firstFields),
        stats = stats,
        dataRows = statsBuilder.rows,
    )
    return RackviaColumnFileSummary(
        names = headers,
        stats = stats,
        rows = statsBuilder.rows,
        hasHeader = hasHeader,
        suggested = mapping,
    )
}

/**
 * Uses ISO-8859-13 if the runtime lacks windows-1257.
 */
internal fun rackviaWindows1257(): Charset = try {
    Charset.forName("windows-1257")
} catch (_: Exception) {
    Charset.forName("ISO-8859-13")
}

internal fun rackviaDetectCsvCharsetName(input: InputStream): String {
    val validator = RackviaUtf8Validator()
    val buf = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buf)
        if (read < 0) break
        // Stops reading at the first chunk the validator rejects.
        if (!validator.feed(buf, read)) break
    }
    return if (validator.isValid) RACKVIA_CHARSET_UTF8 else RACKVIA_CHARSET_WINDOWS_1257
}

/**
 * A null name or any name other than windows-1257 maps to UTF-8.
 */
internal fun rackviaCharsetForName(name: String?): Charset = when (name) {
    RACKVIA_CHARSET_WINDOWS_1257 -> rackviaWindows1257()
    else -> Charsets.UTF_8
}
