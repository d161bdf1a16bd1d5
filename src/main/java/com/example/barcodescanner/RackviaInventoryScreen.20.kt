/*
 * Shows a confirmation dialog for finishing a count against a virtual bin, driven entirely by the
 * mutable confirmComplete field on the shared UI state. While that field holds a pending value,
 * the dialog lists the target location and bin, the quantity to distribute and each positive
 * breakdown amount. Dismissing or cancelling sets the field to null, and the confirm button hands
 * off to confirmCompleteVirtualBin on the same state. The dialog stays on screen until
 * confirmComplete becomes null again.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Amber colour that marks the undistributed quantity in the dialog.
 */
internal val INV_AMBER = Color(0xFFB26A00)

@Composable
fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    // Only one branch exists, so nothing is drawn when confirmComplete is null.
    when {
        state.confirmComplete != null -> {
            // A mutable property cannot be smart-cast, hence the !! here; the local copy also
            // gives every lambda below one consistent snapshot.
            val pending = state.confirmComplete!!
            AlertDialog(
                onDismissRequest = { state.confirmComplete = null },
                title = { Text("🎯 Užbaigti skaičiavimą?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Because of the safe calls, a missing location or bin prints as "null" in
                        // this line.
                        Text("${pending.location?.locationCode} → ${pending.virtualBin?.label}")
                        Text("Paskirstyti: ${rackviaFormatQuantity(pending.qty)}")
                        // Each breakdown line below is shown only when its Long amount is above
                        // zero, so zero or negative amounts hide the line.
                        if (pending.movedPrevious > 0L)
                            Text(
                                "Papildomai nustatoma perkelta iš kito virtualaus lango: ${
                                    rackviaFormatQuantity(
                                        pending.movedPrevious
                                    )
                                }. Dabartinis langas bus užbaigtas.")
                        if (pending.fromActuals > 0L)
                            Text("Paskirstoma iš fizinės vietos liekanos: ${rackviaFormatQuantity(pending.fromActuals)}")
                        if (pending.fromGlobal > 0L)
                            Text("Paskirstoma iš teorinės vietos liekanos: ${rackviaFormatQuantity(pending.fromGlobal)}")
                        if (pending.toGlobal > 0L)
                            // toGlobal is the part left undistributed, shown in amber to set it
                            // apart.
                            Text("Nepaskirstyta: ${rackviaFormatQuantity(pending.toGlobal)}", color = INV_AMBER)
                        Text("Vietos laikai bus uždaryti. Prie naujo virtualaus lango reikės pirmo prekės skenavimo.", fontSize = 12.sp, color = INV_DARK)
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            state.confirmCompleteVirtualBin()
                        }
                    ) { Text("Baigti skaičiavimą") }
                },
                dismissButton = { TextButton(onClick = { state.confirmComplete = null }) { Text("Atšaukti") } }
            )
        }
    }
}
