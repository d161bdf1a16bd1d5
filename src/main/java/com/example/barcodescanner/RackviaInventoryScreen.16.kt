/*
 * Shows a dialog for choosing among several locations that share one scanned barcode. It lists
 * source locations to take from or destination locations to put into, depending on
 * data.effectiveIsSourceScan. Tapping a card passes its index to state.selectAmbiguityOption. The
 * scan field below edits the value at the focused index through updateAmbiguityValue. Submitting,
 * from the OK button or the keyboard's done action, calls submitAmbiguity, and cancelling calls
 * cancelAmbiguity.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val INV_RED = Color(0xFFC62828)
private val INV_MUTED = Color(0xFF536173)

@Composable
private fun RackviaInvAmbiguityDialog(
    state: RackviaInventoryUiState,
    data: InvAmbiguityDialogData,
) {
    // The range check runs before indexing values, so an out-of-range focusedIndex such as -1
    // disables OK instead of throwing.
    RackviaInventoryDialog(
        title = "Kelios vietos su tuo pačiu barkodu",
        subtitle = if (data.effectiveIsSourceScan) {
            "Pasirinkite iš kurios vietos paimsite."
        } else {
            "Pasirinkite į kurią vietą talpinsite."
        },
        // OK stays disabled until the focused choice has a value.
        submitEnabled = data.focusedIndex in data.values.indices &&
            data.values[data.focusedIndex].trim().isNotEmpty(),
        onSubmit = state::submitAmbiguity,
        onCancel = state::cancelAmbiguity,
        cancelText = "Grįžti",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The same flag picks both the subtitle and the list, so the text always matches the
            // kind of location shown.
            if (data.effectiveIsSourceScan) {
                // The card's position in the list is the index used for focus and for data.values.
                data.sources.forEachIndexed { index, source ->
                    RackviaInvRadioCard(
                        selected = data.focusedIndex == index,
                        title = source.locationCode,
                        body = "${rackviaValue(source.zone)} · ${source.bin} · FAKTIN ${rackviaFormatQuantity(source.qtyAvailable)}",
                        onClick = { state.selectAmbiguityOption(index) },
                    )
                }
            } else {
                // Destinations show rackviaInvRemaining where sources show their available
                // quantity.
                data.destinations.forEachIndexed { index, destination ->
                    RackviaInvRadioCard(
                        selected = data.focusedIndex == index,
                        title = destination.locationCode,
                        body = "${rackviaValue(destination.zone)} · ${destination.bin} · ${rackviaInvRemaining(destination)}",
                        onClick = { state.selectAmbiguityOption(index) },
                    )
                }
            }
            // getOrElse shows an empty field when focusedIndex falls outside values, for example
            // -1, rather than crashing.
            RackviaInvScanField(
                value = data.values.getOrElse(data.focusedIndex) { "" },
                label = "Vieta arba barkodas",
                onValue = state::updateAmbiguityValue,
                onDone = state::submitAmbiguity,
            )
        }
    }
}
