/*
 * Renders three Compose alert dialogs for the rack screen. Each is shown only while its own flag
 * on the shared RackviaScreenState is true, and each dismiss path runs a private helper that
 * clears that flag and writes a status message. The duplicate-barcode dialog reports how many
 * packs share the scanned barcode. The manual check dialog lets the user filter rows, pick one
 * product code and confirm it. The check-mode dialog shows what checkModeRemaining returns and
 * offers to continue.
 */
package com.example.barcodescanner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun DuplicateBarcodeDialog(state: RackviaScreenState) {
    // Returning early drops the dialog from composition, so clearing the flag is enough to close
    // it.
    if (!state.duplicateBarcodeDialog) return

    // Dismissing outside the dialog and pressing the confirm button both run the same reset in
    // dismissDuplicateBarcodeDialog, so the dialog only reports a count.
    AlertDialog(
        onDismissRequest = { dismissDuplicateBarcodeDialog(state) },
        title = { Text("Dėmesio") },
        text = {
            val packList = if (state.duplicateBarcodeChoices.isEmpty()) {
                // With no prepared choices, every pallet with the scanned barcode becomes a choice,
                // so the shown count is the number of such pallets. For example, 3 give "3 kartus".
                state.pallets.filter { it.qr == state.duplicateBarcodeValue }.map { pallet ->
                    DuplicateBarcodeChoice(
                        barcode = pallet.qr,
                        palletCode = pallet.palletCode,
                        qtyText = state.formatQty(pallet.remaining)
                    )
                }
            } else {
                // Prepared choices are used as they are, without being checked against the
                // pallets.
                state.duplicateBarcodeChoices
            }

            Text("Šis barkodas pasitaiko ${packList.size} kartus. Pasirinkite tikslu kurį pakuotę priskirsime.")
        },
        confirmButton = {
            TextButton(
                onClick = { dismissDuplicateBarcodeDialog(state) }
            ) { Text("BAIGTA") }
        }
    )
}
/**
 * Clears the barcode and the choices along with the flag. A later opening then cannot fall back to
 * filtering pallets by a stale barcode or count old choices.
 */
private fun dismissDuplicateBarcodeDialog(state: RackviaScreenState) {
    state.duplicateBarcodeDialog = false
    state.duplicateBarcodeValue = ""
    state.duplicateBarcodeChoices = emptyList()
    state.status = "Pasirinkimas atšauktas"
    // Neatidarome kleboklio automatiškai.
}
// ---------- Rankinis tikrinimas ----------
@Composable
fun RackviaScreenState.CheckManualSearchDialog() {
    // Local alias for the receiver, so the lambdas below read the same as in the dialogs that take
    // state as a parameter.
    val state = this
    if (state.checkManualSearchDialog) {
        // TIKRINTI is enabled only when the screen is not busy and the selected code matches a row
        // in the full checkManualSearchRows list, not just in the filtered rows.
        AlertDialog(
            onDismissRequest = { dismissManualSearchDialog(state) },
            title = { Text("RANKINIS TIKRINIMAS", fontWeight = FontWeight.SemiBold) },
            text = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Galima peržiūrėti visas rastas prekes ir tikrinti bet kurią vieną eilutę.")
                    // Any edit of the filter also clears the selected code. A row hidden by the
                    // new filter therefore cannot stay selected, and TIKRINTI stays off until a
                    // new row is picked.
                    OutlinedTextField(
                        value = state.checkManualSearchFilter,
                        onValueChange = { newValue ->
                            state.checkManualSearchFilter = newValue
                            state.checkManualSearchSelectedCode = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Filtras") },
                        placeholder = { Text("Pvz. 1099, 5109 arba ORA prekė") }
                    )
                    // The message tells an empty source list apart from a filter that excludes
                    // every row.
                    val rows = state.filteredCheckManualSearchRows()
                    if (rows.isEmpty()) {
                        Text(
                            if (state.checkManualSearchRows.isEmpty()) {
                                "Prekės sąraše nerasta."
                            } else {
                                "Pagal šį filtrą prekių nerasta."
                            },
                            fontWeight = FontWeight.SemiBold
                        )
                    } else {
                        // The fixed 360 dp height bounds the lazy list inside the dialog body, so
                        // it scrolls there instead of growing with the row count.
                        androidx.compose.foundation.lazy.LazyColumn(
                            modifier = Modifier.height(360.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Selection is matched by productCode, so if two rows share a code,
                            // both show as selected.
                            items(rows) { row ->
                                val selected = row.productCode == state.checkManualSearchSelectedCode
                                // A selected card gets higher elevation and the primary container
                                // color, and clicks are ignored while isBusy is set.
                                ElevatedCard(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !state.isBusy) {
                                            state.checkManualSearchSelectedCode = row.productCode
                                        },
                                    elevation = CardDefaults.cardElevation(defaultElevation = if (selected) 6.dp else 1.dp),
                                    colors = CardDefaults.elevatedCardColors(
                                        containerColor = if (selected) {
                                            MaterialTheme.colorScheme.primaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.surface
                                        }
                                    )
                                ) {
                                    androidx.compose.foundation.layout.Column(
                                        modifier = Modifier.padding(10.dp),
                                        verticalArrangement = Arrangement.spacedBy(3.dp)
                                    ) {
                                        Text(
                                            row.displayLine(),
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                                        )
                                        if (row.productName.isNotBlank()) {
                                            Text(row.productName)
                                        }
                                        // The location falls back from the row's own loc to its
                                        // stock loc, and to the literal NĖRA when both are blank.
                                        Text(
                                            "Lokacija: ${row.loc.ifBlank { row.stock.loc.ifBlank { "NĖRA" } }}",
                                            fontWeight = FontWeight.Medium
                                        )
                                        // Black weight marks a row whose missingQty is above zero.
                                        // For example, a row with missingQty 3 is drawn heavier
                                        // than one with missingQty 0.
                                        Text(
                                            "Supakuota: ${state.formatQty(row.packedQty)} / Reikia: ${state.formatQty(row.requiredQty)}",
                                            fontWeight = if (row.missingQty > BigDecimal.ZERO) FontWeight.Black else FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { confirmCheckManualSearch(state) },
                    enabled = !state.isBusy &&
                        state.checkManualSearchSelectedCode.isNotBlank() &&
                        state.checkManualSearchRows.any { it.productCode == state.checkManualSearchSelectedCode },
                    modifier = Modifier.fillMaxWidth(0.62f)
                ) { Text("TIKRINTI") }
            },
            dismissButton = {
                TextButton(onClick = { dismissManualSearchDialog(state) }) { Text("ATŠAUKTI") }
            }
        )
    }
}
/**
 * Only the flag and the status change, while the filter text and selected code are kept. Reopening
 * the dialog therefore shows the previous filter and selection.
 */
private fun dismissManualSearchDialog(state: RackviaScreenState) {
    state.checkManualSearchDialog = false
    state.status = "Tikrinimas atšauktas"
    // Svarbu: atšaukiant rankinio tikrinimo filtrą neatidarome kleboklio automatiškai.
}
/**
 * Shows the result of checkModeRemaining as plain text. TĘSTI calls continueCheckMode, while both
 * the dismiss button and an outside dismissal run dismissCheckModeDialog.
 */
@Composable
fun CheckModeDialog(state: RackviaScreenState) {
    if (state.checkModeDialog) {
        AlertDialog(
            onDismissRequest = { dismissCheckModeDialog(state) },
            icon = { Icon(Icons.Filled.QrCodeScanner, contentDescription = null) },
            title = { Text("Tikrinti ORA prekes", fontWeight = FontWeight.SemiBold) },
            text = {
                Text(state.checkModeRemaining().toString())
            },
            confirmButton = {
                Button(onClick = { continueCheckMode(state) }) { Text("TĘSTI") }
            },
            dismissButton = {
                TextButton(onClick = { dismissCheckModeDialog(state) }) { Text("UŽDARYTI") }
            }
        )
    }
}
/**
 * Hides the dialog and sets a status saying checking can continue, without touching any other
 * check-mode state.
 */
private fun dismissCheckModeDialog(state: RackviaScreenState) {
    state.checkModeDialog = false
    state.status = "Tikrinimo režimas gali būti tęsiamas"
}
