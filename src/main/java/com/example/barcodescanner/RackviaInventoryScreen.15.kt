/*
 * Shows a confirmation dialog during inventory counting that asks whether pending quantities
 * should be assigned. The dialog appears whenever the state's showAssignPrompt flag is true. Its
 * two buttons hand the user's choice back to the state object.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This colour and the next are private to this file, so other files cannot reference them.
 */
private val INV_AMBER = Color(0xFFB26A00)

private val INV_MUTED = Color(0xFF536173)

/**
 * Inventorizacijos dialogai.
 */
@Composable
internal fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    // Nothing here clears the flag, so the dialog stays on screen until showAssignPrompt becomes
    // false in the state.
    if (state.showAssignPrompt) {
        // The empty onDismissRequest means a back press or an outside tap does nothing, so the
        // user must choose TĘSTI or ATŠAUKTI.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Priskirti laukiančius kiekius?") },
            text = {
                Text(
                    "Prekės/vietos, kurios nuskenuotos, bet nebuvo CSV sąraše, turi būti priskirtos " +
                        "jų vardiniam savininkui. Priskyrimo metu užsirakinsite nuo naujo skenavimo ir " +
                        "sutvarkysite balansą. Ar tęsti?",
                )
            },
            confirmButton = { Button(onClick = { state.confirmAssignExcess() }) { Text("TĘSTI") } },
            dismissButton = { TextButton(onClick = { state.cancelAssign() }) { Text("ATŠAUKTI") } },
        )
    }
}
