/*
 * Shows a text button that, when tapped, calls closeAffected on the given inventory UI state.
 */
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
private fun CloseAffectedButton(state: RackviaInventoryUiState) {
    // The click lambda is remembered with state as its key, so recompositions reuse the same
    // lambda until a different state object is passed in.
    TextButton(onClick = remember(state) { { state.closeAffected() } }) { Text("Gerai") }
}
