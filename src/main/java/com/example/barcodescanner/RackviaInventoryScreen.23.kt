/*
 * Supplies a muted, fully opaque gray and a small text button that hands its click straight to the
 * inventory UI state's cancelBarcodeTool, leaving that state to decide what cancelling does.
 */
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

/**
 * Packed ARGB value whose leading FF byte makes the color fully opaque.
 */
private val INV_MUTED = Color(0xFF536173)

@Composable
private fun CancelBarcodeToolButton(state: RackviaInventoryUiState) {
    // The bound reference state::cancelBarcodeTool always calls the instance passed to this
    // composable.
    TextButton(onClick = state::cancelBarcodeTool) { Text("Atšaukti") }
}
