package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val INV_MUTED = Color(0xFF536173)

@Composable
private fun AffectedListContent(modifier: Modifier, list: List<RackviaInventoryStore.CorrectionRow>, state: RackviaInventoryUiState) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        list.forEach { row -> InvCorrectionCard(state, row) }
        Text("Šie kiekiai pažymėti REIKIA KOREKCIJOS. Bendras suskaičiuotas kiekis nesikeis.", color = INV_MUTED, fontSize = 12.sp)
    }
}

@Composable
private fun CloseAffectedButton(state: RackviaInventoryUiState) {
    // remember(state) keeps one onClick lambda while the same state object is passed, so
    // recomposition does not hand TextButton a new lambda each time. A new state object yields a
    // new lambda.
    TextButton(onClick = remember(state) { { state.closeAffected() } }) { Text("Gerai") }
}

// Dismiss handler of the correction list dialog.
private fun onCorrectionListDismiss(state: RackviaInventoryUiState) {
    // Dismissing calls the same close as the "Gerai" button, so both ways out end in the same
    // state.
    state.closeCorrectionList()
}

@Composable
private fun CorrectionListContent(modifier: Modifier, list: List<RackviaInventoryStore.CorrectionRow>, state: RackviaInventoryUiState) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // On an empty list only this placeholder is shown, because the forEach below draws
        // nothing.
        if (list.isEmpty()) Text("Neišspręstų korekcijų nėra", color = INV_MUTED)
        list.forEach { row -> InvCorrectionCard(state, row) }
    }
}

@Composable
private fun CloseCorrectionListButton(state: RackviaInventoryUiState) {
    TextButton(onClick = remember(state) { { state.closeCorrectionList() } }) { Text("Gerai") }
}

// Dismiss handler of the correction target dialog.
private fun onCorrectionTargetDismiss(state: RackviaInventoryUiState) {
    // Dismissing cancels the target instead of applying it.
    state.cancelCorrectionTarget()
}
