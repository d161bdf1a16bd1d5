package com.example.barcodescanner

import kotlin.text.MatchResult

// Regex replacement handlers for the English pattern table. Each one builds an English
// message from the captured groups of a match.

private fun rackviaEnPattern115(m: MatchResult): String = "If confirmed, the link will be changed to: ${m.groupValues[1]}"
private fun rackviaEnPattern116(m: MatchResult): String = "Of which extra found: ${m.groupValues[1]}"
private fun rackviaEnPattern117(m: MatchResult): String = "Skipped EXTRA FOUND rows: ${m.groupValues[1]} (they are not in the item list and are not included in the new job)"
private fun rackviaEnPattern118(m: MatchResult): String = "Rear camera not found or unavailable (${m.groupValues[1]})"
private fun rackviaEnPattern119(m: MatchResult): String = "Could not start the camera (${m.groupValues[1]})"
private fun rackviaEnPattern120(m: MatchResult): String = "Camera error (code ${m.groupValues[1]})"
private fun rackviaEnPattern121(m: MatchResult): String = "Counted increased: ${m.groupValues[1]} → ${m.groupValues[2]}"
private fun rackviaEnPattern122(m: MatchResult): String = "Could not delete: ${m.groupValues[1]}"
private fun rackviaEnPattern123(m: MatchResult): String = "Could not save: ${m.groupValues[1]}"
private fun rackviaEnPattern124(m: MatchResult): String = "/ ${m.groupValues[1]} rows"
private fun rackviaEnPattern125(m: MatchResult): String = "Put away ${m.groupValues[1]} across ${m.groupValues[2]} row(s)"
private fun rackviaEnPattern126(m: MatchResult): String = "Distributed ${m.groupValues[1]} across ${m.groupValues[2]} row(s)"
private fun rackviaEnPattern127(m: MatchResult): String = "Columns changed: ${m.groupValues[1]} rows. Quantities kept (${m.groupValues[2]} rows)."
private fun rackviaEnPattern128(m: MatchResult): String = "Import ${m.groupValues[1]} rows and enter the employee name"
private fun rackviaEnPattern129(m: MatchResult): String = "File imported (${m.groupValues[1]} items). Enter the employee name."
private fun rackviaEnPattern130(m: MatchResult): String = "File imported (${m.groupValues[1]} items)."
private fun rackviaEnPattern131(m: MatchResult): String = "Next: ${m.groupValues[1]} → assign a location"
private fun rackviaEnPattern132(m: MatchResult): String = "Next: ${m.groupValues[1]} → ${m.groupValues[2]} (zone ${m.groupValues[3]})"
private fun rackviaEnPattern133(m: MatchResult): String = "Next: ${m.groupValues[1]} → ${m.groupValues[2]}"
/**
 * "200" is literal text here. It does not come from the match.
 */
private fun rackviaEnPattern134(m: MatchResult): String = "Found: ${m.groupValues[1]} (first 200 shown)."
private fun rackviaEnPattern135(m: MatchResult): String = "Found: ${m.groupValues[1]}."
private fun rackviaEnPattern136(m: MatchResult): String = "Location: ${m.groupValues[1]} → ${m.groupValues[2]}"
private fun rackviaEnPattern137(m: MatchResult): String = "LOCATION CHANGED: ${m.groupValues[1]} → ${m.groupValues[2]}"
private fun rackviaEnPattern138(m: MatchResult): String {
    // Group 3 is never read. Groups 4 and 5 are optional: Kotlin gives "" for a group that did not
    // take part, so each suffix appears only when its group captured text. For example z=3, r=40
    // and n=2 with no group 5 gives "Zones: 3 · rows: 40 · without zone: 2".
    val z = m.groupValues[1]; val r = m.groupValues[2]; val n = m.groupValues[4]; val t = m.groupValues[5]
    return "Zones: $z · rows: $r${if (n.isNotEmpty()) " · without zone: $n" else ""}${if (t.isNotEmpty()) " (scroll down)" else ""}"
}
/**
 * The captured label is translated again, so that text has to be a key that rackviaTranslate knows
 * for "en".
 */
private fun rackviaEnPattern139(m: MatchResult): String = "Imported ${rackviaTranslate(m.groupValues[1], "en")}: ${m.groupValues[2]}. Rows skipped: ${m.groupValues[3]}"
private fun rackviaEnPattern140(m: MatchResult): String = "Rows counted but not yet put away: ${m.groupValues[1]}. After switching to ITEM VERIFICATION they will wait in PUTAWAY."
private fun rackviaEnPattern141(m: MatchResult): String = "… and ${m.groupValues[1]} more"
private fun rackviaEnPattern142(m: MatchResult): String = "PUT AWAY TO ${m.groupValues[1]}"
private fun rackviaEnPattern143(m: MatchResult): String = "Scanned ${m.groupValues[1]}, required ${m.groupValues[2]}"
private fun rackviaEnPattern144(m: MatchResult): String = "Scanned ${m.groupValues[1]} – scan the shelf (location) barcode"
/**
 * Group 1 goes through phrase translation before " · left" is added. Group 2 is inserted
 * untranslated.
 */
private fun rackviaEnPattern145(m: MatchResult): String = "${rackviaTranslatePhrases(m.groupValues[1])} · left ${m.groupValues[2]}"
private fun rackviaEnPattern146(m: MatchResult): String = "/ ${m.groupValues[1]} counted rows put away"
private fun rackviaEnPattern147(m: MatchResult): String = "/ ${m.groupValues[1]} rows counted"
private fun rackviaEnPattern148(m: MatchResult): String = "Item ${m.groupValues[1]} · location ${m.groupValues[2]}"
private fun rackviaEnPattern149(m: MatchResult): String = "Over +${m.groupValues[1]}"
private fun rackviaEnPattern150(m: MatchResult): String = "Short ${m.groupValues[1]}"
private fun rackviaEnPattern151(m: MatchResult): String = "Employee „${m.groupValues[1]}“ removed"
private fun rackviaEnPattern152(m: MatchResult): String = "Job file „${m.groupValues[1]}“ not found in the import folder – columns cannot be changed"
private fun rackviaEnPattern153(m: MatchResult): String = "Could not read the job file „${m.groupValues[1]}“"
private fun rackviaEnPattern154(m: MatchResult): String = "The job file does not match the imported job (item row ${m.groupValues[1]}) – columns cannot be changed, because quantities could end up on other items."
private fun rackviaEnPattern155(m: MatchResult): String = "Showing the first ${m.groupValues[1]} rows of each group by route."
private fun rackviaEnPattern156(m: MatchResult): String = "Quantity column sample „${m.groupValues[1]}“ is not a quantity. Please check."
private fun rackviaEnPattern157(m: MatchResult): String {
    // Only the exact captured word "stulpelis" becomes "column". Any other word, including a
    // different case or spacing, is copied unchanged.
    val s = if (m.groupValues[2] == "stulpelis") "column" else m.groupValues[2]
    return "${m.groupValues[1]}. $s  (e.g. ${m.groupValues[3]})"
}
private fun rackviaEnPattern158(m: MatchResult): String = "${m.groupValues[1]}. column"
private fun rackviaEnPattern159(m: MatchResult): String = "e.g. ${m.groupValues[1]}"
private fun rackviaEnPattern160(m: MatchResult): String = "Column ${m.groupValues[1]}"
private fun rackviaEnPattern161(m: MatchResult): String = "Choose: ${rackviaTranslate(m.groupValues[1], "en")}"
private fun rackviaEnPattern162(m: MatchResult): String = "Step ${m.groupValues[1]} of ${m.groupValues[2]}"
private fun rackviaEnPattern163(m: MatchResult): String = "Which column has the ${rackviaTranslate(m.groupValues[1], "en")}?"
private fun rackviaEnPattern164(m: MatchResult): String = "already: ${rackviaTranslate(m.groupValues[1], "en")}"
/**
 * Group 3 is appended with no separator, so it must carry its own leading text or be empty. With
 * "5", "8" and "" the result is "filled 5 of 8".
 */
private fun rackviaEnPattern165(m: MatchResult): String = "filled ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}"
private fun rackviaEnPattern166(m: MatchResult): String = "filled ${m.groupValues[1]} of ${m.groupValues[2]} · empty: ${m.groupValues[3]}"
/**
 * As in the "filled" handler, group 3 is joined directly after the total and must carry its own
 * separator.
 */
private fun rackviaEnPattern167(m: MatchResult): String = "valid quantity ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}"
private fun rackviaEnPattern168(m: MatchResult): String = "⚠ valid quantity ${m.groupValues[1]} of ${m.groupValues[2]}"
private fun rackviaEnPattern169(m: MatchResult): String = "⚠ not quantities – 0 of ${m.groupValues[1]} valid"
/**
 * The match is ignored and the text is fixed. The parameter only keeps the signature the same as
 * the other handlers.
 */
private fun rackviaEnPattern170(m: MatchResult): String = "Found and added +1"
private fun rackviaEnPattern171(m: MatchResult): String = "SHOW MORE (${m.groupValues[1]})"
private fun rackviaEnPattern172(m: MatchResult): String = "The job already has ${m.groupValues[1]} rows with quantities. They will stay in their file rows; the UNDO history will be cleared."
/**
 * Only group 2 is phrase-translated. The row count in group 1 is inserted as captured.
 */
private fun rackviaEnPattern173(m: MatchResult): String = "Will be marked as put away: ${m.groupValues[1]} rows (${rackviaTranslatePhrases(m.groupValues[2])})."
private fun rackviaEnPattern174(m: MatchResult): String = "PUTAWAY. Auto zones: put away automatically (${m.groupValues[1]})"
private fun rackviaEnPattern175(m: MatchResult): String = "Auto putaway: ON (put away ${m.groupValues[1]})"
private fun rackviaEnPattern176(m: MatchResult): String = "Auto putaway: ON (zones: ${m.groupValues[1]})"
private fun rackviaEnPattern177(m: MatchResult): String = "Zone „${m.groupValues[1]}“ saved for future jobs"
private fun rackviaEnPattern178(m: MatchResult): String = "The employee cannot be changed until the job is finished. Job assigned to: ${m.groupValues[1]}"
private fun rackviaEnPattern179(m: MatchResult): String = "With these columns ${m.groupValues[1]} rows are invalid. ${m.groupValues[2]}"
private fun rackviaEnPattern180(m: MatchResult): String = "File rows (${m.groupValues[1]}) and job rows (${m.groupValues[2]}) do not match – the file has changed."
private fun rackviaEnPattern181(m: MatchResult): String {
    // The singular applies only when the text is exactly "1". "01" or "1.0" still gets "rows",
    // because the comparison is on the string, not the number.
    val n = m.groupValues[1]; val w = if (m.groupValues[1] == "1") "row" else "rows"
    return "Found $n invalid $w. Import is not possible."
}
private fun rackviaEnPattern182(m: MatchResult): String = "Total: ${m.groupValues[1]}. Showing ${m.groupValues[2]}."
/**
 * The row number stays as captured, and only the error text after it goes through
 * rackviaTranslateRowError.
 */
private fun rackviaEnPattern183(m: MatchResult): String = "Row ${m.groupValues[1]}: ${rackviaTranslateRowError(m.groupValues[2])}"
private fun rackviaEnPattern184(m: MatchResult): String = "Found ${m.groupValues[1]} invalid rows (Received must be >0; quantities must match the chosen mode). Import cancelled."
private fun rackviaEnPattern185(m: MatchResult): String = "Importing CSV... ${m.groupValues[1]} rows"
private fun rackviaEnPattern186(m: MatchResult): String = "Exporting TSV... ${m.groupValues[1]} rows"
