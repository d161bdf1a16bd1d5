package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// SelectProductDialog rows (foreign variant, kept out of the build: it.name, it.stock and
// state.connect exist nowhere; the dialog itself stands in RackviaDialogsScan.kt).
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

// ConfirmBarcodeMapDialog shell (repeat of the one in RackviaDialogsScan.kt; its four
// confirmBarcodeMap* helpers exist nowhere).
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
