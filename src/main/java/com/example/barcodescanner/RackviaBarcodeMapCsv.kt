/*
 * Moves barcode-to-product-number pairs between the app and a spreadsheet text file. Export writes
 * a tab-separated file with a byte order mark and a header, and wraps each value with
 * rackviaBarcodeMapCell. Import runs in two steps: rackviaReadBarcodeMapRows turns lines into
 * numbered rows and counts incomplete ones. rackviaPlanBarcodeMapImport then drops values starting
 * with "=", groups rows by barcode and checks them against existing mappings through the given
 * lookup. rackviaBarcodeMapImportSummary turns the plan into one status line.
 */
package com.example.barcodescanner

import java.io.BufferedReader
import java.io.IOException
import java.io.Writer
import java.util.Locale

fun rackviaBarcodeMapCell(value: String): String {
    // Doubles inner quotes and wraps the value as a formula string, so a spreadsheet shows it as
    // text; for example, 0123 becomes ="0123".
    return "=\"${value.replace("\"", "\"\"")}\""
}

fun rackviaBarcodeMapUnsafeForExport(value: String): Boolean {
    // Export uses tab and newline as separators, so any of these characters inside a value would
    // break the row and column layout.
    return value.any { it == '\t' || it == '\n' || it == '\r' }
}

fun rackviaBarcodeMapValueLooksCorrupted(value: String): Boolean {
    // Leading spaces are ignored, so ' ="12"' counts; the reader does not unwrap exported ="..."
    // cells, so these values show up here.
    return value.trimStart().startsWith("=")
}

@Throws(IOException::class)
fun rackviaWriteBarcodeMapTsv(
    writer: Writer,
    entries: List<Pair<String, String>>
): RackviaBarcodeMapExportResult {
    // Writes a byte order mark first; the reader removes it again while looking for the header.
    writer.write("\uFEFF")
    writer.write("Barkodas\tPrekės Nr.\n")
    var written = 0
    var suspicious = 0
    val skippedUnsafe = mutableListOf<String>()
    entries.forEach { (barcode, prekesNr) ->
        if (rackviaBarcodeMapUnsafeForExport(barcode) || rackviaBarcodeMapUnsafeForExport(prekesNr)) {
            // Only the barcode of a skipped pair is kept; suspicious pairs are still written.
            skippedUnsafe.add(barcode)
            return@forEach
        }
        if (rackviaBarcodeMapValueLooksCorrupted(barcode) || rackviaBarcodeMapValueLooksCorrupted(prekesNr)) {
            suspicious++
        }
        writer.write(rackviaBarcodeMapCell(barcode))
        writer.write("\t")
        writer.write(rackviaBarcodeMapCell(prekesNr))
        writer.write("\n")
        written++
    }
    return RackviaBarcodeMapExportResult(
        written = written,
        skippedUnsafe = skippedUnsafe,
        suspicious = suspicious
    )
}

@Throws(IOException::class)
fun rackviaReadBarcodeMapRows(
    reader: BufferedReader,
    onProgress: ((Int) -> Unit)? = null
): RackviaBarcodeMapReadResult {
    val rows = mutableListOf<RackviaBarcodeMapRow>()
    var blankRows = 0
    val blankSamples = mutableListOf<String>()
    var headerFound = false
    // These default columns and the ";" delimiter apply only when the first non-blank line is not
    // a recognised header.
    var barcodeIndex = 0
    var prekesIndex = 1
    var delimiter = ";"
    var lineNumber = 0

    fun addRow(fields: List<String>) {
        val barcode = fields.getOrNull(barcodeIndex)?.trim().orEmpty()
        val prekesNr = fields.getOrNull(prekesIndex)?.trim().orEmpty()
        if (barcode.isNotBlank() && prekesNr.isNotBlank()) {
            rows.add(RackviaBarcodeMapRow(lineNumber, barcode, prekesNr))
            if (rows.size % 1000 == 0) {
                onProgress?.invoke(rows.size)
            }
        } else {
            blankRows++
            if (blankSamples.size < 5) {
                blankSamples.add("$lineNumber eil.")
            }
        }
    }

    var row = reader.readLine()
    while (row != null) {
        // Counts every physical line, including skipped ones, so the row numbers in messages match
        // lines in the file.
        lineNumber++
        if (!headerFound) {
            val inspected = row.replace("\uFEFF", "").trim()
            if (inspected.isNotBlank()) {
                // Skips a "sep=" hint line; the delimiter is still detected from the next line.
                if (inspected.lowercase(Locale.ROOT).startsWith("sep=")) {
                    row = reader.readLine()
                    continue
                }
                headerFound = true
                delimiter = detectCsvDelimiter(inspected)
                val fields = rackviaCsvFields(row, delimiter)
                val detectedBarcodeIndex = findHeaderIndex(fields, ::isBarcodeHeader)
                val detectedPrekesIndex = findHeaderIndex(fields) { isProductHeader(it) || isXProductCodeHeader(it) }
                if (detectedBarcodeIndex != -1 && detectedPrekesIndex != -1) {
                    barcodeIndex = detectedBarcodeIndex
                    prekesIndex = detectedPrekesIndex
                } else {
                    // If the first line has no matching barcode and product headers, it is read as
                    // data using columns 0 and 1.
                    addRow(fields)
                }
            }
        } else if (row.isNotBlank()) {
            addRow(rackviaCsvFields(row, delimiter))
        }
        row = reader.readLine()
    }
    if (!headerFound) {
        // Returned when the file is empty or has only blank or "sep=" lines.
        return RackviaBarcodeMapReadResult(emptyList(), 0, emptyList(), "BarcodeMap CSV/TSV tuščias")
    }
    return RackviaBarcodeMapReadResult(rows, blankRows, blankSamples)
}

fun rackviaPlanBarcodeMapImport(
    read: RackviaBarcodeMapReadResult,
    existing: (String) -> String?
): RackviaBarcodeMapImportPlan {
    val invalid = mutableListOf<String>()
    val valid = mutableListOf<RackviaBarcodeMapRow>()
    read.rows.forEach { row ->
        if (rackviaBarcodeMapValueLooksCorrupted(row.barcode) ||
            rackviaBarcodeMapValueLooksCorrupted(row.prekesNr)
        ) {
            invalid.add("${row.lineNumber} eil.: '${row.barcode}' → '${row.prekesNr}'")
        } else {
            valid.add(row)
        }
    }
    val toSave = mutableListOf<Pair<String, String>>()
    val conflictsWithExisting = mutableListOf<String>()
    val conflictsInFile = mutableListOf<String>()
    var unchanged = 0
    // Grupavimas pagal barkodą: tas pats barkodas su skirtingais prekės Nr.
    // laikomas prieštaringu ir neimportuojamas.
    valid.groupBy { it.barcode }.forEach { (barcode, group) ->
        val codes = group.map { it.prekesNr }.distinctBy { it.uppercase(Locale.ROOT) }
        if (codes.size > 1) {
            conflictsInFile.add(
                "'$barcode': ${codes.joinToString(" / ")} (${group.joinToString(", ") { "${it.lineNumber} eil." }})"
            )
            return@forEach
        }
        val prekesNr = codes.first()
        // A missing or blank existing value is saved; an equal one, ignoring case, is counted as
        // unchanged; a different one is reported and left as it is.
        val current = existing(barcode)?.trim()
        when {
            current.isNullOrEmpty() -> toSave.add(barcode to prekesNr)
            current.equals(prekesNr, ignoreCase = true) -> unchanged++
            else -> conflictsWithExisting.add("'$barcode': yra '$current', faile '$prekesNr'")
        }
    }
    return RackviaBarcodeMapImportPlan(
        toSave = toSave,
        unchanged = unchanged,
        conflictsWithExisting = conflictsWithExisting,
        conflictsInFile = conflictsInFile,
        invalid = invalid,
        blankRows = read.blankRows,
        blankSamples = read.blankSamples
    )
}

private fun rackviaBarcodeMapImportSummarySamples(list: List<String>): String =
    list.take(3).joinToString("; ") + if (list.size > 3) "; ..." else ""

fun rackviaBarcodeMapImportSummary(plan: RackviaBarcodeMapImportPlan): String {
    val parts = mutableListOf<String>()
    parts.add("naujų: ${plan.toSave.size}")
    parts.add("jau buvo: ${plan.unchanged}")
    if (plan.invalidCount > 0) {
        parts.add("atmesta sugadintų reikšmių: ${plan.invalidCount} (${rackviaBarcodeMapImportSummarySamples(plan.invalid)})")
    }
    if (plan.conflictCount > 0) {
        parts.add("konfliktų su esamais: ${plan.conflictCount}, palikti esami (${rackviaBarcodeMapImportSummarySamples(plan.conflictsWithExisting)})")
    }
    if (plan.inFileConflictCount > 0) {
        parts.add("prieštaringų barkodų faile: ${plan.inFileConflictCount}, neimportuoti (${rackviaBarcodeMapImportSummarySamples(plan.conflictsInFile)})")
    }
    if (plan.blankRows > 0) {
        parts.add("tuščių eilučių praleista: ${plan.blankRows}")
    }
    return "BarcodeMap importas – ${parts.joinToString(", ")}"
}
