/*
 * Turns a raw inventory CSV into a checked import candidate. rackviaInvReadCsv reads the bytes,
 * hashes them, decodes them and splits them into numbered rows. The caller then uses
 * rackviaInvLooksLikeHeader and rackviaInvSuggestMapping on the first parsed row to choose a
 * column mapping. rackviaInvReview parses every row with the delimiter detected from the first
 * row, sorts rows into valid, invalid and excluded, and gathers barcode conflicts.
 * rackviaInvResultsFileNotice builds a confirmation prompt from that review when the review
 * reports a results file.
 */
package com.example.barcodescanner

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * rackviaInvReview returns this as mappingProblem when rackviaInvIsInventoryResultsHeader matches
 * the first row, and then no rows are processed.
 */
const val INV_RESULTS_IMPORT_REFUSED =
    "Tai INVENTORIZACIJOS rezultatų failas – jo importuoti kaip naujo darbo negalima. " +
        "Naudokite originalų sandėlio CSV."

/**
 * This reason is attached to each row of a results file that is set aside as an extra-found row.
 */
const val INV_RESULTS_EXTRA_FOUND_REASON =
    "EXTRA FOUND – rezultatų eilutė neįtraukta"

/**
 * Reads an inventory CSV file: hashes the raw bytes, decodes the chosen charset, strips BOMs and
 * skips blank lines and any `sep=X` line. Row numbers still count the skipped lines.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun rackviaInvReadCsv(input: InputStream, charsetName: String): InvCsvFile {
    val bytes = input.readBytes()
    // The digest covers the raw bytes, so it does not depend on the chosen charset or on any BOM
    // removal.
    val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val decoded = bytes.toString(rackviaCharsetForName(charsetName)).removePrefix("\uFEFF")
    var n = 0
    val rows = ArrayList<InvCsvRow>()
    // A trailing newline leaves a final empty piece, which the blank check drops.
    decoded.split('\n').forEach { raw ->
        n += 1
        // The decoded prefix only lost a leading BOM, so this also removes BOMs inside lines.
        val line = raw.removeSuffix("\r").replace("\uFEFF", "")
        val t = line.trim()
        // The test uses trimmed text, but the stored line keeps its surrounding spaces.
        if (t.isEmpty() || t.lowercase().startsWith("sep=")) return@forEach
        rows += InvCsvRow(n, line)
    }
    return InvCsvFile(rows = rows, sha256 = sha, charsetName = charsetName)
}

/**
 * Whether the first row looks like a header row rather than data.
 */
fun rackviaInvLooksLikeHeader(firstRow: List<String>): Boolean = rackviaRowHasKnownHeaderName(firstRow)

/**
 * Best-effort guess of which column is the barcode, the inventory (item) code, the optional
 * count quantity and the optional location. Quantity and location are only guessed from a header.
 */
fun rackviaInvSuggestMapping(firstRow: List<String>, hasHeader: Boolean): InvColumnMapping {
    val base = rackviaGuessColumnMapping(firstRow, hasHeader)
    // This is the first header cell accepted by rackviaIsQtyName; -1 means no such column, and it
    // is always -1 without a header.
    val qty = if (hasHeader) firstRow.indices.firstOrNull { rackviaIsQtyName(firstRow[it]) } ?: -1 else -1
    val location = if (hasHeader) firstRow.indices.firstOrNull { rackviaIsLocationName(firstRow[it]) } ?: -1 else -1
    return InvColumnMapping(barcode = base.barcode, code = base.code, qty = qty, location = location)
}

fun rackviaInvDetectResultsFile(firstRowCells: List<String>): InvSourceKind {
    // Trailing empty cells are dropped so that trailing delimiters do not break the exact length
    // match.
    val row = firstRowCells.map { it.trim().removePrefix("\uFEFF") }
        .dropLastWhile { it.isEmpty() }
    val base = "Barcode\tItem No.\tQuantity\tLocation\tCounted\tPut away\tStatus\tOriginal location\tLocation changed"
        .split("\t")
    // An exact 9-cell match gives RESULTS_9, and the same cells plus "Put away method" give
    // RESULTS_10; any other row, even with one more filled cell, stays CSV.
    if (row.sameCells(base)) return InvSourceKind.WAREVINTO_RESULTS_9
    if (row.sameCells(base + "Put away method")) return InvSourceKind.WAREVINTO_RESULTS_10
    return InvSourceKind.CSV
}

// Case-insensitive cell-by-cell comparison of equally long rows.
private fun List<String>.sameCells(expected: List<String>): Boolean =
    size == expected.size && zip(expected).all { (actual, header) -> actual.equals(header, ignoreCase = true) }

private fun rackviaInvIsResultsExtraFoundRow(cells: List<String>): Boolean {
    // qty = 2 matches the position of Quantity in the results header.
    val mapping = RackviaColumnMapping(qty = 2)
    if (!rackviaIsExportedExtraFoundRow(cells, mapping)) return false
    // Index 6 is the Status column of the results header.
    return cells.getOrNull(6)?.trim()?.equals("EXTRA FOUND", ignoreCase = true) == true
}

/**
 * Validates the import candidate. Refuses inventory results files, detects barcodes that appear in
 * the file with different item numbers, and barcodes that [barcodeMapLookup] already maps to a
 * different item number.
 */
fun rackviaInvReview(
    file: InvCsvFile,
    sourceFile: String,
    mapping: InvColumnMapping,
    hasHeader: Boolean,
    barcodeMapLookup: (String) -> String? = { null },
): InvImportReview {
    val first = file.rows.firstOrNull()
    // The delimiter comes only from the first row and is applied to every row; an empty file falls
    // back to ";".
    val delim = if (first != null) detectCsvDelimiter(first.raw.trim()) else ";"
    val headerRow = if (hasHeader) first else null
    // Only the first row's cell count is passed to mapping.problem.
    val widest = if (first != null) parseCsvLine(first.raw, delim).size else 0
    // The checks run in order: empty file, then results-header refusal, then the mapping. Any
    // problem leaves valid and invalid empty, while totalRows still counts data rows.
    val mappingProblem = when {
        first == null -> "Failas tuščias"
        rackviaInvIsInventoryResultsHeader(parseCsvLine(first.raw, delim)) ->
            INV_RESULTS_IMPORT_REFUSED
        else -> mapping.problem(widest)
    }
    val dataRows = if (hasHeader) file.rows.drop(1) else file.rows
    val valid = ArrayList<InvImportLine>()
    val errors = ArrayList<InvRowError>()
    val excludedExtraFound = ArrayList<InvRowError>()

    // An unmapped index (below 0) and a row too short for the index both give null.
    fun cell(cells: List<String>, idx: Int): String? = if (idx < 0) null else cells.getOrNull(idx)

    val sourceKind = first?.let { rackviaInvDetectResultsFile(parseCsvLine(it.raw, delim)) }
        ?: InvSourceKind.CSV

    if (mappingProblem == null) {
        for (row in dataRows) {
            val cells = parseCsvLine(row.raw, delim)
            // Extra-found rows are only excluded in results files; they count toward totalRows but
            // are not errors.
            if (sourceKind != InvSourceKind.CSV &&
                rackviaInvIsResultsExtraFoundRow(cells)
            ) {
                excludedExtraFound += InvRowError(row.lineNo, row.raw, INV_RESULTS_EXTRA_FOUND_REASON)
                continue
            }
            val problems = ArrayList<String>()
            val barcodeRaw = cell(cells, mapping.barcode)
            val codeRaw = cell(cells, mapping.code)
            // A row can collect several problems, which are joined with "; " into one error.
            if (barcodeRaw == null || codeRaw == null) problems.add("Trūksta stulpelių")
            val barcode = barcodeRaw?.trim().orEmpty()
            val itemNo = codeRaw?.trim().orEmpty()
            if (barcodeRaw != null && barcode.isEmpty()) problems.add("Nėra barkodo")
            if (codeRaw != null && itemNo.isEmpty()) problems.add("Nėra prekės numerio")
            // Also strips non-breaking and narrow no-break spaces used as digit group separators.
            val qtyRaw = cell(cells, mapping.qty)
                ?.trim { it.isWhitespace() || it == '\u00A0' || it == '\u202F' }
                .orEmpty()
            // An empty quantity is allowed and becomes null, but a non-empty value that
            // rackviaParseQuantity rejects is an error.
            val qty = if (qtyRaw.isEmpty()) null else rackviaParseQuantity(qtyRaw, true, true)
            if (qtyRaw.isNotEmpty() && qty == null) {
                problems.add("Netinkamas kiekis „$qtyRaw“ (neneigiamas skaičius, iki 2 skaitmenų po kablelio)")
            }
            val location = cell(cells, mapping.location)?.trim().orEmpty()
            if (problems.isEmpty()) {
                valid += InvImportLine(InvSourceLine(row.lineNo, barcode, itemNo, qty, location), row.raw)
            } else {
                errors += InvRowError(row.lineNo, row.raw, problems.joinToString("; "))
            }
        }
    }

    // Only valid rows are checked. Rows are grouped by the exact trimmed barcode, and item numbers
    // are compared by rackviaInvItemKey, keeping the first spelling. For example, barcode 123 on
    // rows 4 (A1) and 7 (B2) gives a conflict with codes [A1, B2] and rows [4, 7].
    val dupsInFile = valid.groupBy { it.line.barcode }
        .entries.mapNotNull { (bc, rows) ->
            val codes = rows.map { it.line.itemNo }.distinctBy { rackviaInvItemKey(it) }
            if (codes.size > 1) InvBarcodeConflict(bc, codes, rows.map { it.line.rowNo }) else null
        }

    val mapConflicts = ArrayList<InvMapConflict>()
    for ((bc, rows) in valid.groupBy { it.line.barcode }) {
        // The lookup runs once for each distinct barcode; a null or blank result means there is no
        // existing mapping, so nothing can conflict.
        val existing = barcodeMapLookup(bc)?.trim().orEmpty()
        if (existing.isEmpty()) continue
        val newCodes = rows.groupBy { rackviaInvItemKey(it.line.itemNo) }
        // Each distinct new key that differs from the existing code adds its own conflict: with
        // existing X and rows holding A and B, there are two conflicts.
        for ((newCode, group) in newCodes) {
            if (newCode == rackviaInvItemKey(existing)) continue
            mapConflicts += InvMapConflict(bc, group.first().line.itemNo, existing, group.map { it.line.rowNo })
        }
    }

    return InvImportReview(
        sourceFile = sourceFile,
        sha256 = file.sha256,
        charsetName = file.charsetName,
        delimiter = delim,
        hasHeader = hasHeader,
        header = headerRow?.raw.orEmpty(),
        mapping = mapping,
        mappingProblem = mappingProblem,
        totalRows = dataRows.size,
        valid = valid,
        invalid = errors,
        csvBarcodeConflicts = dupsInFile,
        barcodeMapConflicts = mapConflicts,
        sourceKind = sourceKind,
        excludedExtraFound = excludedExtraFound,
    )
}

/**
 * Ordinary CSV imports get null; for results files, the notice text includes the number of
 * excluded extra-found rows.
 */
fun rackviaInvResultsFileNotice(review: InvImportReview): InvResultsFileNotice? {
    if (!review.isWarevintoResultsFile) return null
    return InvResultsFileNotice(
        title = "DĖMESIO – „WAREVINTO“ REZULTATŲ FAILAS",
        lines = listOf(
            "Pasirinktas failas atpažintas kaip ankstesnio „Warevinto“ darbo rezultatų TSV.",
            "Stulpelyje „Quantity“ gali būti ankstesnio darbo gautas kiekis, o ne sandėlio likutis.",
            "Aptikta papildomai rastų prekių eilučių: ${review.excludedExtraFound.size}.",
            "Šios eilutės nebus įtrauktos į įprastą inventorizacijos prekių sąrašą.",
        ),
        question = "Ar tikrai norite tęsti importą?",
        cancel = "ATŠAUKTI",
        confirm = "TĘSTI IMPORTĄ",
    )
}
