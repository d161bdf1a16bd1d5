package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private val INV_RED = Color(0xFFC62828)

// ===== EXTRA dialog =====
@Composable
fun InventoryI5Dialogslambda507(modifier: Modifier, state: RackviaInventoryUiState) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The fields above this button stand in RackviaInventoryScreen.kt.
        // Copied into a local val so the null check below smart-casts it and the click lambda
        // receives a non-null value even if the state field changes later.
        val extra = state.extraInCsv
        // The move action appears only when an IN.csv match exists and a barcode is entered;
        // clearing the barcode hides it again.
        if (extra != null && state.extraBarcodeInput.isNotBlank()) {
            // Visible is not the same as enabled: the button stays disabled while canContinue is
            // false.
            OutlinedButton(onClick = { state.continueExtraWithInCsv(extra) }, enabled = state.canContinue, modifier = Modifier.fillMaxWidth()) {
                Text("Perkelti į IN.csv", fontWeight = FontWeight.Bold)
            }
        }
    }
}
