package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val INV_AMBER = Color(0xFFB26A00)
private val INV_MUTED = Color(0xFF536173)

/**
 * Header and scan section are always emitted, even with no session view; progress and rows appear
 * only once a view exists.
 */
private fun LazyListScope.countingItems(
    state: RackviaInventoryUiState,
    barcodeFocus: FocusRequester,
    actions: InvScreenActions
) {
    val counting = state.view
    item { InvSessionHeader(counting, state, actions) }
    item { InvScanSection(state, barcodeFocus, actions, counting) }
    if (counting != null) {
        item { InvCountProgress(counting, state) }
        if (counting.rows.isNotEmpty()) {
            item { InvListTools() }
            // Row keys must be unique within the list, or the lazy list throws; stable keys also
            // keep each row's state attached across recomposition.
            items(counting.rows, key = { it.key }) { row ->
                // Only rows that already have a count can be opened for editing.
                val clickableModifier = Modifier.fillMaxWidth()
                    .clickable(enabled = state.canContinue && row.counted != null) {
                        state.beginEdit(row)
                    }
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(10.dp)
                Column(modifier = clickableModifier) {
                    Text(row.itemNo, fontWeight = FontWeight.Bold)
                    if (row.barcode.isNotBlank()) Text(row.barcode, color = INV_MUTED, fontSize = 12.sp)
                    // Branch order sets precedence: a row flagged both extra and foundElsewhere
                    // shows only the extra branch, and a moved-in row is handled here only if
                    // neither flag is set.
                    when {
                        row.extra -> {
                            Text("PAPILDOMAI RASTA", color = INV_AMBER, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text("Suskaičiuota: ${rackviaFormatQuantity(row.counted ?: 0)}", fontWeight = FontWeight.Bold)
                        }
                        row.foundElsewhere -> {
                            Text("RASTA KITOJE VIETOJE", color = INV_AMBER, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text("CSV VIETA: ${row.csvLocations.joinToString(", ")}", fontSize = 12.sp)
                            Text("Suskaičiuota: ${rackviaFormatQuantity(row.counted ?: 0)}", fontWeight = FontWeight.Bold)
                            Text("Paskirta perkėlimui: ${rackviaFormatQuantity(row.allocatedOut)}", fontSize = 12.sp)
                            // A missing count is taken as 0. For example, 5 counted with 3
                            // allocated leaves 2, and the move button shows; at zero or below it
                            // is hidden.
                            val unassigned = (row.counted ?: 0) - row.allocatedOut
                            if (unassigned > 0) {
                                Text("Nepaskirstyta: ${rackviaFormatQuantity(unassigned)}", color = INV_AMBER, fontSize = 12.sp)
                                OutlinedButton(
                                    onClick = { state.beginAllocation(row, counting) },
                                    enabled = state.canContinue
                                ) { Text("PERKELTI") }
                            }
                        }
                        // Moved-in rows without a position fall through to the plain branch.
                        row.movedIn > 0 && row.positionId != null -> {
                            Text("Tikėtina: ${row.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"}")
                            Text("Suskaičiuota šioje vietoje: ${rackviaFormatQuantity(row.counted ?: 0)}")
                            Text("Patvirtinta perkelta į šią vietą: ${rackviaFormatQuantity(row.movedIn)}")
                            // The total is counted plus confirmed moves, for example 4 + 2 = 6;
                            // pending moves are listed separately and not added.
                            Text(
                                "Bendras faktinis kiekis: ${rackviaFormatQuantity((row.counted ?: 0) + row.movedIn)}",
                                fontWeight = FontWeight.Bold
                            )
                            if (row.pendingIn > 0) {
                                Text("Laukia perkėlimo: ${rackviaFormatQuantity(row.pendingIn)}", color = INV_AMBER, fontSize = 12.sp)
                            }
                            OutlinedButton(
                                onClick = { state.beginTransferEdit(row) },
                                enabled = state.canContinue
                            ) { Text("KOREGUOTI PERKĖLIMĄ") }
                        }
                        else -> {
                            Row {
                                Text("Tikėtina: ${row.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"}", modifier = Modifier.weight(1f))
                                // A missing count shows as unchecked in amber, so it is never
                                // mistaken for a counted zero.
                                Text(
                                    "Suskaičiuota: ${row.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"}",
                                    color = if (row.counted == null) INV_AMBER else Color(0xFF1C2533),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            if (row.noCsvLocation) Text("be CSV vietos", color = INV_AMBER, fontSize = 12.sp)
                            if (row.pendingIn > 0) {
                                Text("Laukia perkėlimo: ${rackviaFormatQuantity(row.pendingIn)}", color = INV_AMBER, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
