/*
 * Shows one product in the finish dialog's lazy list and connects its two click targets to actions
 * that change the shared screen state. Tapping the row edits the product; the button closes the
 * dialog and resumes putaway. Both actions receive the product's index as looked up in the state,
 * not its position in this list.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Renders one product row of the finish dialog list.
internal class RackviaDialogsFinishItemContent(
    private val items: List<Any?>,
    private val state: RackviaScreenState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the list holds anything other than a Product at this index.
        val p = items[index] as Product
        val localIdx = state.findLocalIndex(p)
        // Keying remember on state and localIdx keeps each action object across recompositions
        // until either value changes.
        Column(
            Modifier.fillMaxWidth().background(Color(0xFFBBDEFB)).clickable(
                onClick = remember(state, localIdx) { FinishEditMissingOrNotPutAwayProductAction(state, localIdx) },
            ).padding(8.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            Text("Prekės NR: ${p.prekesNr}")
            Text("Barkodas: ${p.barkodas}")
            // A blank location is shown as "0".
            Text("Vieta: ${p.vieta.ifBlank { "0" }}")
            Text("Suskaičiuota: ${rackviaFormatQuantity(p.suskaiciuota)}")
            Text("Padėta: ${rackviaFormatQuantity(p.padeta)}")
            // For example, 10 counted and 4 put away shows 6; the value goes below zero when
            // padeta exceeds suskaiciuota.
            Text("Liko padėti: ${rackviaFormatQuantity(p.suskaiciuota - p.padeta)}")
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = remember(state, localIdx) { FinishContinuePutawayAction(state, localIdx) },
            ) {
                Text("Padėti")
            }
        }
        // The divider sits outside the Column, so it is not part of the highlighted, clickable
        // area.
        HorizontalDivider()
    }
}

/**
 * Closes the finish dialog and goes on to put the row away, as a scan of it would.
 */
private class FinishContinuePutawayAction(private val state: RackviaScreenState, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        state.showFinishDialog = false
        state.workScreenOpened = true
        state.restoredSessionChoicePending = false
        // The dialog and screen flags are set first, so this call runs with the work screen
        // already marked open.
        state.continuePutawayWithIndex(index)
    }
}
