/*
 * Turns delimited rows into Product records through a RackviaColumnMapping of column indices,
 * where -1 marks an optional column as absent. rackviaDefaultColumnMapping guesses the optional
 * columns from the first row, and rackviaColumnSignature gives that row a key.
 * parseMappedProductParts returns null for a bad row, and rackviaMappedErrorLine repeats the same
 * checks in the same order to say which field failed. The key-based getter and copier let a caller
 * edit the mapping field by field. The last two functions compare an existing job's rows with a
 * re-parse and then carry the re-parsed values over.
 */
package com.example.barcodescanner

const val RACKVIA_COLUMN_MAP_PREFIX = "rackvia_colmap_"

/**
 * Each key is one accepted by rackviaMappingField and rackviaMappingWith; the flag is true exactly
 * for barcode, code and qty, the fields whose blank or invalid cell makes parseMappedProductParts
 * return null.
 */
val RACKVIA_COLUMN_FIELDS = listOf(
    Triple("barcode", "Barkodas", true),
    Triple("code", "Prekės Nr.", true),
    Triple("qty", "Kiekis", true),
    Triple("location", "Vieta", false),
    Triple("counted", "Jau suskaičiuota", false),
    Triple("putaway", "Jau padėta", false)
)

fun rackviaIsPutawayHeader(value: String): Boolean {
    // The input is normalized, so case, Lithuanian diacritics, dots, dashes and underscores do not
    // matter; "Put-away" becomes "putaway" and matches.
    return normalizeText(value) in setOf(normalizeText("Padėta"), "padeta", "putaway", "put away", "placed")
}

/**
 * A first row counts as a header when its quantity cell does not parse as a quantity, for example
 * a text label such as "Kiekis".
 */
fun rackviaRowLooksLikeHeader(row: List<String>, qtyIndex: Int, fractional: Boolean): Boolean =
    rackviaParseQuantity(row.getOrNull(qtyIndex), fractional, false) == null

fun rackviaDefaultColumnMapping(firstRow: List<String>, hasHeader: Boolean): RackviaColumnMapping {
    val size = firstRow.size
    // Counted and putaway are set only for a recognized header in columns 4 and 5, but location is
    // 3 whenever the row has more than 3 cells. A 6-cell header with "Suskaičiuota" and "Padėta"
    // in columns 4 and 5 gives 3, 4 and 5; a 4-cell headerless row gives 3, -1 and -1.
    val counted = if (hasHeader && size > 4 && isCountedHeader(firstRow[4])) 4 else -1
    val putaway = if (hasHeader && size > 5 && rackviaIsPutawayHeader(firstRow[5])) 5 else -1
    val location = if (size > 3) 3 else -1
    return RackviaColumnMapping(
        location = location,
        counted = counted,
        putaway = putaway
    )
}

/**
 * With a header, the normalized titles are joined, so the same titles match regardless of case or
 * diacritics; without one, only the cell count matters, for example "n:5".
 */
fun rackviaColumnSignature(firstRow: List<String>, hasHeader: Boolean): String =
    if (hasHeader) "h:" + firstRow.joinToString("|") { normalizeText(it.trim()) }
    else "n:${firstRow.size}"

fun parseMappedProductLine(line: String, delimiter: String, mapping: RackviaColumnMapping, fractionalQuantities: Boolean): Product? =
    parseMappedProductParts(rackviaCsvFields(line, delimiter), mapping, fractionalQuantities)

fun parseMappedProductParts(parts: List<String>, mapping: RackviaColumnMapping, fractionalQuantities: Boolean): Product? {
    // getOrNull turns an index beyond the row into an empty value, which the blank check then
    // rejects.
    val barcode = parts.getOrNull(mapping.barcode)?.trim().orEmpty()
    val code = parts.getOrNull(mapping.code)?.trim().orEmpty()
    val qty = rackviaParseQuantity(parts.getOrNull(mapping.qty), fractionalQuantities, false)
    val location = if (mapping.location >= 0) parts.getOrNull(mapping.location)?.trim().orEmpty() else ""
    // An unmapped optional column counts as 0; a mapped one is null only when its cell fails
    // rackviaParseOptionalQuantity.
    val counted = if (mapping.counted >= 0) rackviaParseOptionalQuantity(parts.getOrNull(mapping.counted), fractionalQuantities) else 0L
    val putaway = if (mapping.putaway >= 0) rackviaParseOptionalQuantity(parts.getOrNull(mapping.putaway), fractionalQuantities) else 0L
    if (barcode.isBlank() || code.isBlank() || qty == null || counted == null || putaway == null) return null
    return Product(
        barkodas = barcode,
        prekesNr = code,
        gauta = qty,
        vieta = location,
        suskaiciuota = counted,
        padeta = putaway,
        pradineVieta = location
    )
}

fun rackviaIsExportedExtraFoundRow(parts: List<String>, mapping: RackviaColumnMapping): Boolean {
    // Returns true only when the qty cell is blank or missing and some cell, trimmed and ignoring
    // case, equals one of the two marker texts.
    val qty = parts.getOrNull(mapping.qty)?.trim().orEmpty()
    return qty.isEmpty() && parts.any { cell ->
        cell.trim().equals("EXTRA FOUND", ignoreCase = true) || cell.trim().equals("PAPILDOMAI RASTA", ignoreCase = true)
    }
}

fun rackviaMappedErrorLine(lineNumber: Int, line: String, delimiter: String, mapping: RackviaColumnMapping, fractional: Boolean): String {
    val p = rackviaCsvFields(line, delimiter)
    val barcode = p.getOrNull(mapping.barcode)
    val code = p.getOrNull(mapping.code)
    val qtyRaw = p.getOrNull(mapping.qty)
    // The checks run in the same order as in parseMappedProductParts, so the message names the
    // first failing field, with a 1-based column number (index + 1).
    return when {
        barcode.isNullOrBlank() -> "$lineNumber eilutė: barkodas (${mapping.barcode + 1} stulpelis) – tuščias"
        code.isNullOrBlank() -> "$lineNumber eilutė: prekės Nr. (${mapping.code + 1} stulpelis) – tuščias"
        rackviaParseQuantity(qtyRaw, fractional, false) == null ->
            "$lineNumber eilutė: kiekis '${qtyRaw.orEmpty()}' (${mapping.qty + 1} stulpelis) – turi būti >0, iki 2 skaitmenų po kablelio"
        mapping.counted >= 0 && rackviaParseOptionalQuantity(p.getOrNull(mapping.counted), fractional) == null ->
            "$lineNumber eilutė: suskaičiuota '${p.getOrNull(mapping.counted).orEmpty()}' – netinkamas kiekis"
        mapping.putaway >= 0 && rackviaParseOptionalQuantity(p.getOrNull(mapping.putaway), fractional) == null ->
            "$lineNumber eilutė: padėta '${p.getOrNull(mapping.putaway).orEmpty()}' – netinkamas kiekis"
        else ->
            "$lineNumber eilutė: neatpažintas prekės formatas"
    }
}


/**
 * Unknown keys give -1, the same value used for an absent column.
 */
fun rackviaMappingField(mapping: RackviaColumnMapping, key: String): Int = when (key) {
    "barcode" -> mapping.barcode
    "code" -> mapping.code
    "qty" -> mapping.qty
    "location" -> mapping.location
    "counted" -> mapping.counted
    "putaway" -> mapping.putaway
    else -> -1
}

/**
 * Unknown keys return the mapping unchanged.
 */
fun rackviaMappingWith(mapping: RackviaColumnMapping, key: String, index: Int): RackviaColumnMapping = when (key) {
    "barcode" -> mapping.copy(barcode = index)
    "code" -> mapping.copy(code = index)
    "qty" -> mapping.copy(qty = index)
    "location" -> mapping.copy(location = index)
    "counted" -> mapping.copy(counted = index)
    "putaway" -> mapping.copy(putaway = index)
    else -> mapping
}

fun rackviaFirstMismatchedJobRow(current: List<Product>, parsedWithCurrentMapping: List<Product>): Int? {
    current.forEachIndexed { i, row ->
        val parsed = parsedWithCurrentMapping.getOrNull(i)
        // Compares pradineVieta rather than vieta, because vieta may differ from the imported
        // location after an edit. Returns a 1-based row number.
        if (parsed == null || row.barkodas.trim() != parsed.barkodas.trim() || row.prekesNr.trim() != parsed.prekesNr.trim() || row.gauta != parsed.gauta || row.pradineVieta.trim() != parsed.vieta.trim()) {
            return i + 1
        }
    }
    // Extra parsed rows also count as a mismatch: with 3 matching rows and 4 parsed, the result is
    // 4.
    if (parsedWithCurrentMapping.size > current.size) return current.size + 1
    return null
}

fun rackviaRemapRows(current: List<Product>, parsed: List<Product>): List<Product>? {
    // Rows are paired by position, so a count difference cannot be remapped.
    if (current.size != parsed.size) return null
    return current.zip(parsed).map { (row, new) ->
        val keepLocation = row.vieta.trim() != row.pradineVieta.trim()
        row.copy(
            barkodas = new.barkodas,
            prekesNr = new.prekesNr,
            gauta = new.gauta,
            vieta = if (keepLocation) row.vieta else new.vieta,
            pradineVieta = new.vieta
        )
    }
}
