/*
 * Turns a scanned or typed barcode into a product row, then updates that row's counts, location
 * and undo records, all as extension functions on RackviaScreenState. processBarcode is the entry
 * point: it first handles zone scanning, then check-only lookups, and otherwise dispatches by
 * workMode to putaway, inventory or the check flow. The check flow resolves the barcode from
 * direct matches and the barcode map, opens location or quantity dialogs by setting index fields
 * the UI reads, and ends in addQty. Undo takes three steps: beginActionUndo or rememberUndo
 * captures the row before a change, setProduct applies the change, and commitActionUndo copies the
 * capture into the committed undo fields and writes it to localDb. Most successful changes end
 * with saveState.
 */
package com.example.barcodescanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat

/**
 * Stores the raw text and a TextFieldValue whose selection spans the whole value, so the next
 * keystroke replaces the prefilled quantity; for "12" the selection is 0..2. Any earlier
 * validation error is cleared.
 */
internal fun RackviaScreenState.setQtyInput(value: String) {
    qtyText = value
    qtyTextValue = TextFieldValue(value, TextRange(0, value.length))
    qtyError = ""
}

/**
 * Same pattern as setQtyInput, applied to the putaway quantity field and its own error text.
 */
internal fun RackviaScreenState.setPutawayQtyInput(value: String) {
    putawayQtyText = value
    putawayQtyTextValue = TextFieldValue(value, TextRange(0, value.length))
    putawayQtyError = ""
}

/**
 * Empties the putaway field and puts the cursor at position 0 with nothing selected.
 */
internal fun RackviaScreenState.clearPutawayQtyInput() {
    putawayQtyText = ""
    putawayQtyTextValue = TextFieldValue("", TextRange.Zero)
    putawayQtyError = ""
}

/**
 * Returns the pending map change only when its newCode equals the product's prekesNr, ignoring
 * case and surrounding spaces. A change prepared for one item is therefore never stored with
 * another item's undo record. Returns null when nothing is pending.
 */
internal fun RackviaScreenState.pendingMapChangeFor(product: Product): RackviaMapChange? {
    val pending = pendingMapChange ?: return null
    return if (pending.newCode.trim().equals(product.prekesNr.trim(), ignoreCase = true)) pending else null
}

/**
 * Resets only the per-action capture, including pendingMapChange. The committed
 * undoIndex/undoProduct fields are left alone, so the last committed undo survives.
 */
internal fun RackviaScreenState.clearActionUndo() {
    pendingMapChange = null
    actionUndoIndex = null
    actionUndoProduct = null
    actionUndoText = ""
    actionNewMapBarcode = null
    actionUndoRowId = 0
}

/**
 * Snapshots the row at index before a scan-driven change. An out-of-range index is ignored and
 * keeps any previous capture. The row id is reset to 0 so the later commit inserts a new undo
 * record.
 */
internal fun RackviaScreenState.beginActionUndo(index: Int, text: String) {
    if (index !in products.indices) return
    actionUndoIndex = index
    actionUndoProduct = products[index]
    actionUndoText = text
    actionNewMapBarcode = null
    actionUndoRowId = 0
}

/**
 * Keeps an existing capture for the same index, so a snapshot taken earlier by beginActionUndo
 * wins over this later one within the same action. A capture for a different index is replaced.
 */
internal fun RackviaScreenState.rememberUndo(index: Int, product: Product, text: String) {
    if (actionUndoProduct != null && actionUndoIndex == index) return
    actionUndoIndex = index
    actionUndoProduct = product
    actionUndoText = text
    actionNewMapBarcode = null
    actionUndoRowId = 0
}

/**
 * Only sets the barcode; commitActionUndo later stores it with the undo so undoing can delete that
 * mapping.
 */
internal fun RackviaScreenState.markNewBarcodeMapForUndo(barcode: String) {
    actionNewMapBarcode = barcode
}

/**
 * The defaults are used only when nothing was captured. The capture is published to the undo
 * fields that undoLastAction reads, and it is persisted only for a valid index whose captured
 * product has dbId > 0. In every case it ends by clearing the capture.
 */
internal fun RackviaScreenState.commitActionUndo(defaultIndex: Int, defaultProduct: Product, defaultText: String) {
    if (actionUndoProduct == null || actionUndoIndex == null) {
        actionUndoIndex = defaultIndex
        actionUndoProduct = defaultProduct
        actionUndoText = defaultText
    }

    undoIndex = actionUndoIndex
    undoProduct = actionUndoProduct
    // A blank captured text falls back to defaultText, so the undo prompt always names an action.
    undoText = actionUndoText.ifBlank { defaultText }
    undoNewMapBarcode = actionNewMapBarcode

    val updatedProduct = actionUndoProduct
    val updatedIndex = actionUndoIndex
    if (updatedProduct != null && updatedIndex != null && updatedIndex in products.indices && updatedProduct.dbId > 0) {
        // A positive actionUndoRowId means an undo row already exists for this action. Only its
        // text (and its map barcode, if one was created) is updated, instead of inserting a second
        // row.
        if (actionUndoRowId > 0) {
            val mergedText = actionUndoText.ifBlank { defaultText }
            if (!actionNewMapBarcode.isNullOrBlank()) {
                localDb.updateUndoMeta(actionUndoRowId, actionNewMapBarcode, mergedText)
            } else {
                localDb.updateUndoText(actionUndoRowId, mergedText)
            }
        } else {
            // The new undo row pairs the captured snapshot (old) with the current
            // products[updatedIndex] (new). Callers must therefore call setProduct before
            // committing, otherwise old and new would be identical.
            localDb.saveUndoAction(
                oldProduct = updatedProduct.toDbProduct(workMode),
                newProduct = products[updatedIndex].toDbProduct(workMode),
                createdBarcodeMap = actionNewMapBarcode,
                actionText = actionUndoText.ifBlank { defaultText },
                mapChange = pendingMapChangeFor(products[updatedIndex])
            )
        }
        // Set only on this persisting path; an in-memory-only row (dbId <= 0) leaves the flag
        // unchanged.
        dbUndoAvailable = true
    }

    clearActionUndo()
}

/**
 * Loads the row's formatted quantities and location into the edit fields. It drops any pending map
 * change so an edit is never saved together with a scan's barcode mapping.
 */
internal fun RackviaScreenState.openEditProduct(index: Int) {
    if (index !in products.indices) return
    pendingMapChange = null
    val product = products[index]
    editProductIndex = index
    editCountText = rackviaFormatQuantity(product.suskaiciuota)
    editPutawayText = rackviaFormatQuantity(product.padeta)
    editLocationText = product.vieta
    editError = ""
    showEditOverConfirmDialog = false
    showEditPutawayOverConfirm = false
}

/**
 * Accepting a putaway that exceeds the count copies the putaway text into the count text, making
 * both equal. It then re-applies with allowOverCount false, so the over-gauta confirmation can
 * still appear.
 */
internal fun RackviaScreenState.confirmEditPutawayOver() {
    if (!showEditPutawayOverConfirm) return
    showEditPutawayOverConfirm = false
    editCountText = editPutawayText
    applyProductEdit(allowOverCount = false)
}

/**
 * Validates both quantities as non-negative, builds the edited row, and asks for confirmation when
 * padeta would exceed the count or the count would exceed gauta. Only a fully accepted edit is
 * stored, with undo, and saved.
 */
internal fun RackviaScreenState.applyProductEdit(allowOverCount: Boolean = false) {
    val index = editProductIndex
    if (index == null || index !in products.indices) {
        editError = "Prekė nerasta"; playErrorFeedback(context); return
    }

    // Parsing yields null for invalid text; the null checks below treat null the same as a
    // negative value.
    val newCount = rackviaParseQuantity(editCountText, fractionalQuantitiesEnabled)
    val newPut = rackviaParseQuantity(editPutawayText, fractionalQuantitiesEnabled)
    val newLoc = editLocationText.trim()

    if (newCount == null || newCount < 0) {
        editError = "Suskaičiuota turi būti 0 arba daugiau"; playErrorFeedback(context); return
    }
    if (newPut == null || newPut < 0) {
        editError = "Padėta turi būti 0 arba daugiau"; playErrorFeedback(context); return
    }

    val before = products[index]
    // When padeta was left unchanged, the edited row passes through coupleAutoPutaway, which may
    // change padeta; the next check reads the resulting padeta. A padeta the user changed is kept
    // exactly as typed.
    val put = if (newPut == before.padeta) coupleAutoPutaway(before, before.copy(vieta = newLoc, padeta = newPut, suskaiciuota = newCount)) else before.copy(vieta = newLoc, padeta = newPut, suskaiciuota = newCount)

    // Example: count 3 with padeta 5 opens the putaway-over confirmation and saves nothing;
    // confirmEditPutawayOver then raises the count to 5.
    if (put.padeta > newCount) {
        showEditPutawayOverConfirm = true
        return
    }

    // Viršijus gautą kiekį prašoma patvirtinimo.
    if (!allowOverCount && newCount > before.gauta) {
        showEditOverConfirmDialog = true
        return
    }

    // Undo įrašomas TIK pritaikius patvirtintą pakeitimą (atšaukus – nieko nelieka).
    rememberUndo(index, before, "Atšaukti koregavimą: ${before.prekesNr}")
    // setProduct must run before commitActionUndo, which reads products[index] as the after-state.
    setProduct(index, put)
    commitActionUndo(index, before, "Atšaukti koregavimą: ${before.prekesNr}")
    saveState()

    // Clearing editProductIndex together with the texts ends the edit, so a later edit starts from
    // empty fields.
    editProductIndex = null; editCountText = ""; editPutawayText = ""; editLocationText = ""; editError = ""; showEditOverConfirmDialog = false
    // When the edit was opened from the finish summary, that summary is reopened once.
    if (returnToFinishSummaryAfterEdit) { returnToFinishSummaryAfterEdit = false; showFinishDialog = true }
    status = "Pakoreguota: ${before.prekesNr}"
    playSuccessFeedback(context)
}

/**
 * Two rows share a quantity group when their prekesNr match after trimming, ignoring case, and
 * their vieta values give the same rackviaLocationKey.
 */
internal fun RackviaScreenState.sameQuantityGroup(first: Product, second: Product): Boolean {
    return first.prekesNr.trim().equals(
        second.prekesNr.trim(),
        ignoreCase = true
    ) && rackviaLocationKey(first.vieta) == rackviaLocationKey(second.vieta)
}

/**
 * Reads same-code rows from localDb and falls back to in-memory products only when the DB returns
 * none. It keeps rows in the same location group and orders them by dbId, with unsaved rows (dbId
 * <= 0) last. Example: dbIds 7, 0, 3 come out as 3, 7, 0.
 */
internal fun RackviaScreenState.quantityGroup(first: Product): List<Product> {
    val localMatches = localDb.findProductsByPrekesNrSameCode(first.prekesNr)
        .map { it.toProduct() }
        .ifEmpty {
            products.filter {
                it.prekesNr.trim().equals(first.prekesNr.trim(), ignoreCase = true)
            }
        }
    return localMatches.filter { sameQuantityGroup(first, it) }
        .sortedBy { if (it.dbId > 0) it.dbId else Long.MAX_VALUE }
}

/**
 * Sums each row's shortfall gauta - suskaiciuota, floored at 0, so an over-counted row never
 * offsets the others. Example: rows (gauta 10, counted 4) and (5, 8) give 6 + 0 = 6. Callers catch
 * ArithmeticException from rackviaAddQuantity.
 */
internal fun RackviaScreenState.remainingForGroup(first: Product): Long =
    quantityGroup(first).fold(0L) { total, product ->
        rackviaAddQuantity(total, (product.gauta - product.suskaiciuota).coerceAtLeast(0))
    }

/**
 * Decides from the group's gauta values alone whether a typed quantity is required.
 */
internal fun RackviaScreenState.groupRequiresManualQuantity(first: Product): Boolean =
    rackviaGroupRequiresQuantityInput(quantityGroup(first).map { it.gauta })

/**
 * For putaway, only counted rows take part, and each row's capacity is (suskaiciuota, padeta);
 * otherwise it is (gauta, suskaiciuota). Returns true only when the full group needs no manual
 * quantity and a one-unit distribution exists.
 */
internal fun RackviaScreenState.canAddAutomaticUnit(first: Product, forPutaway: Boolean): Boolean {
    val fullGroup = quantityGroup(first)
    val group = fullGroup.filter { product ->
        !forPutaway || product.suskaiciuota > 0
    }
    val capacities = group.map {
        if (forPutaway) it.suskaiciuota to it.padeta else it.gauta to it.suskaiciuota
    }
    return !rackviaGroupRequiresQuantityInput(fullGroup.map { it.gauta }) &&
        rackviaAutomaticUnitDistribution(capacities, group.map { it.gauta }) != null
}

/**
 * Adds a quantity to a row. In SUTIKRINIMAS, a barcoded row whose group has several rows splits
 * the amount across the group in one DB batch. Every other case updates the single row in memory
 * with undo capture.
 */
internal fun RackviaScreenState.addQty(
    index: Int,
    addQty: Long,
    allowOver: Boolean = false,
    automaticUnit: Boolean = false
) {
    if (index !in products.indices) return

    val before = products[index]

    // A group of one row falls through to the single-row path below.
    if (workMode == "SUTIKRINIMAS" && before.barkodas.isNotBlank()) {
        val rows = quantityGroup(before)
        if (rows.size > 1) {
            if (addQty <= 0) {
                qtyError = "Kiekis turi būti didesnis už nulį"
                playErrorFeedback(context)
                return
            }
            val remaining = try {
                remainingForGroup(before)
            } catch (e: ArithmeticException) {
                qtyError = "Bendras kiekis viršija saugias ribas"
                playErrorFeedback(context)
                return
            }
            // Over the group remaining without allowOver: it records the row and amount for the
            // over-confirmation, closes the quantity dialog and changes nothing.
            if (!allowOver && addQty > remaining) {
                overConfirmIndex = index
                overConfirmQty = addQty
                qtyDialogIndex = null
                return
            }

            // In automatic-unit mode the split comes from rackviaAutomaticUnitDistribution, which
            // does not read addQty; otherwise addQty is spread over (gauta, suskaiciuota)
            // capacities. Null means no valid split, and the rows stay unchanged.
            val distribution = if (automaticUnit) {
                rackviaAutomaticUnitDistribution(
                    rows.map { it.gauta to it.suskaiciuota },
                    rows.map { it.gauta }
                )
            } else {
                rackviaDistributeQuantity(
                    rows.map { it.gauta to it.suskaiciuota },
                    addQty,
                    allowOver
                )
            }
            if (distribution == null) {
                qtyError = "Negalima paskirstyti kiekio; duomenys nepasikeitė"
                playErrorFeedback(context)
                return
            }

            // zip matches shares to rows by position, so the distribution must follow the order of
            // rows. Rows with a zero share are left out.
            val updates = rows.zip(distribution)
                .filter { it.second > 0 }
                .map { (row, part) ->
                    val updated = coupleAutoPutaway(
                        row,
                        row.copy(suskaiciuota = rackviaAddQuantity(row.suskaiciuota, part))
                    )
                    row to updated
                }
            if (updates.isEmpty()) return

            // The whole split is saved in one batch with one undo text before memory changes. If
            // the save throws, no in-memory row has been touched.
            try {
                localDb.saveCountBatch(
                    updates.map { (oldProduct, newProduct) ->
                        oldProduct.toDbProduct(workMode) to newProduct.toDbProduct(workMode)
                    },
                    actionText = "Atšaukti paskirstytą skenavimą: ${before.prekesNr}",
                    createdBarcodeMap = actionNewMapBarcode,
                    mapChange = pendingMapChangeFor(before)
                )
            } catch (e: Exception) {
                qtyError = "Kiekio išsaugojimo klaida: ${e.message ?: "nežinoma"}"
                status = qtyError
                playErrorFeedback(context)
                return
            }

            // Group rows may come from the DB, so each is found by findLocalIndex; rows not loaded
            // in memory are skipped.
            updates.forEach { (_, updated) ->
                val targetIndex = findLocalIndex(updated)
                if (targetIndex >= 0) products[targetIndex] = updated
            }
            // This undo lives only in the DB batch. Clearing the in-memory undo fields makes
            // undoLastAction take its restoreUndoBatch branch.
            clearActionUndo()
            undoProduct = null
            undoIndex = null
            undoNewMapBarcode = null
            dbUndoAvailable = true

            val last = updates.last().second
            lastProductNr = last.prekesNr
            lastLocation = last.vieta
            lastCheckedIndex = findLocalIndex(last).takeIf { it >= 0 }
            status = "Paskirstyta ${rackviaFormatQuantity(addQty)} per ${updates.size} eilutę (-es)"
            // Compared against the remaining value taken before the split. Example: remaining 2
            // units and adding 3 shows VIRŠYTA and plays the error sound.
            scanConfirmTitle = if (addQty > remaining) "VIRŠYTA" else "NUSKENUOTA"
            scanConfirmText = "Prekės NR: ${before.prekesNr}\nVieta: ${before.vieta.ifBlank { "nenurodyta" }}\nPridėta: ${rackviaFormatQuantity(addQty)}\nSuskirstyta į ${updates.size} eilutę (-es)"
            if (okAfterScan) showScanConfirmDialog = true
            if (addQty > remaining) playErrorFeedback(context) else playSuccessFeedback(context)
            saveState()
            return
        }
    }

    // Only SUTIKRINIMAS guards the single row. Example: gauta 10, counted 9 leaves 1, so adding 2
    // asks for confirmation first. This guard runs before the positive/overflow check below.
    if (!allowOver && workMode == "SUTIKRINIMAS") {
        val lefti = (before.gauta - before.suskaiciuota).coerceAtLeast(0)
        if (addQty > lefti) { overConfirmIndex = index; overConfirmQty = addQty; qtyDialogIndex = null; return }
    }
    // Rejects zero or negative amounts, and sums that rackviaWouldOverflowQuantity reports as too
    // large, before anything changes.
    if (addQty <= 0 || rackviaWouldOverflowQuantity(before.suskaiciuota, addQty)) {
        qtyError = "Kiekis neteisingas arba viršija leidžiamą ribą"
        status = qtyError
        playErrorFeedback(context)
        return
    }

    // For a normal scan, beginActionUndo has already captured this index, so that earlier snapshot
    // is kept.
    rememberUndo(index, before, "Atšaukti skenavimą: ${before.prekesNr}")
    val sk = (coupleAutoPutaway(before, before.copy(suskaiciuota = rackviaAddQuantity(before.suskaiciuota, addQty))))
    setProduct(index, sk)
    // RACKVIA_QUANTITY_SCALE is one whole unit, shown as "+1"; other amounts are printed with
    // rackviaFormatQuantity.
    status = if (addQty == RACKVIA_QUANTITY_SCALE) "Rasta ir pridėta +1" else "Pridėta: +${rackviaFormatQuantity(addQty)}"
    lastProductNr = sk.prekesNr
    lastLocation = sk.vieta
    lastCheckedIndex = index
    scanConfirmProductIndex = index
    scanConfirmTitle = if (sk.suskaiciuota > sk.gauta) "VIRŠYTA" else "NUSKENUOTA"
    scanConfirmText = "Barkodas: ${sk.barkodas}\nPrekės NR: ${sk.prekesNr}\nVieta: ${sk.vieta}\nGauta: ${rackviaFormatQuantity(sk.gauta)}\nSuskaičiuota: ${rackviaFormatQuantity(sk.suskaiciuota)}"
    if (okAfterScan) showScanConfirmDialog = true
    if (sk.suskaiciuota > sk.gauta) playErrorFeedback(context) else playSuccessFeedback(context)
    saveState()

    // Runs last because it reads products[index] as the new state for the stored undo row.
    commitActionUndo(index, before, "Atšaukti skenavimą: ${before.prekesNr}")
}

/**
 * In DĖLIOJIMAS a row counts as needed when it is counted but not fully placed; in the other
 * modes, when it is counted below gauta.
 */
internal fun RackviaScreenState.isLikelyNeededForManualSearch(product: Product): Boolean {
    return if (workMode == "DĖLIOJIMAS") {
        product.suskaiciuota > 0 && product.padeta < product.suskaiciuota
    } else {
        product.suskaiciuota < product.gauta
    }
}

/**
 * A blank query loads every DB product only when the count fits maxProductsInMemory, and otherwise
 * returns none. A non-blank query uses the limited partial-code search. When the DB yields
 * nothing, the in-memory list is filtered by normalized code.
 */
internal fun RackviaScreenState.sortedManualMatches(query: String): List<Product> {
    val normalized = normalizeText(query)
    val matches = (
        if (normalized.isBlank()) {
            if (localDb.countProducts() <= maxProductsInMemory) {
                localDb.getAllProducts().map { it.toProduct() }
            } else {
                emptyList()
            }
        } else {
            localDb.findProductsByPrekesNrPartLimited(query, maxManualSearchResults)
                .map { it.toProduct() }
        }
    ).ifEmpty { products.filter { normalizeText(it.prekesNr).contains(normalized) } }

    // Needed rows come first, then rows are ordered by smartLocationKey and by normalized code.
    return matches.sortedWith(
        compareByDescending<Product> { isLikelyNeededForManualSearch(it) }
            .thenBy { smartLocationKey(it.vieta) }
            .thenBy { normalizeText(it.prekesNr) }
    )
}

/**
 * Thin wrapper so callers in this file go through the screen state; the comparison is entirely
 * rackviaLocationMatches.
 */
internal fun RackviaScreenState.locationMatches(expectedLocation: String, scannedOrTypedLocation: String): Boolean {
    return rackviaLocationMatches(expectedLocation, scannedOrTypedLocation)
}

/**
 * Banner state is just these four fields; clearScanBanner resets them to empty values.
 */
internal fun RackviaScreenState.showScanBanner(kind: String, title: String, text: String, undo: Boolean = false) {
    scanBannerKind = kind
    scanBannerTitle = title
    scanBannerText = text
    scanBannerUndo = undo
}

internal fun RackviaScreenState.clearScanBanner() {
    scanBannerKind = ""
    scanBannerTitle = ""
    scanBannerText = ""
    scanBannerUndo = false
}

/**
 * Stores the trimmed barcode and a millisecond timestamp taken from the monotonic System.nanoTime,
 * not from wall-clock time.
 */
internal fun RackviaScreenState.ignoreBarcodeWhileVisible(value: String) {
    scanIgnoreValue = value.trim()
    scanIgnoreSeenAt = System.nanoTime() / 1_000_000L
}

/**
 * Chooses how a found row continues: fully counted triggers reachedConfirmIndex; automatic single
 * units are added directly; exactly one unit left in SUTIKRINIMAS is added without a dialog;
 * otherwise the quantity dialog opens. In SUTIKRINIMAS, remaining covers the whole group.
 */
internal fun RackviaScreenState.continueQuantityLogic(index: Int) {
    val product = products[index]
    val remaining = try {
        if (workMode == "SUTIKRINIMAS") remainingForGroup(product) else product.gauta - product.suskaiciuota
    } catch (e: ArithmeticException) {
        status = "Grupės kiekis viršija saugias ribas"
        qtyError = status
        playErrorFeedback(context)
        return
    }

    // Rows with gauta 0 are never treated as reached, so they continue to the quantity steps.
    if (remaining <= 0 && product.gauta > 0) {
        reachedConfirmIndex = index
        return
    }
    // Automatic one-unit adds happen only when quantityMode is off and the group allows them.
    if (!quantityMode && canAddAutomaticUnit(product, forPutaway = false)) {
        addQty(index, RACKVIA_QUANTITY_SCALE, automaticUnit = true)
        return
    }

    // Example: exactly one unit remaining is added at once; two or more open the dialog.
    if (workMode == "SUTIKRINIMAS" && rackviaSkipQuantityDialog(remaining)) {
        addQty(index, remaining)
    } else {
        qtyDialogIndex = index
        // The dialog is prefilled with the remaining amount, fully selected so typing replaces it.
        setQtyInput(rackviaFormatQuantity(remaining))
    }
}

/**
 * A blank location, or the literal "0", keeps the location dialog open on this row with an error.
 * A valid location is saved on the row and the flow continues with putaway or quantity.
 */
internal fun RackviaScreenState.assignLocationAndContinue(index: Int, location: String) {
    val clean = location.trim()
    if (clean.isBlank() || clean == "0") {
        locationText = clean
        locationError = "Nuskenuotas ne vietos kodas. Įveskite arba nuskenuokite teisingą vietą"
        locationDialogIndex = index
        scanningLocationIndex = null
        playErrorFeedback(context)
        return
    }
    // The trimmed location replaces vieta and is saved before the flow continues.
    val updated = products[index].copy(vieta = clean)
    setProduct(index, updated)
    lastProductNr = updated.prekesNr
    lastLocation = updated.vieta
    status = "Vieta priskirta: $clean"
    locationDialogIndex = null
    locationText = ""
    locationError = ""
    scanningLocationIndex = null
    saveState()
    if (workMode == "DĖLIOJIMAS") {
        enterPutawayProduct(index)
    } else {
        continueQuantityLogic(index)
    }
}

/**
 * needsLocation returns false for every product as written, so each call reaches
 * continueQuantityLogic.
 */
internal fun RackviaScreenState.handleProduct(index: Int) {
    if (needsLocation(products[index])) {
        locationDialogIndex = index
        locationText = ""
        locationError = ""
        status = "Nepriskirta vieta"
        playErrorFeedback(context)
        return
    }
    continueQuantityLogic(index)
}

/**
 * Remembers the unmatched barcode in manualBarcode, which confirmManualBarcodeMap later reads to
 * build the map change.
 */
internal fun RackviaScreenState.openManualSearch(barcode: String) {
    manualBarcode = barcode
    manualSearchText = ""
    manualMatches = emptyList()
    manualSearchDialog = true
}

/**
 * The DB result wins whenever it is non-empty; the in-memory fallback needs an exact, untrimmed
 * barcode match.
 */
internal fun RackviaScreenState.directProductsForBarcode(barcode: String): List<Product> {
    val fromLocalDb = localDb.findProductsByBarcode(barcode).map { it.toProduct() }
    if (fromLocalDb.isNotEmpty()) return fromLocalDb

    // Jei DB nieko neranda, ieškoma atmintyje esančiame sąraše.
    return products.filter { it.barkodas == barcode }
}

/**
 * Groups rows by uppercase trimmed code plus location key and keeps one row per group via
 * preferredDuplicateRow; groups where that returns null are dropped.
 */
internal fun RackviaScreenState.uniqueProductsByCode(items: List<Product>): List<Product> =
    items.groupBy { it.prekesNr.trim().uppercase() to rackviaLocationKey(it.vieta) }
        .mapNotNull { (_, duplicateRows) ->
            preferredDuplicateRow(duplicateRows, workMode)
        }

/**
 * Combines rows with this barcode and rows whose code equals the barcode's mapped code, then
 * collapses duplicates by code and location.
 */
internal fun RackviaScreenState.scannedBarcodeCandidates(barcode: String): List<Product> {
    val directProducts = directProductsForBarcode(barcode)
    val mappedCode = getBarcodeMap(barcode)?.takeIf { it.isNotBlank() }

    val mappedProducts = if (mappedCode != null) {
        localDb.findProductsByPrekesNrSameCode(mappedCode)
            .map { it.toProduct() }
            .ifEmpty {
                products.filter { it.prekesNr.trim().equals(mappedCode.trim(), ignoreCase = true) }
            }
    } else {
        emptyList()
    }

    return uniqueProductsByCode(directProducts + mappedProducts)
}

/**
 * Returns -1 when nothing matches, a products index for a single clear match, or null after
 * opening the choice dialog. The dialog also opens when the barcode map names a code that differs
 * from some direct row, even if only one candidate remains.
 */
internal fun RackviaScreenState.resolveScannedBarcode(barcode: String): Int? {
    val candidates = scannedBarcodeCandidates(barcode)
    if (candidates.isEmpty()) return -1

    val mapped = getBarcodeMap(barcode)?.trim().orEmpty()
    val direct = directProductsForBarcode(barcode)
    val hasConflictingOldDirect = mapped.isNotBlank() && direct.isNotEmpty() &&
        direct.any { !it.prekesNr.trim().equals(mapped, ignoreCase = true) }

    // findLocalIndex may itself return -1 when the candidate is not in memory; callers then treat
    // it as not found.
    if (candidates.size <= 1 && !hasConflictingOldDirect) return findLocalIndex(candidates.first())

    duplicateBarcodeValue = barcode
    duplicateBarcodeChoices = candidates
    duplicateBarcodeDialog = true
    status = if (hasConflictingOldDirect) "CSV ir BarcodeMap neatitinka – pasirinkite prekę" else "Pasirinkite prekės kodą ir sandėlio vietą"
    playErrorFeedback(context)
    return null
}

/**
 * Tries the direct barcode rows first, if they collapse to one code and location, then the DB rows
 * for the mapped code, then in-memory rows with that code. Returns -1 when every step fails.
 */
internal fun RackviaScreenState.findProductIndexByBarcodeOrMap(barcode: String): Int {
    val directProducts = directProductsForBarcode(barcode)
    val uniqueDirect = uniqueProductsByCode(directProducts)

    // Several direct codes or locations skip this step and go straight to the barcode map.
    if (uniqueDirect.size == 1) {
        val productNr = normalizeText(uniqueDirect.first().prekesNr)
        val exactDbProduct = preferredDuplicateRow(
            directProducts.filter { normalizeText(it.prekesNr) == productNr },
            workMode
        )
        val exactIndex = exactDbProduct?.let { findLocalIndex(it) } ?: -1
        if (exactIndex != -1) return exactIndex
    }

    val code = getBarcodeMap(barcode)
    if (code.isNullOrBlank()) return -1

    val dbProduct = preferredDuplicateRow(dbProductsByPrekesNrExact(code), workMode)

    val dbIndex = dbProduct?.let { findLocalIndex(it) } ?: -1
    if (dbIndex != -1) return dbIndex

    return preferredDuplicateRow(
        products.filter { normalizeText(it.prekesNr) == normalizeText(code) },
        workMode
    )?.let { findLocalIndex(it) } ?: -1
}

/**
 * A null result means the choice dialog is waiting, so nothing else happens here.
 */
internal fun RackviaScreenState.processCheckBarcode(barcode: String) {
    lastBarcode = barcode
    val resolvedIndex = resolveScannedBarcode(barcode)
    if (resolvedIndex == null) return

    val index = resolvedIndex
    if (index != -1) {
        val product = products[index]
        // The snapshot is taken before handleProduct so that later changes store the pre-scan row.
        beginActionUndo(index, "Atšaukti skenavimą: ${product.prekesNr}")
        handleProduct(index)
    } else {
        status = "Barkodas nerastas"
        lastProductNr = "-"
        lastLocation = "-"
        playErrorFeedback(context)
        saveState()
        // offerExtraForKnownBarcode gets the first chance; manual search opens only when it
        // returns false.
        if (!offerExtraForKnownBarcode(barcode)) openManualSearch(barcode)
    }
}

/**
 * clearActionUndo also clears pendingMapChange, so the chosen change is set after the new capture
 * begins and is stored with this action's undo.
 */
internal fun RackviaScreenState.continueAfterBarcodeChoice(index: Int, mapChange: RackviaMapChange? = null) {
    if (index in products.indices) {
        clearActionUndo()
        beginActionUndo(index, if (workMode == "DĖLIOJIMAS") "Atšaukti dėliojimą: ${products[index].prekesNr}" else "Atšaukti skenavimą: ${products[index].prekesNr}")
        pendingMapChange = mapChange
        if (workMode == "DĖLIOJIMAS") handlePutawayScannedIndex(index) else handleProduct(index)
    }
}

/**
 * If the barcode already maps to another code, the correction is only staged; confirmMapCorrection
 * then finishes the choice.
 */
internal fun RackviaScreenState.confirmChosenBarcode(index: Int, barcode: String) {
    if (index !in products.indices) return
    val mappedCode = getBarcodeMap(barcode)?.trim().orEmpty()
    val mustFixMapping = mappedCode.isNotBlank() && !mappedCode.equals(products[index].prekesNr.trim(), ignoreCase = true)
    if (mustFixMapping) {
        // Naudotojas pats patvirtina BarcodeMap korekciją.
        pendingMapCorrectionIndex = index
        pendingMapCorrectionBarcode = barcode
        return
    }
    continueAfterBarcodeChoice(index)
}

internal fun RackviaScreenState.checkProductStatusText(product: Product): String =
    exportStatusForProduct(product, workMode, jobHasAnyLocation(), csvHadLocations())

/**
 * Builds one of three text layouts by workMode. The last layout lists padeta only when
 * putawayUnavailable is false. Its "Liko suskaičiuoti" value is not floored, so gauta 5 with 7
 * counted shows -2.
 */
internal fun RackviaScreenState.productInfoText(product: Product): String {
    return if (workMode == "DĖLIOJIMAS") {
        "Prekės Nr.: ${product.prekesNr}\n" +
            "Barkodas: ${product.barkodas}\n" +
            "Vieta: ${product.vieta}\n" +
            "Gauta: ${rackviaFormatQuantity(product.gauta)}\n" +
            "Suskaičiuota: ${rackviaFormatQuantity(product.suskaiciuota)}\n" +
            "Padėta: ${rackviaFormatQuantity(product.padeta)}\n" +
            "Liko padėti: ${rackviaFormatQuantity(putawayRemaining(product))}\n" +
            "Būsena: ${checkProductStatusText(product)}"
    } else if (workMode == "INVENTORIZACIJA") {
        "Prekės Nr.: ${product.prekesNr}\n" +
            "Barkodas: ${product.barkodas}\n" +
            "Vieta sąraše: ${product.vieta}\n" +
            "Aktyvi zona: ${inventoryZone.ifBlank { "-" }}\n" +
            "Inventorizuota: ${rackviaFormatQuantity(product.suskaiciuota)}\n" +
            "Būsena: ${checkProductStatusText(product)}"
    } else {
        "Prekės Nr.: ${product.prekesNr}\n" +
            "Barkodas: ${product.barkodas}\n" +
            "Vieta: ${product.vieta}\n" +
            "Gauta: ${rackviaFormatQuantity(product.gauta)}\n" +
            "Suskaičiuota: ${rackviaFormatQuantity(product.suskaiciuota)}\n" +
            (if (!putawayUnavailable()) "Padėta: ${rackviaFormatQuantity(product.padeta)}\n" else "") +
            "Liko suskaičiuoti: ${rackviaFormatQuantity(product.gauta - product.suskaiciuota)}\n" +
            "Būsena: ${checkProductStatusText(product)}"
    }
}

internal fun RackviaScreenState.showCheckProductInfo(product: Product) {
    checkProductInfoTitle = "TIKRINTI PREKĘ"
    checkProductInfoText = productInfoText(product)
    checkProductInfoDialog = true
    lastProductNr = product.prekesNr
    lastLocation = product.vieta
    status = "Prekė patikrinta"
}

internal fun RackviaScreenState.openCheckManualSearch(initialText: String = "") {
    checkManualSearchText = initialText
    checkManualMatches = emptyList()
    checkResultsFromList = false
    checkManualSearchDialog = true
}

/**
 * Refuses while another job runs, copies the in-memory list on the calling thread, and loads and
 * sorts on a background thread. Results are applied through uiHandler. DB rows are used whenever
 * the DB holds any.
 */
internal fun RackviaScreenState.openCheckProductList() {
    if (isBusy) {
        status = "Palaukite, vyksta: ${busyText}"
        return
    }

    val inMemory = products.toList()
    isBusy = true
    busyText = "Ruošiamas prekių sąrašas..."
    status = busyText

    Thread {
        var sorted: List<Product> = emptyList()
        var error: String? = null
        try {
            val source = if (localDb.countProducts() > 0) localDb.getAllProducts().map { it.toProduct() } else inMemory
            // The order is location key, then normalized code, then barcode, then dbId, so equal
            // codes in one place stay stable.
            sorted = source.sortedWith(
                compareBy<Product> { smartLocationKey(it.vieta) }
                    .thenBy { normalizeText(it.prekesNr) }
                    .thenBy { it.barkodas }
                    .thenBy { it.dbId }
            )
        } catch (e: Exception) {
            error = "Nepavyko atidaryti prekių sąrašo: ${e.message ?: "nežinoma klaida"}"
        }

        // All state changes, including clearing isBusy, happen in the posted block, after an error
        // as well as after success.
        uiHandler.post {
            isBusy = false
            busyText = ""
            val errorText = error
            if (errorText != null) {
                status = errorText
                playErrorFeedback(context)
            } else {
                checkManualMatches = sorted
                checkResultsFromList = true
                checkManualSearchDialog = false
                checkManualResultsDialog = true
                status = "Prekių sąrašas: ${sorted.size}"
            }
        }
    }.start()
}

/**
 * Read-only lookup: it hides the scanner and leaves check mode before showing a result, and it
 * never changes a quantity.
 */
internal fun RackviaScreenState.processCheckOnlyBarcode(barcode: String) {
    lastBarcode = barcode

    // TIKRINTI PREKĘ režimu neatidarome skenavimo patvirtinimo lango ir jokiu būdų
    // nepridedame +1 / neskaičiuojame kiekio. Tai tik prekės būsenos peržiūra.
    val uniqueMatches = uniqueProductsByCode(directProductsForBarcode(barcode))

    scannerVisible = false
    scanStarted = false
    checkingProductMode = false

    if (uniqueMatches.size > 1) {
        checkManualSearchDialog = false
        status = "Barkodas rastas kelioms prekėms"
        checkProductInfoTitle = "Pasirinkite prekę"
        checkProductInfoText = "Barkodas rastas kelioms prekėms. Pasirinkite pagal prekės kodą."
        openCheckManualSearch("")
        // Assigned after openCheckManualSearch, which empties checkManualMatches.
        checkManualMatches = uniqueMatches
        playErrorFeedback(context)
        return
    }

    val productIndex = findProductIndexByBarcodeOrMap(barcode)
    if (productIndex != -1) {
        showCheckProductInfo(products[productIndex])
        playSuccessFeedback(context)
    } else {
        checkProductInfoTitle = "NERASTA"
        checkProductInfoText = "Barkodas: $barcode\n\nPrekė nerasta. Galite tikrinti pagal prekės kodą."
        checkProductInfoDialog = true
        status = "Prekė nerasta"
        playErrorFeedback(context)
    }
}

/**
 * Defaults to one unit. Unlike addQty, it neither compares the count with gauta nor calls
 * coupleAutoPutaway.
 */
internal fun RackviaScreenState.addInventoryQty(index: Int, qty: Long = RACKVIA_QUANTITY_SCALE) {
    if (index !in products.indices) return
    val before = products[index]
    if (qty <= 0 || rackviaWouldOverflowQuantity(before.suskaiciuota, qty)) {
        status = "Kiekis neteisingas arba viršija leidžiamą ribą"
        playErrorFeedback(context)
        return
    }
    rememberUndo(index, before, "Atšaukti inventorizaciją: ${before.prekesNr}")
    val updated = before.copy(suskaiciuota = rackviaAddQuantity(before.suskaiciuota, qty))
    setProduct(index, updated)
    lastProductNr = updated.prekesNr
    lastLocation = updated.vieta
    status = "Inventorizuota: +${rackviaFormatQuantity(qty)}"
    scanConfirmTitle = "INVENTORIZACIJA"
    scanConfirmText =
        "Prekės Nr.: ${updated.prekesNr}\n" +
            "Barkodas: ${updated.barkodas}\n" +
            "Aktyvi zona: ${inventoryZone.ifBlank { "-" }}\n" +
            "Vieta sąraše: ${updated.vieta}\n" +
            "Inventorizuota: ${rackviaFormatQuantity(updated.suskaiciuota)}"
    if (okAfterScan) showScanConfirmDialog = true
    playSuccessFeedback(context)
    saveState()
    commitActionUndo(index, before, "Atšaukti inventorizaciją: ${before.prekesNr}")
}

/**
 * Requires an active zone. A row whose vieta does not match the zone opens the wrong-zone dialog
 * with its index instead of being counted.
 */
internal fun RackviaScreenState.handleInventoryProduct(index: Int) {
    if (index !in products.indices) return
    if (inventoryZone.isBlank()) {
        status = "Pirma nuskenuokite arba įveskite zoną"
        inventoryZoneDialog = true
        playErrorFeedback(context)
        return
    }
    if (!locationMatches(products[index].vieta, inventoryZone)) {
        inventoryWrongZoneIndex = index
        inventoryWrongZoneDialog = true
        status = "Prekė ne iš aktyvios zonos"
        playErrorFeedback(context)
        return
    }
    addInventoryQty(index, RACKVIA_QUANTITY_SCALE)
}

/**
 * Unlike the check flow, only direct barcode rows can open the choice dialog, and an unknown
 * barcode goes straight to manual search.
 */
internal fun RackviaScreenState.processInventoryBarcode(barcode: String) {
    lastBarcode = barcode
    if (inventoryZone.isBlank()) {
        status = "Pirma nuskenuokite arba įveskite zoną"
        inventoryZoneDialog = true
        playErrorFeedback(context)
        return
    }
    val matches = uniqueProductsByCode(directProductsForBarcode(barcode))
    if (matches.size > 1) {
        duplicateBarcodeValue = barcode
        duplicateBarcodeChoices = matches
        duplicateBarcodeDialog = true
        status = "Barkodas rastas kelioms prekėms"
        playErrorFeedback(context)
        return
    }
    val index = findProductIndexByBarcodeOrMap(barcode)
    if (index != -1) {
        handleInventoryProduct(index)
    } else {
        status = "Barkodas nerastas"
        lastProductNr = "-"
        lastLocation = "-"
        playErrorFeedback(context)
        saveState()
        openManualSearch(barcode)
    }
}

/**
 * Precedence is zone scanning first, then check-only lookup, then the workMode flows. A scanned
 * zone is saved under the "inventoryZone" preference.
 */
internal fun RackviaScreenState.processBarcode(barcode: String) {
    if (scanningInventoryZone) {
        val clean = barcode.trim()
        if (clean.isBlank()) {
            status = "Neteisinga zona"
            playErrorFeedback(context)
            return
        }
        inventoryZone = clean
        scanningInventoryZone = false
        scannerVisible = false
        scanStarted = false
        prefs.edit().putString("inventoryZone", inventoryZone).apply()
        status = "Aktyvi zona: $inventoryZone"
        playSuccessFeedback(context)
        return
    }
    if (checkingProductMode) {
        processCheckOnlyBarcode(barcode)
        return
    }

    // Clears any capture left by an abandoned earlier scan before the new one starts.
    clearActionUndo()

    if (workMode == "DĖLIOJIMAS") {
        processPutawayBarcode(barcode)
    } else if (workMode == "INVENTORIZACIJA") {
        processInventoryBarcode(barcode)
    } else {
        processCheckBarcode(barcode)
    }
}

/**
 * The warning is always cleared; the banner, ignore value and batch flag are reset only when
 * switchWorkMode reports success.
 */
internal fun RackviaScreenState.doScannerModeSwitch(target: String) {
    modeSwitchWarningRows = null
    modeSwitchWarningCount = 0
    if (switchWorkMode(target)) {
        clearScanBanner()
        putawayBatchDoneDismissed = false
        scanIgnoreValue = ""
        playSuccessFeedback(context)
    }
}

/**
 * No switch while busy or while a putaway is pending. Leaving DĖLIOJIMAS for SUTIKRINIMAS with
 * rows still left stores a warning count and row list and returns without switching.
 */
internal fun RackviaScreenState.requestScannerModeSwitch(target: String) {
    if (target == workMode || isBusy) return
    if (pendingPutawayIndex != null || allowOverPutawayLocationIndex != null) {
        status = "Režimo keisti negalima, kol prekė nepadėta"
        playErrorFeedback(context)
        return
    }

    if (workMode == "DĖLIOJIMAS" && target == "SUTIKRINIMAS") {
        val left = putawayLeftCount()
        if (left > 0) {
            modeSwitchWarningCount = left
            modeSwitchWarningRows = putawayLeftRows(5)
            return
        }
    }

    doScannerModeSwitch(target)
}

/**
 * Drops every piece of pending putaway state, including saved location originals and the action's
 * undo capture, so nothing from the attempt is committed.
 */
internal fun RackviaScreenState.cancelPendingPutaway() {
    pendingPutawayIndex = null
    allowOverPutawayLocationIndex = null
    pendingPutawayAssign = false
    pendingPutawayOtherLocation = false
    otherLocationConfirm = null
    putawayLocationOriginals.clear()
    clearActionUndo()
    clearScanBanner()
    status = "Padėjimas atšauktas – prekė nepadėta"
}

/**
 * Needs a pending putaway. The prefill is the expected location except when assigning or choosing
 * another location, which start empty.
 */
internal fun RackviaScreenState.openManualLocationEntry() {
    val index = pendingPutawayIndex ?: return
    wrongLocationDialogIndex = index
    wrongLocationScanned = ""
    wrongLocationText = rackviaManualLocationPrefill(
        expectedLocation = products.getOrNull(index)?.vieta ?: "",
        assign = pendingPutawayAssign,
        otherLocation = pendingPutawayOtherLocation
    )
    wrongLocationError = ""
}

internal fun rackviaManualLocationPrefill(
    expectedLocation: String,
    assign: Boolean,
    otherLocation: Boolean
): String {
    // Priskiriant ar renkantis kitą vietą laukas paliekamas tuščias.
    return if (assign || otherLocation) "" else expectedLocation.trim()
}

/**
 * Checks the camera permission on every call. Without it, the permission request launches and the
 * scanner stays closed; with it, other dialogs close and scanning starts.
 */
internal fun RackviaScreenState.startScanner() {
    if (isBusy) {
        status = "Palaukite, vyksta: ${busyText}"
        return
    }
    hasCameraPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    if (!hasCameraPermission) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }

    cameraError = ""
    showSettingsDialog = false
    duplicateBarcodeDialog = false
    showFinishDialog = false
    showScanConfirmDialog = false
    scannerVisible = true
    scanStarted = true
    status = "Skenavimas įjungtas"
}

/**
 * Ignored while busy. It always leaves the scanner off first, so startScanner runs from a clean
 * state.
 */
internal fun RackviaScreenState.returnFromFinishSummary(openCamera: Boolean) {
    if (isBusy) return

    showFinishDialog = false
    startNewAfterSave = false
    restoredSessionChoicePending = false
    workScreenOpened = true
    scannerVisible = false
    scanStarted = false

    if (openCamera) {
        startScanner()
    } else {
        status = "Grįžta į darbą. Skenavimą galima tęsti paspaudus SKENUOTI."
    }
}

internal fun RackviaScreenState.closeScanner() {
    scannerVisible = false
    scanStarted = false
    clearScanBanner()
    status = "Skenavimas sustabdytas"
}

/**
 * Needs confirmBarcodeMapProduct to be set, but acts on the product argument. The confirmation
 * field is cleared before the mode-specific handler runs.
 */
internal fun RackviaScreenState.confirmManualBarcodeMap(product: Product) {
    confirmBarcodeMapProduct ?: return
    // No map change is recorded when there is no barcode (a typed item number) or the barcode
    // already maps to this code. Otherwise the old mapping is kept in the change.
    val index = findLocalIndex(product); if (index != -1) { clearActionUndo(); beginActionUndo(index, if (workMode == "DĖLIOJIMAS") "Atšaukti dėliojimą: ${products[index].prekesNr}" else "Atšaukti skenavimą: ${products[index].prekesNr}"); val oldMap = getBarcodeMap(manualBarcode)?.trim(); pendingMapChange = if (manualBarcode.isBlank() || oldMap.equals(product.prekesNr.trim(), true)) null else RackviaMapChange(manualBarcode, product.prekesNr.trim(), oldMap) }
    confirmBarcodeMapProduct = null
    if (index != -1) {
        if (workMode == "DĖLIOJIMAS") handlePutawayScannedIndex(index) else if (workMode == "INVENTORIZACIJA") handleInventoryProduct(index) else handleProduct(index)
    }
}

/**
 * Acts only on the row whose correction was staged. The change maps the barcode to the selected
 * code and keeps the current mapping as the old value.
 */
internal fun RackviaScreenState.confirmMapCorrection(chosenIndex: Int, selected: Product) {
    if (pendingMapCorrectionIndex != chosenIndex) return
    val oldMap = getBarcodeMap(pendingMapCorrectionBarcode)?.trim()
    val change = RackviaMapChange(pendingMapCorrectionBarcode, selected.prekesNr.trim(), oldMap)
    pendingMapCorrectionIndex = null
    pendingMapCorrectionBarcode = ""
    continueAfterBarcodeChoice(chosenIndex, change)
}

/**
 * Also drops the pending map change, so a cancelled quantity never saves a barcode mapping.
 */
internal fun RackviaScreenState.cancelQuantityInput() {
    qtyDialogIndex = null
    pendingMapChange = null
    status = "Kiekio įvedimas atšauktas"
}

/**
 * Runs only from the confirmation dialog. It tries, in order, an extra-undo DB action, the
 * in-memory committed snapshot, and the last DB batch.
 */
internal fun RackviaScreenState.undoLastAction() {
    if (!showUndoConfirmDialog) return

    val index = undoIndex
    val beforeProduct = undoProduct
    val lastDbUndo = localDb.getLastUndoAction()
    if (lastDbUndo?.extraUndo != null) {
        undoExtraAction(lastDbUndo)
        saveState()
    } else if (index != null && beforeProduct != null && index in products.indices) {
        setProduct(index, beforeProduct)
        // DB-backed rows delete their last undo row and use the map code it returns, falling back
        // to undoNewMapBarcode. The matching "map_"-prefixed preference is removed; barcode X
        // removes "map_X".
        val savedMapCode = if (beforeProduct.dbId > 0) localDb.deleteLastUndoActionRestoringMap() ?: undoNewMapBarcode else undoNewMapBarcode
        if (!savedMapCode.isNullOrBlank()) prefs.edit().remove("map_$savedMapCode").apply()
        dbUndoAvailable = localDb.getLastUndoAction() != null
        lastProductNr = beforeProduct.prekesNr
        lastLocation = beforeProduct.vieta
        status = "Paskutinis veiksmas atšauktas"
        saveState()
    } else {
        // The mapping preference is removed only after restoreUndoBatch returns. A failure leaves
        // an empty list and the error status.
        val dbAction = localDb.getLastUndoAction()
        if (dbAction != null) {
            val undoneProducts = try {
                localDb.restoreUndoBatch(dbAction).also {
                    if (dbAction.createdBarcodeMap.isNotBlank()) prefs.edit().remove("map_${dbAction.createdBarcodeMap}").apply()
                }
            } catch (e: Exception) {
                status = "Undo nepavyko: ${e.message ?: "nežinoma"}"
                emptyList()
            }
            undoneProducts.forEach { undoneProduct ->
                val product = undoneProduct.toProduct()
                val mainIndex = findLocalIndex(product)
                if (mainIndex != -1) products[mainIndex] = product
                lastProductNr = product.prekesNr
                lastLocation = product.vieta
            }
            dbUndoAvailable = localDb.getLastUndoAction() != null
            if (undoneProducts.isNotEmpty()) status = "Paskutinis veiksmas atšauktas"
            saveState()
        } else {
            status = "Nėra ką atšaukti"
            dbUndoAvailable = false
        }
    }
    // Whichever branch ran, the committed undo fields and the dialog are cleared here.
    undoIndex = null
    undoProduct = null
    undoText = ""
    undoNewMapBarcode = null
    showUndoConfirmDialog = false
    scanIgnoreValue = ""
    // While scanning, the result is also shown as a banner.
    if (scannerVisible) {
        showScanBanner("warn", "ATŠAUKTA", status, undo = false)
        putawayBatchDoneDismissed = false
    }
}

/**
 * Only the row whose dialog is open is accepted. A parsed amount above remaining goes to the
 * over-confirmation, so any amount passed to addQty is at most remaining.
 */
internal fun RackviaScreenState.confirmQuantityInput(index: Int) {
    if (qtyDialogIndex != index || index !in products.indices) return
    val qty = rackviaParseQuantity(qtyText, fractionalQuantitiesEnabled, false)
    if (qty == null || qty <= 0) { qtyError = "Įveskite teisingą kiekį"; return }
    val product = products[index]
    val remaining = try {
        if (workMode == "SUTIKRINIMAS") remainingForGroup(product) else product.gauta - product.suskaiciuota
    } catch (e: ArithmeticException) {
        qtyError = "Bendras kiekis viršija saugias ribas"
        playErrorFeedback(context)
        return
    }
    val overflow = qty > remaining
    if (overflow) {
        overConfirmIndex = index
        overConfirmQty = qty
        qtyDialogIndex = null
        return
    }
    qtyDialogIndex = null
    addQty(index, qty, allowOver = overflow)
}

/**
 * Returns false for every product.
 */
internal fun RackviaScreenState.needsLocation(product: Product): Boolean {
    // Nė vienas režimas skenuojant vietos kodo nereikalauja.
    return false
}

/**
 * True only when exactly one whole unit (RACKVIA_QUANTITY_SCALE) remains.
 */
internal fun rackviaSkipQuantityDialog(remaining: Long): Boolean =
    remaining == RACKVIA_QUANTITY_SCALE
