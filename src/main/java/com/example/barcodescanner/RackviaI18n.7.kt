package com.example.barcodescanner

import kotlin.text.MatchResult

// English message-pattern replacement builders and the Lithuanian plural helpers.
// Used here:
//   fun rackviaTranslate(text: String, lang: String): String
//   private fun rackviaTranslateBarcodeMap(text: String): String
//   private fun rackviaTranslatePhrases(text: String): String

private fun rackviaEnUnrecognizedRows(m: MatchResult): String =
    "The file has ${m.groupValues[1]} unrecognized ${if (m.groupValues[1] == "1") "row" else "rows"}. Import cancelled, previous data kept."

/**
 * Each builder reads groups by position, so its pattern must capture at least as many groups as
 * are indexed here, or groupValues throws IndexOutOfBoundsException.
 */
private fun rackviaEnTsvCheckFailed(m: MatchResult): String =
    "TSV content check failed (${m.groupValues[1]} rows, expected ${m.groupValues[2]})"

private fun rackviaEnEmployeeLocked(m: MatchResult): String =
    "The employee cannot be changed until the job is finished. Current: ${m.groupValues[1]}"

private fun rackviaEnZoneAutoPutaway(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ applied: put away automatically (${m.groupValues[2]})"

private fun rackviaEnZoneAppliedCurrent(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ applied to the current job (no matching items left to put away)"

private fun rackviaEnZoneOnPutaway(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ will be applied when switching to PUTAWAY"

private fun rackviaEnZoneAlreadyListed(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ is already in the list"

private fun rackviaEnZoneRemovedFuture(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ removed for future jobs; it stays in the current job until it is finished"

private fun rackviaEnZoneRemoved(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ removed"

/**
 * The captured reason goes back through rackviaTranslate with "en", so a nested known message gets
 * the same translation as a top-level one.
 */
private fun rackviaEnBarcodeMapImportError(m: MatchResult): String =
    "BarcodeMap import error: ${rackviaTranslate(m.groupValues[1], "en")}. Existing links unchanged."

private fun rackviaEnBarcodeMapNoValidRows(m: MatchResult): String =
    "BarcodeMap not imported: no valid rows. ${rackviaTranslate(m.groupValues[1], "en")}"

/**
 * The text after the dash goes through rackviaTranslateBarcodeMap, not rackviaTranslate.
 */
private fun rackviaEnBarcodeMapImported(m: MatchResult): String =
    "BarcodeMap import – ${rackviaTranslateBarcodeMap(m.groupValues[1])}"

private fun rackviaEnBarcodeMapExported(m: MatchResult): String =
    "BarcodeMap exported: ${rackviaTranslateBarcodeMap(m.groupValues[1])}"

/**
 * "row(s)" does not change with the count, unlike rackviaEnUnrecognizedRows, which checks whether
 * the capture is exactly "1".
 */
private fun rackviaEnSplitAcrossRows(m: MatchResult): String =
    "Split across ${m.groupValues[1]} row(s)"

private fun rackviaEnBarcodeChoose(m: MatchResult): String =
    "Barcode ${m.groupValues[1]}: choose the correct item and location."

/**
 * Only the mode is translated; the row count is inserted as captured.
 */
private fun rackviaEnModeItemRows(m: MatchResult): String =
    "Mode: ${rackviaTranslate(m.groupValues[1], "en")} · Item rows: ${m.groupValues[2]}"

private fun rackviaEnNotPutAwayOver(m: MatchResult): String =
    "Not put away: ${m.groupValues[1]} · Put away over: ${m.groupValues[2]}"

/**
 * Only the first group goes through rackviaTranslatePhrases; the three counts are copied as
 * captured.
 */
private fun rackviaEnReceivedCountedPutAway(m: MatchResult): String =
    "${rackviaTranslatePhrases(m.groupValues[1])} · Received ${m.groupValues[2]} · Counted ${m.groupValues[3]} · Put away ${m.groupValues[4]}"

private fun rackviaEnNoMatchingItems(m: MatchResult): String =
    "There are no matching items left to put away in this job (${rackviaTranslatePhrases(m.groupValues[1])})."

private fun rackviaEnEmployeeRemoved(m: MatchResult): String =
    "Employee „${m.groupValues[1]}“ will be removed from the list together with their settings and zones. Finished jobs in the archive stay unchanged."

private fun rackviaEnPresetAutoZones(m: MatchResult): String =
    "This unfinished job was started in an earlier version with preset auto zones enabled: ${m.groupValues[1]}."

private fun rackviaEnCurrentJobZones(m: MatchResult): String =
    "For the current job (${m.groupValues[1]}):"

private fun rackviaEnFutureJobZones(m: MatchResult): String =
    "For future jobs (${m.groupValues[1]}):"

private fun rackviaEnNewJobZones(m: MatchResult): String =
    "Zones for new jobs (${m.groupValues[1]}):"

private fun rackviaEnZoneThisJobOnly(m: MatchResult): String =
    "„${m.groupValues[1]}“  (this job only)"

private fun rackviaEnZoneFutureOnly(m: MatchResult): String =
    "„${m.groupValues[1]}“  (future jobs only)"

private fun rackviaEnBarcodeMultipleItems(m: MatchResult): String =
    "WARNING: ${m.groupValues[1]} rows have a barcode assigned to several item codes. All rows will be imported; you will need to choose the item when scanning."

private fun rackviaEnItemReceivedThree(m: MatchResult): String =
    "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |   ${m.groupValues[3]}"

/**
 * This is the two-capture form of the line above, so it ends on the last separator with nothing
 * after it.
 */
private fun rackviaEnItemReceivedTwo(m: MatchResult): String =
    "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |"

private fun rackviaEnAlreadyImported(m: MatchResult): String =
    "Already imported · ${rackviaTranslate(m.groupValues[1], "en")} · ${rackviaTranslate(m.groupValues[2], "en")}"

private fun rackviaEnNotImported(m: MatchResult): String =
    "Not imported · ${rackviaTranslate(m.groupValues[1], "en")} · ${rackviaTranslate(m.groupValues[2], "en")}"

private fun rackviaEnUndoAutoPutaway(m: MatchResult): String =
    "Undo auto putaway (${m.groupValues[1]} rows)"

private fun rackviaEnItemChangedDuringPutaway(m: MatchResult): String =
    "Item ${m.groupValues[1]} changed during putaway – changes undone"

private fun rackviaEnArchiveRowsMissing(m: MatchResult): String =
    "Archive rows missing from ${m.groupValues[1]}"

private fun rackviaEnInvalidQuantities(m: MatchResult): String =
    "Invalid quantities found in the import: ${m.groupValues[1]}"

private fun rackviaEnOldDecimalQuantities(m: MatchResult): String =
    "The database ${m.groupValues[1]} has old quantities with 3 decimal places. Migration stopped to avoid rounding."

private fun rackviaEnItemLabel(m: MatchResult): String =
    "Item ${m.groupValues[1]}"

// ---------- Lietuvių priesagų taisyklė ----------

private fun rackviaLtForm(n: Int, one: String, few: String, many: String): String {
    // Kotlin % keeps the sign of n, so a negative count never reaches the first two branches and
    // always gets the many form.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // The one form covers 1, 21, 101 and so on; the mod100 test keeps 11, 111 and so on out of
        // it.
        mod10 == 1 && mod100 != 11 -> one
        // The few form covers 2–9, 22–29, 102 and so on. Teens 12–19 fall through to many, as do
        // 0, 10, 20 and 30.
        mod10 in 2..9 && mod100 !in 12..19 -> few
        else -> many
    }
}

/**
 * This gives the nominative form without the number; for example, 3 gives "eilutės".
 */
fun rackviaLtRowsWord(n: Int): String = rackviaLtForm(n, "eilutė", "eilutės", "eilučių")
/**
 * This gives the accusative form with the count in front; for example, 21 gives "21 eilutę" and 15
 * gives "15 eilučių".
 */
fun rackviaLtRowsAcc(n: Int): String = "$n ${rackviaLtForm(n, "eilutę", "eilutes", "eilučių")}"
fun rackviaLtItems(n: Int): String = "$n ${rackviaLtForm(n, "prekė", "prekės", "prekių")}"
fun rackviaLtInvalidRows(n: Int): String =
    "$n ${rackviaLtForm(n, "klaidinga eilutė", "klaidingos eilutės", "klaidingų eilučių")}"
fun rackviaLtUnrecognizedRows(n: Int): String =
    "$n ${rackviaLtForm(n, "neatpažinta eilutė", "neatpažintos eilutės", "neatpažintų eilučių")}"
