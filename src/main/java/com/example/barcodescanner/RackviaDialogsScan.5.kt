package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ManualSearchConfirmLabel() {
    Text("Ieškoti")
}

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

    private fun manualSearchSubmit(
        state: RackviaScreenState
    ) {
        // The search dialog closes before the extra registration opens. The third argument is true
        // only when a manual barcode is present.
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
        // The matches are computed once, when the button is clicked. The product dialog then shows
        // that snapshot, not a live filter.
        Button(
            onClick = {
                state.manualMatches = sortedManualMatches(state, state.manualSearchText)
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
        TextButton(
            onClick = {
                state.manualSearchDialog = false
                state.status = "Rankinė paieška atšaukta"
            }
        ) {
            ManualSearchCancelLabel()
        }
    }

    @Composable
    fun RackviaScreenState.SelectProductDialog() {
        val state = this
        if (state.selectProductDialog) {
            // Dismissing this dialog, by tapping outside or by the back button, reopens the manual
            // search dialog. The search text is kept, so the user can refine it.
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
                        Column {
                            Text("Pagal įvestą tekstą nieko nerasta.")
                            // Registering an unmatched search as an extra is offered only when no
                            // match was found and the work mode is "SUTIKRINIMAS".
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
                        // The height cap keeps a long match list scrollable inside the dialog.
                        LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                            // Tapping a row closes this dialog first and then calls connect with
                            // that product. The manual search dialog stays closed.
                            items(
                        items = state.manualMatches,
                                itemContent = {
                                    TextButton(
                                        onClick = {
                                            state.selectProductDialog = false
                                            state.connect(it)
                                        }
                                    ) {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            Text(it.name, style = MaterialTheme.typography.bodyLarge)
                                            Text("Stock: ${it.stock}", style = MaterialTheme.typography.bodySmall)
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


@Composable
private fun ConfirmBarcodeMapTitle() {
    Text("Susieti brūkšninį kodą?")
}

    @Composable
    fun RackviaScreenState.ConfirmBarcodeMapDialog() {
        val state = this
        // The dialog is shown only while confirmBarcodeMapProduct is set, and the early return
        // leaves nothing on screen. Binding product here hands the lambdas a non-null value.
        val product = state.confirmBarcodeMapProduct ?: return
        AlertDialog(
            onDismissRequest = { confirmBarcodeMapDismiss(state) },
            confirmButton = { confirmBarcodeMapConfirmButton(state, product) },
            dismissButton = { confirmBarcodeMapDismissButton(state) },
            title = { ConfirmBarcodeMapTitle() },
            text = { confirmBarcodeMapText(state, product) }
        )
    }
