/*
 * Extension functions on RackviaScreenState run the putaway flow. A scanned product barcode is
 * resolved, checked against the suggested next row, optionally confirmed with a location barcode,
 * and then a quantity is added to padeta, either on one row or spread over a quantity group.
 * Remaining quantity is suskaiciuota minus padeta, summed with rackviaAddQuantity, and every
 * caller turns its ArithmeticException into an error status. The steps hand off through shared
 * state: pendingPutawayIndex, pendingPutawayAssign, pendingPutawayOtherLocation,
 * allowOverPutawayLocationIndex, putawayQtyDialogIndex, putawayOverConfirmIndex and
 * putawayLocationOriginals. Suggestions and counts read localDb when dbHasProducts() is true and
 * the in-memory products list otherwise.
 */
package com.example.barcodescanner

/**
 * Clamped at zero, so an over-placed row adds nothing to group totals; for example, suskaiciuota 5
 * and padeta 7 gives 0, not -2.
 */
internal fun RackviaScreenState.putawayRemaining(product: Product): Long =
    (product.suskaiciuota - product.padeta).let { if (it < 0L) 0L else it }

internal fun RackviaScreenState.totalPutawayRemaining(product: Product): Long {
    // Callers wrap this in a catch for ArithmeticException, so a sum too large for
    // rackviaAddQuantity stops the flow with an error status instead of producing a wrapped total.
    var sum = 0L
    for (p in quantityGroup(product)) {
        sum = rackviaAddQuantity(sum, putawayRemaining(p))
    }
    return sum
}

internal fun RackviaScreenState.addPutawayQty(
    index: Int,
    qty: Long,
    allowOver: Boolean = false,
    automaticUnit: Boolean = false
) {
    // An out-of-range index is ignored silently, with no status and no feedback.
    if (index !in products.indices) return
    val product = products[index]
    val group = quantityGroup(product)
    // Group path. Only rows with suskaiciuota above zero take part. If no row qualifies, nothing
    // changes and the return at the end of the branch is reached without any feedback.
    if (group.size > 1) {
        val active = group.filter { it.suskaiciuota > 0L }
        if (active.isNotEmpty()) {
            val totalRemaining = try { active.fold(0L) { acc, p -> rackviaAddQuantity(acc, putawayRemaining(p)) } } catch (e: ArithmeticException) {
                putawayQtyError = "Bendras kiekis viršija saugias ribas"
                playErrorFeedback(context)
                return
            }
            if (qty <= 0L) {
                putawayQtyError = "Kiekis turi būti didesnis už nulį"
                playErrorFeedback(context)
                return
            }
            // Going over the group's remaining total without allowOver changes nothing. It records
            // the index and qty for the over-confirmation state and closes the quantity dialog.
            if (!allowOver && qty > totalRemaining) {
                putawayOverConfirmIndex = index
                putawayOverConfirmQty = qty
                putawayQtyDialogIndex = null
                return
            }
            // In automaticUnit mode the split comes from each row's gauta and qty is not passed
            // in. Otherwise qty is spread over the (suskaiciuota, padeta) pairs. The returned list
            // is matched to active by position in the zip below, and null means no split was
            // possible.
            val additions = if (automaticUnit) {
                rackviaAutomaticUnitDistribution(active.map { it.suskaiciuota to it.padeta }, active.map { it.gauta })
            } else {
                rackviaDistributeQuantity(active.map { it.suskaiciuota to it.padeta }, qty, allowOver)
            }
            if (additions == null) {
                putawayQtyError = "Nepavyko paskirstyti padėto kiekio"
                playErrorFeedback(context)
                return
            }
            // rawBefore is the group's counted total and rawAfter is the placed total plus qty.
            // For example, rows counted 4 and 6, placed 1 and 0, with qty 5 give rawBefore 10 and
            // rawAfter 6. rawAfter uses qty even in automaticUnit mode.
            val rawBefore: Long
            val rawAfter: Long
            try {
                rawBefore = active.fold(0L) { acc, p -> rackviaAddQuantity(acc, p.suskaiciuota) }
                rawAfter = rackviaAddQuantity(active.fold(0L) { acc, p -> rackviaAddQuantity(acc, p.padeta) }, qty)
            } catch (e: ArithmeticException) {
                putawayQtyError = "Bendras kiekis viršija saugias ribas"
                playErrorFeedback(context)
                return
            }
            // Only rows that receive a positive addition change. With allowOver, suskaiciuota is
            // raised to the new padeta when padeta passes it. For example, counted 4, placed 3 and
            // add 3 gives padeta 6 and suskaiciuota 6. Without allowOver the count stays 4.
            val activeChanges = active.zip(additions).filter { it.second > 0L }.map { (p, add) ->
                val paid = rackviaAddQuantity(p.padeta, add)
                val maxPaid = if (allowOver) maxOf(p.suskaiciuota, paid) else p.suskaiciuota
                p to p.copy(padeta = paid, suskaiciuota = maxPaid)
            }
            // True when at least one row's count was raised; the summary then shows the count as
            // raised from rawBefore to maxCounted.
            val overByAny = activeChanges.any { (old, updated) -> updated.suskaiciuota > old.suskaiciuota }
            // Counted total after the changes, taking the updated value for rows whose dbId
            // matches a change. If the sum overflows, the earlier rawBefore is used instead.
            val maxCounted = try {
                active.fold(0L) { acc, old ->
                    val updated = activeChanges.firstOrNull { it.first.dbId == old.dbId }?.second
                    rackviaAddQuantity(acc, updated?.suskaiciuota ?: old.suskaiciuota)
                }
            } catch (e: ArithmeticException) { rawBefore }
            // This check comes after the totals because activeChanges is empty only when every
            // addition was zero.
            if (activeChanges.isEmpty()) {
                putawayQtyError = "Nėra kiekio, kurį galima padėti"
                playErrorFeedback(context)
                return
            }
            // All changed rows are saved as one batch of (before, after) pairs under a single undo
            // label. The before row comes from putawayLocationOriginals when applyPutawayLocation
            // moved it, so undo also restores the old location. The originals are cleared only
            // once the save succeeds.
            try {
                localDb.saveCountBatch(
                    activeChanges.map { (old, new) ->
                        val oldOriginal = putawayLocationOriginals[old.dbId] ?: old
                        oldOriginal.toDbProduct(workMode) to new.toDbProduct(workMode)
                    },
                    "Atšaukti paskirstytą dėliojimą: ${product.prekesNr}",
                    mapChange = pendingMapChangeFor(product)
                )
                putawayLocationOriginals.clear()
            } catch (e: Exception) {
                putawayQtyError = "Dėliojimo išsaugojimo klaida: ${e.message ?: "nežinoma"}"
                status = putawayQtyError
                playErrorFeedback(context)
                return
            }
            // The in-memory list is updated only after the database write. Changed rows that
            // findLocalIndex cannot locate (-1) are not updated in memory.
            activeChanges.forEach { (_, updated) ->
                val target = findLocalIndex(updated)
                if (target != -1) products[target] = updated
            }
            pendingPutawayIndex = null
            putawayQtyDialogIndex = null
            putawayQtyAllowOver = false
            clearPutawayQtyInput()
            // Unlike the single-row path, no in-memory undo is recorded here. The action undo is
            // cleared and dbUndoAvailable is set, so this batch is undone through the database
            // batch.
            clearActionUndo()
            undoProduct = null
            undoIndex = null
            dbUndoAvailable = true
            // The summary shows the product number and location of the last changed row only,
            // while the quantities are group totals.
            val last = activeChanges.last().second
            status = "Padėta ${rackviaFormatQuantity(qty)} per ${activeChanges.size} eilutę (-es)"
            lastProductNr = last.prekesNr
            lastLocation = last.vieta
            // Surplus is placed minus counted, floored at zero. For example, a counted total of 10
            // with 12 placed gives 2, which adds the surplus lines to the text.
            val surplus = (rawAfter - maxCounted).coerceAtLeast(0L)
            scanConfirmTitle = rackviaPutawayStatus(maxCounted, rawAfter)
            scanConfirmText = buildString {
                append("Prekės NR: ${last.prekesNr}\nVieta: ${last.vieta}\n")
                append("Padėta dabar: ${rackviaFormatQuantity(qty)}\n")
                if (overByAny) append("Suskaičiuota padidinta: ${rackviaFormatQuantity(rawBefore)} → ${rackviaFormatQuantity(maxCounted)}\n") else append("Suskaičiuota: ${rackviaFormatQuantity(maxCounted)}\n")
                append("Padėta iš viso: ${rackviaFormatQuantity(rawAfter)}\n")
                if (surplus > 0L) append("Perteklius: +${rackviaFormatQuantity(surplus)}\nBūsena: PADĖTA PER DAUG")
                else append("Dėti liko: ${rackviaFormatQuantity((maxCounted - rawAfter).coerceAtLeast(0L))}")
            }
            // The banner is "ok" only when rackviaPutawayStatus returned exactly "PADĖTA",
            // otherwise "warn". Its suffix shows the surplus first, then a raised count, then any
            // remaining amount.
            if (scannerVisible) {
                val remainingAfter = (maxCounted - rawAfter).coerceAtLeast(0L)
                showScanBanner(
                    if (scanConfirmTitle == "PADĖTA") "ok" else "warn",
                    scanConfirmTitle,
                    "${last.prekesNr} → ${last.vieta} · ${rackviaFormatQuantity(qty)}" +
                        (if (surplus > 0L) " · perteklius +${rackviaFormatQuantity(surplus)}" else if (overByAny) " · suskaičiuota ${rackviaFormatQuantity(maxCounted)}" else if (remainingAfter > 0L) " · liko ${rackviaFormatQuantity(remainingAfter)}" else ""),
                    true
                )
                putawayBatchDoneDismissed = false
            } else showScanConfirmDialog = true
            saveState()
            // A placement over the group's remaining total still gives error feedback, even though
            // it was allowed and saved.
            if (qty > totalRemaining) playErrorFeedback(context) else playSuccessFeedback(context)
        }
        return
    }
    // Single-row path: only this row's own remaining amount applies.
    val remaining = putawayRemaining(product)
    if (qty <= 0L) {
        putawayQtyError = "Įveskite kiekį, didesnį už 0"
        playErrorFeedback(context)
        return
    }
    if (!allowOver && qty > remaining) {
        putawayOverConfirmIndex = index
        putawayOverConfirmQty = qty
        putawayQtyDialogIndex = null
        return
    }
    // Overflow of padeta plus qty is checked before any state or undo is touched.
    if (rackviaWouldOverflowQuantity(product.padeta, qty)) {
        putawayQtyError = "Kiekis viršija leidžiamą ribą"
        status = putawayQtyError
        playErrorFeedback(context)
        return
    }
    // Undo captures the row as it was before any location change made by applyPutawayLocation. The
    // originals map is cleared because this undo now covers that change.
    val original = putawayLocationOriginals[product.dbId] ?: product
    rememberUndo(index, original, "Atšaukti dėliojimą: ${product.prekesNr}")
    putawayLocationOriginals.clear()
    val rawBefore = product.suskaiciuota
    val rawAfter = rackviaAddQuantity(product.padeta, qty)
    // With allowOver the count rises to the new placed total when that is higher. For example,
    // counted 3, placed 2 and qty 4 give padeta 6 and suskaiciuota 6, with overWarning true.
    val effectiveCounted = if (allowOver) maxOf(product.suskaiciuota, rawAfter) else product.suskaiciuota
    val changedProduct = product.copy(suskaiciuota = effectiveCounted, padeta = rawAfter)
    val overWarning = changedProduct.suskaiciuota > product.suskaiciuota
    setProduct(index, changedProduct)
    pendingPutawayIndex = null
    putawayQtyDialogIndex = null
    putawayQtyAllowOver = false
    clearPutawayQtyInput()
    lastProductNr = changedProduct.prekesNr
    lastLocation = changedProduct.vieta
    val remainingAfter = putawayRemaining(changedProduct)
    status = "Padėta: ${rackviaFormatQuantity(qty)}"
    // Positive only when padeta ends above suskaiciuota, which happens when the count was not
    // raised.
    val surplus = (changedProduct.padeta - changedProduct.suskaiciuota).coerceAtLeast(0L)
    scanConfirmTitle = rackviaPutawayStatus(changedProduct.suskaiciuota, changedProduct.padeta)
    scanConfirmText = buildString {
        append("Prekės NR: ${changedProduct.prekesNr}\nVieta: ${changedProduct.vieta}\n")
        append("Padėta dabar: ${rackviaFormatQuantity(qty)}\n")
        if (overWarning) append("Suskaičiuota padidinta: ${rackviaFormatQuantity(rawBefore)} → ${rackviaFormatQuantity(changedProduct.suskaiciuota)}\n")
        else append("Suskaičiuota: ${rackviaFormatQuantity(changedProduct.suskaiciuota)}\n")
        append("Padėta iš viso: ${rackviaFormatQuantity(changedProduct.padeta)}\n")
        if (surplus > 0L) append("Perteklius: +${rackviaFormatQuantity(surplus)}\nBūsena: PADĖTA PER DAUG")
        else append("Dėti liko: ${rackviaFormatQuantity(remainingAfter)}")
    }
    if (scannerVisible) {
        showScanBanner(
            if (scanConfirmTitle == "PADĖTA") "ok" else "warn",
            scanConfirmTitle,
            "${changedProduct.prekesNr} → ${changedProduct.vieta} · ${rackviaFormatQuantity(qty)}" +
                (if (surplus > 0L) " · perteklius +${rackviaFormatQuantity(surplus)}" else if (remainingAfter > 0L) " · liko ${rackviaFormatQuantity(remainingAfter)}" else ""),
            true
        )
        putawayBatchDoneDismissed = false
    } else showScanConfirmDialog = true
    // The order is feedback, then saveState, then commitActionUndo with the row as read at the
    // start of this call.
    playSuccessFeedback(context)
    saveState()
    commitActionUndo(index, product, "Atšaukti dėliojimą: ${product.prekesNr}")
}

/**
 * Chooses how the quantity is entered once the location step is done, using the group's total
 * remaining amount.
 */
internal fun RackviaScreenState.dispatchPutawayQuantity(index: Int) {
    if (index !in products.indices) return
    val product = products[index]
    val remaining = try { totalPutawayRemaining(product) } catch (e: ArithmeticException) {
        status = "Bendras dėliojimo kiekis viršija saugias ribas"
        putawayQtyError = status
        playErrorFeedback(context)
        return
    }
    // With nothing left, this sets the same over-confirmation state as askAllowOverPutaway, with
    // qty 0.
    if (remaining <= 0L) {
        putawayOverConfirmQty = 0L
        putawayOverConfirmIndex = index
        return
    }
    // Outside quantityMode, when canAddAutomaticUnit allows it, one RACKVIA_QUANTITY_SCALE is
    // added with the automatic-unit split.
    if (!quantityMode && canAddAutomaticUnit(product, true)) {
        addPutawayQty(index, RACKVIA_QUANTITY_SCALE, automaticUnit = true)
        return
    }
    // rackviaSkipQuantityDialog decides from the remaining amount whether to add one
    // RACKVIA_QUANTITY_SCALE directly. Otherwise the dialog opens prefilled with the remaining
    // amount.
    if (rackviaSkipQuantityDialog(remaining)) {
        addPutawayQty(index, RACKVIA_QUANTITY_SCALE)
    } else {
        putawayQtyDialogIndex = index
        setPutawayQtyInput(rackviaFormatQuantity(remaining))
    }
}

internal fun RackviaScreenState.enterPutawayProduct(index: Int) {
    putawayQtyAllowOver = false
    // Callers must pass a valid index, because products[index] is read here without the range
    // check used by the other entry points.
    val product = products[index]
    // Prekei be vietos pirmiausia reikia priskirti vietą.
    if (needsLocation(product)) {
        locationDialogIndex = index
        locationText = ""
        locationError = ""
        status = "Nepriskirta vieta"
        playErrorFeedback(context)
        return
    }
    // The group total is computed before the automatic-zone check, so an overflow stops even
    // automatic placement.
    val remaining = try { totalPutawayRemaining(product) } catch (e: ArithmeticException) {
        status = "Bendras dėliojimo kiekis viršija saugias ribas"; playErrorFeedback(context); return
    }
    // Automatic zones set padeta equal to suskaiciuota in one step and skip both the location scan
    // and the quantity dialog. This test uses the row's own remaining amount, not the group total.
    if (shouldAutoPutawayProduct(product) && putawayRemaining(product) > 0L) {
        rememberUndo(index, product, "Atšaukti automatinį padėjimą: ${product.prekesNr}")
        val changedProduct = product.copy(padeta = product.suskaiciuota)
        setProduct(index, changedProduct)
        pendingPutawayIndex = null
        putawayQtyDialogIndex = null
        clearPutawayQtyInput()
        lastProductNr = changedProduct.prekesNr
        lastLocation = changedProduct.vieta
        status = "Automatinė zona: padėta automatiškai"
        scanConfirmTitle = "AUTOMATINĖ ZONA"
        scanConfirmText = "Prekės NR: ${changedProduct.prekesNr}\nVieta: ${changedProduct.vieta}\nSuskaičiuota: ${rackviaFormatQuantity(changedProduct.suskaiciuota)}\nPadėta: ${rackviaFormatQuantity(changedProduct.padeta)}"
        if (scannerVisible) { showScanBanner("ok", "AUTOMATINĖ ZONA", "${changedProduct.prekesNr} → ${changedProduct.vieta} · padėta automatiškai", true); putawayBatchDoneDismissed = false }
        else if (okAfterScan) showScanConfirmDialog = true
        playSuccessFeedback(context)
        saveState()
        commitActionUndo(index, product, "Atšaukti automatinį padėjimą: ${product.prekesNr}")
        return
    }
    // The group is already fully placed. This is only an informational result with error feedback;
    // the over-confirmation is offered earlier by continuePutawayWithIndex.
    if (remaining <= 0L) {
        pendingPutawayIndex = null
        lastProductNr = product.prekesNr
        lastLocation = product.vieta
        status = "Ši prekė jau padėta"
        scanConfirmTitle = "VISKAS PADĖTA"
        scanConfirmText = "Prekės NR: ${product.prekesNr}\nVieta: ${product.vieta}\nSuskaičiuota: ${rackviaFormatQuantity(product.suskaiciuota)}\nPadėta: ${rackviaFormatQuantity(product.padeta)}"
        if (okAfterScan) showScanConfirmDialog = true
        playErrorFeedback(context)
        return
    }
    lastProductNr = product.prekesNr
    lastLocation = product.vieta
    // Prekė neturi savos vietos ->
    // nuskenuojama BET KOKIA lentyna/vieta, o ta vieta jai priskiriama.
    val assignFree = !productHasLocation(product)
    pendingPutawayAssign = assignFree
    pendingPutawayOtherLocation = false
    // Vietos patikrinimas išjungtas -> vietos barkodo
    // nereikia: pereinama tiesiai į kiekio įvedimą.
    if (!assignFree && !checkPutawayLocation) {
        pendingPutawayIndex = null
        status = "Dėliojimas be vietos tikrinimo"
        dispatchPutawayQuantity(index)
        return
    }
    // Records which row the next location scan belongs to; processPutawayLocationBarcode receives
    // it as index.
    pendingPutawayIndex = index
    status = if (assignFree) "Priskirkite vietą: nuskenuokite lentynos barkodą" else "Nuskenuokite vietos barkodą"
    scanConfirmTitle = if (assignFree) "PRISKIRKITE VIETĄ" else "DĖLIOJIMAS"
    scanConfirmText = if (assignFree)
        "Prekės NR: ${product.prekesNr}\nPrekė neturi vietos.\nDėti: ${rackviaFormatQuantity(remaining)}\n\nPadėkite prekę ir nuskenuokite lentynos (vietos) barkodą – ši vieta bus priskirta prekei."
    else
        "Prekės NR: ${product.prekesNr}\nVieta: ${product.vieta}\nDėti: ${rackviaFormatQuantity(remaining)}\n\nPadėkite prekę į vietą ir nuskenuokite vietos barkodą."
    if (scannerVisible) clearScanBanner()
    else if (okAfterScan) showScanConfirmDialog = true
    playSuccessFeedback(context)
}

internal fun RackviaScreenState.productHasLocation(product: Product): Boolean =
    product.vieta.isNotBlank() && product.vieta.trim() != "0"

internal fun RackviaScreenState.jobHasAnyLocation(): Boolean {
    return if (dbHasProducts()) {
        // The SQL mirrors productHasLocation. COALESCE treats NULL as empty, and TRIM allows " 0 "
        // to match '0'.
        localDb.countProductsWhere("TRIM(COALESCE(vieta, '')) NOT IN ('', '0')") > 0
    } else {
        products.any { productHasLocation(it) }
    }
}

internal fun RackviaScreenState.putawayUnavailable(): Boolean =
    !warehouseHasLocations && !jobHasAnyLocation()

// Dėliojimo režimas siūlomas tik tada, kai jis turi prasmę.
internal fun RackviaScreenState.putawayModeOffered(leftToPlace: Int = putawayLeftCount()): Boolean =
    rackviaPutawayModeOffered(
        putawayUnavailable = putawayUnavailable(),
        inPutaway = workMode == "DĖLIOJIMAS",
        leftToPlace = leftToPlace
    )

// Ar nuskenuotas kodas yra ŠIOS užduoties prekės kodas (ne lentynos vieta).
// Naudojama įspėti, kad be vietos reikia nuskenuoti LENTYNĄ, ne prekę.
internal fun RackviaScreenState.isProductBarcode(value: String): Boolean {
    val b = value.trim()
    if (b.isEmpty()) return false
    // A code counts as a product code when it matches direct products or the barcode map. Such
    // codes are refused as location codes.
    return directProductsForBarcode(b).isNotEmpty() || getBarcodeMap(b) != null
}

// Ar galima rinktis kitą vietą? Reikia, kad prekė turėtų vietą
// ir visoje jos grupėje dar nebūtų nieko padėta.
internal fun RackviaScreenState.canUseOtherLocation(index: Int): Boolean {
    // Choosing another location is refused while an over-placement location scan is pending for
    // any row.
    if (index !in products.indices || allowOverPutawayLocationIndex != null) return false
    val product = products[index]
    if (!productHasLocation(product)) return false
    // The product is added to its group explicitly. Every row must have padeta exactly 0; a single
    // placed unit anywhere blocks a change of location.
    return (quantityGroup(product) + product).all { it.padeta == 0L }
}

// Nauja vieta prekei ir jos grupės eilutėms toje pačioje vietoje;
// originalios eilutės įsimenamos atšaukimui.
internal fun RackviaScreenState.applyPutawayLocation(index: Int, newLocation: String) {
    if (index !in products.indices) return
    val product = products[index]
    val oldLoc = product.vieta.trim()
    // Duplicates are removed by dbId when it is positive, otherwise by barcode, product number and
    // location, so the product appears once even if quantityGroup already includes it.
    val group = (listOf(product) + quantityGroup(product))
        .distinctBy { if (it.dbId > 0L) "db:${it.dbId}" else "${it.barkodas}|${it.prekesNr}|${it.vieta}" }
    // Only rows at the same trimmed old location move. An original is stored once per dbId, so
    // repeated changes keep the earliest row. Rows without a positive dbId are moved but not
    // remembered for undo.
    group.filter { it.vieta.trim() == oldLoc }.forEach { p ->
        val i = findLocalIndex(p)
        if (i in products.indices) {
            if (p.dbId > 0L && !putawayLocationOriginals.containsKey(p.dbId)) {
                putawayLocationOriginals[p.dbId] = p
            }
            setProduct(i, p.copy(vieta = newLocation))
        }
    }
    lastLocation = newLocation
    saveState()
}

internal fun RackviaScreenState.processPutawayLocationBarcode(index: Int, locationBarcode: String) {
    // Prekė be vietos: leidžiama nuskenuoti bet kurią lentyną ir priskirti ją.
    // Leidus kitą vietą: nesutampanti vieta patvirtinama atskirai.
    if (pendingPutawayAssign || pendingPutawayOtherLocation) {
        val newLoc = locationBarcode.trim()
        lastBarcode = newLoc
        // Prekės kodas vietai nepriskiriamas.
        if (newLoc.isBlank() || newLoc == "0" || isProductBarcode(newLoc)) {
            status = "Tai ne vietos barkodas"
            // Kai skeneris matomas – viršutinė juosta, kitaip dialogas.
            if (scannerVisible) {
                showScanBanner("error", "TAI NE VIETOS BARKODAS",
                    "Nuskenuota ${newLoc.ifBlank { "-" }} – nuskenuokite lentynos (vietos) barkodą")
                if (newLoc.isNotBlank()) ignoreBarcodeWhileVisible(newLoc)
            } else {
                scanConfirmTitle = "TAI NE VIETOS BARKODAS"
                scanConfirmText = "Nuskenuota: ${newLoc.ifBlank { "-" }}\n\nNuskenuokite arba įveskite lentynos (vietos) kodą."
                showScanConfirmDialog = true
            }
            playErrorFeedback(context); return
        }
        // In assign mode the new location is written and then checked by the normal match below.
        // That check reads products[index] again, so the required location is the one just
        // assigned.
        if (pendingPutawayAssign) {
            applyPutawayLocation(index, newLoc)
            pendingPutawayAssign = false
            status = "Vieta priskirta: $newLoc"
        } else {
            // In other-location mode, a scan that matches the current location ends the mode. A
            // different location is stored in otherLocationConfirm and the call returns with
            // pendingPutawayOtherLocation still set.
            val oldLoc = products[index].vieta.trim()
            if (locationMatches(oldLoc, newLoc)) {
                pendingPutawayOtherLocation = false
            } else {
                // Nuskenuota kita vieta – paklausiam, ar dėti į ją.
                otherLocationConfirm = newLoc
                if (scannerVisible) ignoreBarcodeWhileVisible(newLoc)
                return
            }
        }
    }
    val product = products[index]
    val requiredLocation = product.vieta.trim()
    val scannedLocation = locationBarcode.trim()
    lastBarcode = scannedLocation
    // On a wrong location nothing is placed. Visible-scanner mode uses a banner, otherwise the
    // wrong-location dialog fields are reset for this scan.
    if (!locationMatches(requiredLocation, scannedLocation)) {
        status = "Neteisinga vieta"
        // Matomas skeneris -> viršutinė juosta, kitaip neteisingos vietos dialogas.
        if (scannerVisible) {
            showScanBanner("error", "NE TA VIETA – NEPADĖTA", "Nuskenuota $scannedLocation, reikia $requiredLocation")
            ignoreBarcodeWhileVisible(scannedLocation)
        } else {
            wrongLocationDialogIndex = index
            wrongLocationScanned = scannedLocation
            wrongLocationText = ""
            wrongLocationError = ""
        }
        playErrorFeedback(context)
        return
    }
    if (scannerVisible) ignoreBarcodeWhileVisible(scannedLocation)
    val remaining = try { totalPutawayRemaining(product) } catch (e: ArithmeticException) {
        status = "Bendras dėliojimo kiekis viršija saugias ribas"; playErrorFeedback(context); return
    }
    // With nothing left, the call continues only when this row was approved for over-placement.
    // The approval is cleared before placing, so each approval covers one placement.
    if (remaining <= 0L) {
        // Viskas padėta: tęsiama tik tada, kai šiai eilutei leistas viršijimas.
        val otherLocationMode = allowOverPutawayLocationIndex == index
        if (!otherLocationMode) {
            pendingPutawayIndex = null
            scanConfirmTitle = "VISKAS PADĖTA"
            scanConfirmText = "Prekės NR: ${product.prekesNr}\nVieta: ${product.vieta}\nPadėta: ${rackviaFormatQuantity(product.padeta)}"
            if (okAfterScan) showScanConfirmDialog = true
            playErrorFeedback(context)
            return
        }
        allowOverPutawayLocationIndex = null
        // One RACKVIA_QUANTITY_SCALE is added with allowOver unless quantity mode or the group
        // needs manual entry. In that case the dialog opens in allow-over mode prefilled with "1".
        if (!quantityMode && !groupRequiresManualQuantity(product)) {
            addPutawayQty(index, RACKVIA_QUANTITY_SCALE, allowOver = true)
        } else {
            putawayQtyAllowOver = true
            putawayQtyDialogIndex = index
            setPutawayQtyInput("1")
        }
        return
    }
    // Normal completion goes to a direct single unit, then to dispatchPutawayQuantity outside
    // quantity mode, and otherwise to a dialog prefilled with the group's remaining amount.
    pendingPutawayIndex = null
    if (rackviaSkipQuantityDialog(remaining)) addPutawayQty(index, RACKVIA_QUANTITY_SCALE)
    else if (!quantityMode && !groupRequiresManualQuantity(product)) dispatchPutawayQuantity(index)
    else {
        putawayQtyDialogIndex = index
        putawayQtyAllowOver = false
        setPutawayQtyInput(rackviaFormatQuantity(remaining))
    }
}

/**
 * Keeps two running minima by route key: the best row overall and the best row not in
 * putawaySkippedKeys. Keys compare as strings, and on a tie the first row seen is kept.
 */
internal fun RackviaScreenState.nextPutawaySuggestionIndex(): Int {
    fun suggestionKey(product: Product): String {
        // Same key format as rackviaPutawayCandidateKey and skipCurrentPutawaySuggestion, so
        // skipped keys match the keys checked here.
        if (product.dbId > 0L) return "db:${product.dbId}"
        return listOf(
            normalizeText(product.barkodas),
            normalizeText(product.prekesNr),
            rackviaLocationKey(product.vieta)
        ).joinToString("|")
    }

    // A snapshot is taken as a hash set, because the list may be cleared further down.
    val skipped = putawaySkippedKeys.toHashSet()
    // Geriausia nepraleista eilutė.
    var freeRouteKey: String? = null
    var freeId = 0L
    var freeProduct: Product? = null
    // Geriausia eilutė, įskaitant praleistas.
    var bestRouteKey: String? = null
    var bestId = 0L
    var bestProduct: Product? = null
    val useDb = dbHasProducts()

    // The overall best is updated before the skip test, so skipped rows can still be the fallback.
    fun consider(id: Long, routeKey: String, product: Product?, key: String) {
        val currentBest = bestRouteKey
        if (currentBest == null || routeKey < currentBest) {
            bestRouteKey = routeKey
            bestId = id
            bestProduct = product
        }
        if (key in skipped) return
        val currentFree = freeRouteKey
        if (currentFree == null || routeKey < currentFree) {
            freeRouteKey = routeKey
            freeId = id
            freeProduct = product
        }
    }

    if (useDb) {
        // Database candidates are keyed only by id and hold no Product. The chosen row is loaded
        // by id after the scan.
        localDb.forEachPutawayCandidate { id, barkodas, prekesNr, vieta ->
            consider(id, cachedPutawayRouteKey(vieta, prekesNr, barkodas), null, "db:$id")
        }
    } else {
        products.forEach { product ->
            // Pilnai padėtos prekės nesiūlomos.
            if (product.suskaiciuota > product.padeta) {
                val routeKey = cachedPutawayRouteKey(product.vieta, product.prekesNr, product.barkodas)
                consider(product.dbId, routeKey, product, suggestionKey(product))
            }
        }
    }
    // With no candidates at all, the skip list is emptied and -1 is returned.
    if (bestRouteKey == null) {
        if (putawaySkippedKeys.isNotEmpty()) putawaySkippedKeys.clear()
        return -1
    }
    val hasFree = freeRouteKey != null
    // When every candidate has been skipped, the skip list is reset and the overall best is
    // returned, so skipping cycles back to the start.
    if (!hasFree && putawaySkippedKeys.isNotEmpty()) putawaySkippedKeys.clear()

    val product = if (useDb) {
        val id = if (hasFree) freeId else bestId
        // A row deleted between the scan and this lookup gives -1.
        localDb.getProductsWhere("id = ?", arrayOf(id.toString())).firstOrNull()?.toProduct()
            ?: return -1
    } else {
        (if (hasFree) freeProduct else bestProduct) ?: return -1
    }
    // The result is the position in products and can still be -1 if the row is not held locally.
    return findLocalIndex(product)
}

// Raktas, kuriuo atpažįstama dėliojimo eilutė.
internal fun rackviaPutawayCandidateKey(product: Product): String {
    // Must stay in step with suggestionKey and the key built in skipCurrentPutawaySuggestion,
    // because skipped and current keys are compared as plain strings.
    if (product.dbId > 0L) return "db:${product.dbId}"
    return listOf(
        normalizeText(product.barkodas),
        normalizeText(product.prekesNr),
        rackviaLocationKey(product.vieta),
    ).joinToString("|")
}

// Kaip siūlyme: mažiausio maršruto rakto nepraleista eilutė (be esamos),
// o jei tokios nėra – mažiausio rakto bet kuri eilutė.
internal fun <T> rackviaPickUpcomingPutaway(
    candidates: List<Triple<String, String, T?>>,
    currentKey: String?,
    skipped: Set<String>,
): T? {
    var bestFree: Triple<String, String, T?>? = null
    var bestAny: Triple<String, String, T?>? = null
    for (candidate in candidates) {
        // The current candidate is excluded from both minima. For example, with candidates a at
        // route "2", b at "1" and c at "3", current b and skipped {a}, bestAny is a and bestFree
        // is c, so c's value is returned.
        if (candidate.first == currentKey) continue
        if (bestAny == null || candidate.second < bestAny.second) {
            bestAny = candidate
        }
        if (candidate.first in skipped) continue
        if (bestFree == null || candidate.second < bestFree.second) {
            bestFree = candidate
        }
    }
    // Returns null when the list is empty or holds only the current candidate.
    return (bestFree ?: bestAny)?.third
}

internal fun RackviaScreenState.upcomingPutawayProduct(currentIndex: Int?): RackviaUpcomingPutaway? {
    // currentKey is null when no index is given or the index is out of range, so no candidate is
    // excluded.
    val currentKey = currentIndex?.let { products.getOrNull(it)?.let(::rackviaPutawayCandidateKey) }
    val candidates = mutableListOf<Triple<String, String, RackviaUpcomingPutaway?>>()
    if (dbHasProducts()) {
        localDb.forEachPutawayCandidate { id, barkodas, prekesNr, vieta ->
            candidates += Triple(
                "db:$id",
                cachedPutawayRouteKey(vieta, prekesNr, barkodas),
                RackviaUpcomingPutaway(prekesNr, barkodas, vieta)
            )
        }
    } else {
        products.forEach { product ->
            if (product.suskaiciuota > product.padeta) {
                candidates += Triple(
                    rackviaPutawayCandidateKey(product),
                    cachedPutawayRouteKey(product.vieta, product.prekesNr, product.barkodas),
                    RackviaUpcomingPutaway(product.prekesNr, product.barkodas, product.vieta)
                )
            }
        }
    }
    return rackviaPickUpcomingPutaway(candidates, currentKey, putawaySkippedKeys.toHashSet())
}

internal fun RackviaScreenState.cachedPutawayRouteKey(
    vieta: String,
    prekesNr: String,
    barkodas: String,
): String {
    // The cache is bounded by clearing it entirely once it holds more than 100,000 entries; there
    // is no per-entry eviction.
    if (putawayRouteKeyCache.size > 100_000) putawayRouteKeyCache.clear()
    // A NUL separator keeps fields from running together, so ("ab", "c") and ("a", "bc") get
    // different cache keys.
    val cacheKey = "$vieta\u0000$prekesNr\u0000$barkodas"
    return putawayRouteKeyCache.getOrPut(cacheKey) {
        rackviaJobRouteKey(jobRouteModel, vieta, prekesNr, barkodas)
    }
}

internal fun RackviaScreenState.skipCurrentPutawaySuggestion() {
    // Skips whatever row is suggested right now. The key is built in the same format as the
    // candidate keys so that nextPutawaySuggestionIndex leaves the row out from then on.
    val next = nextPutawaySuggestionIndex()
    if (next !in products.indices) {
        status = "Nėra ką praleisti"
        playErrorFeedback(context)
        return
    }

    val p = products[next]
    val key = if (p.dbId > 0L) "db:${p.dbId}" else listOf(
        normalizeText(p.barkodas), normalizeText(p.prekesNr), rackviaLocationKey(p.vieta)
    ).joinToString("|")
    // The contains check keeps the skip list free of duplicates.
    if (key !in putawaySkippedKeys) putawaySkippedKeys.add(key)
    status = "Prekė praleista. Rodoma kita prekė."
    playSuccessFeedback(context)
}

internal fun RackviaScreenState.showPutawayNotCounted(product: Product) {
    scanConfirmTitle = "NEBUVO SUTIKRINTA"
    scanConfirmText = "Ši prekė nebuvo nuskenuota sutikrinime.\n\nPrekės NR: ${product.prekesNr}\nVieta: ${product.vieta}"
    if (okAfterScan) showScanConfirmDialog = true
    status = "Prekė nebuvo sutikrinta"
    playErrorFeedback(context)
}

internal fun RackviaScreenState.askAllowOverPutaway(index: Int) {
    // qty 0 is the same over-confirmation state that dispatchPutawayQuantity sets when nothing
    // remains.
    putawayOverConfirmQty = 0L
    putawayOverConfirmIndex = index
}

internal fun RackviaScreenState.continuePutawayWithIndex(index: Int, allowOver: Boolean = false) {
    if (index !in products.indices) return
    val product = products[index]
    // At least one row in quantityGroup must have a count above zero; otherwise the row is
    // reported as not checked and nothing starts.
    val hasCountedIndex = quantityGroup(product).any { it.suskaiciuota > 0L }
    if (!hasCountedIndex) {
        showPutawayNotCounted(product)
        return
    }
    val remaining = try { totalPutawayRemaining(product) } catch (e: ArithmeticException) {
        status = "Bendras dėliojimo kiekis viršija saugias ribas"; playErrorFeedback(context); return
    }
    // A fully placed group without allowOver goes to the over-confirmation instead of the location
    // step.
    if (!allowOver && remaining <= 0L) { askAllowOverPutaway(index); return }
    // pendingMapChange is saved and put back around clearActionUndo and beginActionUndo so that a
    // pending map change survives the undo reset.
    val keepMapChange = pendingMapChange
    clearActionUndo()
    beginActionUndo(index, "Atšaukti dėliojimą: ${products[index].prekesNr}")
    pendingMapChange = keepMapChange
    // Leistas viršijimas: prekei be vietos priskiriama nuskenuota vieta,
    // kitaip (jei įjungtas tikrinimas) reikia nuskenuoti vietos barkodą.
    if (allowOver) {
        val assignFree = !productHasLocation(product)
        pendingPutawayAssign = assignFree
        pendingPutawayOtherLocation = false
        if (!assignFree && !checkPutawayLocation) {
            if (!quantityMode && !groupRequiresManualQuantity(product)) {
                addPutawayQty(index, RACKVIA_QUANTITY_SCALE, allowOver = true)
            } else {
                putawayQtyAllowOver = true
                putawayQtyDialogIndex = index
                setPutawayQtyInput("1")
            }
            return
        }
        pendingPutawayIndex = index
        // Tells processPutawayLocationBarcode to go on even though nothing remains. It also blocks
        // canUseOtherLocation until the scan completes.
        allowOverPutawayLocationIndex = index
        status = "Nuskenuokite vietos barkodą"
        scanConfirmTitle = "DĖLIOJIMAS"
        scanConfirmText = "Prekės NR: ${product.prekesNr}\nVieta: ${product.vieta}\nKiekis bus viršytas. Nuskenuokite vietos barkodą."
        if (scannerVisible) showScanBanner("warn", "KIEKIS BUS VIRŠYTAS", "Nuskenuokite vietos barkodą")
        else if (okAfterScan) showScanConfirmDialog = true
        return
    }
    enterPutawayProduct(index)
}

internal fun RackviaScreenState.handlePutawayScannedIndex(index: Int) {
    val suggested = nextPutawaySuggestionIndex()
    // The mismatch dialog appears only when a suggestion exists, the scanned row differs and it
    // still has something left. A fully placed scanned row goes on to continuePutawayWithIndex.
    if (suggested != -1 && index != suggested) {
        if (putawayRemaining(products[index]) > 0L) {
            putawayMismatchSuggestedIndex = suggested
            putawayMismatchScannedIndex = index
            putawayMismatchDialog = true
            status = "Nuskenuota ne siūloma prekė"
            playErrorFeedback(context)
            return
        }
    }

    continuePutawayWithIndex(index)
}

internal fun RackviaScreenState.processPutawayBarcode(barcode: String) {
    lastBarcode = barcode
    if (scannerVisible) ignoreBarcodeWhileVisible(barcode)
    // A null result ends the call with no further action here, while -1 means not found and opens
    // the manual search with the scanned code.
    val index = resolveScannedBarcode(barcode) ?: return
    if (index == -1) {
        status = "Barkodas nerastas"
        lastProductNr = "-"
        lastLocation = "-"
        playErrorFeedback(context)
        saveState()
        openManualSearch(barcode)
        return
    }
    handlePutawayScannedIndex(index)
}

internal fun RackviaScreenState.switchWorkMode(newMode: String): Boolean {
    val enteringPutaway = newMode == "DĖLIOJIMAS" && workMode != "DĖLIOJIMAS"
    // Entering putaway is refused when no locations exist. Leaving putaway, or staying in the same
    // mode, is never refused by this check.
    if (enteringPutaway && putawayUnavailable()) {
        // Darbe nėra vietų – dėliojimas neįjungiamas.
        status = "Šiame darbe vietų nėra – dėliojimas nereikalingas"
        playErrorFeedback(context); return false
    }

    // The database write comes first; if it fails, workMode and prefs keep the previous mode and
    // false is returned.
    val written = runCatching { localDb.writeSessionMode(newMode) }
    if (written.isFailure) {
        // Režimas lieka ankstesnis.
        status = "Nepavyko išsaugoti režimo duomenų bazėje"
        playErrorFeedback(context); return false
    }

    workMode = newMode
    prefs.edit().putString("workMode", workMode).apply()
    status = "Aktyvus režimas: $newMode"
    // Įjungus dėliojimą automatinių zonų prekės padedamos iš karto.
    if (enteringPutaway && hasAutoPutawayZonesEnabled()) {
        val auto = applySavitarnaPutawayIfNeeded()
        if (auto > 0) status = "DĖLIOJIMAS. Automatinės zonos: padėta automatiškai ($auto)"
    }
    return true
}

internal fun RackviaScreenState.putawayLeftRows(limit: Int): List<Product> {
    // All pending rows are loaded, sorted by route key and then cut to limit; take throws for a
    // negative limit.
    val rows = if (dbHasProducts()) localDb.getProductsWhere("suskaiciuota > padeta", orderBy = "id ASC").map { it.toProduct() }
    else products.filter { it.suskaiciuota > it.padeta }
    return rows
        .map { product -> product to cachedPutawayRouteKey(product.vieta, product.prekesNr, product.barkodas) }
        .sortedBy { it.second }
        .take(limit)
        .map { it.first }
}

internal fun RackviaScreenState.putawayLeftCount(): Int {
    // Uses the same suskaiciuota > padeta condition as the suggestion and list functions, so the
    // counts agree.
    return if (dbHasProducts()) localDb.countProductsWhere("suskaiciuota > padeta")
    else products.count { it.suskaiciuota > it.padeta }
}

// Eilučių, kuriose suskaičiuota mažiau nei gauta, skaičius.
internal fun RackviaScreenState.checkingLeftCount(): Int {
    return if (dbHasProducts()) {
        localDb.countProductsWhere("suskaiciuota < gauta")
    } else {
        products.count { it.suskaiciuota < it.gauta }
    }
}

/**
 * Callers must keep the SQL clause and the memory filter equivalent, because which one runs
 * depends on dbHasProducts().
 */
internal fun RackviaScreenState.countWorkRows(whereClause: String, memoryFilter: (Product) -> Boolean): Int {
    return if (dbHasProducts()) localDb.countProductsWhere(whereClause)
    else products.count(memoryFilter)
}

internal fun RackviaScreenState.totalWorkRows(): Int =
    if (dbHasProducts()) localDb.countProducts() else products.size

internal fun RackviaScreenState.countedRowsCount(): Int {
    return if (dbHasProducts()) localDb.countProductsWhere("suskaiciuota > 0")
    else products.count { it.suskaiciuota > 0L }
}

internal fun rackviaPutawayModeOffered(putawayUnavailable: Boolean, inPutaway: Boolean, leftToPlace: Int): Boolean =
    !putawayUnavailable && (inPutaway || leftToPlace > 0)
