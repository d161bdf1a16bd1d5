/*
 * Compose pieces for two dialog flows, all driven by mutable flags and text fields on
 * RackviaScreenState: a manual product check (search, then a list of matches) and editing one
 * product's counted, putaway and location values. Each dialog draws only while its flag is true,
 * and every handler turns one flag off as it turns the next on, so the search and results dialogs
 * replace each other instead of stacking. The search confirm stores the matches, and the results
 * dialog renders them and sends taps to showCheckProductInfo. The edit fields write straight into
 * state, saving is left to applyProductEdit, and cancelling resets the edit state.
 */
package com.example.barcodescanner

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The typed text lives in checkManualSearchText, so when the results dialog goes back to the
 * search, the earlier query is still in the field.
 */
@Composable
internal fun checkManualSearchDialogContent(state: RackviaScreenState,) {
    Column {
        Text("Įveskite prekės kodą arba jo dalį:")
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = state.checkManualSearchText,
            onValueChange = { state.checkManualSearchText = it },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            singleLine = true
        )
    }
}

/**
 * Matches are computed once, at click time. Clearing checkResultsFromList makes the results
 * dialog's back button return here and gives it the "Pasirinkite prekę" title.
 */
@Composable
internal fun checkManualSearchDialogConfirmButton(state: RackviaScreenState,) {
    Button(onClick = {
        val matches = state.sortedManualMatches(state.checkManualSearchText)
        state.checkManualMatches = matches
        state.checkResultsFromList = false
        state.checkManualSearchDialog = false
        state.checkManualResultsDialog = true
    }) { rackviaUiText("IEŠKOTI") }
}

/**
 * Does the same as the search dialog's onDismissRequest, so the two must stay in step if either
 * changes.
 */
@Composable
internal fun checkManualSearchDialogDismissButton(state: RackviaScreenState,) {
    TextButton(onClick = {
        state.checkManualSearchDialog = false
        state.status = "Tikrinimas atšauktas"
    }) { rackviaUiText("ATŠAUKTI") }
}

@Composable
fun RackviaScreenState.CheckManualResultsDialog() {
    val state = this
    // With the flag off, nothing is emitted and the closeResults lambda is not built.
    if (!state.checkManualResultsDialog) return
    // Returns to the product options when the list was opened from there, otherwise to the search.
    val closeResults = {
        state.checkManualResultsDialog = false
        state.checkManualMatches = emptyList()
        if (state.checkResultsFromList) {
            state.checkResultsFromList = false
            state.checkProductOptionsDialog = true
        } else {
            state.checkManualSearchDialog = true
        }
    }
    // The confirm slot is left empty on purpose: a product is picked by tapping its row, and ATGAL
    // is the only button.
    AlertDialog(
        onDismissRequest = { closeResults() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { closeResults() }) { rackviaUiText("ATGAL") } },
        title = { Text(if (state.checkResultsFromList) "Prekių sąrašas" else "Pasirinkite prekę") },
        text = { CheckManualResultsContent(state) }
    )
}

@Composable
private fun CheckManualResultsContent(state: RackviaScreenState) {
    // An empty match list shows a message instead of an empty LazyColumn.
    if (state.checkManualMatches.isEmpty()) {
        Text("Prekių nerasta.")
    } else {
        // Both flags describe the whole job, not one row, so they are computed once per match
        // list. They are recomputed only when a new list instance is assigned, for example by the
        // search confirm.
        val hasLocations = remember(state.checkManualMatches) { state.jobHasAnyLocation() }
        val showFoundColumn = remember(state.checkManualMatches) { state.csvHadLocations() }
        // Capping the height at 420dp keeps long result lists scrolling inside the dialog instead
        // of pushing the buttons off screen.
        LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
            items(state.checkManualMatches) { product ->
                CheckManualResultRow(
                    state = state,
                    product = product,
                    hasLocations = hasLocations,
                    showFoundColumn = showFoundColumn
                )
            }
        }
    }
}

// Body of the edit product dialog: counted, putaway and location fields plus the error line.
@Composable
internal fun EditProductDialogText(
    product: Product,
    state: RackviaScreenState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Prek\u0117s NR: ${product.prekesNr}")
        Text("Gauta: ${rackviaFormatQuantity(product.gauta)}")

        Spacer(modifier = Modifier.height(8.dp))

        Text("Suskai\u010diuota")

        // Every field clears editError on each keystroke, so a message from a failed save
        // disappears as soon as the user edits.
        OutlinedTextField(
            value = state.editCountText,
            onValueChange = {
                state.editCountText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text("Pad\u0117ta")

        OutlinedTextField(
            value = state.editPutawayText,
            onValueChange = {
                state.editPutawayText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text("Vieta")

        OutlinedTextField(
            value = state.editLocationText,
            onValueChange = {
                state.editLocationText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = RACKVIA_TEXT_KEYBOARD
        )

        // The error row and its spacer exist only while editError has non-blank text.
        if (state.editError.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(state.editError, color = Color.Red)
        }
    }
}

@Composable
internal fun EditProductDialogConfirmButton(
    state: RackviaScreenState
) {
    // This button holds no logic of its own: checking and saving the edit happen inside
    // applyProductEdit.
    Button(
        onClick = {
            state.applyProductEdit()
        }
    ) {
        applyEditButtonLabel()
    }
}

// Closes the edit dialog; if it was opened from the finish summary, that summary is shown again.
@Composable
internal fun EditProductDialogDismissButton(
    state: RackviaScreenState
) {
    // Clearing editProductIndex together with the text fields resets the edit state, and
    // showEditOverConfirmDialog is hidden as well.
    TextButton(
        onClick = {
            state.editProductIndex = null
            state.editCountText = ""
            state.editPutawayText = ""
            state.editLocationText = ""
            state.editError = ""
            state.showEditOverConfirmDialog = false

            if (state.returnToFinishSummaryAfterEdit) {
                // The flag is cleared before the summary reopens, so it only takes effect once.
                state.returnToFinishSummaryAfterEdit = false
                state.showFinishDialog = true
            }
        }
    ) {
        cancelEditButtonLabel()
    }
}

/** Label of the edit dialog's confirm button. */
@Composable
private fun applyEditButtonLabel() {
    Text("I\u0161saugoti")
}

/** Label of the edit dialog's cancel button. */
@Composable
private fun cancelEditButtonLabel() {
    Text("At\u0161aukti")
}

/** A button or field label in the app's language (shown through the app's Text). */
@Composable
internal fun rackviaUiText(text: String) {
    Text(text)
}

/**
 * Manual product check: a code or part of it is typed, IEŠKOTI lists the matches in
 * CheckManualResultsDialog. Quantities are not changed.
 */
@Composable
fun CheckManualSearchDialog(state: RackviaScreenState) {
    // The same flag-gated pattern as the results dialog: while checkManualSearchDialog is false,
    // nothing is drawn.
    if (!state.checkManualSearchDialog) return
    // Tapping outside or pressing back sets the same "Tikrinimas atšauktas" status as the ATŠAUKTI
    // button.
    AlertDialog(
        onDismissRequest = {
            state.checkManualSearchDialog = false
            state.status = "Tikrinimas atšauktas"
        },
        confirmButton = { checkManualSearchDialogConfirmButton(state) },
        dismissButton = { checkManualSearchDialogDismissButton(state) },
        title = { Text("RANKINIS TIKRINIMAS") },
        text = { checkManualSearchDialogContent(state) }
    )
}

/**
 * One match of the manual check. The location line is shown only when the job has locations;
 * both flags are the ones checkProductStatusText would compute, read once per list. A tap opens
 * CheckProductInfoDialog over the list.
 */
@Composable
private fun CheckManualResultRow(
    state: RackviaScreenState,
    product: Product,
    hasLocations: Boolean,
    showFoundColumn: Boolean
) {
    // clickable comes before padding, so the tap target includes the vertical padding and covers
    // the full row width.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { state.showCheckProductInfo(product) }
            .padding(vertical = 8.dp)
    ) {
        RackviaFileText(product.prekesNr, fontWeight = FontWeight.Bold)
        // A blank location is shown as "-" so the line is never empty.
        if (hasLocations) Text("Vieta: ${product.vieta.ifBlank { "-" }}")
        // The status text is computed per row from workMode and the two cached flags.
        Text("Būsena: ${state.exportStatusForProduct(product, state.workMode, hasLocations, showFoundColumn)}")
    }
    HorizontalDivider()
}
