/*
 * Builds two lambdas for the inventory screen: one that cancels quantity entry on a UI state, and
 * a composable that shows a count target's item number.
 */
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

/**
 * Captures the given state, so each call of the returned callback cancels quantity on that same
 * state.
 */
internal fun cancelQuantityAction(state: RackviaInventoryUiState): () -> Unit = {
    state.cancelQuantity()
}

/**
 * Returns a composable content lambda rather than drawing at once; it shows itemNo as is, with no
 * formatting.
 */
internal fun targetItemNoText(target: InvCountTarget): @Composable () -> Unit = {
    Text(text = target.itemNo)
}
