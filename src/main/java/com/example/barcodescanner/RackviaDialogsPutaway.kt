/*
 * Shows the confirmation and input dialogs for the putaway flow. Each one is a composable
 * extension on RackviaScreenState that appears only while its trigger field on that state is
 * non-null or true, and returns without drawing anything otherwise. Dialogs read the shared
 * products list by index and edit the state's fields directly. Their buttons reset the trigger
 * fields first and then call follow-up state methods such as continuePutawayWithIndex,
 * addPutawayQty or processPutawayLocationBarcode. Because the resets come first, anything a
 * follow-up call writes to those same fields is not overwritten afterwards.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Asks whether to go on when the scanned barcode belongs to a different row than the suggested
 * one. The two rows come from putawayMismatchSuggestedIndex and putawayMismatchScannedIndex, and
 * the flag plus both indices are always cleared together.
 */
@Composable
internal fun RackviaScreenState.PutawayMismatchDialog() {
    if (putawayMismatchDialog) {
        // getOrNull turns a missing or out-of-range index into null, so that row's block is
        // skipped instead of throwing; the dialog still shows its question.
        val suggestedProduct = putawayMismatchSuggestedIndex?.let { products.getOrNull(it) }
        val scannedProduct = putawayMismatchScannedIndex?.let { products.getOrNull(it) }
        AlertDialog(
            onDismissRequest = {
                putawayMismatchDialog = false
                putawayMismatchSuggestedIndex = null
                putawayMismatchScannedIndex = null
            },
            title = { Text("Tikėtinas kitos prekės barkodas") },
            text = {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    if (suggestedProduct != null) {
                        Text("Siūloma:")
                        Text("Prekės kodas: ${suggestedProduct.prekesNr}")
                        Text("Vieta: ${suggestedProduct.vieta}")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    if (scannedProduct != null) {
                        Text("Nuskenuota:")
                        Text("Prekės kodas: ${scannedProduct.prekesNr}")
                        Text("Vieta: ${scannedProduct.vieta}")
                        // Remaining is this single row's suskaiciuota minus padeta, with no
                        // grouping and no floor, e.g. 10 counted and 4 placed gives 6, but 4
                        // counted and 7 placed passes -3 to the formatter.
                        Text("Liko padėti: ${rackviaFormatQuantity(scannedProduct.suskaiciuota - scannedProduct.padeta)}")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Ar tęsti su nuskenuota preke?")
                }
            },
            confirmButton = {
                Button({
                    // The index is copied to a local before the fields are nulled, because the
                    // reset would otherwise lose it; the continuation runs last.
                    val scannedIndex = putawayMismatchScannedIndex
                    putawayMismatchDialog = false
                    putawayMismatchSuggestedIndex = null
                    putawayMismatchScannedIndex = null
                    // With no scanned index the confirm button only closes the dialog.
                    scannedIndex?.let { continuePutawayWithIndex(it) }
                }) { Text("TĘSTI SU NUSKENUOTA") }
            },
            dismissButton = {
                TextButton({
                    // Going back only closes the dialog and starts no continuation, the same as
                    // dismissing it from outside.
                    putawayMismatchDialog = false
                    putawayMismatchSuggestedIndex = null
                    putawayMismatchScannedIndex = null
                }) { Text("ATGAL") }
            }
        )
    }
}

/**
 * Confirms a putaway that goes past what is left to place. A positive putawayOverConfirmQty means
 * that quantity was entered over the remainder; zero means the remainder was already reached and
 * the user is only continuing. The title, body text and confirm action all branch on that value.
 */
@Composable
internal fun RackviaScreenState.PutawayOverConfirmDialog() {
    val locationIndex = putawayOverConfirmIndex ?: return
    // No dialog is drawn when the stored index no longer points at a product.
    val p = products.getOrNull(locationIndex) ?: return

    AlertDialog(
        onDismissRequest = {
            putawayOverConfirmIndex = null
            putawayOverConfirmQty = 0L
        },
        title = { Text(if (putawayOverConfirmQty > 0L) "Viršijamas dėliojimo kiekis" else "Kiekis jau pasiektas") },
        text = {
            // Totals over the whole quantity group; on overflow fall back to this row's own value.
            val suskaiciuota = try {
                // Sums every row that quantityGroup returns for p, e.g. rows with 4 and 6 counted
                // give 10. The padeta total below is built the same way.
                quantityGroup(p).fold(0L) { total, row -> rackviaAddQuantity(total, row.suskaiciuota) }
            } catch (e: ArithmeticException) {
                p.suskaiciuota
            }
            val padeta = try {
                quantityGroup(p).fold(0L) { total, row -> rackviaAddQuantity(total, row.padeta) }
            } catch (e: ArithmeticException) {
                p.padeta
            }
            val liko = (suskaiciuota - padeta).coerceAtLeast(0L)
            val virsija = (putawayOverConfirmQty - liko).coerceAtLeast(0L)
            Text(
                buildString {
                    // Both derived values are floored at zero. For example, 10 counted and 7
                    // placed leaves 3; entering 5 then exceeds by 2. With 10 placed, the remainder
                    // is 0 and the whole 5 is excess.
                    appendLine("Prekės kodas: ${p.prekesNr}")
                    appendLine("Suskaičiuota: ${rackviaFormatQuantity(suskaiciuota)}")
                    appendLine("Padėta: ${rackviaFormatQuantity(padeta)}")
                    appendLine("Liko padėti: ${rackviaFormatQuantity(liko)}")
                    // Entered and excess lines appear only for a positive quantity, matching the
                    // title chosen above.
                    if (putawayOverConfirmQty > 0L) {
                        appendLine("Įvesta: ${rackviaFormatQuantity(putawayOverConfirmQty)}")
                        appendLine("Viršijama: +${rackviaFormatQuantity(virsija)}")
                        appendLine()
                        append("Patvirtinus bus padidinta ir Suskaičiuota, ir Padėta. Gauta nesikeis. Tęsti?")
                    } else {
                        append("Kiekis jau pasiektas. Jei tęsite, bus padidinta ir Suskaičiuota, ir Padėta. Gauta nesikeis. Ar tęsti?")
                    }
                }
            )
        },
        confirmButton = {
            Button({
                // Ignores the click if putawayOverConfirmIndex has changed since this dialog was
                // composed, so a late tap is never applied to a different row.
                if (putawayOverConfirmIndex != locationIndex) return@Button
                // The quantity is read before the reset to 0, which would otherwise make every
                // confirm take the zero branch.
                val qty = putawayOverConfirmQty
                putawayOverConfirmIndex = null
                putawayOverConfirmQty = 0L
                if (qty > 0L) {
                    // Passes true in the position that PutawayQuantityDialog fills from
                    // putawayQtyAllowOver, so this call is made with that flag on.
                    addPutawayQty(locationIndex, qty, true)
                } else {
                    // With no quantity, the flow resumes for the row with allowZeroQty set, rather
                    // than adding anything.
                    continuePutawayWithIndex(locationIndex, allowOver = true)
                }
            }) { Text("TĘSTI") }
        },
        dismissButton = {
            TextButton({
                putawayOverConfirmIndex = null
                putawayOverConfirmQty = 0L
                // Only the back action also drops pendingMapChange; the confirm path leaves it
                // untouched.
                pendingMapChange = null
            }) { Text("ATGAL") }
        }
    )
}


/**
 * Collects a location code for the row at wrongLocationDialogIndex in one of three modes.
 * pendingPutawayAssign enters a code for a row without one, pendingPutawayOtherLocation enters a
 * different code, and otherwise the entry must match the row's own location. Every exit clears the
 * same four wrongLocation fields.
 */
@Composable
internal fun RackviaScreenState.WrongLocationDialog() {
    val locationIndex = wrongLocationDialogIndex ?: return
    // Plain indexing here requires wrongLocationDialogIndex to be a valid position in products
    // whenever it is set.
    val p = products[locationIndex]
    // The trimmed location is used for display, for matching, and as the value passed on when a
    // match succeeds.
    val required = p.vieta.trim()

    AlertDialog(
        onDismissRequest = {
            wrongLocationDialogIndex = null
            wrongLocationScanned = ""
            wrongLocationText = ""
            wrongLocationError = ""
            status = "Vieta nepatvirtinta"
        },
        title = { Text(
            when {
                // When both pending flags are true, the assign mode wins, in both the title and
                // the body text.
                pendingPutawayAssign -> "Priskirkite vietą"
                pendingPutawayOtherLocation -> "Kita vieta"
                else -> if (wrongLocationScanned.isBlank()) "Įveskite vietą" else "Neteisinga vieta"
            }
        ) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (pendingPutawayAssign) {
                    Text("Prekė neturi vietos. Įveskite lentynos (vietos) kodą – jis bus priskirtas prekei.")
                } else if (pendingPutawayOtherLocation) {
                    Text("CSV vieta: $required")
                    Text("Įveskite naujos vietos kodą.")
                } else {
                    Text("Reikia vietos: $required")
                    if (wrongLocationScanned.isNotBlank()) {
                        Text("Nuskenuota: $wrongLocationScanned")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The first hint appears when text was filled in without a scan, asking the
                    // user to check it; otherwise the user is asked for the full code.
                    Text(
                        if (wrongLocationScanned.isBlank() && wrongLocationText.isNotBlank()) {
                            "Vieta įrašyta. Patikrinkite ir patvirtinkite arba įrašykite kitą."
                        } else {
                            "Įveskite visą reikiamą vietos kodą (ne tik jo pabaigą)."
                        }
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The remembered requester keeps the same focus target across recompositions of
                // the dialog.
                val dialogFocusRequester = remember { FocusRequester() }
                // Whole text is preselected so a new entry replaces it.
                var localWrongLocationText by remember(locationIndex, pendingPutawayAssign, pendingPutawayOtherLocation, wrongLocationScanned) {
                    mutableStateOf(TextFieldValue(wrongLocationText, selection = TextRange(0, wrongLocationText.length)))
                }

                // Keyed on the row index, so focus is requested once per row shown, not on every
                // recomposition.
                LaunchedEffect(locationIndex) {
                    dialogFocusRequester.requestFocus()
                }
                // Each edit mirrors the plain text into wrongLocationText, which the confirm
                // button reads, and clears any previous error.
                OutlinedTextField(
                    value = localWrongLocationText,
                    onValueChange = {
                        localWrongLocationText = it
                        wrongLocationText = it.text
                        wrongLocationError = ""
                    },
                    modifier = Modifier.focusRequester(dialogFocusRequester),
                    isError = wrongLocationError.isNotBlank(),
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                    singleLine = true
                )
                if (wrongLocationError.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(wrongLocationError, color = Color.Red)
                }
            }
        },
        confirmButton = {
            Button({
                // In the assign and other-location modes, the trimmed entry is passed on without
                // comparing it to the required location; blank text is passed on as well.
                if (pendingPutawayAssign || pendingPutawayOtherLocation) {
                    val enteredLocation = wrongLocationText.trim()
                    wrongLocationDialogIndex = null
                    wrongLocationScanned = ""
                    wrongLocationText = ""
                    wrongLocationError = ""
                    processPutawayLocationBarcode(locationIndex, enteredLocation)
                } else {
                    // On a match, the canonical required value is handed on rather than the typed
                    // text, so casing or spacing differences that locationMatches tolerates do not
                    // carry forward.
                    if (locationMatches(required, wrongLocationText)) {
                        wrongLocationDialogIndex = null
                        wrongLocationScanned = ""
                        wrongLocationText = ""
                        wrongLocationError = ""
                        processPutawayLocationBarcode(locationIndex, required)
                    } else {
                        // A mismatch keeps the dialog open with an error message and plays the
                        // error feedback.
                        wrongLocationError = "Įvesta vieta nesutampa su reikiama vieta"
                        playErrorFeedback(context)
                    }
                }
            }) { Text("PATVIRTINTI") }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both buttons close the dialog and clear the same fields; they differ only in the
                // status message. This one sets the same status as dismissing from outside.
                TextButton({
                    wrongLocationDialogIndex = null
                    wrongLocationScanned = ""
                    wrongLocationText = ""
                    wrongLocationError = ""
                    status = "Vieta nepatvirtinta"
                }) { Text("ATŠAUKTI") }
                TextButton({
                    wrongLocationDialogIndex = null
                    wrongLocationScanned = ""
                    wrongLocationText = ""
                    wrongLocationError = ""
                    status = "Nuskenuokite vietos barkodą"
                }) { Text("SKENUOTI") }
            }
        }
    )
}

/**
 * Lets the user type a location for a row that has none, or switch to scanning one. The field is
 * bound directly to the locationText string, and locationError is shown under it.
 */
@Composable
internal fun RackviaScreenState.LocationDialog() {
    val locationIndex = locationDialogIndex ?: return

    AlertDialog(
        onDismissRequest = {
            locationDialogIndex = null
            locationText = ""
            locationError = ""
            status = "Vietos priskyrimas atšauktas"
        },
        title = { Text("Prekės vieta") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Šiai prekei nepriskirta vieta. Nuskenuokite vietą arba įveskite ranka.")
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = locationText,
                    onValueChange = {
                        locationText = it
                        locationError = ""
                    },
                    isError = locationError.isNotBlank(),
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                    singleLine = true
                )
                if (locationError.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(locationError, color = Color.Red)
                }
            }
        },
        confirmButton = {
            Button({ assignLocationAndContinue(locationIndex, locationText) }) {
                // The confirm button only calls assignLocationAndContinue with the row and raw
                // text; closing the dialog and setting errors are left to that method.
                Text("PRISKYRTI IR TĘSTI")
            }
        },
        dismissButton = {
            TextButton({
                // Choosing to scan closes the dialog and records the row in scanningLocationIndex
                // before setting the status.
                locationDialogIndex = null
                locationText = ""
                locationError = ""
                scanningLocationIndex = locationIndex
                status = "Nuskenuokite vietą"
            }) { Text("SCANINTI") }
        }
    )
}

/**
 * Asks how much was put away for the row at putawayQtyDialogIndex. The entered text is kept in
 * both putawayQtyText and putawayQtyTextValue, and addPutawayQty receives the parsed amount
 * together with putawayQtyAllowOver.
 */
@Composable
internal fun RackviaScreenState.PutawayQuantityDialog() {
    val putawayQtyIndex = putawayQtyDialogIndex ?: return
    val dialogFocusRequester = remember { FocusRequester() }
    val p = products[putawayQtyIndex]
    // If the group total overflows, left is null; the dialog then shows a limit message in place
    // of the remainder and disables the confirm button.
    val left = try { totalPutawayRemaining(p) } catch (e: ArithmeticException) { null }

    AlertDialog(
        onDismissRequest = {
            putawayQtyDialogIndex = null
            putawayQtyAllowOver = false
            clearPutawayQtyInput()
            pendingPutawayIndex = null
            allowOverPutawayLocationIndex = null
            scannerVisible = false
            scanStarted = false
            clearActionUndo()
            status = "Dėliojimo veiksmas atšauktas"
        },
        title = { Text("Kiek padėta į vietą?") },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text("Prekės NR: ${p.prekesNr}")
                Text("Vieta: ${p.vieta}")
                Text("Kiek padėta į vietą?")
                Text(if (left == null) "Kiekių suma viršija saugias ribas" else "Liko dėti: ${rackviaFormatQuantity(left)}")
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = putawayQtyTextValue,
                    onValueChange = {
                        putawayQtyText = it.text
                        putawayQtyTextValue = it
                        putawayQtyError = ""
                    },
                    modifier = Modifier.focusRequester(dialogFocusRequester),
                    isError = putawayQtyError.isNotBlank(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // Receives the same focus requester as the text field, together with the row
                // index.
                RackviaAutoFocusKeyboard(dialogFocusRequester, putawayQtyIndex)
                if (putawayQtyError.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(putawayQtyError, color = Color.Red)
                }
            }
        },
        confirmButton = {
            Button({
                // Parsing follows fractionalQuantitiesEnabled, and the result is a Long. Text that
                // does not parse, zero, or a negative value shows the error and keeps the dialog
                // open.
                val quantity = rackviaParseQuantity(putawayQtyText, fractionalQuantitiesEnabled, false)
                if (quantity != null && quantity > 0L) {
                    // On success the dialog does not clear its own fields; addPutawayQty is handed
                    // the row and amount.
                    addPutawayQty(putawayQtyIndex, quantity, putawayQtyAllowOver)
                } else {
                    putawayQtyError = "Įveskite teisingą kiekį"
                    playErrorFeedback(context)
                }
            }, enabled = left != null) { Text("SUSKAIČIUOTA") }
        },
        dismissButton = {
            TextButton({
                // Cancel performs exactly the same resets as onDismissRequest above, so the two
                // lists must be kept identical.
                putawayQtyDialogIndex = null
                putawayQtyAllowOver = false
                clearPutawayQtyInput()
                pendingPutawayIndex = null
                allowOverPutawayLocationIndex = null
                scannerVisible = false
                scanStarted = false
                clearActionUndo()
                status = "Dėliojimo veiksmas atšauktas"
            }) { Text("ATŠAUKTI") }
        }
    )
}

/**
 * Confirms moving the pending putaway row to the location held in otherLocationConfirm. The row
 * comes from pendingPutawayIndex, and its current location is shown beside the new one.
 */
@Composable
internal fun RackviaScreenState.OtherLocationConfirmDialog() {
    val newLocation = otherLocationConfirm ?: return

    val index = pendingPutawayIndex
    // Shows an empty original location when there is no pending index or it points past the list.
    val originalLocation = index?.let { products.getOrNull(it)?.vieta }.orEmpty()

    AlertDialog(
        onDismissRequest = { otherLocationConfirm = null },
        title = { Text("Kita vieta?") },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("CSV vieta: $originalLocation")
                Text("Nauja vieta: $newLocation", fontWeight = FontWeight.Bold)
                Text("Prekė bus padėta į naują vietą. Pradinė vieta išsaugoma ir bus matoma BAIGTI suvestinėje.")
            }
        },
        confirmButton = {
            Button({
                otherLocationConfirm = null
                // The index is checked again at click time because products can change while the
                // dialog is open; if it is invalid, the click only closes the dialog.
                if (index != null && products.indices.contains(index)) {
                    // The new location is applied and the other-location flag cleared before the
                    // barcode is processed, so processing sees the row already moved and outside
                    // that mode.
                    applyPutawayLocation(index, newLocation)
                    pendingPutawayOtherLocation = false
                    processPutawayLocationBarcode(index, newLocation)
                }
            }) { Text("DĖTI Į $newLocation") }
        },
        dismissButton = {
            TextButton({ otherLocationConfirm = null }) { Text("ATŠAUKTI") }
        }
    )
}

/**
 * Warns before switching modes while counted rows still wait for putaway. modeSwitchWarningRows
 * holds the rows to list and modeSwitchWarningCount holds the full total, which can be larger.
 * Staying only clears the rows, and switching calls doScannerModeSwitch without clearing them
 * here.
 */
@Composable
internal fun RackviaScreenState.ModeSwitchWarningDialog() {
    val warningRows = modeSwitchWarningRows ?: return

    AlertDialog(
        onDismissRequest = { modeSwitchWarningRows = null },
        title = { Text("Nepadėtos eilutės") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Suskaičiuotų, bet dar nepadėtų eilučių: $modeSwitchWarningCount. Perjungus į SUTIKRINIMĄ jos liks laukti DĖLIOJIME.")
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFBEAE9), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    warningRows.forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Falls back to the barcode when the row has a blank product number.
                            Text(
                                text = row.prekesNr.ifBlank { row.barkodas },
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.Bold
                            )
                            // Rows without a location show a placeholder instead of vieta, and the
                            // remainder comes from putawayRemaining for that single row.
                            Text((if (productHasLocation(row)) row.vieta else "be vietos") + " · liko " + rackviaFormatQuantity(putawayRemaining(row)))
                        }
                    }
                    // Any rows beyond the listed ones are summarised as a count, e.g. a total of
                    // 12 with 10 listed shows 2 more.
                    if (modeSwitchWarningCount > warningRows.size) {
                        Text("… ir dar ${modeSwitchWarningCount - warningRows.size}")
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { modeSwitchWarningRows = null },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E5AA8))
            ) { Text("LIKTI DĖLIOJIME") }
        },
        dismissButton = {
            TextButton({ doScannerModeSwitch("SUTIKRINIMAS") }) { Text("PERJUNGTI") }
        }
    )
}
