package com.example.barcodescanner

// Helper functions that turn regex match groups into English message text.
internal fun rackviaEnPattern49(m: MatchResult): String =
    "BarcodeMap unchanged: " + m.groupValues[1]

/**
 * Capture groups start at groupValues[1] because index 0 is the whole match. A group used here but
 * missing from the regex throws IndexOutOfBoundsException, so each regex needs at least as many
 * groups as its function reads.
 */
internal fun rackviaEnPattern50(m: MatchResult): String =
    m.groupValues[1] + " – decision in this job"

internal fun rackviaEnPattern51(m: MatchResult): String =
    m.groupValues[1] + " – EXTRA FOUND"

internal fun rackviaEnPattern52(m: MatchResult): String =
    "${m.groupValues[1]} – no location: ${m.groupValues[2]}"

/**
 * Group 3 is replaced only when it equals that literal exactly, case included; any other location
 * text passes through unchanged. Groups 1, 2, 4 and 5 are never translated.
 */
internal fun rackviaEnPattern53(m: MatchResult): String =
    "${m.groupValues[1]} → ${m.groupValues[2]}, ${if (m.groupValues[3] == "be vietos") "no location" else m.groupValues[3]}: ${m.groupValues[4]} (barcode ${m.groupValues[5]})"

internal fun rackviaEnPattern54(m: MatchResult): String =
    "Mapped: ${m.groupValues[1]} → ${m.groupValues[2]}"

internal fun rackviaEnPattern55(m: MatchResult): String =
    "Saved: barcode ${m.groupValues[1]} – the item is chosen on every scan"

internal fun rackviaEnPattern56(m: MatchResult): String =
    "EXTRA FOUND: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]}) – ${m.groupValues[4]}"

internal fun rackviaEnPattern57(m: MatchResult): String =
    "Item ${m.groupValues[1]} is in the inventory CSV list – count it normally, not as EXTRA FOUND"

internal fun rackviaEnPattern58(m: MatchResult): String =
    "Barcode ${m.groupValues[1]} is already mapped to item ${m.groupValues[2]} – nothing to change"

internal fun rackviaEnPattern59(m: MatchResult): String =
    "Part of this quantity (${m.groupValues[1]}) is awaiting correction – resolve it first"

internal fun rackviaEnPattern60(m: MatchResult): String {
// Group 2 is relabelled only on an exact match with that literal; any other label is shown as
// captured.
val lbl = if (m.groupValues[2] == "Sprendimas") "job decision" else m.groupValues[2]
    return "BARCODE MAPPING CONFLICT: barcode ${m.groupValues[1]} ($lbl) belongs to item ${m.groupValues[3]}. Save without the barcode or fix the mapping."
}

internal fun rackviaEnPattern61(m: MatchResult): String =
    "FOUND AT ANOTHER LOCATION – ${m.groupValues[1]}"

internal fun rackviaEnPattern62(m: MatchResult): String =
    "EXTRA FOUND – ${m.groupValues[1]}"

internal fun rackviaEnPattern63(m: MatchResult): String =
    "CSV location ${m.groupValues[1]}"

/**
 * Group 2 goes back through rackviaTranslate for "en", while group 1 is inserted as captured.
 */
internal fun rackviaEnPattern64(m: MatchResult): String =
    "${m.groupValues[1]} – ${rackviaTranslate(m.groupValues[2], "en")}"

internal fun rackviaEnPattern65(m: MatchResult): String =
    "RECONCILIATION NOT POSSIBLE: the total quantity (${m.groupValues[1]}) is less than the confirmed moves after reconciliation (${m.groupValues[2]}). Nothing changed."

internal fun rackviaEnPattern66(m: MatchResult): String =
    "RECONCILED: ${m.groupValues[1]} – ${m.groupValues[2]}: at the location ${m.groupValues[3]} + moved ${m.groupValues[4]} = ${m.groupValues[5]}"

internal fun rackviaEnPattern67(m: MatchResult): String =
    "AMBIGUOUS MOVE: at ${m.groupValues[1]} the item was counted after it had been found at ${m.groupValues[2]} – the moved units may already be included. Manual check required; nothing was changed."

internal fun rackviaEnPattern68(m: MatchResult): String =
    "ITEM ${m.groupValues[1]} – ${m.groupValues[2]}"

internal fun rackviaEnPattern69(m: MatchResult): String =
    "The entered total quantity (${m.groupValues[1]}) is less than the moves already confirmed to this location (${m.groupValues[2]}). Quantities not changed."

internal fun rackviaEnPattern70(m: MatchResult): String =
    "Recounted: ${m.groupValues[1]} – total quantity ${m.groupValues[2]}"

internal fun rackviaEnPattern71(m: MatchResult): String =
    "Found at another location: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})"

internal fun rackviaEnPattern72(m: MatchResult): String =
    "Awaiting move to ${m.groupValues[1]}"

internal fun rackviaEnPattern73(m: MatchResult): String =
    "Of which: at the location ${m.groupValues[1]}, assigned earlier ${m.groupValues[2]}, now ${m.groupValues[3]}"

internal fun rackviaEnPattern74(m: MatchResult): String =
    "MOVED: ${m.groupValues[1]} → ${m.groupValues[2]} (${m.groupValues[3]}). Location quantity: ${m.groupValues[4]} → ${m.groupValues[5]}"

internal fun rackviaEnPattern75(m: MatchResult): String =
    "WRONG DESTINATION: scanned ${m.groupValues[1]}, expected ${m.groupValues[2]}. Move not confirmed."

internal fun rackviaEnPattern76(m: MatchResult): String =
    "Location ${m.groupValues[1]} is still being counted. Finish it first, then confirm the move."

internal fun rackviaEnPattern77(m: MatchResult): String =
    "Location ${m.groupValues[1]} has not been counted yet. Count and finish it first, then confirm the move."

internal fun rackviaEnPattern78(m: MatchResult): String =
    "The location has already been counted. After confirming, its quantity: ${m.groupValues[1]} → ${m.groupValues[2]}. Earlier quantities are kept."

internal fun rackviaEnPattern79(m: MatchResult): String =
    "Allocating more (${m.groupValues[1]}) than available (${m.groupValues[2]})"

internal fun rackviaEnPattern80(m: MatchResult): String =
    "Part of this quantity is already allocated to moves (${m.groupValues[1]}). Cancel the allocation first; a confirmed move cannot be cancelled."

internal fun rackviaEnPattern81(m: MatchResult): String =
    "Item ${m.groupValues[1]} found. The CSV list has several possible positions. Choose which one you are counting."

/**
 * Only an exact match on group 2 becomes "unknown"; numeric quantities pass through unchanged.
 */
internal fun rackviaEnPattern82(m: MatchResult): String =
    "${m.groupValues[1]} – CSV location not specified, quantity ${if (m.groupValues[2] == "nežinomas") "unknown" else m.groupValues[2]}"

/**
 * Same exact-match substitution as above, here on group 3 because group 2 holds the location.
 */
internal fun rackviaEnPattern83(m: MatchResult): String =
    "${m.groupValues[1]} – CSV location ${m.groupValues[2]}, quantity ${if (m.groupValues[3] == "nežinomas") "unknown" else m.groupValues[3]}"

internal fun rackviaEnPattern84(m: MatchResult): String =
    "Counted: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})"

internal fun rackviaEnPattern85(m: MatchResult): String =
    "Location ${m.groupValues[1]} reopened for correction"

internal fun rackviaEnPattern86(m: MatchResult): String =
    "Location ${m.groupValues[1]} finished"

internal fun rackviaEnPattern87(m: MatchResult): String =
    "${m.groupValues[2]} CSV items at ${m.groupValues[1]} have not been scanned. Moving on will finish the location and set their quantity to 0."

internal fun rackviaEnPattern88(m: MatchResult): String =
    "CSV items not scanned: ${m.groupValues[1]}. Finishing will record 0 for them."

internal fun rackviaEnPattern89(m: MatchResult): String =
    "Items without CSV location not scanned: ${m.groupValues[1]}. Confirming will record 0 for them. Items with locations are not changed."

internal fun rackviaEnPattern90(m: MatchResult): String =
    "Zone ${m.groupValues[1]}"

internal fun rackviaEnPattern91(m: MatchResult): String =
    "${m.groupValues[1]} rows"

internal fun rackviaEnPattern92(m: MatchResult): String =
    "${m.groupValues[1]} · job selection"

internal fun rackviaEnPattern93(m: MatchResult): String =
    "${m.groupValues[1]} · Settings"

internal fun rackviaEnPattern94(m: MatchResult): String =
    "Not sent: ${m.groupValues[1]} (will be sent when online)"

/**
 * Unlike the exact-match checks elsewhere, this replaces the phrase anywhere inside group 1. Text
 * around it in the zone list is kept, and a value without the phrase is left unchanged.
 */
internal fun rackviaEnPattern95(m: MatchResult): String =
    "Current job: ${m.groupValues[1].replace("automatiškai padedamų zonų nėra", "no auto put-away zones")} (fixed at job start)"

internal fun rackviaEnPattern96(m: MatchResult): String =
    "Zones from CSV files imported on this phone (${m.groupValues[1]}):"

internal fun rackviaEnPattern97(m: MatchResult): String =
    "WARNING: location does not match the route model (rows: ${m.groupValues[1]}). These items are not lost – they will be suggested at the end of the route: ${m.groupValues[2]}"

internal fun rackviaEnPattern98(m: MatchResult): String =
    "Put-away method: mixed (automatic ${m.groupValues[1]}, scanned ${m.groupValues[2]})"

/**
 * Group 1 is shown as captured, so the reason text stays in whatever language it arrived in.
 */
internal fun rackviaEnPattern99(m: MatchResult): String =
    "Received model is invalid and was not activated (previous one remains): ${m.groupValues[1]}"

internal fun rackviaEnPattern100(m: MatchResult): String =
    "Found ${m.groupValues[1]}"

internal fun rackviaEnPattern101(m: MatchResult): String =
    "TRIAL – ${m.groupValues[1]} days left"

internal fun rackviaEnPattern102(m: MatchResult): String =
    "PRO – valid until ${m.groupValues[1]}"

internal fun rackviaEnPattern103(m: MatchResult): String =
    "Your free Warevinto trial ends in ${m.groupValues[1]} days. To continue starting new jobs, arrange a PRO licence."

internal fun rackviaEnPattern104(m: MatchResult): String =
    "until ${m.groupValues[1]} · ${m.groupValues[2]} days left"

internal fun rackviaEnPattern105(m: MatchResult): String =
    "until ${m.groupValues[1]}"

internal fun rackviaEnPattern106(m: MatchResult): String =
    "EXTRA FOUND (${m.groupValues[1]})"

internal fun rackviaEnPattern107(m: MatchResult): String =
    "EXTRA FOUND corrected and merged: ${m.groupValues[1]} – ${m.groupValues[2]}"

internal fun rackviaEnPattern108(m: MatchResult): String =
    "EXTRA FOUND corrected: ${m.groupValues[1]}"

internal fun rackviaEnPattern109(m: MatchResult): String =
    "EXTRA FOUND registered: ${m.groupValues[1]}"

internal fun rackviaEnPattern110(m: MatchResult): String =
    "EXTRA FOUND deleted: ${m.groupValues[1]}"

internal fun rackviaEnPattern111(m: MatchResult): String =
    "EXTRA FOUND: ${m.groupValues[1]} – total ${m.groupValues[2]}"

internal fun rackviaEnPattern112(m: MatchResult): String =
    "Undo extra found item: ${m.groupValues[1]}"

internal fun rackviaEnPattern113(m: MatchResult): String =
    "Undo extra item correction: ${m.groupValues[1]}"

internal fun rackviaEnPattern114(m: MatchResult): String =
    "Undo extra item deletion: ${m.groupValues[1]}"
