package com.example.barcodescanner

/** Normalise a language code to "lt"/"en"; any other value gives null. */
fun rackviaNormalizeLanguage(value: String?): String? =
    when (value?.trim()?.lowercase()) {
        "lt" -> "lt"
        "en" -> "en"
        else -> null
    }

/**
 * Translate Rackvia UI text into [lang] ("lt" or "en").
 *
 * * "lt" – the string is returned verbatim (it IS the canonical Lithuanian text).
 * * "en" – the exact table is applied first (as given, then trimmed), then semicolon-separated
 *   status chains, line-by-line translation of multi-line text, the patterns, the
 *   "Label: value" rule and finally phrase-by-phrase translation of texts with " · " or " → ".
 *
 * Text that matches nothing is returned unchanged. Any language other than "en" returns
 * the text unchanged.
 */
fun rackviaTranslate(text: String, lang: String): String =
    rackviaTranslateInner(text, lang).let { t ->
        // English plural agreement: a translated "1 rows" becomes "1 row".
        if (lang == "en" && t != text) rackviaFixEnPlurals(t) else t
    }

/**
 * Singular-forms pass over a finished English translation, applied by [rackviaTranslate].
 * A standalone "1" followed by one of the listed plural nouns gets the singular noun.
 * A "1" preceded by a digit, dot or comma is part of a larger number ("21 entries",
 * "2.1 rows") and keeps the plural form.
 */
fun rackviaFixEnPlurals(text: String): String =
    RACKVIA_EN_ONE_PLURAL.replace(text) { m -> "1 " + RACKVIA_EN_SINGULAR.getValue(m.groupValues[1]) }

/** Plural nouns that become singular after the number 1 in English. */
private val RACKVIA_EN_ONE_PLURAL = Regex("(?<![\\d.,])1 (rows|items|entries|records|barcodes|codes|jobs|employees|zones|files|conflicts|products|days)\\b")

private fun rackviaTranslateInner(text: String, lang: String): String {
    if (lang != "en" || text.isBlank()) return text
    // The exact lookup runs first, so a table entry always wins over the compound, pattern, label
    // and phrase rules. The trimmed lookup returns only the table value, so any leading or
    // trailing whitespace is dropped.
    RACKVIA_EN[text]?.let { return it }
    RACKVIA_EN[text.trim()]?.let { return it }

    // This check runs before the line split, so a multi-line text whose semicolon parts are all
    // known statuses is handled as one chain.
    rackviaTranslateCompoundStatus(text)?.let { return it }

    // Multi-line texts are translated line by line.
    if (text.contains('\n')) {
        // Each line goes back through rackviaTranslate, so the plural pass runs per line. Blank
        // lines come back unchanged. The lines contain no '\n', so this recursion goes only one
        // level deep.
        return text.split('\n').joinToString("\n") { rackviaTranslate(it, lang) }
    }
    // Only the first matching pattern is used, and matchEntire needs the whole text to match, so
    // the order of RACKVIA_EN_PATTERNS decides overlaps.
    for ((pattern, build) in RACKVIA_EN_PATTERNS) {
        val m = pattern.matchEntire(text) ?: continue
        return build(m)
    }
    // "Label: value": translate the label, then the value.
    val colon = text.indexOf(": ")
    // indexOf finds the first ": ", so the label never contains ": ". A colon at index 0 (empty
    // label) or a label longer than 80 characters skips this rule.
    if (colon in 1..80) {
        val label = text.substring(0, colon)
        // The label table is checked before the general table.
        val labelEn = RACKVIA_EN_LABELS[label] ?: RACKVIA_EN[label]
        if (labelEn != null) {
            val value = text.substring(colon + 2)
            return labelEn + ": " + rackviaTranslateValue(value)
        }
    }
    // Phrase replacement is a last resort, used only for texts with a " · " or " → " separator.
    // Other unmatched text is returned as it is.
    if (text.contains(" · ") || text.contains(" → ")) return rackviaTranslatePhrases(text)
    return text
}

/**
 * Semicolon-separated status chain: translated only when it has at least two non-empty
 * parts and every part is a known status.
 */
private fun rackviaTranslateCompoundStatus(text: String): String? {
    if (';' !in text) return null
    // Empty segments are ignored, so "A;" or ";A" has one part and is not treated as a chain.
    val parts = text.split(";").map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return null
    // The original text, not the trimmed parts, is passed on for conversion.
    return if (parts.all { it in RACKVIA_STATUS_EN }) rackviaExportStatusEn(text) else null
}

/** Translate one "Label: value" value with the same ladder as top-level texts. */
private fun rackviaTranslateValue(value: String): String {
    RACKVIA_EN[value]?.let { return it }
    RACKVIA_EN_VALUES[value]?.let { return it }
    // Each " | " piece runs through the full ladder on its own, and the separators are kept.
    if (value.contains(" | ")) {
        return value.split(" | ").joinToString(" | ") { rackviaTranslate(it, "en") }
    }
    // If the full ladder leaves the value unchanged, phrase replacement is tried even without a
    // separator.
    return rackviaTranslate(value, "en").let { if (it != value) it else rackviaTranslatePhrases(value) }
}

/** BarcodeMap report text: substring replacement with the BarcodeMap phrase table, in table order. */
private fun rackviaTranslateBarcodeMap(text: String): String {
    var result = text
    // Replacements run in sequence over the running result, so later entries also see text
    // produced by earlier ones. A shorter phrase listed before a longer one that contains it would
    // stop the longer one from matching.
    for ((lt, en) in RACKVIA_EN_BARCODEMAP_PHRASES) result = result.replace(lt, en)
    return result
}

/**
 * Per-row import validation messages: exact table hits first, then the first matching
 * row error pattern. Unknown strings pass through unchanged.
 */
private fun rackviaTranslateRowError(text: String): String {
    RACKVIA_EN[text]?.let { return it }
    var t = text
    for ((p, b) in RACKVIA_EN_ROW_ERROR_PATTERNS) {
        // The first pattern that matches the whole text gives the result. Later patterns are not
        // tried.
        p.matchEntire(t)?.let { t = b(it); return t }
    }
    return t
}

private fun rowErrorReceived(m: MatchResult) =
    "Received '${m.groupValues[1]}' – must be >0, up to 2 decimal places"

private fun rowErrorCounted(m: MatchResult) =
    "Counted '${m.groupValues[1]}' – invalid quantity"

private fun rowErrorPutAway(m: MatchResult) =
    "Put away '${m.groupValues[1]}' – invalid quantity"

private fun rowErrorEmptyBarcode(m: MatchResult) =
    "barcode (column ${m.groupValues[1]}) – empty"

private fun rowErrorEmptyItemNo(m: MatchResult) =
    "item No. (column ${m.groupValues[1]}) – empty"

private fun rowErrorQuantity(m: MatchResult) =
    "quantity '${m.groupValues[1]}' (column ${m.groupValues[2]}) – must be >0, up to 2 decimal places"

private fun rowErrorBarcodeDifferentItems(m: MatchResult) =
    "barcode '${m.groupValues[1]}' has different item codes: ${m.groupValues[2]} and ${m.groupValues[3]}"

/** "Column {n}: {value}". */
private fun patternColumnValue(m: MatchResult): String =
    "Column ${m.groupValues[1]}: ${m.groupValues[2]}"

/** Phrase-by-phrase substring replacement with the English phrase table, in table order. */
private fun rackviaTranslatePhrases(text: String): String {
    var result = text
    // Same order rule as the BarcodeMap table: each replace sees the output of the previous ones.
    for ((lt, en) in RACKVIA_EN_PHRASES) result = result.replace(lt, en)
    return result
}

// --- tables --------------------------------------------------------------------------

private fun t(vararg pairs: Pair<String, String>): Map<String, String> = pairs.toMap()

private fun patternRecounted(m: MatchResult): String {
    // "be vietos" (no location) is translated; the other groups are copied as they are.
    val from = if (m.groupValues[1] == "be vietos") "no location" else m.groupValues[1]
    // Only group 1 is translated. Groups 2 to 5 are inserted as they are.
    return "RECOUNTED: ${from} – ${m.groupValues[2]} ${m.groupValues[3]}, ${m.groupValues[4]} ${m.groupValues[5]}"
}

private fun patternInterimTsvSaved(m: MatchResult) =
    "Interim TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)"

private fun patternTsvSaved(m: MatchResult) =
    "TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)"

/**
 * The nested reason is translated recursively through the full ladder.
 */
private fun patternFinishingFailed(m: MatchResult) =
    "Finishing failed: ${rackviaTranslate(m.groupValues[1], "en")}"

private fun patternCsvQuantity(m: MatchResult): String {
    val csv = if (m.groupValues[1] == "nežinomas") "unknown" else m.groupValues[1]
    return "CSV quantity: $csv · Actual: ${m.groupValues[2]}"
}

private fun patternFoundMovedAwaiting(m: MatchResult) =
    "Found: ${m.groupValues[1]} · Moved: ${m.groupValues[2]} · Awaiting: ${m.groupValues[3]}"

private fun patternFinishedArchive(m: MatchResult) =
    "FINISHED (archive) · ${m.groupValues[1]}"

private fun patternLocationsFinished(m: MatchResult) =
    "Locations: finished ${m.groupValues[1]} / ${m.groupValues[2]}; being counted ${m.groupValues[3]}; not checked ${m.groupValues[4]}"

private fun patternPositions(m: MatchResult) =
    "Positions: ${m.groupValues[1]} · OK ${m.groupValues[2]} · SHORT ${m.groupValues[3]} · EXCESS ${m.groupValues[4]} · NOT CHECKED ${m.groupValues[5]} · NOT FINAL ${m.groupValues[6]}"

private fun patternExtraFound(m: MatchResult) =
    "Extra found: ${m.groupValues[1]} · Found at another location: ${m.groupValues[2]}"

private fun patternMoves(m: MatchResult) =
    "Moves: awaiting ${m.groupValues[1]}, confirmed ${m.groupValues[2]} · Unallocated: ${m.groupValues[3]}"

private fun patternCsvLocationNotSpecified(m: MatchResult) =
    "CSV location not specified: ${m.groupValues[1]} · CSV quantity unknown: ${m.groupValues[2]}"

private fun patternLocationsNeverChecked(m: MatchResult) =
    "Locations never checked: ${m.groupValues[1]} (${m.groupValues[2]})"

private fun patternPendingMoves(m: MatchResult) =
    "Pending moves: ${m.groupValues[1]} (${m.groupValues[2]})"

private fun patternUnresolvedCorrections(m: MatchResult) =
    "Unresolved corrections: ${m.groupValues[1]} (${m.groupValues[2]})"

private fun patternItemsWithoutCsvLocation(m: MatchResult) =
    "Items without CSV location not checked: ${m.groupValues[1]} (FINISH COUNTING not done)"

/**
 * The bullet text is translated recursively, and the "• " prefix is kept.
 */
private fun patternBullet(m: MatchResult) = "• " + rackviaTranslate(m.groupValues[1], "en")

private fun patternActiveLocation(m: MatchResult) =
    "The active location ${m.groupValues[1]} is not finished yet."

private fun patternFinishLocation(m: MatchResult) =
    "Finish location ${m.groupValues[1]} (unscanned CSV items there get 0)"

private fun patternRows(m: MatchResult) =
    "Rows: ${m.groupValues[1]} · Valid: ${m.groupValues[2]} · Invalid: ${m.groupValues[3]}"

private fun patternBarcodeSeveralItems(m: MatchResult) =
    "Barcode for several items: ${m.groupValues[1]} (chosen when scanning)"

private fun patternCsvBarcodeMapConflicts(m: MatchResult) =
    "CSV and BarcodeMap conflicts: ${m.groupValues[1]} (resolved when scanning)"

private fun patternInvalidRowsImport(m: MatchResult) =
    "Invalid rows: ${m.groupValues[1]}. Import only the ${m.groupValues[2]} valid rows? The invalid ones are kept for the report with reasons."

private fun patternColumn(m: MatchResult) = "Column ${m.groupValues[1]}"

private fun patternLocationSuffix(m: MatchResult) =
    "${m.groupValues[1]} · location ${m.groupValues[2]}"

private fun patternKbSize(m: MatchResult) = "${m.groupValues[1]} KB · ${m.groupValues[2]}"

private fun patternPreviousMappingNone(m: MatchResult) =
    "Previous BarcodeMap mapping: none"

private fun patternPreviousMapping(m: MatchResult) =
    "Previous BarcodeMap mapping: ${m.groupValues[1]}"

private fun patternNewMapping(m: MatchResult) =
    "New BarcodeMap mapping: ${m.groupValues[1]}"
