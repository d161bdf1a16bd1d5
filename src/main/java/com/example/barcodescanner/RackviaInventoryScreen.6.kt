/*
 * Renders the counting step as a header row, a barcode field and a column of buttons. Each control
 * forwards its tap to the shared RackviaInventoryUiState, except the uncounted button, which goes
 * to actions. Most buttons are gated on state.canContinue, so they enable and disable together.
 * Undo also depends on view, and the corrections button appears only while corrections are open.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

// Counting-items block: the barcode row, its input field, the continue, undo,
// location and correction buttons.
@Composable
private fun CountingItems(
    state: RackviaInventoryUiState,
    actions: InvScreenActions?,
    view: InvCountingView?,
    barcodeFocusRequester: FocusRequester
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "Barkodas",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold
        )
        OutlinedButton(onClick = { state.toggleQuantityMode() }) {
            Text(
                text = "K: 0000x"
            )
        }
    }
    // The focusRequester lets the caller move focus back to this field. The keyboard Done action
    // submits with askQuantity = false, so this path never prompts for a quantity.
    OutlinedTextField(
        value = state.barcodeInput,
        onValueChange = { state.onBarcodeInputChanged(it) },
        label = { Text("Suskenuoti arba įvesti barkodą") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(barcodeFocusRequester),
        keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            state.submitBarcode(askQuantity = false)
        })
    )
    Button(
        onClick = { state.continueInput() },
        enabled = state.canContinue,
        modifier = Modifier.fillMaxWidth()
    ) {
        // A non-null activeItemId means an item is already in progress, so the label offers to
        // continue that item instead of starting a new count.
        Text(
            text = if (state.activeItemId != null) "Tęsti dabartinę prekę" else "Tęsti ir skaičiuoti"
        )
    }
    // With a null actions the button is left out entirely rather than shown disabled.
    if (actions != null) {
        OutlinedButton(
            onClick = { actions.openUncounted() },
            enabled = state.canContinue,
            modifier = Modifier.fillMaxWidth(),
            content = { Text(text = "Neuždskenuotos (0)") }
        )
    }
    // A null view or a null lastAction disables undo even when canContinue is true.
    TextButton(
        onClick = { state.undoLastAction() },
        enabled = state.canContinue && view?.lastAction != null,
        content = { Text(text = "Atšaukti") }
    )
    // Both buttons use weight(1f), so they split the row width equally with an 8dp gap.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(
            8.dp
        )
    ) {
        OutlinedButton(
            onClick = { state.setOtherLocation() },
            enabled = state.canContinue,
            modifier = Modifier.weight(1f),
            content = { Text(text = "Kita lokacija") }
        )
        OutlinedButton(
            onClick = { state.finishLocation() },
            enabled = state.canContinue,
            modifier = Modifier.weight(1f),
            content = { Text(text = "Baigti inventorizaciją") }
        )
    }
    // For example, openCorrections = 3 shows the button with "(3)" in its label; at 0 it is not
    // composed at all.
    if (state.openCorrections > 0) {
        Button(
            onClick = { state.clearVisibleError() },
            enabled = state.canContinue,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "Atžymėti peržiūrėta (${state.openCorrections})"
            )
        }
    }
}
