/*
 * Draws the scanner screen over a live camera preview and sends each decoded barcode to the
 * handler for the current step. ScannerScreen reads shared RackviaScreenState fields such as
 * workMode, pendingPutawayIndex, scanningLocationIndex, products and the dialog flags. It shows
 * either a plain status column or a RackviaScanCard with buttons, which RackviaScanOverlay draws.
 * scannerCanAnalyze decides whether camera frames are analyzed, and any open dialog or busy flag
 * turns analysis off. onScannedBarcode is the camera callback. It first drops a repeated ignored
 * code, then dispatches to location assignment, putaway location handling or ordinary product
 * processing, in that order.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composes the whole scanner screen. When the scanner is hidden it composes nothing, so neither
 * the camera view nor any overlay exists. Otherwise it stacks the camera, an optional error panel,
 * and then either the simple column or the card overlay inside one Box.
 */
@Composable
fun RackviaScreenState.ScannerScreen() {
    if (!scannerVisible) return
    // Computed once per recomposition and reused to enable the camera, to show the skip button
    // and, together with isBusy, to enable the overlay.
    val canAnalyze = scannerCanAnalyze()
    // A putaway suggestion is looked up only in DĖLIOJIMAS when no product is held and no location
    // scan is running. Otherwise -1 marks "no suggestion", the same value
    // nextPutawaySuggestionIndex returns when nothing is left to place.
    val skipSuggestionIndex = if (workMode == "DĖLIOJIMAS" && pendingPutawayIndex == null && scanningLocationIndex == null) nextPutawaySuggestionIndex() else -1

    Box(modifier = Modifier.fillMaxSize()) {
        // Naujas cameraRetryKey iš naujo sukuria kameros vaizdą
        key(cameraRetryKey) {
            // The camera analyzes only while analysis is allowed and no camera error is shown. The
            // onError callback compares against the stored message, so the same error repeating
            // does not rewrite state or flood the diagnostics log.
            ContinuousScannerView(
                enabled = canAnalyze && cameraError.isBlank(),
                onBarcodeScanned = { onScannedBarcode(it) },
                onError = { message ->
                    if (cameraError != message) {
                        // The error is copied into status too, so the status line also shows it.
                        // Only a changed message reaches RackviaDiagnosticsLog.
                        cameraError = message
                        status = message
                        RackviaDiagnosticsLog.record(context, "CAMERA", message)
                    }
                }
            )
        }

        // A non-blank cameraError both disables the camera view above and shows this panel on top
        // of it.
        if (cameraError.isNotBlank()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(24.dp)
                    .background(Color(0xFFFDEEDF), RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("KAMERA NEVEIKIA", color = Color(0xFF7A3A04), fontWeight = FontWeight.Bold)
                Text(cameraError, color = Color(0xFF5C3A1A))
                // The error is cleared before the key is bumped, so the rebuilt camera view
                // composes with enabled true again.
                Button(onClick = {
                    cameraError = ""
                    cameraRetryKey += 1
                }, modifier = Modifier.fillMaxWidth()) { Text("Bandyti vėl") }
                // An empty query opens manual search as a way to keep working without the camera.
                Button(onClick = { openManualSearch("") }, modifier = Modifier.fillMaxWidth()) { Text("Ieškoti peržiūrai") }
            }
        }
        // Paprastas skenavimo vaizdas; SUTIKRINIMO ir DĖLIOJIMO režimai rodo kortelių sluoksnį
        if ((workMode != "SUTIKRINIMAS" && workMode != "DĖLIOJIMAS") || checkingProductMode || scanningLocationIndex != null || scanningInventoryZone) Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header bar for the simple layout. The title takes most of the row through weight, so
            // the optional skip button stays at the right edge.
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(8.dp), verticalAlignment = Alignment.Top) {
                // The title follows a priority order: a running location scan first, then a held
                // putaway product, then the work mode.
                Text(
                    if (scanningLocationIndex != null) "Skenuok vietą" else if (pendingPutawayIndex != null) "Skenuok vietos barkodą" else if (workMode == "DĖLIOJIMAS") "Dėliojimas" else "Skenavimas",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    modifier = Modifier.weight(1f)
                )
                // Skipping is offered only when a suggestion exists and frames are being analyzed,
                // so no skip happens while a dialog is open.
                if (skipSuggestionIndex != -1 && canAnalyze) {
                    Button(onClick = { skipCurrentPutawaySuggestion() }) { Text("Praleisti (P)") }
                }
            }
            // The weighted spacer pushes the status and last-scan lines to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "Statusas: $status",
                color = Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(8.dp)
            )
            Text(
                text = "Prekės NR: $lastProductNr | Vieta: $lastLocation",
                color = Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(8.dp)
            )
            // The simple column is reached in DĖLIOJIMAS only when checkingProductMode, a location
            // scan or scanningInventoryZone is active. The putaway hint is still shown here.
            if (workMode == "DĖLIOJIMAS") {
                // When skipSuggestionIndex is -1 because a scan is in progress, the next
                // suggestion is looked up directly. A result of -1 still means everything is
                // placed.
                val idx = if (skipSuggestionIndex != -1) skipSuggestionIndex else nextPutawaySuggestionIndex()
                Spacer(modifier = Modifier.height(8.dp))
                if (idx == -1) {
                    Text(
                        text = "DĖTI DABAR\nViskas padėta",
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth().background(Color(0xCC1B5E20)).padding(8.dp)
                    )
                } else {
                    // Remaining is counted minus placed. For example, suskaiciuota 10 and padeta 4
                    // show "Liko padėti: 6".
                    val p = products[idx]
                    Text(
                        text = "DĖTI DABAR\nVieta: ${p.vieta}\nPrekės kodas: ${p.prekesNr}\nSuskaičiuota: ${rackviaFormatQuantity(p.suskaiciuota)}\nPadėta: ${rackviaFormatQuantity(p.padeta)}\nLiko padėti: ${rackviaFormatQuantity(p.suskaiciuota - p.padeta)}",
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth().background(Color(0xCC0D47A1)).padding(8.dp)
                    )
                }
            }
        } else {
            // Undo counts as available if there is either an in-memory undo product or a
            // database-backed undo.
            val undoAvailable = undoProduct != null || dbUndoAvailable
            val pendingIndex = pendingPutawayIndex
            // Prekė jau paimta ir laukiama vietos skenavimo
            val holdingProduct = workMode == "DĖLIOJIMAS" && pendingIndex != null && pendingIndex in products.indices
            // Shared manual-search button, reused by several cards below.
            val productButton = RackviaScanButton(label = "PREKĖS NR.", onClick = { openManualSearch("") })
            var buttons: List<RackviaScanButton> = emptyList()
            var card: RackviaScanCard
            // A held product has three cards. Assigning a missing location wins over choosing
            // another location, and plain confirmation of the required location is the fallback.
            if (holdingProduct) {
                // The non-null assertion is safe here because holdingProduct already required
                // pendingIndex to be non-null.
                val index = pendingIndex!!
                val product = products[index]
                // If totalPutawayRemaining throws ArithmeticException, the card falls back to this
                // product's own putawayRemaining, so a quantity is still shown.
                val remaining = try {
                    totalPutawayRemaining(product)
                } catch (e: ArithmeticException) {
                    putawayRemaining(product)
                }
                if (pendingPutawayAssign) {
                    buttons = listOf(
                        RackviaScanButton(label = "ĮVESTI RANKA", onClick = { openManualLocationEntry() }),
                        RackviaScanButton(label = "ATŠAUKTI", onClick = { cancelPendingPutaway() })
                    )
                    // The big value falls back to the barcode when the product number is blank.
                    card = RackviaScanCard(
                        heading = "PRISKIRKITE VIETĄ · NUSKENUOKITE LENTYNĄ",
                        headingColor = 0xFF9A4A06,
                        bigLabel = "Prekė rankose",
                        bigValue = product.prekesNr.ifBlank { product.barkodas },
                        chips = listOf(
                            RackviaScanChip("Vieta", "nepriskirta"),
                            RackviaScanChip("Dėti", rackviaFormatQuantity(remaining), true)
                        )
                    )
                } else if (pendingPutawayOtherLocation) {
                    // GRĮŽTI only clears the other-location flag and the banner, so the next
                    // composition shows the normal confirmation card for the same held product.
                    buttons = listOf(
                        RackviaScanButton(label = "ĮVESTI RANKA", onClick = { openManualLocationEntry() }),
                        RackviaScanButton(label = "GRĮŽTI", onClick = {
                            pendingPutawayOtherLocation = false
                            clearScanBanner()
                        })
                    )
                    card = RackviaScanCard(
                        heading = "NUSKENUOKITE NAUJĄ VIETĄ",
                        headingColor = 0xFF9A4A06,
                        bigLabel = "CSV vieta (bus pakeista)",
                        bigValue = product.vieta,
                        chips = listOf(
                            RackviaScanChip("Prekė rankose", product.prekesNr),
                            RackviaScanChip("Dėti", rackviaFormatQuantity(remaining), true)
                        )
                    )
                } else {
                    // listOfNotNull drops KITA VIETA when canUseOtherLocation rejects this index,
                    // leaving two buttons instead of three.
                    buttons = listOfNotNull(
                        RackviaScanButton(label = "ĮVESTI RANKA", onClick = { openManualLocationEntry() }),
                        if (canUseOtherLocation(index)) RackviaScanButton(label = "KITA VIETA", onClick = {
                            pendingPutawayOtherLocation = true
                            clearScanBanner()
                        }) else null,
                        RackviaScanButton(label = "ATŠAUKTI", onClick = { cancelPendingPutaway() })
                    )
                    card = RackviaScanCard(
                        heading = "PADĖKITE PREKĘ IR NUSKENUOKITE VIETĄ",
                        headingColor = 0xFF9A4A06,
                        bigLabel = "Reikalinga vieta",
                        bigValue = product.vieta,
                        chips = listOf(
                            RackviaScanChip("Prekė rankose", product.prekesNr),
                            RackviaScanChip("Dėti", rackviaFormatQuantity(remaining), true)
                        )
                    )
                }
            } else if (workMode == "DĖLIOJIMAS") {
                // With nothing left, the first view is the batch-done card. After "LIKTI
                // DĖLIOJIME" sets putawayBatchDoneDismissed, the quieter "VISKAS PADĖTA" card is
                // shown instead.
                val leftCount = putawayLeftCount()
                if (leftCount == 0 && !putawayBatchDoneDismissed) {
                    // Zero counted rows means nothing was ever available to place. Both the button
                    // label and the card then point the user to start checking rather than
                    // continue it.
                    val countedRows = countedRowsCount()
                    val checkingLeft = checkingLeftCount()
                    buttons = listOf(
                        RackviaScanButton(
                            label = if (countedRows == 0) "EITI Į SUTIKRINIMĄ" else "TĘSTI SUTIKRINIMĄ",
                            primary = true,
                            primaryColor = 0xFF5B47A8,
                            onClick = { requestScannerModeSwitch("SUTIKRINIMAS") }
                        ),
                        RackviaScanButton(label = "LIKTI DĖLIOJIME", onClick = { putawayBatchDoneDismissed = true })
                    )
                    card = if (countedRows == 0) {
                        RackviaScanCard(
                            heading = "NĖRA KĄ DĖTI",
                            headingColor = 0xFF9A4A06,
                            message = "Nėra suskaičiuotų prekių",
                            detail = "Dėlioti galima tik suskaičiuotas prekes. Pirmiausia sutikrinkite jas SUTIKRINIMO režime."
                        )
                    } else {
                        RackviaScanCard(
                            heading = "PARTIJA IŠDĖLIOTA",
                            headingColor = 0xFF1F7A45,
                            message = "Visos suskaičiuotos prekės padėtos",
                            detail = if (checkingLeft > 0) "Darbe dar liko nesutikrintų prekių." else "Visos darbo prekės sutikrintos ir padėtos.",
                            chips = listOf(
                                RackviaScanChip("Padėta eilučių", countedRows.toString()),
                                RackviaScanChip("Liko sutikrinti", checkingLeft.toString())
                            )
                        )
                    }
                } else if (leftCount == 0) {
                    buttons = listOf(productButton)
                    card = RackviaScanCard(
                        heading = "VISKAS PADĖTA",
                        headingColor = 0xFF1F7A45,
                        message = "Nėra suskaičiuotų nepadėtų prekių",
                        detail = "Galite pereiti į SUTIKRINIMĄ viršuje."
                    )
                } else if (skipSuggestionIndex >= 0 && skipSuggestionIndex < products.size) {
                    // The bounds check above guards against a suggestion index that points past
                    // the current product list.
                    val product = products[skipSuggestionIndex]
                    buttons = listOf(
                        RackviaScanButton(label = "PRALEISTI", onClick = { skipCurrentPutawaySuggestion() }),
                        productButton
                    )
                    card = RackviaScanCard(
                        heading = "PAIMKITE IR NUSKENUOKITE PREKĘ",
                        headingColor = 0xFF1E5AA8,
                        bigLabel = "Prekės kodas",
                        bigValue = product.prekesNr.ifBlank { product.barkodas },
                        chips = listOf(
                            RackviaScanChip("Dėti į vietą", if (productHasLocation(product)) product.vieta else "priskirti"),
                            RackviaScanChip("Liko padėti", rackviaFormatQuantity(putawayRemaining(product)), true),
                            RackviaScanChip("Suskaičiuota", rackviaFormatQuantity(product.suskaiciuota))
                        )
                    )
                } else {
                    // Rows still need placing but no suggestion is active, so the card shows how
                    // many rows are left and the last scan.
                    buttons = listOf(productButton)
                    card = RackviaScanCard(
                        heading = "NUSKENUOKITE DEDAMĄ PREKĘ",
                        headingColor = 0xFF1E5AA8,
                        bigLabel = "Liko padėti eilučių",
                        bigValue = leftCount.toString(),
                        chips = listOf(
                            RackviaScanChip("Paskutinė prekė", lastProductNr.ifBlank { "—" }),
                            RackviaScanChip("Vieta", lastLocation.ifBlank { "—" })
                        )
                    )
                }
            } else {
                // Only SUTIKRINIMAS reaches this branch, because the outer condition sends every
                // other mode to the simple column.
                val lastChecked = lastCheckedIndex
                buttons = listOf(
                    productButton,
                    RackviaScanButton(label = "ATŠAUKTI PASKUTINĮ", enabled = undoAvailable, onClick = { showUndoConfirmDialog = true })
                )
                if (lastChecked != null && lastChecked in products.indices) {
                    val product = products[lastChecked]
                    // Difference is counted minus received. For example, 12 counted and 10
                    // received gives +2, "Viršyta +2" and kind error. 8 counted and 10 received
                    // gives -2, "Trūksta 2" and kind warn.
                    val diff = product.suskaiciuota - product.gauta
                    val resultText = when {
                        diff == 0L -> "Kiekis sutampa"
                        diff > 0L -> "Viršyta +" + rackviaFormatQuantity(diff)
                        else -> "Trūksta " + rackviaFormatQuantity(-diff)
                    }
                    val resultKind = when {
                        diff == 0L -> "ok"
                        diff > 0L -> "error"
                        else -> "warn"
                    }
                    card = RackviaScanCard(
                        heading = "PASKUTINĖ PREKĖ",
                        headingColor = 0xFF5B47A8,
                        bigLabel = "Prekės kodas",
                        bigValue = product.prekesNr.ifBlank { product.barkodas },
                        chips = listOf(
                            RackviaScanChip("Vieta", product.vieta.ifBlank { "—" }),
                            RackviaScanChip("Suskaičiuota", rackviaFormatQuantity(product.suskaiciuota), true),
                            RackviaScanChip("Gauta", rackviaFormatQuantity(product.gauta))
                        ),
                        statusChip = resultText,
                        statusKind = resultKind
                    )
                } else {
                    card = RackviaScanCard(
                        heading = "NUSKENUOKITE PREKĘ",
                        headingColor = 0xFF5B47A8,
                        message = "Skenuokite gautas prekes",
                        detail = "Čia matysite paskutinę suskaičiuotą prekę ir ar kiekis sutampa."
                    )
                }
            }
            // Kortelėje rodoma, kuri prekė bus dedama po dabartinės
            val nextIndex = if (holdingProduct) pendingIndex else if (skipSuggestionIndex >= 0 && skipSuggestionIndex < products.size) skipSuggestionIndex else null
            // The next-line hint is added through copy, so every putaway card built above gets it
            // without repeating the code in each branch.
            if (workMode == "DĖLIOJIMAS" && nextIndex != null) {
                val upcoming = upcomingPutawayProduct(nextIndex)
                card = card.copy(
                    nextLine = if (upcoming != null) rackviaPutawayNextLine(upcoming.prekesNr, upcoming.barkodas, upcoming.vieta) else "Toliau: daugiau nebėra"
                )
            }
            // The title follows the same priority as the held-product branches: assign first, then
            // other location, then confirmation.
            val assignTitle = if (pendingPutawayAssign) {
                "VIETOS PRISKYRIMAS"
            } else if (pendingPutawayOtherLocation) {
                "KITA VIETA"
            } else {
                "VIETOS PATVIRTINIMAS"
            }
            val undoLabel = if (workMode == "DĖLIOJIMAS") "ATŠAUKTI PADĖJIMĄ" else "ATŠAUKTI"
            // The hint explains why DĖLIOJIMAS is not offered, using putawayUnavailable to tell
            // "no locations in this job" apart from "nothing counted yet".
            val putawayHint = if (putawayUnavailable()) "Šiame darbe vietų nėra – dėliojimas nereikalingas" else "DĖLIOJIMAS atsiras, kai bus suskaičiuotų prekių"
            // Arguments are positional, so their order must match RackviaScanOverlay's parameter
            // list. The banner's undo action is shown only when an undo really exists.
            RackviaScanOverlay(
                workMode,
                holdingProduct,
                assignTitle,
                putawayModeOffered(),
                canAnalyze && !isBusy,
                { target -> requestScannerModeSwitch(target) },
                { closeScanner() },
                scanBannerKind,
                scanBannerTitle,
                scanBannerText,
                scanBannerUndo && undoAvailable,
                { showUndoConfirmDialog = true },
                undoLabel,
                card,
                buttons,
                putawayHint,
                quantityMode,
                {
                    // The mode is flipped first so saveEmployeeSettings stores the new value. If
                    // saving fails, flipping it back keeps the screen in line with the stored
                    // settings.
                    quantityMode = !quantityMode
                    // Nepavykus išsaugoti nustatymų, perjungimas atšaukiamas
                    if (!saveEmployeeSettings()) {
                        quantityMode = !quantityMode
                    }
                }
            )
        }
    }
}

/**
 * Returns whether camera frames may be turned into scans. During a location scan, only busy work
 * and the finish, reset, scan-confirm and undo-confirm dialogs block it. Otherwise every listed
 * dialog, pending index or form blocks it, so a scan cannot land behind an open prompt.
 */
fun RackviaScreenState.scannerCanAnalyze(): Boolean {
    scanningLocationIndex?.let {
        return !isBusy && !showFinishDialog && !showResetConfirmDialog
            && !showScanConfirmDialog
            && !showUndoConfirmDialog
    }
    // Each nullable index or form being non-null means its dialog is open. All of them must be
    // null, and all boolean flags false, for scanning to continue.
    return !isBusy && qtyDialogIndex == null && putawayQtyDialogIndex == null
        && locationDialogIndex == null && wrongLocationDialogIndex == null
        && reachedConfirmIndex == null && overConfirmIndex == null
        && !manualSearchDialog && !selectProductDialog
        && confirmBarcodeMapProduct == null && !duplicateBarcodeDialog
        && !putawayMismatchDialog && putawayOverConfirmIndex == null
        && !showFinishDialog && !showResetConfirmDialog && !showSettingsDialog && !showEmployeeDialog && !showScanConfirmDialog && !showUndoConfirmDialog
        && modeSwitchWarningRows == null && otherLocationConfirm == null
        && extraForm == null && !showExtraList && extraDeleteConfirmId == null
}

/**
 * Camera callback for each decoded value. It may ignore a repeat and otherwise routes the raw
 * barcode by the current step.
 */
fun RackviaScreenState.onScannedBarcode(barcode: String) {
    // Tas pats ignoruojamas kodas praleidžiamas, kol jis vėl matomas per 2,5 s
    val now = System.nanoTime() / 1_000_000L
    // The trimmed code is compared with the ignore value. Each ignored sighting refreshes
    // scanIgnoreSeenAt, so a code kept in view stays ignored until it has been out of sight for
    // the full window.
    if (scanIgnoreValue.isNotEmpty() && barcode.trim() == scanIgnoreValue && (now - scanIgnoreSeenAt) < RACKVIA_SCAN_REPEAT_IGNORE_MS) {
        scanIgnoreSeenAt = now
        return
    }
    // Any other code, or the same code seen after the window has passed, clears the ignore value,
    // so that value is not skipped on later scans.
    scanIgnoreValue = ""
    // Both indices are read into locals so the when branches get smart-cast, non-null values.
    val locationIndex = scanningLocationIndex
    val putawayIndex = pendingPutawayIndex
    // A running location scan takes priority over a held putaway product, and only when neither is
    // active is the code treated as a product scan. The barcode is passed on untrimmed.
    when {
        locationIndex != null -> assignLocationAndContinue(locationIndex, barcode)
        putawayIndex != null -> processPutawayLocationBarcode(putawayIndex, barcode)
        else -> processBarcode(barcode)
    }
}
