package com.example.barcodescanner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ── Pildomos skaičiavimo sekcijos ─────────────────────────────────────────────

// Sėkmės / įspėjimo / klaidos pranešimas
private fun LazyListScope.CountingMessageItem(state: RackviaInventoryUiState) {
    item {
        Text(
            state.message,
            color = when {
                // Error is checked before warning, so a message flagged as both is shown red; a
                // message with neither flag is shown green.
                state.messageIsError -> INV_RED
                state.messageIsWarning -> INV_AMBER
                else -> INV_GREEN
            },
            fontWeight = FontWeight.Bold
        )
    }
}

// Rezultatų / eksporto / užbaigimo mygtukai
private fun LazyListScope.CountingResultsItem(
    state: RackviaInventoryUiState,
    actions: InvScreenActions
) {
    // Adds a single lazy-list item, so the title and all three buttons scroll as one block.
    item {
        InvSection {
            Text("REZULTATAI IR UŽBAIGIMAS", fontWeight = FontWeight.Bold)
            Button(
                onClick = actions.onResults,
                modifier = Modifier.fillMaxWidth()
            ) { Text("REZULTATAI") }
            OutlinedButton(
                onClick = actions.onExport,
                modifier = Modifier.fillMaxWidth()
            ) { Text("EKSPORTUOTI") }
            OutlinedButton(
                onClick = actions.onFinish,
                enabled = state.canContinue,
                modifier = Modifier.fillMaxWidth()
            ) { Text("UŽBAIGTI") }
        }
    }
}

// Eksporto mygtukas
private fun LazyListScope.CountingExportItem(onExport: () -> Unit) {
    item {
        Spacer(Modifier.height(4.dp))
        OutlinedButton(
            onClick = onExport,
            modifier = Modifier.fillMaxWidth()
        ) { Text("EKSPORTUOTI REZULTATUS") }
    }
}

/**
 * File-private colours, used only for the counting message.
 */
private val INV_RED = Color(0xFFC62828)
private val INV_AMBER = Color(0xFFB26A00)
private val INV_GREEN = Color(0xFF2E7D32)
