package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val INV_AMBER = Color(0xFFB26A00)

@Composable
private fun CancelLinkButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelLink() }) { Text("Atšaukti") }
}

@Composable
private fun RowScope.OptionItemContent(option: InvCsvItemOption) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(option.itemNo, fontWeight = FontWeight.Bold)
        // Each blank CSV location is shown as a placeholder so it doesn't appear as an empty slot
        // between commas. With no locations at all, only the label prints.
        Text(
            "CSV vietos: " + option.csvLocations.joinToString(", ") { it.ifBlank { "CSV vieta nenurodyta" } },
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ConfirmMappingButton(state: RackviaInventoryUiState) {
    // Assignment can only be triggered while state.canContinue is true. Otherwise the button stays
    // disabled.
    Button(onClick = { state.confirmMapping() }, enabled = state.canContinue) { Text("Priskirti barkodą") }
}

@Composable
private fun CancelMappingButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelMapping() }) {
        Text("Grįžti / anti barkodą")
    }
}

@Composable
private fun CloseAffectedButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.closeAffected() }) {
        Text("Gerai, patikrinau anksčiau suskaičiuotas prekes")
    }
}

@Composable
private fun MappingPlanLines(modifier: Modifier, plan: InvMappingPlan) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Emphasis depends on exact string equality with lines returned by
        // rackviaInvMappingPlanLines, so any wording change on either side drops the amber
        // highlight silently.
        rackviaInvMappingPlanLines(plan).forEach { line ->
            // Warning lines about already counted items are shown bold in amber
            val emphasized = line == "REIKIA PATIKRINTI ANKSČIAU SUSKAIČIUOTAS PREKES" ||
                line == "PATIKRINKITE: anksčiau šiuo barkodu suskaičiuota (automatiškai nekeičiama)"
            Text(
                line,
                color = if (emphasized) INV_AMBER else Color(0xFF1C2533),
                fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
