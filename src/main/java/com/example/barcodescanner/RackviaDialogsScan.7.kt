package com.example.barcodescanner

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shown while reachedConfirmIndex is set. Both dismissal paths clear the pending map change and
 * mark the scan as not added.
 */
@Composable
fun RackviaScreenState.ReachedConfirmDialog() {
    val state = this
    val index = state.reachedConfirmIndex ?: return

    AlertDialog(
        onDismissRequest = {
            state.reachedConfirmIndex = null
            state.pendingMapChange = null
            state.status = "Nepridėta"
        },
        title = { Text("Prekė jau priskirta / pasiekta") },
        text = {
            val product = state.products.getOrNull(index)
            Text(
                "Kiekis jau pasiektas arba viršytas. Tęsti?"
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    state.reachedConfirmIndex = null
                    val manual = state.quantityMode || groupRequiresManualQuantity(state, state.products[index])

                    if (manual) {
                        // Manual quantity opens the quantity dialog for this product, prefilled
                        // with "1".
                        state.qtyDialogIndex = index
                        setQtyInput(state, "1")
                    } else {
                        // No warning sound here, since the user has just confirmed past the
                        // reached quantity.
                        addQty(state, index, 100L, playWarning = false)
                    }
                }
            ) {
                Text("Tęsti")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.reachedConfirmIndex = null
                    state.pendingMapChange = null
                    state.status = "Nepridėta"
                }
            ) {
                Text("Ne")
            }
        }
    )
}

@Composable
fun RackviaScreenState.OverConfirmDialog() {
    val state = this
    val index = state.overConfirmIndex ?: return

    // Dismissing reopens the quantity dialog prefilled with overConfirmQty so the amount can be
    // edited. It is read before being reset to 0. Confirm also calls addQty before the reset, so
    // the reset must stay last.
    AlertDialog(
        onDismissRequest = {
            state.qtyDialogIndex = index
            setQtyInput(state, rackviaFormatQuantity(state.overConfirmQty))
            state.overConfirmIndex = null
            state.overConfirmQty = 0L
        },
        icon = { Text("⚠️", fontSize = 24.sp) },
        title = { Text("Įkraunamas daugiau nei reikia!", color = DangerRed) },
        confirmButton = {
            Button(
                onClick = {
                    state.overConfirmIndex = null
                    addQty(state, index, state.overConfirmQty, playWarning = false)
                    state.overConfirmQty = 0L
                }
            ) {
                Text("Vis tiek išsiųsti", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.qtyDialogIndex = index
                    setQtyInput(state, rackviaFormatQuantity(state.overConfirmQty))
                    state.overConfirmIndex = null
                    state.overConfirmQty = 0L
                }
            ) {
                Text("Atšaukti", color = MutedText)
            }
        }
    )
}

@Composable
fun RackviaScreenState.ScanConfirmDialog() {
    val state = this
    if (!state.showScanConfirmDialog) return

    // There is no dismiss button, so outside of the delegated actions the dialog closes only
    // through onDismissRequest.
    AlertDialog(
        onDismissRequest = {
            // In putaway mode, placement confirmations stay open until handled by a button
            if (!(state.workMode == "DĖLIOJIMAS" &&
                    (state.scanConfirmTitle in listOf("PADĖTA", "PADĖTA DALIS", "PADĖTA PER DAUG") ||
                        (state.scanConfirmTitle == "DĖLIOJIMAS" || state.scanConfirmTitle == "PRISKIRKITE VIETĄ") &&
                        state.pendingPutawayIndex != null))
            ) {
                // The product index is cleared together with visibility so a later dialog never
                // reuses a stale product.
                state.showScanConfirmDialog = false
                state.scanConfirmProductIndex = null
            }
        },
        title = {
            Text(state.scanConfirmTitle)
        },
        text = {
            ScanConfirmBody(state)
        },
        confirmButton = {
            ScanConfirmPrimaryActions(state)
        }
    )
}
