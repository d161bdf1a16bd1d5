package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private val INV_AMBER = Color(0xFFB26A00)

@Composable
private fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    // Shown only while countTarget is non-null. Tapping outside and the cancel button both call
    // cancelQuantity, so any dismissal counts as a cancel.
    state.countTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { state.cancelQuantity() },
            title = {
                Text(
                    text = target.itemNo,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Item was counted at a location other than the one(s) listed in the CSV
                    if (target.foundElsewhere) {
                        Text("RASTA KITOJE VIETOJE", color = INV_AMBER, fontWeight = FontWeight.Bold)
                        Text("FAKTINĖ VIETA: ${target.actualLocation}")
                        // Every CSV location is listed, joined with ", ", since the item may be
                        // expected in several places. This branch shows no expected quantity.
                        Text("CSV VIETA: ${target.csvLocations.joinToString(", ")}")
                        val counted = target.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"
                        Text("Suskaičiuota: $counted")
                    } else {
                        // noCsvLocation is checked first, so csvLocation is not shown when that
                        // flag is set.
                        Text(
                            if (target.noCsvLocation) "CSV vieta nenurodyta"
                            else "CSV vieta: ${target.csvLocation}"
                        )
                        // Only null gets the placeholder text. A zero quantity is still formatted
                        // as a number.
                        val expected = target.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"
                        Text("Tikėtina: $expected")
                        val counted = target.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"
                        Text("Suskaičiuota: $counted")
                    }
                    // The text is stored unfiltered. The Decimal keyboard does not stop pasted
                    // text, so input is only checked when submitQuantity handles it.
                    OutlinedTextField(
                        value = state.quantityInput,
                        onValueChange = { state.quantityInput = it },
                        label = { Text("Kiekis") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { state.submitQuantity() }),
                        singleLine = true
                    )
                }
            },
            confirmButton = { Button(onClick = { state.submitQuantity() }) { Text("Įrašyti") } },
            dismissButton = {
                TextButton(onClick = { state.cancelQuantity() }) { Text("Atšaukti") }
            }
        )
    }

    // Shown only while assignPrompt is non-null. Any dismissal calls cancelAssign, the same as the
    // cancel button.
    state.assignPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = { state.cancelAssign() },
            title = {
                Text(
                    text = prompt.itemNo,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Prekė: ${prompt.itemNo}")
                    InvExcessText(prompt.excess)
                    Text("Ar tęsti?")
                }
            },
            confirmButton = { Button(onClick = { state.confirmAssign() }) { Text("Tęsti") } },
            dismissButton = {
                TextButton(onClick = { state.cancelAssign() }) { Text("Atšaukti") }
            }
        )
    }
}
