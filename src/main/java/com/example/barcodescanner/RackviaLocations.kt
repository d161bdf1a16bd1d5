package com.example.barcodescanner

private val RACKVIA_DIGIT_OR_TEXT_RUNS = Regex("""\d+|\D+""")

/**
 * Sort key for a location: the first all-digit token (after an optional leading "I")
 * is zero-padded, the rest follow; locations without any number sort last.
 */
fun smartLocationKey(location: String): String {
    val tokens = location.trim()
        .uppercase()
        .split(Regex("[^A-Z0-9]+"))
        .filter { it.isNotBlank() }
        .let { if (it.firstOrNull() == "I") it.drop(1) else it }
    val numberIndex = tokens.indexOfFirst { token -> token.all { it.isDigit() } }
    // The "9|" prefix sorts after every numbered key, which starts with "0|".
    if (numberIndex == -1) return "9|${normalizeText(location)}"
    // A digit run too long for Long becomes Long.MAX_VALUE and sorts after all parsable numbers.
    val number = tokens[numberIndex].toLongOrNull() ?: Long.MAX_VALUE
    val suffix = tokens.drop(numberIndex + 1).joinToString("|") { token ->
        token.toLongOrNull()?.let { "0${it.toString().padStart(12, '0')}" }
            ?: "1${normalizeText(token).padEnd(20, ' ')}"
    }
    // For "I-12-3": the "I" is dropped, 12 is padded, and 3 goes to the suffix, giving
    // "0|000012|0000000000003".
    return buildString {
        append("0|")
        val digits = number.toString()
        // Numbers wider than six digits take a ':' marker, which sorts after every digit.
        append(if (digits.length <= 6) digits.padStart(6, '0') else ":" + digits.padStart(19, '0'))
        if (suffix.isNotBlank()) append("|").append(suffix)
    }
}

/** Natural sort key for a product code: numeric runs are zero-padded, text runs normalized. */
fun naturalProductCodeKey(productCode: String): String {
    val value = productCode.trim().uppercase()
    if (value.isBlank()) return "9|"
    // Codes starting with a digit sort before codes starting with a letter.
    val kind = if (value.firstOrNull()?.isDigit() == true) "0" else "1"
    val tokens = RACKVIA_DIGIT_OR_TEXT_RUNS.findAll(value).joinToString("|") { match ->
        val token = match.value
        token.toLongOrNull()?.let { "0${it.toString().padStart(20, '0')}" }
            ?: "1${normalizeText(token)}"
    }
    return "$kind|$tokens"
}

/** Canonical warehouse put-away order: natural location first, product code second. */
fun warehousePutawayRouteKey(location: String, prekesNr: String = "", barkodas: String = ""): String =
    "${rackviaNaturalLocationKey(location)}\u0000${naturalProductCodeKey(prekesNr)}\u0000${normalizeText(barkodas)}"

fun rackviaJobRouteKey(
    model: WvRouteModel?,
    location: String,
    prekesNr: String = "",
    barkodas: String = "",
): String =
    model?.let {
        "${it.locationKey(location)}\u0000${naturalProductCodeKey(prekesNr)}\u0000${normalizeText(barkodas)}"
    } ?: warehousePutawayRouteKey(location, prekesNr, barkodas)

private val RACKVIA_LOCATION_SEPARATORS = Regex("[^\\p{L}\\p{N}]+")

/**
 * Dependency-free warehouse location ordering. Rectangular aisle/rack/shelf/bin
 * locations compare numerically, while arbitrary labels degrade to faithful
 * lexical ordering behind a separate sort marker.
 */
fun rackviaNaturalLocationKey(location: String): String {
    val runs = location.trim().lowercase()
        .split(RACKVIA_LOCATION_SEPARATORS)
        .filter { it.isNotEmpty() }
        .flatMap { part ->
            RACKVIA_DIGIT_OR_TEXT_RUNS.findAll(part).map { it.value }.toList()
        }.ifEmpty { return "\uFFFF" }
    return runs.joinToString("\u0001") { part ->
        if (part.first().isDigit())
            "0${part.trimStart('0').padStart(18, '0')}"
        else "1${normalizeText(part)}"
    }
}
