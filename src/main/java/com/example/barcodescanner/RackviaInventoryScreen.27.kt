package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the inventory screen's top-level declarations: the amber accent colour
// and the card that shows a count correction with its confirm and leave buttons.
private val INV_AMBER = Color(0xFFB26A00)

/** A count-correction card: the correction's lines, its reason when there is one, and buttons to
 *  start resolving the correction or to leave it. Both buttons are enabled only while the state
 *  allows continuing. */
@Composable
private fun InvCorrectionCard(state: RackviaInventoryUiState, row: RackviaInventoryStore.CorrectionRow) {
    // The 2.dp spacing also separates the button row from the text above it.
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF1F3F6), RoundedCornerShape(8.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Every string becomes its own Text in list order; an empty list leaves just the reason
        // and buttons.
        rackviaInvCorrectionCardLines(row).forEach { Text(it, fontSize = 13.sp) }
        // A reason that is empty or only whitespace adds no line, so the buttons follow the
        // correction lines directly.
        if (row.reason.isNotBlank()) {
            Text(row.reason, color = INV_AMBER, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each action passes this row's correctionId, so a card acts only on its own
            // correction even when several are shown.
            Button(
                onClick = { state.startCorrectionResolve(row.correctionId) },
                enabled = state.canContinue,
            ) { Text("Start count", fontSize = 13.sp) }
            TextButton(
                onClick = { state.leaveCorrection(row.correctionId) },
                enabled = state.canContinue,
            ) { Text("Leave", color = ScanTerm.Muted, fontSize = 12.sp) }
        }
    }
}
