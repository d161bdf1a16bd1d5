/*
 * Provides the text helpers under the mapping code. rackviaCsvFields cleans a raw line and hands
 * it to parseCsvLine, a quote-aware splitter that passes each cell through cleanCsvCell to remove
 * Excel text wrappers. normalizeText folds text so the header predicates can compare cells against
 * fixed normalized lists, and findHeaderIndex returns the first matching column. Location helpers
 * compare trimmed, upper-cased codes.
 */
package com.example.barcodescanner

/**
 * Lowercasing comes first so capital Lithuanian letters are folded too; for example, "Prekės Nr."
 * becomes "prekesnr".
 */
fun normalizeText(text: String): String =
    text.lowercase()
        .replace("ą", "a")
        .replace("č", "c")
        .replace("ę", "e")
        .replace("ė", "e")
        .replace("į", "i")
        .replace("š", "s")
        .replace("ų", "u")
        .replace("ū", "u")
        .replace("ž", "z")
        .replace(".", "")
        .replace(" ", "")
        .replace("-", "")
        .replace("_", "")
        .replace("/", "")

fun rackviaLocationKey(location: String): String = location.trim().uppercase()

fun rackviaLocationMatches(expectedLocation: String, enteredLocation: String): Boolean {
    val expected = rackviaLocationKey(expectedLocation)
    val entered = rackviaLocationKey(enteredLocation)
    // Blank locations never match, not even each other; " a1 " matches "A1".
    return expected.isNotEmpty() && entered.isNotEmpty() && expected == entered
}

fun detectCsvDelimiter(line: String): String {
    val candidates = listOf(";", "\t", ",")
    // Picks the delimiter that splits the line into the most pieces. Ties go to the earlier
    // candidate, so a line with no delimiter gives ";". Quotes are ignored here.
    return candidates.maxBy { line.split(it).size }
}

fun cleanCsvCell(value: String): String {
    var rawValue = value.trim()

    // Supaprastintas Excel formulės traktavimas: ="GLV1147500"
    if (rawValue.length >= 3 && rawValue.startsWith("=\"") && rawValue.endsWith("\"")) {
        return rawValue
            .substring(2, rawValue.length - 1)
            .replace("\"\"", "\"")
            .trim()
    }

    // trim('"') removes every leading and trailing quote character, not just one pair.
    rawValue = rawValue.trim('"').trim()

    // Excel kartais eksportuoja tekstinį skaičių su apostrofu, pvz. '2012345678901.
    if (rawValue.startsWith("'")) {
        rawValue = rawValue.drop(1).trim()
    }

    return rawValue
}

fun rackviaCsvFields(line: String, delimiter: String): List<String> {
    // Only the first character of the delimiter is used, and an empty one falls back to ';'.
    val del = delimiter.firstOrNull() ?: ';'
    val cleanLine = line
        .replace("\uFEFF", "")
        .dropWhile { it.isWhitespace() && it != del }
        .trimEnd()

    return parseCsvLine(cleanLine, delimiter)
}

fun parseCsvLine(line: String, delimiter: String): List<String> {
    val del = delimiter.firstOrNull() ?: ';'
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var index = 0

    while (index < line.length) {
        val char = line[index]
        when {
            char == '"' -> {
                // Inside quotes, a doubled quote is a literal quote and the second one is skipped;
                // the quote characters themselves are never added to the cell.
                if (inQuotes && index + 1 < line.length && line[index + 1] == '"') {
                    current.append('"')
                    index++
                } else {
                    // Excel formulėje ="123" kabučių pradžia yra po lygybės ženklo.
                    // Šiuo momentu dar nieko nėra surinkto, todėl "=" netraktuojame kaip duomens dalies.
                    if (!inQuotes && current.isNotEmpty() && current.toString().trim() == "=") {
                        current.clear()
                    }
                    inQuotes = !inQuotes
                }
            }
            char == del && !inQuotes -> {
                result += cleanCsvCell(current.toString())
                current.clear()
            }
            else -> current.append(char)
        }
        index++
    }

    // The last cell is always added, so n unquoted delimiters give n+1 cells and an empty line
    // gives one empty cell.
    result += cleanCsvCell(current.toString())
    return result
}

fun isBarcodeHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    // The entries are already normalized, because the input passes through normalizeText before
    // the lookup.
    return normalized in listOf(
        "barkodas",
        "bruksniniskodas",
        "bruksniniokodas",
        "bruksninis",
        "bruksniniai",
        "barcode",
        "barcodes",
        "barcodas",
        "barkodai",
        "bruksniniaikodai",
        "bruksniniukodai",
        "itembarcode"
    )
}

fun isProductHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    return normalized in listOf(
        "prekesnr",
        "prekesnumeris",
        "prekesnum",
        "prekesno",
        "prekesnr",
        "prekesn",
        "prekesart",
        "prekesartikulas",
        "produktas",
        "produktokodas",
        "itemid"
    )
}

fun isGautaHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    return normalized in listOf("gauta", "gautas", "kiekis", "gautakiekis")
}

fun isVietaHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    return normalized in listOf("vieta", "lokacija", "sandeliovieta", "wmslocationid")
}

fun isCountedHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    return normalized in listOf("suskaiciuota", "suskaičiuota", "susk", "skenuota", "faktas")
}

fun isXProductCodeHeader(value: String): Boolean {
    val normalized = normalizeText(value)
    return normalized in listOf(
        "prekeskodas",
        "prekesnr",
        "prekesnumeris",
        "produktokodas",
        "kodas",
        "artikulas",
        "prekesartikulas",
        "itemid"
    )
}

/**
 * Returns -1 when no column matches, the same value a mapping uses for an absent column.
 */
fun findHeaderIndex(header: List<String>, matcher: (String) -> Boolean): Int =
    header.indexOfFirst(matcher)
