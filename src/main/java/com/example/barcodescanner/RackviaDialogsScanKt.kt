package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

@Composable
internal fun checkManualSearchDialogConfirmButton(state: RackviaScreenState,) {
    // Clearing checkResultsFromList makes closing the results reopen this search dialog rather
    // than the product options.
    Button(onClick = {
        val matches = sortedManualMatches(state, state.checkManualSearchText)
        state.checkManualMatches = matches
        state.checkResultsFromList = false
        state.checkManualSearchDialog = false
        state.checkManualResultsDialog = true
    }) { rackviaUiText("IEŠKOTI") }
}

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
    if (!state.checkManualResultsDialog) return
    // Returns to the product options when the list was opened from there, otherwise to the search.
    val closeResults = {
        state.checkManualResultsDialog = false
        state.checkManualMatches = emptyList()
        if (state.checkResultsFromList) {
            // Reset so a later list opened from the search does not fall back to the product
            // options.
            state.checkResultsFromList = false
            state.checkProductOptionsDialog = true
        } else {
            state.checkManualSearchDialog = true
        }
    }
    // Dismissing outside and the back button share closeResults, so both restore the same previous
    // dialog.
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
    // With no matches an empty list would show a blank dialog, so a message is shown instead.
    if (state.checkManualMatches.isEmpty()) {
        Text("Prekių nerasta.")
    } else {
        // Keyed on the match list, so these run once per new list instead of on every
        // recomposition or for each row.
        val hasLocations = remember(state.checkManualMatches) { jobHasAnyLocation(state) }
        val showFoundColumn = remember(state.checkManualMatches) { csvHadLocations(state) }
        // The height cap keeps a long match list scrolling inside the dialog.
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
