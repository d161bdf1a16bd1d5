package com.example.barcodescanner

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// ── PAPILDOMI BARKODAI / NENUMATYTOS PREKĖS ─────────────────────────────────────
internal fun RackviaScreenState.reloadExtras() {
    // If reading the store fails, the list is treated as empty and the failure is swallowed.
    val list = try { extraStore.list() } catch (e: Exception) { emptyList() }
    // The contents are replaced in place, so anything holding extraFound sees the refreshed items.
    extraFound.clear()
    extraFound.addAll(list)
}

/** Ar papildomos prekės vietos įrašas privalomas (darbe yra bent viena vieta). */
internal fun RackviaScreenState.extraLocationRequired(): Boolean = jobHasAnyLocation()

/** Ar prekės numeris jau yra darbo CSV (bet kurioje eilutėje) – papildomai registruoti negalima. */
internal fun RackviaScreenState.prekesNrInCsv(code: String): Boolean {
    val nr = code.trim()
    // A blank number never counts as present. Otherwise it matches either through the local DB or
    // through a trimmed, case-insensitive comparison with loaded products.
    return nr.isNotEmpty() &&
        (localDb.findProductsByPrekesNrSameCode(nr).isNotEmpty() ||
            products.any { it.prekesNr.trim().equals(nr, ignoreCase = true) })
}

/** Ar barkodas jau yra darbo CSV (tiesioginis barkodo stulpelis) – papildomai registruoti negalima. */
internal fun RackviaScreenState.barcodeInCsv(barcode: String): Boolean {
    val bc = barcode.trim()
    return bc.isNotEmpty() && directProductsForBarcode(bc).isNotEmpty()
}

/** Kiekio laukelis su pažymėtu visu tekstu. */
internal fun rackviaQtyFieldValue(text: String): TextFieldValue =
    TextFieldValue(text = text, selection = TextRange(0, text.length))

/** Atidaro papildomo radinio registravimo formą (tik SUTIKRINIMO režime ir aktyviame darbe).
 *  Žinomas prekės numeris iš anksto užpildo formą, o pirmoji ankstesnė jo vieta pasiūloma vietos laukui. */
internal fun RackviaScreenState.openExtraRegistration(
    barcode: String,
    knownCode: String?,
    fromScan: Boolean,
    codeFromMap: Boolean = false
) {
    // Both guards return before reloading or building a form, so any form already open stays as it
    // was.
    if (workMode != "SUTIKRINIMAS") {
        status = "Papildomai rastos prekės registruojamos SUTIKRINIMO režime"
        playErrorFeedback(context); return
    }
    if (sessionAccessBlock != null || sessionState != "ACTIVE") {
        status = "Aktyvus darbas nerastas – papildomų radinių registruoti negalima"
        playErrorFeedback(context); return
    }
    // Reloading first means the location suggestions come from the stored extras, not from a stale
    // list.
    reloadExtras()
    val code = knownCode?.trim().orEmpty()
    val prev = if (code.isBlank()) emptyList() else rackviaExtraPreviousLocations(extraFound, code)
    // The whole quantity text starts selected, so the first keystroke replaces the default of 100.
    extraForm = RackviaExtraForm(
        barcode = barcode.trim(),
        barcodeFromScan = fromScan && barcode.isNotBlank(),
        prekesNr = code,
        prekesNrFromMap = codeFromMap && code.isNotBlank(),
        vieta = prev.firstOrNull().orEmpty(),
        previousLocations = prev,
        qty = rackviaQtyFieldValue(rackviaFormatQuantity(100))
    )
    status = "PAPILDOMAI RASTA: patikrinkite duomenis"
}

/** Papildomo radinio TAISYMAS (tik aktyviame darbe). */
internal fun RackviaScreenState.openExtraEdit(id: Long) {
    // Unlike registration, this returns silently, with no status and no feedback.
    if (sessionAccessBlock != null || sessionState != "ACTIVE") return
    reloadExtras()
    // An id that is no longer stored leaves the form closed.
    val item = extraFound.firstOrNull { it.id == id } ?: return
    extraForm = RackviaExtraForm(
        editId = item.id,
        barcode = item.barkodas,
        barcodeFromScan = false,
        prekesNr = item.prekesNr,
        prekesNrFromMap = false,
        vieta = item.vieta,
        previousLocations = emptyList(),
        qty = rackviaQtyFieldValue(rackviaFormatQuantity(item.kiekis))
    )
}

/** Pakeičia atidarytą papildomo radinio formą; be formos nieko nedaro. */
internal fun RackviaScreenState.updateExtraForm(transform: (RackviaExtraForm) -> RackviaExtraForm) {
    val current = extraForm ?: return
    extraForm = transform(current)
}

/** Nustato prekės numerį formoje: naujam radiniui pasiūlomos ankstesnės vietos (tuščiai vietai –
 *  pirmoji), klaida ir barkodo konflikto būsena nuvalomos. */
internal fun RackviaScreenState.setExtraFormCode(code: String) {
    updateExtraForm { form ->
        val prev = if (form.editId == 0L && code.isNotBlank()) {
            rackviaExtraPreviousLocations(extraFound, code)
        } else {
            emptyList()
        }
        // Changing the number drops any earlier conflict prompt, its confirmation and the error.
        form.copy(
            prekesNr = code,
            prekesNrFromMap = false,
            vieta = if (form.vieta.isBlank()) prev.firstOrNull().orEmpty() else form.vieta,
            previousLocations = prev,
            error = "",
            conflictCode = null,
            conflictConfirmed = false
        )
    }
}

internal fun RackviaScreenState.cancelExtraForm() {
    if (extraForm == null) return
    extraForm = null
    status = "Papildomo radinio registravimas atšauktas"
}

/** Bendri veiksmai po papildomo radinio įrašymo: nuvalo paliestų barkodų atmintį, atstato
 *  undo būseną, perkrauna papildomų radinių sąrašą ir išsaugo būseną. */
private fun RackviaScreenState.afterExtraWrite(result: RackviaExtraWriteResult) {
    // Each touched barcode gets its own editor, and apply() writes asynchronously.
    result.touchedBarcodes.forEach { prefs.edit().remove("map_$it").apply() }
    // A store write invalidates the scan-level undo. Only the DB undo remains, and its
    // availability is re-read.
    undoIndex = null
    undoProduct = null
    undoText = ""
    undoNewMapBarcode = null
    clearActionUndo()
    dbUndoAvailable = localDb.getLastUndoAction() != null
    reloadExtras()
    saveState()
}

/** Papildomo radinio galutinė registracija arba taisymas iš formos. */
internal fun RackviaScreenState.confirmExtraForm() {
    val form = extraForm ?: return
    val barcode = form.barcode.trim()
    val code = form.prekesNr.trim()
    val place = form.vieta.trim()
    // The qty!! calls below rely on a null quantity being reported here. If it is not, they throw
    // inside the try and show up as a save error.
    val qty = rackviaParseQuantity(form.qty.text, fractionalQuantitiesEnabled, false)
    // The barcode-in-CSV check runs only when the other checks pass, so their message wins.
    val inputError = rackviaExtraInputError(
        barcode = barcode,
        prekesNr = code,
        vieta = place,
        qty = qty,
        locationRequired = extraLocationRequired(),
        prekesNrInCsv = prekesNrInCsv(code)
    ) ?: if (barcodeInCsv(barcode)) {
        "Šis barkodas yra darbo sąraše – naudokite įprastą skenavimą"
    } else {
        null
    }
    if (inputError != null) {
        extraForm = form.copy(error = inputError)
        playErrorFeedback(context); return
    }
    // Barkodas jau susietas su kitu prekės numeriu → reikia patvirtinimo.
    val mapped = getBarcodeMap(barcode)?.trim()?.takeIf { it.isNotBlank() }
    // The first confirm with a conflicting mapping only sets conflictCode and returns. A later
    // confirm with conflictConfirmed set goes on to save. Mappings are compared by rackviaItemKey,
    // not by raw text.
    if (mapped != null && rackviaItemKey(mapped) != rackviaItemKey(code) && !form.conflictConfirmed) {
        extraForm = form.copy(error = "", conflictCode = mapped)
        return
    }
    // The mapping is left unchanged only when the barcode already maps to the same item key. An
    // unmapped barcode is mapped to this number.
    val touches = mapped == null || rackviaItemKey(mapped) != rackviaItemKey(code)
    val mapToChange = if (touches) code else null // barkodas jau susietas su šiuo numeriu – susiejimo nekeičiam
    // The form closes before the write. On failure, the catch reopens it from the saved copy.
    extraForm = null
    try {
        val result = if (form.editId > 0L) {
            extraStore.edit(
                id = form.editId,
                barcode = barcode,
                prekesNr = code,
                vieta = place,
                qty = qty!!,
                newMapCode = mapToChange,
                actionText = "Atšaukti papildomo radinio taisymą: $code"
            )
        } else {
            extraStore.register(
                barcode = barcode,
                prekesNr = code,
                vieta = place,
                qty = qty!!,
                newMapCode = mapToChange,
                actionText = "Atšaukti papildomą radinį: $code"
            )
        }
        afterExtraWrite(result)
        lastProductNr = code
        lastLocation = place.ifBlank { "-" }
        status = (
            when {
                form.editId > 0L && result.merged ->
                    "PAPILDOMAI RASTA pataisyta ir sujungta: $code – ${rackviaFormatQuantity(result.total)}"
                form.editId > 0L -> "PAPILDOMAI RASTA pataisyta: $code"
                result.merged ->
                    "PAPILDOMAI RASTA: $code – iš viso ${rackviaFormatQuantity(result.total)}"
                else -> "PAPILDOMAI RASTA užregistruota: $code"
            }
            ) + (
            if (result.mapKeptUsed != null) {
                "\nBarkodo susiejimas paliktas: naudojamas kituose įrašuose"
            } else {
                ""
            }
            )
        playSuccessFeedback(context)
        if (scannerVisible) showScanBanner("ok", "PAPILDOMAI RASTA", status, true)
    } catch (e: Exception) {
        // Clearing conflictCode makes the reopened form show the error, not the conflict prompt.
        // conflictConfirmed keeps its old value.
        extraForm = form.copy(
            error = "Nepavyko išsaugoti: ${e.message ?: "nežinoma klaida"}",
            conflictCode = null
        )
        RackviaDiagnosticsLog.recordException(context, "EXTRA", e)
        playErrorFeedback(context)
    }
}

/** Papildomo radinio ĮRAŠO IŠTRYNIMAS (kai ištrynimas patvirtintas šiam id). Jei šio įrašo
 *  sukurtas barkodo susiejimas pašalintas arba paliktas – tai parodoma būsenoje. */
internal fun RackviaScreenState.confirmExtraDelete(id: Long) {
    // Only the id awaiting confirmation is deleted. The marker is cleared before the store call,
    // so a failure needs a new confirmation.
    if (extraDeleteConfirmId != id) return
    extraDeleteConfirmId = null
    // The item may be missing, and then the undo text and status carry an empty number.
    val item = extraFound.firstOrNull { it.id == id }
    try {
        val result = extraStore.delete(
            id = id,
            actionText = "Atšaukti papildomo radinio ištrynimą: ${item?.prekesNr ?: ""}"
        )
        afterExtraWrite(result)
        // Any open form closes, even one for a different record.
        extraForm = null
        // A removed mapping takes precedence over one kept because other records use it.
        val note = when {
            result.mapRemoved != null -> "\nŠio įrašo sukurtas barkodo susiejimas pašalintas"
            result.mapKeptUsed != null -> "\nBarkodo susiejimas paliktas: naudojamas kituose įrašuose"
            else -> ""
        }
        status = "PAPILDOMAI RASTA ištrinta: ${item?.prekesNr.orEmpty()}$note"
        playSuccessFeedback(context)
    } catch (e: Exception) {
        status = "Nepavyko ištrinti: ${e.message ?: "nežinoma klaida"}"
        RackviaDiagnosticsLog.recordException(context, "EXTRA", e)
        playErrorFeedback(context)
    }
}

/** Papildomo radinio veiksmo atšaukimas. */
internal fun RackviaScreenState.undoExtraAction(action: DbUndoAction): Boolean =
    try {
        // Unlike afterExtraWrite, this keeps the scan-level undo fields and does not call
        // saveState.
        val changedBarcodes = extraStore.undo(action)
        changedBarcodes.forEach { prefs.edit().remove("map_$it").apply() }
        reloadExtras()
        dbUndoAvailable = localDb.getLastUndoAction() != null
        status = "Paskutinis veiksmas atšauktas"
        true
    } catch (e: Exception) {
        status = "Undo nepavyko: ${e.message ?: "nežinoma"}"
        RackviaDiagnosticsLog.recordException(context, "UNDO", e)
        false
    }

/** SUTIKRINIMO režime barkodas, susietas su prekės numeriu, kurio nėra darbo sąraše,
 *  atidaro papildomo radinio registraciją. */
internal fun RackviaScreenState.offerExtraForKnownBarcode(barcode: String): Boolean {
    if (workMode != "SUTIKRINIMAS") return false
    val known = getBarcodeMap(barcode)?.trim().orEmpty()
    // False means nothing was opened: either there is no mapping or the number is already in the
    // job CSV.
    if (known.isBlank() || prekesNrInCsv(known)) return false
    // Susietas prekės numeris užpildo formą – operatoriui lieka patvirtinti/keisti likusius laukus.
    openExtraRegistration(
        barcode = barcode,
        knownCode = known,
        fromScan = true,
        codeFromMap = true
    )
    // This is true even if openExtraRegistration refused because of mode or session, since that
    // refusal is reported through status.
    return true
}
