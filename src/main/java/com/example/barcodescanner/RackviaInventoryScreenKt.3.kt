package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val INV_RED = Color(0xFFC62828)

// Body of the barcode conflict dialog: lets the user pick which item number the barcode belongs to.
internal fun conflictDialogContent(state: RackviaInventoryUiState, conflict: InvScanOutcome.MapConflict): @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Barkodas: ${conflict.barcode}", fontWeight = FontWeight.Bold)
        // The first of the conflict lines is skipped; the bold barcode line above heads the list.
        rackviaInvMapConflictLines(conflict).drop(1).forEach { Text(it) }
        Text("Pasirinkite teisingą prekės numerį.", fontWeight = FontWeight.Bold)
        // Every choice button is disabled while canContinue is false, so no new mapping can start
        // meanwhile.
        conflict.csvItems.forEach { item ->
            OutlinedButton(
                onClick = { state.chooseMappingItem(conflict.barcode, item) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) { Text("$item – CSV") }
        }
        // Items are compared by rackviaInvItemKey, not raw text, so the BarcodeMap button appears
        // only when its item matches none of the CSV items under that key, avoiding two buttons
        // for the same choice.
        if (conflict.csvItems.any { rackviaInvItemKey(it) == rackviaInvItemKey(conflict.mappedItemNo) }) {
            // Mapped item is already represented by one of the CSV buttons.
        } else {
            OutlinedButton(
                onClick = { state.chooseMappingItem(conflict.barcode, conflict.mappedItemNo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) { Text("${conflict.mappedItemNo} – BarcodeMap") }
        }
        TextButton(
            onClick = { state.startLinkFromConflict() },
            enabled = state.canContinue,
        ) { Text("Susieti su nauja prekės formos peržiūra…") }
        // A blank dialogError hides the error line entirely.
        if (state.dialogError.isNotBlank()) {
            Text(state.dialogError, color = INV_RED)
        }
    }
}

/**
 * Unlike the choice buttons, cancel has no enabled gate and always stays clickable.
 */
internal fun dismissConflictButton(state: RackviaInventoryUiState): @Composable () -> Unit = {
    TextButton(onClick = { state.dismissConflict() }) { Text("Atšaukti") }
}

internal fun cancelQuantityAction(state: RackviaInventoryUiState): () -> Unit = {
    state.cancelQuantity()
}

internal fun targetItemNoText(target: InvCountTarget): @Composable () -> Unit = {
    Text(text = target.itemNo)
}
