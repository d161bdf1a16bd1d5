/*
 * Compose dialogs for the Rackvia screen, each written as a composable that reads its own flag or
 * nullable index on RackviaScreenState and draws nothing while that value is unset. The screen
 * opens a dialog by setting the value and closes it by clearing it, so every button handler writes
 * back to the same shared state object and then calls a state method such as addQty,
 * confirmMapCorrection or confirmManualBarcodeMap. Several dialogs hand off to one another by
 * clearing their own value and setting the next one. Manual search leads to product selection and
 * then to barcode-map confirmation. The reached-quantity and over-quantity dialogs can reopen the
 * quantity dialog. Choosing among duplicate barcodes continues through confirmChosenBarcode.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown only while pendingMapCorrectionIndex is set and points at an existing row of products. It
 * offers to remap the pending barcode to that row, or to go on with the row and leave the map as
 * it is.
 */
@Composable
fun RackviaScreenState.MapCorrectionDialog() {
    val state = this
    // getOrNull returns null for an out-of-range index, so a stale index hides the dialog without
    // clearing pendingMapCorrectionIndex.
    val indexMapCorr = state.pendingMapCorrectionIndex ?: return
    val pickMap = state.products.getOrNull(indexMapCorr) ?: return
    // The confirm button clears nothing here itself, so the dialog stays on screen as long as
    // pendingMapCorrectionIndex stays set after confirmMapCorrection returns.
    AlertDialog(
        onDismissRequest = {
            state.pendingMapCorrectionIndex = null
            state.pendingMapCorrectionBarcode = ""
            state.status = "Barkodo pasirinkimas atšauktas"
        },
        title = { Text("Korektuoti BarcodeMap") },
        text = {
            val barMap = state.pendingMapCorrectionBarcode
            Text(
                "Barkodas: $barMap\n" +
                    "Dabar BarcodeMap: ${state.getBarcodeMap(barMap) ?: ""}\n" +
                    "Pasirinkta prekė: ${pickMap.prekesNr}\n\n" +
                    "Ar išsaugoti naują susiejimą? CSV eilutės nebus keičiamos.",
            )
        },
        confirmButton = {
            Button(onClick = {
                state.confirmMapCorrection(indexMapCorr, pickMap)
            }) {
                Text("Taip, koreguoti automatą")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                // Only continue if this correction is still the pending one
                if (state.pendingMapCorrectionIndex == indexMapCorr) {
                    // Both pending fields are cleared before continueAfterBarcodeChoice runs, so a
                    // new correction that call may set up is not wiped out afterwards.
                    state.pendingMapCorrectionIndex = null
                    state.pendingMapCorrectionBarcode = ""
                    state.continueAfterBarcodeChoice(indexMapCorr)
                }
            }) {
                Text("Ne")
            }
        },
    )
}

/**
 * Has no confirm button: the dialog ends only when a card is tapped or it is dismissed. Dismissing
 * through the button or from outside resets the same three fields and sets the same status.
 */
@Composable
fun RackviaScreenState.DuplicateBarcodeDialog() {
    val state = this
    if (!state.duplicateBarcodeDialog) return

    AlertDialog(
        onDismissRequest = {
            state.duplicateBarcodeDialog = false
            state.duplicateBarcodeValue = ""
            state.duplicateBarcodeChoices = emptyList()
            state.status = "Pasirinkimas atšauktas"
        },
        title = { Text("Pasirinkite produktą") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Barkodas ${state.duplicateBarcodeValue}: pasirinkite teisingą prekę ir vietą.")
                // The current map entry for the barcode is printed only when getBarcodeMap returns
                // a non-blank value; null and blank both hide the line.
                val currentMapLabel = state.getBarcodeMap(state.duplicateBarcodeValue)
                if (!currentMapLabel.isNullOrBlank()) {
                    Text("Dabartinis BarcodeMap susiejimas: $currentMapLabel")
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The 350 dp height cap makes a long choice list scroll inside the dialog instead
                // of pushing the dismiss button off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                    // Each card stands for one candidate Product, and a tap on it hands that
                    // Product to chooseDuplicateOption.
                    items(state.duplicateBarcodeChoices) { option ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF3FF)),
                            onClick = { state.chooseDuplicateOption(option) },
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Text("${option.prekesNr} - ${option.pavadinimas}")
                                Text("Vieta: ${option.vieta}")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = {
                    state.duplicateBarcodeDialog = false
                    state.duplicateBarcodeValue = ""
                    state.duplicateBarcodeChoices = emptyList()
                    state.status = "Pasirinkimas atšauktas"
                },
            ) { Text("Atmesti") }
        },
    )
}

/**
 * A tapped choice closes the dialog and goes on with that row for the scanned barcode;
 * confirmChosenBarcode asks for a BarcodeMap correction first when the map points elsewhere.
 */
private fun RackviaScreenState.chooseDuplicateOption(option: Product) {
    // The barcode is copied before duplicateBarcodeValue is cleared on the next lines; reading the
    // field afterwards would pass an empty string on.
    val barcode = duplicateBarcodeValue
    duplicateBarcodeDialog = false
    duplicateBarcodeValue = ""
    duplicateBarcodeChoices = emptyList()
    // The tapped Product goes back to an index through findLocalIndex, and the saved copy of the
    // barcode is passed on, not the field that was just reset.
    confirmChosenBarcode(findLocalIndex(option), barcode)
}

/**
 * Three routes out of the options dialog: manual search, scanning a product, or picking from a
 * list. Each helper below sets checkProductOptionsDialog to false first, so the options dialog is
 * gone before the next step shows.
 */
@Composable
fun RackviaScreenState.CheckProductOptionsDialog() {
    val state = this
    if (state.checkProductOptionsDialog) {
        AlertDialog(
            onDismissRequest = { state.checkProductOptionsDialog = false },
            confirmButton = {},
            title = { Text("Tikrinimas", fontWeight = FontWeight.SemiBold) },
            text = {
                androidx.compose.foundation.layout.Column {
                    Text("Pasirinkite tikrinimo būdą. Kiekiai nebus keičiami.")
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { openManualSearchFromOptions(state) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("RANKINIS TIKRINIMAS") }
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = { startProductModeFromOptions(state) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("NUSKENUOTI PREKĘ") }
                    Spacer(Modifier.height(8.dp))
                    // The list route is disabled while state.isBusy is true; the other two buttons
                    // stay enabled.
                    Button(
                        onClick = { openProductListFromOptions(state) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isBusy
                    ) { Text("TIKRINTI IŠ SĄRAŠO") }
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissProductOptionsFromCancel(state) }) { Text("ATŠAUKTI") }
            }
        )
    }
}
/**
 * Manual search starts with an empty query string.
 */
private fun openManualSearchFromOptions(state: RackviaScreenState) {
    state.checkProductOptionsDialog = false
    state.openCheckManualSearch("")
}
/**
 * Product checking is turned on and zone scanning is turned off before startScanner runs, so only
 * one of the two scan flags is set while the scanner is open.
 */
private fun startProductModeFromOptions(state: RackviaScreenState) {
    state.checkProductOptionsDialog = false
    state.checkingProductMode = true
    state.scanningInventoryZone = false
    state.startScanner()
    state.status = "TIKRINTI PREKĘ: nuskenuokite prekę"
}
private fun openProductListFromOptions(state: RackviaScreenState) {
    state.checkProductOptionsDialog = false
    state.openCheckProductList()
}
private fun dismissProductOptionsFromCancel(state: RackviaScreenState) {
    state.checkProductOptionsDialog = false
}

/**
 * Shows checkProductInfoTitle and checkProductInfoText as they are; tapping outside and the single
 * button both just clear checkProductInfoDialog.
 */
@Composable
fun RackviaScreenState.CheckProductInfoDialog() {
    if (!checkProductInfoDialog) return
    AlertDialog(
        onDismissRequest = { checkProductInfoDialog = false },
        confirmButton = {
            Button(onClick = { checkProductInfoDialog = false }) { Text("Supratau") }
        },
        title = { Text(checkProductInfoTitle) },
        text = { Text(checkProductInfoText) }
    )
}

/**
 * Edits inventoryZoneText and stores it as the active inventoryZone on save. Cancel leaves
 * inventoryZone unchanged and keeps the typed text in inventoryZoneText for the next time the
 * dialog opens.
 */
@Composable
fun RackviaScreenState.InventoryZoneDialog() {
    if (!inventoryZoneDialog) return
    // On save the text is trimmed first: " 1A2 " becomes "1A2" and is stored both in inventoryZone
    // and in prefs under "inventoryZone". apply() writes the preference asynchronously. Success
    // feedback plays only after a non-blank zone has been stored.
    AlertDialog(
        onDismissRequest = { inventoryZoneDialog = false },
        confirmButton = {
            Button(
                onClick = {
                    val zone = inventoryZoneText.trim()
                    if (zone.isBlank()) {
                        // A blank or all-space entry keeps the dialog open and shows this message;
                        // return@Button leaves only the click lambda.
                        inventoryZoneError = "Įveskite zoną"
                        return@Button
                    }
                    inventoryZone = zone
                    inventoryZoneDialog = false
                    prefs.edit().putString("inventoryZone", inventoryZone).apply()
                    status = "Aktyvi zona: $inventoryZone"
                    playSuccessFeedback(context)
                }
            ) {
                Text("Išsaugoti")
            }
        },
        dismissButton = {
            TextButton(onClick = { inventoryZoneDialog = false }) {
                Text("Atšaukti")
            }
        },
        title = { Text("Nurodykite inventorizacijos zoną") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Įveskite arba nuskenuokite zoną, pvz. 1A2.")
                Spacer(Modifier.height(8.dp))
                // Each keystroke clears inventoryZoneError, so the red message goes away as soon
                // as the user edits the text.
                OutlinedTextField(
                    value = inventoryZoneText,
                    onValueChange = {
                        inventoryZoneText = it
                        inventoryZoneError = ""
                    },
                    singleLine = true,
                    isError = inventoryZoneError.isNotBlank(),
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD
                )
                // The message appears under the field only while the error is non-blank, which
                // matches the isError test on the field.
                if (inventoryZoneError.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(inventoryZoneError, color = Color.Red)
                }
            }
        }
    )
}

/**
 * Shows the active zone next to the row's vieta and prekesNr, and only the TAIP button counts the
 * row. Both refusal paths clear the dialog flag and the index and set the same status.
 */
@Composable
fun RackviaScreenState.InventoryWrongZoneDialog() {
    if (!inventoryWrongZoneDialog) {
        return
    }

    val index = inventoryWrongZoneIndex
    // A null or out-of-range index leaves product null, and the text then shows "Prekė nerasta."
    // in place of the zone details.
    val product = index?.let { products.getOrNull(it) }

    // A blank inventoryZone is shown as "-" in the text.
    AlertDialog(
        onDismissRequest = {
            inventoryWrongZoneDialog = false
            inventoryWrongZoneIndex = null
            status = "Neužskaityta"
        },
        title = { Text("InventorizacijA!") },
        text = {
            val activeZone = inventoryZone
                .ifBlank { "-" }
            Text(
                if (product == null) {
                    "Prekė nerasta."
                } else {
                    "Aktyvi zona: $activeZone\n" +
                        "Prekės vieta: ${product.vieta}\n" +
                        "Prekės Nr.: ${product.prekesNr}\n\n" +
                        "Ar užskaityti vis tiek?"
                }
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val selectedIndex = inventoryWrongZoneIndex
                    inventoryWrongZoneDialog = false
                    inventoryWrongZoneIndex = null

                    if (selectedIndex != null) {
                        // The index is read again from state at click time and the fields are
                        // cleared before addInventoryQty runs, so the dialog is already closed
                        // whatever that call does. The amount added is RACKVIA_QUANTITY_SCALE.
                        addInventoryQty(selectedIndex, RACKVIA_QUANTITY_SCALE)
                    }
                }
            ) {
                Text("TAIP")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    inventoryWrongZoneDialog = false
                    inventoryWrongZoneIndex = null
                    status = "Neužskaityta"
                }
            ) {
                Text("NE")
            }
        }
    )
}

/**
 * The title depends on manualBarcode. A blank barcode means a plain item search; otherwise it is
 * the search that follows an unmatched barcode, and that barcode later travels on to the map
 * confirmation.
 */
@Composable
fun RackviaScreenState.ManualSearchDialog() {
    if (manualSearchDialog) {
        AlertDialog(
            onDismissRequest = {
                manualSearchDialog = false
                status = "Rankinė paieška atšaukta"
            },

            confirmButton = {
                manualSearchConfirmButton(this@ManualSearchDialog)
            },

            dismissButton = {
                manualSearchCancelButton(this@ManualSearchDialog)
            },

            title = {
                Text(
                    text = if (manualBarcode.isBlank())
                        "Prekės paieška"
                    else
                        "Barkodas nerastas"
                )
            },

            text = {
                Column {

                    Text("Įveskite prekės numerį arba jo dalį:")

                    Spacer(Modifier.height(8.dp))

                    // Typing only stores the text; matching happens when the confirm button is
                    // pressed, not on each keystroke.
                    OutlinedTextField(
                        value = manualSearchText,
                        onValueChange = { manualSearchTextChanged(this@ManualSearchDialog, it) },
                        singleLine = true,
                        keyboardOptions = RACKVIA_TEXT_KEYBOARD
                    )

                    // The extra-registration shortcut is offered only when workMode is exactly
                    // "SUTIKRINIMAS".
                    if (workMode == "SUTIKRINIMAS") {
                        Spacer(Modifier.height(8.dp))

                        TextButton(
                            onClick = { manualSearchSubmit(this@ManualSearchDialog) }
                        ) {
                            Text("PAPILDOMAI RASTA")
                        }
                    }
                }
            }
        )
    }
}

@Composable
private fun ManualSearchConfirmLabel() {
    Text("Ieškoti")
}

/**
 * Used as the text field's onValueChange, so the field always shows manualSearchText.
 */
private fun manualSearchTextChanged(
    state: RackviaScreenState,
    value: String
) {
    state.manualSearchText = value
}

@Composable
private fun ManualSearchCancelLabel() {
    Text("Atšaukti")
}

@Composable
private fun SelectProductDismissLabel() {
    Text("Grįžti")
}

@Composable
private fun SelectProductTitle() {
    Text("Pasirinkite prekę")
}

@Composable
private fun SelectProductWorkModeLabel() {
    Text("Registruoti kaip ekstra į darbo režimą")
}

    /**
     * Closes the search dialog and opens extra registration with the pending barcode, the trimmed
     * search text and whether a barcode is present. For example, manualBarcode "" and text " 123 "
     * give "", "123", false.
     */
    private fun manualSearchSubmit(
        state: RackviaScreenState
    ) {
        state.manualSearchDialog = false
        state.openExtraRegistration(
            state.manualBarcode,
            state.manualSearchText.trim(),
            state.manualBarcode.isNotBlank()
        )
    }

    @Composable
    private fun manualSearchConfirmButton(
        state: RackviaScreenState
    ) {
        // Matches are computed from the untrimmed manualSearchText and stored before the dialogs
        // are swapped, so SelectProductDialog shows the fresh list on its first draw.
        Button(
            onClick = {
                state.manualMatches = state.sortedManualMatches(state.manualSearchText)
                state.manualSearchDialog = false
                state.selectProductDialog = true
            }
        ) {
            ManualSearchConfirmLabel()
        }
    }

    @Composable
    private fun manualSearchCancelButton(
        state: RackviaScreenState
    ) {
        // Does the same as dismissing the search dialog from outside: it closes it and sets the
        // cancel status.
        TextButton(
            onClick = {
                state.manualSearchDialog = false
                state.status = "Rankinė paieška atšaukta"
            }
        ) {
            ManualSearchCancelLabel()
        }
    }

    /**
     * Lists manualMatches. Going back, by the button or from outside, reopens the manual search
     * dialog with manualSearchText still filled in, so the query can be edited and run again.
     */
    @Composable
    fun RackviaScreenState.SelectProductDialog() {
        val state = this
        if (state.selectProductDialog) {
            AlertDialog(
                onDismissRequest = { state.selectProductDialog = false; state.manualSearchDialog = true },
                confirmButton = {},
                dismissButton = {
                    TextButton(
                        onClick = {
                            state.selectProductDialog = false
                            state.manualSearchDialog = true
                        }
                    ) { SelectProductDismissLabel() }
                },
                title = { SelectProductTitle() },
                text = {
                    if (state.manualMatches.isEmpty()) {
                        // With no matches, a message is shown, plus the extra-registration button
                        // when workMode is "SUTIKRINIMAS"; the arguments are the same ones
                        // manualSearchSubmit passes.
                        Column {
                            Text("Pagal įvestą tekstą nieko nerasta.")
                            if (state.workMode == "SUTIKRINIMAS") {
                                Spacer(Modifier.height(8.dp))
                                TextButton(
                                    onClick = {
                                        state.selectProductDialog = false
                                        state.openExtraRegistration(state.manualBarcode, state.manualSearchText.trim(), state.manualBarcode.isNotBlank())
                                    }
                                ) { SelectProductWorkModeLabel() }
                            }
                        }
                    } else {
                        // The same 350 dp cap keeps a long match list scrollable inside the
                        // dialog.
                        LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                            // Tapping a row closes this dialog first and then asks to map the barcode
                            // to that product (ConfirmBarcodeMapDialog); with no barcode (a typed item
                            // number) the product is taken on at once. The manual search dialog
                            // stays closed.
                            items(
                        items = state.manualMatches,
                                itemContent = {
                                    TextButton(
                                        onClick = {
                                            state.selectProductDialog = false
                                            state.confirmBarcodeMapProduct = it
                                            if (state.manualBarcode.isBlank()) state.confirmManualBarcodeMap(it)
                                        }
                                    ) {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            Text(it.prekesNr, style = MaterialTheme.typography.bodyLarge)
                                            Text("Vieta: ${it.vieta}", style = MaterialTheme.typography.bodySmall)
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            )
        }
    }

/**
 * Shown while confirmBarcodeMapProduct is set. Cancelling clears the product and reopens
 * SelectProductDialog with the same manualMatches. The confirm button only calls
 * confirmManualBarcodeMap and clears nothing here, so the dialog closes only once
 * confirmBarcodeMapProduct is null again.
 */
@Composable

fun ConfirmBarcodeMapDialog(state: RackviaScreenState) {

    val product = state.confirmBarcodeMapProduct ?: return



    // Gauta is passed through rackviaFormatQuantity rather than printed raw, the same formatter
    // OverConfirmDialog uses for its prefill.
    AlertDialog(

        onDismissRequest = {

            state.confirmBarcodeMapProduct = null

            state.selectProductDialog = true

        },

        confirmButton = {

            Button(

                onClick = { state.confirmManualBarcodeMap(product) }

            ) { Text("Patvirtinti") }

        },

        dismissButton = {

            TextButton(onClick = {

                state.confirmBarcodeMapProduct = null

                state.selectProductDialog = true

            }) { Text("Atšaukti") }

        },

        title = { Text("Patvirtinti barkodo priskyrimą") },

        text = {

            Text(
                "Ar tikrai priskirti šį barkodą šiai prekei?\n\n" +

                        "Barkodas: ${state.manualBarcode}\n" +

                        "Prekės NR: ${product.prekesNr}\n" +

                        "Vieta: ${product.vieta}\n" +

                        "Gauta: ${rackviaFormatQuantity(product.gauta)}"

            )

        }

    )

}









/**
 * Opened whenever qtyDialogIndex is set, including from ReachedConfirmDialog and
 * OverConfirmDialog, which prefill it through setQtyInput. Confirm and cancel go to
 * confirmQuantityInput and cancelQuantityInput, and a tap outside the dialog counts as cancel.
 */
@Composable

fun RackviaScreenState.QuantityDialog() {

    val state = this

    val idx = state.qtyDialogIndex ?: return



    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // field is the same one handed to RackviaAutoFocusKeyboard.
    val focusRequester = remember { FocusRequester() }



    AlertDialog(

        onDismissRequest = { state.cancelQuantityInput() },

        confirmButton = {

            Button(

                onClick = { state.confirmQuantityInput(idx) }

            ) { Text("Patvirtinti") }

        },

        dismissButton = {

            TextButton(onClick = { state.cancelQuantityInput() }) { Text("Atšaukti") }

        },

        title = { Text("Įveskite kiekį") },

        text = {

            Column {

                Text("Įveskite kiekį:")

                Spacer(Modifier.height(8.dp))

                // The field works on qtyTextValue, which includes the cursor and selection. Each
                // edit also copies the plain text into qtyText and clears qtyError, so the two
                // stay in step and an old error does not linger.
                OutlinedTextField(

                    value = state.qtyTextValue,

                    onValueChange = {

                        state.qtyText = it.text

                        state.qtyTextValue = it

                        state.qtyError = ""

                    },

                    modifier = Modifier

                        .focusRequester(focusRequester),

                    keyboardOptions = KeyboardOptions(

                        keyboardType = KeyboardType.Decimal

                    ),

                    isError = state.qtyError.isNotBlank(),

                    singleLine = true,

                )



                // Focus the quantity field and show the keyboard

                RackviaAutoFocusKeyboard(focusRequester, idx)



                // The error line shows only while qtyError is non-blank, which matches isError on
                // the field.
                if (state.qtyError.isNotBlank()) {

                    Spacer(Modifier.height(6.dp))

                    Text(state.qtyError, color = Color.Red)

                }

            }

        }

    )

}

/**
 * Asks whether to add more to a row at reachedConfirmIndex. Only the refusing paths clear
 * pendingMapChange; Tęsti leaves it set.
 */
@Composable
fun RackviaScreenState.ReachedConfirmDialog() {
    val state = this
    val index = state.reachedConfirmIndex ?: return

    AlertDialog(
        onDismissRequest = {
            state.reachedConfirmIndex = null
            state.pendingMapChange = null
            state.status = "Nepridėta"
        },
        title = { Text("Prekė jau priskirta / pasiekta") },
        text = {
            val product = state.products.getOrNull(index)
            Text(
                "Kiekis jau pasiektas arba viršytas. Tęsti?"
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    state.reachedConfirmIndex = null
                    val manual = state.quantityMode || state.groupRequiresManualQuantity(state.products[index])

                    if (manual) {
                        // In quantityMode, or when groupRequiresManualQuantity holds for the row,
                        // the quantity dialog opens with "1" prefilled instead of adding right
                        // away.
                        state.qtyDialogIndex = index
                        state.setQtyInput("1")
                    } else {
                        // Otherwise one RACKVIA_QUANTITY_SCALE is added at once, with allowOver =
                        // true.
                        state.addQty(index, RACKVIA_QUANTITY_SCALE, allowOver = true)
                    }
                }
            ) {
                Text("Tęsti")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.reachedConfirmIndex = null
                    state.pendingMapChange = null
                    state.status = "Nepridėta"
                }
            ) {
                Text("Ne")
            }
        }
    )
}

/** Title colour of the over-quantity warning and the muted colour of its cancel button. */
private val DangerRed = Color(0xFFC62828)
private val MutedText = Color(0xFF5A6270)

/**
 * Holds an amount in overConfirmQty for the row at overConfirmIndex. Confirm adds exactly that
 * amount with allowOver = true. Cancel and tapping outside both send the user back to the quantity
 * dialog with the same amount prefilled, so it can be corrected rather than lost.
 */
@Composable
fun RackviaScreenState.OverConfirmDialog() {
    val state = this
    val index = state.overConfirmIndex ?: return

    // setQtyInput reads overConfirmQty before it is reset to 0L. Swapping these steps would
    // prefill the formatted value of zero instead of the amount the user entered.
    AlertDialog(
        onDismissRequest = {
            state.qtyDialogIndex = index
            state.setQtyInput(rackviaFormatQuantity(state.overConfirmQty))
            state.overConfirmIndex = null
            state.overConfirmQty = 0L
        },
        icon = { Text("⚠️", fontSize = 24.sp) },
        title = { Text("Įkraunamas daugiau nei reikia!", color = DangerRed) },
        confirmButton = {
            Button(
                onClick = {
                    state.overConfirmIndex = null
                    state.addQty(index, state.overConfirmQty, allowOver = true)
                    state.overConfirmQty = 0L
                }
            ) {
                // overConfirmQty is read as the addQty argument before it is zeroed on the next
                // line, so the full amount is added.
                Text("Vis tiek išsiųsti", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.qtyDialogIndex = index
                    state.setQtyInput(rackviaFormatQuantity(state.overConfirmQty))
                    state.overConfirmIndex = null
                    state.overConfirmQty = 0L
                }
            ) {
                Text("Atšaukti", color = MutedText)
            }
        }
    )
}

/**
 * Title and text come from scanConfirmTitle and scanConfirmText. Closing clears both
 * showScanConfirmDialog and scanConfirmProductIndex.
 */
@Composable
fun RackviaScreenState.ScanConfirmDialog() {
    val state = this
    if (!state.showScanConfirmDialog) return

    // Because && binds tighter than ||, a tap outside is ignored in "DĖLIOJIMAS" mode in two
    // cases. The first is when the title is one of the three PADĖTA titles, whatever
    // pendingPutawayIndex holds. The second is when the title is "DĖLIOJIMAS" or "PRISKIRKITE
    // VIETĄ" and pendingPutawayIndex is non-null.
    AlertDialog(
        onDismissRequest = {
            // In putaway mode, placement confirmations stay open until handled by a button
            if (!(state.workMode == "DĖLIOJIMAS" &&
                    (state.scanConfirmTitle in listOf("PADĖTA", "PADĖTA DALIS", "PADĖTA PER DAUG") ||
                        (state.scanConfirmTitle == "DĖLIOJIMAS" || state.scanConfirmTitle == "PRISKIRKITE VIETĄ") &&
                        state.pendingPutawayIndex != null))
            ) {
                state.showScanConfirmDialog = false
                state.scanConfirmProductIndex = null
            }
        },
        title = {
            Text(state.scanConfirmTitle)
        },
        text = {
            ScanConfirmDialogContent(state)
        },
        confirmButton = {
            ScanConfirmButton(state)
        }
    )
}

// This file holds part of the dialog code for the Rackvia screen: the scan confirmation,
// undo and edit-over confirmation dialogs.
@Composable
private fun ScanConfirmDialogContent(state: RackviaScreenState) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(state.scanConfirmText)
    }
}

@Composable
private fun ScanConfirmButton(state: RackviaScreenState) {
    // The scanner decision is taken before the fields are cleared. The scanner restarts only in
    // "DĖLIOJIMAS" mode with title "DĖLIOJIMAS" or "PRISKIRKITE VIETĄ", a non-null
    // pendingPutawayIndex, and checkPutawayLocation or pendingPutawayAssign set. For example, the
    // title "PADĖTA" just closes the dialog.
    Button(onClick = {
        val isDisposeScanConfirm = state.workMode == "DĖLIOJIMAS" &&
                (state.scanConfirmTitle == "DĖLIOJIMAS" || state.scanConfirmTitle == "PRISKIRKITE VIETĄ")
        val shouldScanPutawayLocation = isDisposeScanConfirm &&
                state.pendingPutawayIndex != null &&
                (state.checkPutawayLocation || state.pendingPutawayAssign)
        state.showScanConfirmDialog = false
        state.scanConfirmProductIndex = null
        if (shouldScanPutawayLocation) {
            state.startScanner()
        }
    }) { Text("Gerai") }
}

/**
 * Confirm calls undoLastAction and does not clear showUndoConfirmDialog here. Only "Grįžti atgal"
 * and tapping outside close the dialog directly.
 */
@Composable
fun RackviaScreenState.UndoConfirmDialog() {
    if (showUndoConfirmDialog) {
        // localDb is queried only when undoProduct is null, and again on each recomposition while
        // the dialog shows.
        val txt = if (undoProduct != null) null else localDb.getLastUndoAction()
        // Text priority: a non-blank undoText comes first, then the stored last action's
        // actionText, then the default question.
        AlertDialog(
            onDismissRequest = { showUndoConfirmDialog = false },
            confirmButton = { Button(onClick = { undoLastAction() }) { Text("Atšaukti") } },
            dismissButton = {
                TextButton(onClick = { showUndoConfirmDialog = false }) { Text("Grįžti atgal") }
            },
            title = { Text("PATVIRTINIMAS") },
            text = { Text(undoText.ifBlank { txt?.actionText ?: "Atšaukti paskutinį veiksmą?" }) }
        )
    }
}

/**
 * Confirm calls applyProductEdit(true) and does not close the dialog here; cancel and tapping
 * outside only clear showEditOverConfirmDialog.
 */
@Composable
fun RackviaScreenState.EditOverConfirmDialog() {
    if (showEditOverConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showEditOverConfirmDialog = false },
            confirmButton = {
                Button(onClick = { applyProductEdit(true) }) { Text("Tęsti mygtukas") }
            },
            dismissButton = { TextButton(onClick = { showEditOverConfirmDialog = false }) { Text("Atšaukti") } },
            title = { Text("DĖMESIO") },
            text = { Text("Tęsti redagavimą?") }
        )
    }
}

/**
 * Shows the edited counted and placed texts as typed, not reformatted, with prekesNr added only
 * when editProductIndex points at an existing row.
 */
@Composable
fun RackviaScreenState.EditPutawayOverConfirmDialog() {
    if (!showEditPutawayOverConfirm) return

    val index = editProductIndex

    val product =
        index?.let { safeIndex ->
            products.getOrNull(safeIndex)
        }

    // Confirm delegates entirely to confirmEditPutawayOver; only cancel and tapping outside clear
    // showEditPutawayOverConfirm here.
    AlertDialog(
        onDismissRequest = {
            showEditPutawayOverConfirm = false
        },
        confirmButton = {
            Button(
                onClick = {
                    confirmEditPutawayOver()
                }
            ) {
                Text("Patvirtinti")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    showEditPutawayOverConfirm = false
                }
            ) {
                Text("Atšaukti")
            }
        },
        title = {
            Text("Padėtas kiekis viršija suskaičiuotą")
        },
        text = {
            Column {
                if (product != null) {
                    Text("Prekės NR: ${product.prekesNr}")
                }

                Text("Suskaičiuota: $editCountText")
                Text("Padėta: $editPutawayText")

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    "Patvirtinus Suskaičiuota bus padidinta iki padėto kiekio. " +
                            "Gauta nesikeis."
                )
            }
        }
    )
}

/**
 * Shown while editProductIndex points at an existing row. The buttons and body are built by the
 * EditProductDialog* helpers from the same state.
 */
@Composable
fun RackviaScreenState.EditProductDialog() {
    val index = editProductIndex ?: return
    val product = products.getOrNull(index) ?: return

    // remember(this) keeps one lambda while the state object stays the same. It resets every edit
    // field and the over-confirm flag.
    val onDismissEdit =
        remember(this) {
            {
                editProductIndex = null
                editCountText = ""
                editPutawayText = ""
                editLocationText = ""
                editError = ""
                showEditOverConfirmDialog = false

                // When the edit was opened from the finish summary, the flag is cleared and
                // showFinishDialog is set, so the summary reopens once and later edits do not
                // bring it back.
                if (
                    returnToFinishSummaryAfterEdit
                ) {
                    returnToFinishSummaryAfterEdit =
                        false

                    showFinishDialog = true
                }
            }
        }

    AlertDialog(
        onDismissRequest = onDismissEdit,
        confirmButton = {
            EditProductDialogConfirmButton(
                state = this,
            )
        },
        dismissButton = {
            EditProductDialogDismissButton(
                state = this,
            )
        },
        title = {
            Text(
                text = "Pataisyti kiekius",
            )
        },
        text = {
            EditProductDialogText(
                product = product,
                state = this,
            )
        },
    )
}
