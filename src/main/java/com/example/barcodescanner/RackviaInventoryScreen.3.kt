package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Employee line, mode buttons and pending-move counters of the inventory counting screen.

private val INV_AMBER = Color(0xFFB26A00)

/**
 * Emits its rows without a wrapping layout, so the caller's container stacks them.
 */
@Composable
fun CountingContent(
    view: InvCountingView?,
    state: RackviaInventoryUiState,
    ready: Boolean,
) {
    // Darbuotojas
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight takes the leftover width, keeping the change button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("DARBUOTOJAS", fontWeight = FontWeight.Bold)
            val name = state.employeeName
            // A null name shows the amber placeholder.
            Text(
                name ?: "Darbuotojas nepasirinktas",
                color = if (state.employeeName == null) INV_AMBER else Color(0xFF1C2533),
            )
        }
        OutlinedButton(onClick = state::openEmployeeDialog) { Text("Pakeisti") }
    }

    // Režimo pasirinkimas
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Exactly one mode button is always a filled, disabled Button and the other an outlined
        // switch; `ready` decides which, and the switch also needs `canContinue`.
        if (ready) {
            OutlinedButton(
                onClick = { state.switchMode("SKAICIAVIMAS") },
                enabled = state.canContinue,
                modifier = Modifier.weight(1f),
            ) {
                Text("SKAIČIAVIMAS", fontWeight = FontWeight.Bold)
            }
        } else {
            Button(onClick = {}, enabled = false, modifier = Modifier.weight(1f)) {
                Text("SKAIČIAVIMAS", fontWeight = FontWeight.Bold)
            }
        }
        if (ready) {
            Button(onClick = {}, enabled = false, modifier = Modifier.weight(1f)) {
                Text("PERKĖLIMAS", fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedButton(
                onClick = { state.switchMode("PERKELIMAS") },
                enabled = state.canContinue,
                modifier = Modifier.weight(1f),
            ) {
                Text("PERKĖLIMAS", fontWeight = FontWeight.Bold)
            }
        }
    }

    // Both counters show together when either is above zero; a null view hides them.
    if (view != null && (view.pendingMoves > 0 || view.unallocatedRows > 0)) {
        Text("Laukia perkėlimo: ${view.pendingMoves}", color = INV_AMBER)
        Text("Laukia paskirties vietos: ${view.unallocatedRows}", color = INV_AMBER)
    }
}
