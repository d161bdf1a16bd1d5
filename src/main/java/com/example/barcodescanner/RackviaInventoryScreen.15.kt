package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val INV_AMBER = Color(0xFFB26A00)

private val INV_MUTED = Color(0xFF536173)

/**
 * Inventorizacijos dialogai.
 */
@Composable
internal fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    if (state.showAssignPrompt) {
        // onDismissRequest does nothing, so back presses and outside taps leave this prompt open;
        // it closes only through TĘSTI or ATŠAUKTI.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Priskirti laukiančius kiekius?") },
            text = {
                Text(
                    "Prekės/vietos, kurios nuskenuotos, bet nebuvo CSV sąraše, turi būti priskirtos " +
                        "jų vardiniam savininkui. Priskyrimo metu užsirakinsite nuo naujo skenavimo ir " +
                        "sutvarkysite balansą. Ar tęsti?",
                )
            },
            confirmButton = { Button(onClick = { state.confirmAssignExcess() }) { Text("TĘSTI") } },
            dismissButton = { TextButton(onClick = { state.cancelAssign() }) { Text("ATŠAUKTI") } },
        )
    }
    // The dialog is shown only while allocationView is set; a non-null allocationExcessList
    // switches it from the allocation form to the excess confirmation.
    state.allocationView?.let { view ->
        val excess = state.allocationExcessList
        // The dismiss route depends on the mode: with an excess list it cancels the excess step,
        // otherwise it cancels the whole allocation.
        AlertDialog(
            onDismissRequest = { if (excess != null) state.cancelAllocationExcess() else state.cancelAllocation() },
            title = { Text(if (excess != null) "KIEKIS VIRŠIJA CSV" else "PASKIRSTYTI KIEKĮ") },
            confirmButton = { Button(enabled = false, onClick = {}) { Text(if (excess != null) "KIEKIS VIRŠIJA CSV" else "PASKIRSTYTI KIEKĮ", color = if (excess != null) INV_AMBER else Color.Unspecified) } },
            dismissButton = { TextButton(enabled = false, onClick = {}) { Text("ATŠAUKTI") } },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Prekė: ${view.itemNo}", fontWeight = FontWeight.Bold)
                    Text("FAKTINĖ VIETA: ${view.fromLocation}")
                    if (excess != null) {
                        excess.forEach { InvExcessText(it) }
                        Text("Ar tęsti?")
                    } else {
                        Text("Galima paskirstyti: ${rackviaFormatQuantity(view.available)}", fontWeight = FontWeight.Bold)
                        // With no destinations, the loop below renders nothing, so this warning is
                        // the only hint that nothing can be allocated.
                        if (view.destinations.isEmpty()) {
                            Text("Prekė neturi kitų CSV vietų", color = INV_AMBER)
                        } else {
                            Text("PASIRINKTI PASKIRTIES VIETĄ", fontWeight = FontWeight.Bold)
                        }
                        view.destinations.forEach { destination ->
                            Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF1F3F6), RoundedCornerShape(8.dp)).padding(8.dp)) {
                                Text("CSV VIETA: ${destination.location}", fontWeight = FontWeight.Bold)
                                // A null expected quantity is labelled unknown rather than shown
                                // as zero.
                                Text(destination.expected?.let { "CSV kiekis: ${rackviaFormatQuantity(it)}" } ?: "CSV KIEKIS NEŽINOMAS")
                                // Counted and earlier-assigned amounts are added, so 3 counted
                                // here plus 2 assigned before shows 5.
                                Text("Jau vietoje ir priskirta: ${rackviaFormatQuantity(destination.countedThere + destination.assignedBefore)}", fontSize = 12.sp)
                                // Inputs are keyed by positionId, so a destination with no entry
                                // shows an empty field. The Decimal keyboard is only a hint, and
                                // the raw text goes to updateAllocationInput.
                                OutlinedTextField(
                                    value = state.allocationInputs[destination.positionId] ?: "",
                                    onValueChange = { state.updateAllocationInput(destination, it) },
                                    label = { Text("KIEKIS VIETAI") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                )
                            }
                        }
                        Text("Nepaskirstytas kiekis lieka matomas – jį galėsite paskirstyti vėliau.", color = INV_MUTED, fontSize = 12.sp)
                    }
                }
            },
        )
    }
}
