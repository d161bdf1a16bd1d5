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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shown only while a map correction is pending. Dismissing outside the dialog cancels the choice,
 * but only "Ne" resumes the scan flow.
 */
@Composable
fun RackviaScreenState.MapCorrectionDialog() {
    val state = this
    // If no index is pending, nothing is drawn. If the index is outside the products list, for
    // example because the list shrank, the dialog is skipped instead of throwing.
    val indexMapCorr = state.pendingMapCorrectionIndex ?: return
    val pickMap = state.products.getOrNull(indexMapCorr) ?: return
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
                    "Dabar BarcodeMap: ${getBarcodeMap(state, barMap) ?: ""}\n" +
                    "Pasirinkta prekė: ${pickMap.prekesNr}\n\n" +
                    "Ar išsaugoti naują susiejimą? CSV eilutės nebus keičiamos.",
            )
        },
        confirmButton = {
            Button(onClick = {
                confirmMapCorrection(state, indexMapCorr, pickMap)
            }) {
                Text("Taip, koreguoti automatą")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                // Only continue if this correction is still the pending one
                if (state.pendingMapCorrectionIndex == indexMapCorr) {
                    // The pending fields are cleared before resuming so the dialog stops showing.
                    // The index check above stops a repeated click from resuming a second time.
                    state.pendingMapCorrectionIndex = null
                    state.pendingMapCorrectionBarcode = ""
                    continueAfterBarcodeChoice(state, indexMapCorr)
                }
            }) {
                Text("Ne")
            }
        },
    )
}

/**
 * Lets the user pick one product when a barcode matches several. There is no confirm button:
 * tapping a card is the choice.
 */
@Composable
fun RackviaScreenState.DuplicateBarcodeDialog() {
    val state = this
    // Visibility follows the flag, not the choices. With an empty list, only the header and
    // "Atmesti" appear.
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
                val currentMapLabel = getBarcodeMap(state, state.duplicateBarcodeValue)
                // Blank and missing mappings are both hidden.
                if (!currentMapLabel.isNullOrBlank()) {
                    Text("Dabartinis BarcodeMap susiejimas: $currentMapLabel")
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The height cap keeps a long choice list scrolling inside the dialog, so it
                // cannot push the dismiss button off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                    items(state.duplicateBarcodeChoices) { option ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF3FF)),
                            onClick = { chooseDuplicateOption(state, option) },
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Text("${option.product.prekesNr} - ${option.product.pavadinimas}")
                                Text("Vieta: ${option.product.vieta}")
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
