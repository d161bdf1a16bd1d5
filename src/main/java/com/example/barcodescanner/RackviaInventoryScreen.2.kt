/*
 * Renders the inventory screen as one scrolling Compose column driven entirely by
 * RackviaInventoryUiState. The column stacks a header, a progress section with a selectable result
 * grid, an optional notice banner, mode-specific items, optional computer-command buttons and a
 * footer. The mode string chooses between the transfer and counting item sets. A FocusRequester
 * created here is handed to countingItems, and a launched effect uses it to return focus whenever
 * scanReadyTick changes. Dialogs are composed after the column from the same state.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val INV_RED = Color(0xFFC62828)
private val INV_MUTED = Color(0xFF536173)

/**
 * "INVENTORIZACIJA" screen. Driven entirely by [state]; all actions are
 * forwarded through [actions] so this stays a pure renderer.
 */
@Composable
fun InventoryCountingScreen(
    state: RackviaInventoryUiState,
    onBack: () -> Unit,
    actions: InvScreenActions? = null,
) {
    val view = state.view
    // Only the exact string "PERKELIMAS" selects transfer mode; any other value falls through to
    // counting mode.
    val isTransfer = state.mode == "PERKELIMAS"
    // remember keeps one FocusRequester across recompositions, so the effect below and
    // countingItems share the same instance.
    val barcodeFocus = remember { FocusRequester() }

    // Move focus back to the barcode field whenever a new scan is ready (counting mode only).
    LaunchedEffect(state.scanReadyTick) {
        // The effect restarts only when the tick changes, for example from 1 to 2, so an unchanged
        // tick never refocuses. The initial 0 is skipped, so the first composition does not grab
        // focus.
        if (state.scanReadyTick > 0 && !isTransfer) {
            // runCatching absorbs the exception requestFocus throws when the requester is not
            // attached to any composed node.
            runCatching { barcodeFocus.requestFocus() }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header
        item {
            Text("INVENTORIZACIJA", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (view != null) {
                Text(view.job.sourceFile, color = INV_MUTED)
            }
            if (!state.canContinue) {
                Text(state.blockedText, color = INV_RED, fontWeight = FontWeight.Bold)
            }
        }
        item {
            InvSection {
                // Without a view, the placeholders "0/0", "INV-?" and "-" keep these lines
                // readable.
                Text(
                    "Su ruošiniais: ${view?.progress ?: "0/0"}",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${view?.inventoryNumber ?: "INV-?"} / ${state.userLabel} / ${
                        view?.job?.createdAt ?: "-"
                    }"
                )
                SelectionContainer {
                    // SelectionContainer lets the user select and copy text shown in the grid.
                    InvResultCardGrid(
                        result = view?.liveResult,
                        isEco = state.isEco,
                        ecoSort = state.ecoSort,
                    )
                }
                Text(state.historyText)
                Text(state.resultText)
            }
        }

        // Notice banner
        if (state.message.isNotBlank()) {
            item {
                InvSection {
                    Text(
                        state.message,
                        color = if (state.error) INV_RED else Color.Unspecified,
                        fontWeight = if (state.error) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        // Both branches are LazyListScope extensions that add their items into this same column.
        if (isTransfer) {
            // Transfer mode
            transferItems(state)
        } else {
            // Counting mode
            countingItems(state, barcodeFocus, actions)
        }

        if (actions != null) {
            item {
                InvSection {
                    Text("Bendros kompiuterio komandos:", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        InvOutlinedButton("Paleisti iš naujo", actions.onRestartComputer)
                        InvOutlinedButton("Išjungti iš naujo", actions.onShutdownComputer)
                    }
                    Text(
                        "Šios komandos siunčiamos į faktinį kompiuterį, ne į RackVia servisą.",
                        color = INV_MUTED
                    )
                }
            }
        }

        // Footer
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both footer buttons invoke the same onBack callback.
                InvButton("[F3] Kitas inventorizuotojas", onBack)
                InvButton("[F10] Baigti", onBack)
            }
        }
    }

    // Called outside the LazyColumn, so the dialogs are not list items and do not depend on scroll
    // position.
    InventoryCountingDialogs(state)
}
