package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val INV_RED = Color(0xFFC62828)
internal val INV_AMBER = Color(0xFFB26A00)
private val INV_GREEN = Color(0xFF2E7D32)
internal val INV_MUTED = Color(0xFF536173)

private fun LazyListScope.transferItems(state: RackviaInventoryUiState) {
    // An empty list shows one placeholder card, and the early return skips the keyed items.
    if (state.transfers.isEmpty()) {
        item { EmptyCard("Nėra perkėlimo eilutės.") }
        return
    }
    // Each key must be unique within the list, or the lazy list throws; stable keys keep each
    // row's remembered click lambdas attached to its task when the list changes.
    items(
        items = state.transfers,
        key = { it.key }
    ) { task ->
        val stateColor = when (task.state) {
            // Only PERKELTA is green; every other state, including any added later, falls to
            // amber.
            InvTransferState.PERKELTA -> INV_GREEN
            else -> INV_AMBER
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = task.state.text, fontWeight = FontWeight.Bold, color = stateColor)
            Text(text = task.itemNo, fontWeight = FontWeight.Bold)
            // Blank barcodes and blank CSV locations get no line at all.
            if (task.barcode.isNotBlank()) {
                Text(text = task.barcode, fontSize = 12.sp, color = INV_MUTED)
            }
            Text(text = "FAKTINĖ VIETA: ${task.fromLocation}")
            if (task.toLocation.isNotBlank()) {
                Text(text = "CSV VIETA: ${task.toLocation}")
            }
            Text(text = "Suskaičiuota: ${rackviaFormatQuantity(task.found)}")
            // This when has no else, so a state not listed here shows nothing below the counted
            // line.
            when (task.state) {
                InvTransferState.PERKELTA -> {
                    Text(text = "Perkelta: ${rackviaFormatQuantity(task.qty)}", color = INV_GREEN)
                }
                InvTransferState.LAUKIA_PASKIRTIES_VIETOS -> {
                    Text(text = "Nepaskirstyta: ${rackviaFormatQuantity(task.qty)}", color = INV_AMBER)
                    // Keyed on both state and task, so the lambda is rebuilt and never acts on an
                    // older snapshot of either.
                    val unmappedClick = remember(state, task) { { outlinedClick(state, task) } }
                    // All action buttons stay disabled while state.canContinue is false.
                    OutlinedButton(onClick = unmappedClick, enabled = state.canContinue) {
                        Text("Pridėti CSV vietą")
                    }
                }
                InvTransferState.LAUKIA_PERKELIMO -> {
                    Text(
                        "Perkelti: ${rackviaFormatQuantity(task.qty)}",
                        fontWeight = FontWeight.Bold
                    )
                    if (task.ambiguous) {
                        Text("DVIPRASMIŠKAS PERKĖLIMAS", color = INV_RED, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        val transferClick = remember(state, task) { { buttonClick(state, task) } }
                        Button(onClick = transferClick, enabled = state.canContinue) {
                            // The label changes for ambiguous tasks, but the click handler is the
                            // same buttonClick.
                            Text(if (task.ambiguous) "Pasirinkti vietą" else "Perkelta")
                        }
                        val missingClick = remember(state, task) { { textButtonClick(state, task) } }
                        TextButton(onClick = missingClick, enabled = state.canContinue) {
                            Text("Nerastas")
                        }
                    }
                }
            }
        }
    }
}
