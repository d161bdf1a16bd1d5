package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val INV_MUTED = Color(0xFF536173)

@Composable
private fun CancelBarcodeToolButton(state: RackviaInventoryUiState) {
    TextButton(onClick = state::cancelBarcodeTool) { Text("Atšaukti") }
}

// Links a scanned barcode to an item picked from the search results.
@Composable
private fun BarcodeInfoContent(
    modifier: Modifier,
    info: InvBarcodeInfo,
    state: RackviaInventoryUiState,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Barkodas: ${info.barcode}", fontWeight = FontWeight.Bold)
        // Source lines use the muted color so they read as secondary to the bold barcode above.
        rackviaInvBarcodeSourceLines(info).forEach { Text(it, color = INV_MUTED) }
        // Both onDone and onSearch run the search, so the query is submitted whichever IME action
        // the keyboard reports.
        OutlinedTextField(
            state.linkQuery,
            onValueChange = { state.linkQuery = it },
            label = { Text("Prekės kodas arba pavadinimas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onDone = { state.searchLinkItems() },
                onSearch = { state.searchLinkItems() },
            ),
            singleLine = true,
        )
        OutlinedButton(onClick = state::searchLinkItems) { Text("Ieškoti prekės") }
        // One full-width button per search result; picking one maps this scanned barcode to that
        // option's itemNo. Every result button is disabled while canContinue is false.
        state.linkResults.forEach { option ->
            OutlinedButton(
                onClick = { state.chooseMappingItem(info.barcode, option.itemNo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) {
                OptionRowContent(option)
            }
        }
        InvDialogError(state)
    }
}
