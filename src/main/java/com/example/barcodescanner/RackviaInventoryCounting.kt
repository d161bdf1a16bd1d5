/*
 * Turns inventory counting results, plans and store rows into the Lithuanian text the scanner
 * screens show, as either single strings or lists of lines. Each function reads only the fields of
 * the value it is given and calls rackviaFormatQuantity for every quantity, so nothing here
 * changes state or depends on call order. The `when` over InvScanOutcome and InvMoveOutcome has
 * one branch per result, and nested outcomes reuse the conflict, found-elsewhere and move-block
 * line builders. Blank locations are replaced by a fixed placeholder wherever a location is
 * printed.
 */
package com.example.barcodescanner

// Pure line formatters of the inventory counting flow.
const val INV_CORRECTION_LEFT = "Palikta REIKIA KOREKCIJOS"
const val INV_CORRECTION_FAILED = "Koreguoti nepavyko – niekas nepakeista"
const val INV_MAPPING_FAILED = "Susiejimo išsaugoti nepavyko – niekas nepakeista"
const val INV_EXTRA_FAILED = "Išsaugoti nepavyko – niekas neįrašyta"

const val INV_TEXT_BARCODE_TOOL = "BARKODO SUSIEJIMAS"
const val INV_TEXT_SAVE_WITHOUT_BARCODE = "IŠSAUGOTI BE BARKODO"
const val INV_TEXT_LINK_CSV = "SUSIETI SU CSV PREKE"
const val INV_TEXT_OTHER_CSV_ITEM = "KITA CSV PREKĖ"
const val INV_TEXT_LINK_SEARCH_HINT = "Įveskite prekės numerį (ar jo dalį)"
const val INV_TEXT_LINK_NOTHING_FOUND = "CSV sąraše tokios prekės nerasta"
const val INV_TEXT_LINK_CONFIRM = "PATVIRTINTI BARKODO SUSIEJIMĄ"
const val INV_TEXT_MAPPING_CANCELLED = "Atšaukta. BarcodeMap ir kiekiai nepakeisti."
const val INV_TEXT_CSV_QTY_UNKNOWN = "CSV KIEKIS NEŽINOMAS"
const val INV_TEXT_EXTRA_ITEM = "PAPILDOMAI RASTA PREKĖ"
const val INV_TEXT_EXTRA_BARCODE_OPTIONAL = "Barkodas (neprivalomas)"
const val INV_TEXT_UNKNOWN_TITLE = "BARKODAS NERASTAS"
const val INV_TEXT_UNKNOWN_NOTE = "Barkodas nerastas inventorizacijos sąraše ir BarcodeMap. Kiekis neįrašytas."
const val INV_TEXT_FOUND_ELSEWHERE_TITLE = "PREKĖ RASTA KITOJE VIETOJE"
const val INV_TEXT_FOUND_ELSEWHERE_QUESTION = "Ar registruoti prekę kaip rastą kitoje vietoje?"
/**
 * Heading for earlier counts that a barcode remapping affects; rackviaInvMappingPlanLines uses
 * INV_TEXT_CHECK_EARLIER_COUNTS instead when the plan is a per-scan choice.
 */
const val INV_TEXT_AFFECTED_TITLE = "REIKIA PATIKRINTI ANKSČIAU SUSKAIČIUOTAS PREKES"
const val INV_TEXT_CHECK_EARLIER_COUNTS = "PATIKRINKITE: anksčiau šiuo barkodu suskaičiuota (automatiškai nekeičiama)"
const val INV_TEXT_AFFECTED_NOTE = "Šie kiekiai pažymėti REIKIA KOREKCIJOS. Bendras suskaičiuotas kiekis nesikeis."
const val INV_TEXT_CORRECTIONS = "REIKIA KOREKCIJOS"
const val INV_TEXT_CORRECTIONS_LATER =
    "Neišspręsti kiekiai lieka REIKIA KOREKCIJOS – juos galėsite išspręsti vėliau."
const val INV_TEXT_LEAVE_CORRECTION = "PALIKTI REIKIA KOREKCIJOS"
const val INV_TEXT_MAPPING_JOB_ONLY =
    "Šiame darbe barkodas bus skaičiuojamas kaip pasirinkta prekė, nors CSV nurodo kitą."
/**
 * Added to the mapping plan only when perScanChoice is set; rackviaInvMappingDoneText also uses
 * that flag to word its confirmation.
 */
const val INV_TEXT_MAPPING_PER_SCAN =
    "CSV šiam barkodui nurodo kelias prekes. Vieno bendro BarcodeMap susiejimo saugiai įrašyti negalima – jis nekeičiamas, o šiame darbe prekė bus pasirenkama kiekvieną kartą."
const val INV_TEXT_MAPPING_LATER = "Naujas susiejimas bus naudojamas vėlesniems skenavimams."
const val INV_TEXT_MAPPING_NOT_REWRITTEN = "Anksčiau suskaičiuoti kiekiai automatiškai neperrašomi."
const val INV_MAP_CONFLICT_TITLE = "BARKODO SUSIEJIMO KONFLIKTAS"
const val INV_MAP_CONFLICT_NOTE =
    "Kiekis neįrašytas. Pasirinkite teisingą prekės numerį – susiejimas keičiamas tik patvirtinus."

const val INV_MAPPING_TARGET_NOT_CSV =
    "Prekė nerasta inventorizacijos CSV sąraše – registruokite ją kaip PAPILDOMAI RASTA"
const val INV_TEXT_CORRECT = "KOREGUOTI"
const val INV_TEXT_RECOUNT_HINT =
    "Įveskite VISŲ šiuo metu šioje vietoje esančių vienetų kiekį, įskaitant anksčiau perkeltus."

const val INV_TEXT_AMBIGUOUS_TITLE = "DVIPRASMIŠKAS PERKĖLIMAS"
const val INV_TEXT_AMBIGUOUS_NOTE = "Prekė galėjo jau būti įskaičiuota paskirties vietos skaičiavime."
const val INV_TEXT_CHOOSE_CORRECT_ITEM = "Pasirinkite teisingą prekės numerį."
const val INV_TEXT_EXCESS_TITLE = "KIEKIS VIRŠIJA CSV"
const val INV_TEXT_MOVE_BLOCKED_TITLE = "NEBAIGTAS PREKĖS PERKĖLIMAS"
const val INV_TEXT_MOVE_BLOCKED_PENDING =
    "Kol perkėlimas nepatvirtintas, šios prekės skaičiuoti ar koreguoti negalima."
const val INV_TEXT_MOVE_BLOCKED_PENDING_ACTION =
    "Jei prekės jau fiziškai perkeltos, patvirtinkite perkėlimą nuskenuodami paskirties vietos barkodą."
const val INV_TEXT_MOVE_BLOCKED_UNALLOCATED =
    "Kol kitur rastas kiekis nepaskirstytas, šios prekės jos CSV vietose skaičiuoti ar koreguoti negalima."
const val INV_TEXT_MOVE_BLOCKED_UNALLOCATED_ACTION =
    "Pirmiausia pasirinkite paskirties vietą ir paskirstykite kiekį PERKĖLIMAS Į VIETAS režime."
const val INV_TEXT_RECONCILE = "SUDERINTI PERKĖLIMĄ"
const val INV_TEXT_RECONCILE_CONFIRM = "PATVIRTINTI SUDERINIMĄ"
const val INV_TEXT_RECONCILE_IMPOSSIBLE = "SUDERINIMAS NEGALIMAS"
const val INV_TEXT_RECONCILE_PHYSICAL = "Ar prekės jau fiziškai perkeltos į paskirties vietą?"
const val INV_TEXT_RECONCILE_PHYSICAL_TITLE = "AR PREKĖS FIZIŠKAI PERKELTOS?"
const val INV_TEXT_RECONCILE_SCAN_TITLE = "NUSKENUOKITE PASKIRTIES VIETĄ"
const val INV_TEXT_RECONCILE_TOTAL_HINT =
    "Įskaičiuokite visas šiuo metu šioje vietoje fiziškai esančias prekes, taip pat perkeltas iš kitų vietų. Įveskite bendrą faktinį kiekį."
const val INV_TEXT_RECONCILE_TOTAL_TITLE = "PERSKAIČIUOKITE VISĄ PREKĖS KIEKĮ"
const val INV_TEXT_RECOUNT = "PERSKAIČIUOTI BENDRĄ KIEKĮ"
const val INV_TEXT_RECOUNT_HERE = "PERSKAIČIUOTI VIETOJE"
const val INV_TEXT_RECOUNT_HERE_HINT =
    "Vietoje suskaičiuokite abiejų prekių vienetus ir įveskite faktinius kiekius."
const val INV_TEXT_RECOUNT_ON_SCAN =
    "Į šią vietą jau perkelta šios prekės. Įveskite bendrą faktinį kiekį (PERSKAIČIUOTI BENDRĄ KIEKĮ)."

fun rackviaInvMappingUnchangedText(barcode: String, itemNo: String): String =
    "Barkodas $barcode jau susietas su preke $itemNo – keisti nėra ko"

/**
 * Lists every source that links the barcode to an item, in a fixed order: each CSV item, then the
 * BarcodeMap item, then this job's decision, then each extra item. If no source is present the
 * list is empty. For example, csvItems ["A","B"] and mappedItemNo "C" give three lines, with the
 * CSV lines first.
 */
fun rackviaInvBarcodeSourceLines(info: InvBarcodeInfo): List<String> = buildList {
    info.csvItems.forEach { add("$it – CSV") }
    info.mappedItemNo?.let { add("$it – BarcodeMap") }
    // A decision of any kind other than "ITEM" adds no line, even when it holds an item number.
    info.decision?.takeIf { it.kind == "ITEM" }?.let {
        add("${it.itemNo} – šio darbo sprendimas")
    }
    info.extraItems.forEach { add("$it – ${InvIssue.PAPILDOMAI_RASTA.text}") }
}

/**
 * Builds the confirmation text for a mapping plan: the barcode and its current sources, the chosen
 * item, what happens to BarcodeMap, the fixed notes, and any earlier counts the change touches.
 */
fun rackviaInvMappingPlanLines(p: InvMappingPlan): List<String> = buildList {
    add("Barkodas: ${p.barcode}")
    p.csvItems.forEach { add("$it – CSV") }
    p.mapBefore?.let { add("$it – BarcodeMap") }
    add("Pasirinkta prekė: ${p.targetItemNo}")
    // A non-null mapAfter means the plan writes a new mapping, so both the old and new values are
    // shown. A missing old value prints a fixed word. For example, mapBefore null and mapAfter
    // "X1" give the placeholder line and then "X1".
    if (p.mapAfter != null) {
        add("Ankstesnis BarcodeMap susiejimas: ${p.mapBefore ?: "nėra"}")
        add("Naujas BarcodeMap susiejimas: ${p.mapAfter}")
    } else if (p.mapBefore != null) {
        add("BarcodeMap nekeičiamas: ${p.mapBefore}")
    } else {
        add("BarcodeMap nekeičiamas")
    }
    // Both notes can appear together when perScanChoice is set and the decision kind is "ITEM".
    if (p.perScanChoice) add(INV_TEXT_MAPPING_PER_SCAN)
    if (p.decisionKind == "ITEM") add(INV_TEXT_MAPPING_JOB_ONLY)
    // These two notes are always added, whatever the plan changes.
    add(INV_TEXT_MAPPING_LATER)
    add(INV_TEXT_MAPPING_NOT_REWRITTEN)
    // The heading and rows appear only when earlier counts are affected. The heading is the softer
    // check-earlier text for per-scan plans and the affected title otherwise.
    if (p.affected.isNotEmpty()) {
        add(if (p.perScanChoice) INV_TEXT_CHECK_EARLIER_COUNTS else INV_TEXT_AFFECTED_TITLE)
        p.affected.forEach { add(rackviaInvAffectedLine(it.itemNo, it.location, it.qty)) }
    }
}

/**
 * ifBlank replaces an empty or whitespace-only location with a placeholder, so a row counted
 * without a location still prints as "item – placeholder: qty".
 */
fun rackviaInvAffectedLine(itemNo: String, location: String, qty: Long): String =
    "$itemNo – ${location.ifBlank { "be vietos" }}: ${rackviaFormatQuantity(qty)}"

/**
 * One-line summary of a correction row, moving fromItemNo to toItemNo.
 * rackviaInvCorrectionDoneText prefixes it to report a finished correction.
 */
fun rackviaInvCorrectionLine(r: RackviaInventoryStore.CorrectionRow): String =
    "${r.fromItemNo} → ${r.toItemNo}, ${r.location.ifBlank { "be vietos" }}: " +
        "${rackviaFormatQuantity(r.qty)} (barkodas ${r.barcode})"

/**
 * The same correction row as rackviaInvCorrectionLine, split into one labelled line per field for
 * a detail card.
 */
fun rackviaInvCorrectionCardLines(r: RackviaInventoryStore.CorrectionRow): List<String> = listOf(
    "Barkodas: ${r.barcode}",
    "Ankstesnė prekė: ${r.fromItemNo}",
    "Nauja prekė: ${r.toItemNo}",
    "Faktinė vieta: ${r.location.ifBlank { "be vietos" }}",
    "Susijęs kiekis: ${rackviaFormatQuantity(r.qty)}"
)

/**
 * Prints the two recounted quantities passed in, not r.qty, so the text shows the new figures for
 * both items at the row's location.
 */
fun rackviaInvRecountDoneText(r: RackviaInventoryStore.CorrectionRow, fromQty: Long, toQty: Long): String =
    "PERSKAIČIUOTA: ${r.location.ifBlank { "be vietos" }} – " +
        "${r.fromItemNo} ${rackviaFormatQuantity(fromQty)}, " +
        "${r.toItemNo} ${rackviaFormatQuantity(toQty)}"

fun rackviaInvCorrectionDoneText(r: RackviaInventoryStore.CorrectionRow): String =
    "PAKOREGUOTA: " + rackviaInvCorrectionLine(r)

/**
 * A per-scan plan has no single target, so its message names only the barcode. Otherwise it shows
 * barcode → targetItemNo.
 */
fun rackviaInvMappingDoneText(o: InvMappingOutcome.Done): String = if (o.plan.perScanChoice) {
    "Išsaugota: barkodas ${o.plan.barcode} – prekė pasirenkama kiekvieną kartą"
} else {
    "Susieta: ${o.plan.barcode} → ${o.plan.targetItemNo}"
}

/**
 * Shows the quantity just added and the new running total for an extra item, followed by its
 * location.
 */
fun rackviaInvExtraDoneText(o: InvExtraOutcome.Done): String =
    "${InvIssue.PAPILDOMAI_RASTA.text}: ${o.itemNo} +${rackviaFormatQuantity(o.added)} " +
        "(iš viso ${rackviaFormatQuantity(o.total)}) – ${o.location}"

fun rackviaInvExtraInCsvText(itemNo: String): String =
    "Prekė $itemNo yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA"

/**
 * Exhaustive `when`, so adding a subtype to InvScanOutcome forces a branch here. Most branches
 * return fixed text; three delegate to the line builders below and join their lines with newlines.
 */
fun rackviaInvScanText(o: InvScanOutcome): String = when (o) {
    is InvScanOutcome.Counted -> if (!o.foundElsewhere) {
        "Suskaičiuota: ${o.itemNo} +${rackviaFormatQuantity(o.added)}" +
            " (iš viso ${rackviaFormatQuantity(o.total)})"
    } else {
        // The first matching case decides the second line, in this order: ambiguous destination,
        // excess prompt, assignment with unknown CSV quantity, assignment, and finally the
        // waiting-for-destination state. For example, assignedTo "B2" with expected null gives the
        // wait line for B2 plus the unknown-quantity line.
        val attention = when {
            o.ambiguousDestination != null -> rackviaInvAmbiguousMoveText(o.ambiguousDestination, o.location)
            o.assignPrompt != null -> INV_TEXT_EXCESS_TITLE
            o.assignedTo != null && o.expected == null ->
                "Laukia perkėlimo į ${o.assignedTo}\n" +
                    INV_TEXT_CSV_QTY_UNKNOWN
            o.assignedTo != null ->
                "Laukia perkėlimo į ${o.assignedTo}"
            else -> InvTransferState.LAUKIA_PASKIRTIES_VIETOS.text
        }
        "Rasta kitoje vietoje: ${o.itemNo} +${rackviaFormatQuantity(o.added)}" +
            " (iš viso ${rackviaFormatQuantity(o.total)})\n" + attention
    }
    is InvScanOutcome.MapConflict -> rackviaInvMapConflictLines(o).joinToString("\n")
    is InvScanOutcome.ConfirmFoundElsewhere -> rackviaInvFoundElsewhereLines(o.target).joinToString("\n")
    is InvScanOutcome.NotInList -> "Prekės nėra inventorizacijos sąraše. Kiekis neįrašytas."
    // Matched without `is`, so NeedsLocation is a single object rather than a class.
    InvScanOutcome.NeedsLocation -> "Pirmiausia nuskenuokite arba įveskite vietą"
    is InvScanOutcome.NeedsQuantity -> "Įveskite kiekį"
    is InvScanOutcome.ChooseItem -> "Barkodas tinka kelioms prekėms – pasirinkite"
    is InvScanOutcome.NeedsRecount -> INV_TEXT_RECOUNT_ON_SCAN
    is InvScanOutcome.ChoosePosition -> rackviaInvChoosePositionText(o.itemNo)
    is InvScanOutcome.MoveBlocked -> rackviaInvMoveBlockLines(o.block).joinToString("\n")
    is InvScanOutcome.Invalid -> o.message
}

/**
 * Six fixed lines for a move whose destination may already include the item: title, item, source,
 * destination, quantity and note.
 */
fun rackviaInvAmbiguityLines(itemNo: String, from: String, destination: String, qty: Long): List<String> = listOf(
    INV_TEXT_AMBIGUOUS_TITLE,
    "Prekė: $itemNo",
    "Rasta vietoje: $from",
    "Paskirties vieta: $destination",
    "Perkeliamas kiekis: ${rackviaFormatQuantity(qty)}",
    INV_TEXT_AMBIGUOUS_NOTE
)

/**
 * Prints the four reconcile figures exactly as given; this function does not check that they add
 * up.
 */
fun rackviaInvReconcileSummaryLines(f: InvReconcileFigures): List<String> = listOf(
    "SUSKAIČIUOTA IŠ VISO: ${rackviaFormatQuantity(f.total)}",
    "JAU PATVIRTINTI PERKĖLIMAI: ${rackviaFormatQuantity(f.confirmedBefore)}",
    "NAUJAI PATVIRTINAMI PERKĖLIMAI: ${rackviaFormatQuantity(f.confirmedNew)}",
    "VIETOJE SKAIČIUOTA DALIS: ${rackviaFormatQuantity(f.countedAfter)}"
)

/**
 * The sum is printed, not computed: countedAfter, confirmedAfter and total come straight from the
 * outcome, so the equation is only as consistent as the values passed in.
 */
fun rackviaInvReconcileDoneText(o: InvReconcileOutcome.Done): String =
    "SUDERINTA: ${o.itemNo} – ${o.destination}: vietoje " +
        "${rackviaFormatQuantity(o.countedAfter)} + perkelta " +
        "${rackviaFormatQuantity(o.confirmedAfter)} = " +
        rackviaFormatQuantity(o.total)

/**
 * Figure lines come first, then guidance. Each block appears only when its quantity is positive.
 * For example, pendingIn 3 and unallocated 0 give six lines: title, item, location, the pending
 * figure and the two pending guidance lines.
 */
fun rackviaInvMoveBlockLines(b: RackviaInventoryStore.MoveBlock): List<String> = buildList {
    add(INV_TEXT_MOVE_BLOCKED_TITLE)
    add("Prekė: ${b.itemNo}")
    add("Vieta: ${b.location}")
    if (b.pendingIn > 0) add("Laukia perkėlimo: ${rackviaFormatQuantity(b.pendingIn)}")
    if (b.unallocated > 0) {
        add("Laukia paskirties vietos: ${rackviaFormatQuantity(b.unallocated)}")
        // The places where the unallocated quantity was found are joined with commas; an empty
        // list leaves the label with no value.
        add("Radimo vieta: ${b.unallocatedAt.joinToString(", ")}")
    }
    if (b.pendingIn > 0) {
        add(INV_TEXT_MOVE_BLOCKED_PENDING)
        add(INV_TEXT_MOVE_BLOCKED_PENDING_ACTION)
    }
    if (b.unallocated > 0) {
        add(INV_TEXT_MOVE_BLOCKED_UNALLOCATED)
        add(INV_TEXT_MOVE_BLOCKED_UNALLOCATED_ACTION)
    }
}

/**
 * Four lines for a recount: the counted quantity, the confirmed moves in, and the total as held in
 * the state.
 */
fun rackviaInvRecountLines(s: RackviaInventoryStore.RecountState): List<String> = listOf(
    "PREKĖ ${s.itemNo} – ${s.location}",
    "Suskaičiuota šioje vietoje: ${rackviaFormatQuantity(s.counted)}",
    "Patvirtinta perkelta į šią vietą: ${rackviaFormatQuantity(s.movedIn)}",
    "Bendras faktinis kiekis: ${rackviaFormatQuantity(s.total)}"
)

/**
 * Lists every CSV item for the barcode on one line, next to the conflicting BarcodeMap item.
 */
fun rackviaInvMapConflictLines(o: InvScanOutcome.MapConflict): List<String> = listOf(
    INV_MAP_CONFLICT_TITLE,
    "CSV: ${o.csvItems.joinToString(", ")}",
    "BarcodeMap: ${o.mappedItemNo}",
    INV_MAP_CONFLICT_NOTE
)

/**
 * listOfNotNull drops the two conditional lines when they are null. Exactly one CSV location uses
 * the singular label; zero or several use the list label. The destination line appears only when a
 * position is chosen and there are several CSV locations. The hint appears only when no position
 * is chosen.
 */
fun rackviaInvFoundElsewhereLines(t: InvCountTarget): List<String> = listOfNotNull(
    INV_TEXT_FOUND_ELSEWHERE_TITLE,
    "Prekė: ${t.itemNo}",
    "Faktinė vieta: ${t.actualLocation}",
    if (t.csvLocations.size == 1) {
        "CSV vieta: ${t.csvLocations.single()}"
    } else {
        "CSV vietos: ${t.csvLocations.joinToString(", ")}"
    },
    if (t.destinationPositionId != null && t.csvLocations.size > 1) "Paskirties vieta: ${t.csvLocation}" else null,
    if (t.destinationPositionId == null) "Paskirties vietą pasirinksite paskirstydami kiekį" else null,
    INV_TEXT_FOUND_ELSEWHERE_QUESTION
)

/**
 * Breaks down an over-CSV assignment: the destination, CSV quantity, total, excess, then the
 * counted, earlier-assigned and now-added parts, ending with a question.
 */
fun rackviaInvExcessLines(e: InvExcess): List<String> = listOf(
    INV_TEXT_EXCESS_TITLE,
    "Paskirties vieta: ${e.location}",
    "CSV kiekis: ${rackviaFormatQuantity(e.expected)}",
    "Paskirties vietai priskiriamas kiekis: ${rackviaFormatQuantity(e.total)}",
    "Perteklius: ${rackviaFormatQuantity(e.excess)}",
    "Iš jų: vietoje ${rackviaFormatQuantity(e.countedThere)}, " +
        "anksčiau priskirta ${rackviaFormatQuantity(e.assignedBefore)}, " +
        "dabar ${rackviaFormatQuantity(e.adding)}",
    "Ar tęsti?"
)

/**
 * DestinationNotCounted is split by state: SKAICIUOJAMA gets the finish-first message, and every
 * other state gets the count-and-finish message.
 */
fun rackviaInvMoveText(o: InvMoveOutcome): String = when (o) {
    is InvMoveOutcome.Confirmed ->
        "PERKELTA: ${o.itemNo} → ${o.location} (${rackviaFormatQuantity(o.qty)}). " +
            "Vietos kiekis: ${rackviaFormatQuantity(o.before)} → ${rackviaFormatQuantity(o.after)}"
    is InvMoveOutcome.WrongDestination ->
        "NETEISINGA PASKIRTIES VIETA: nuskenuota ${o.scanned}, reikia ${o.expected}. Perkėlimas nepatvirtintas."
    is InvMoveOutcome.DestinationNotCounted -> if (o.state == InvLocationState.SKAICIUOJAMA) {
        "Vieta ${o.location} dar skaičiuojama. Pirmiausia ją užbaikite, tada patvirtinkite perkėlimą."
    } else {
        "Vieta ${o.location} dar neinventorizuota. Pirmiausia ją suskaičiuokite ir užbaikite, tada patvirtinkite perkėlimą."
    }
    is InvMoveOutcome.AmbiguousDestination -> rackviaInvAmbiguousMoveText(o.location, o.from)
    is InvMoveOutcome.AlreadyConfirmed -> "Perkėlimas jau patvirtintas – kiekis nekeičiamas"
    is InvMoveOutcome.Invalid -> o.message
}

fun rackviaInvChoosePositionText(itemNo: String): String =
    "Rasta prekė $itemNo. CSV sąraše yra kelios galimos pozicijos. Pasirinkite, kurią skaičiuojate."

/**
 * A blank csvLocation gets a fixed label instead of an empty place. A null expected quantity
 * prints a fixed word rather than a number, so "X – CSV vieta A1, kiekis 5" becomes "…, kiekis
 * nežinomas" when the quantity is unknown.
 */
fun rackviaInvPositionOptionText(o: InvPositionOption): String {
    val position = if (o.csvLocation.isBlank()) "CSV vieta nenurodyta" else "CSV vieta ${o.csvLocation}"
    val quantity = o.expected?.let(::rackviaFormatQuantity) ?: "nežinomas"
    return "${o.itemNo} – $position," +
        " kiekis $quantity"
}
