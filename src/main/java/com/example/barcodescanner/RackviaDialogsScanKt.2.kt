package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Body of the edit product dialog: counted, putaway and location fields plus the error line.
@Composable
private fun editProductFields(
    product: Product,
    state: RackviaScreenState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Prek\u0117s NR: ${product.prekesNr}")
        Text("Gauta: ${rackviaFormatQuantity(product.gauta)}")

        Spacer(modifier = Modifier.height(8.dp))

        Text("Suskai\u010diuota")

        // Each field clears editError on every keystroke, so a validation message disappears as
        // soon as the user changes any input.
        OutlinedTextField(
            value = state.editCountText,
            onValueChange = {
                state.editCountText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text("Pad\u0117ta")

        OutlinedTextField(
            value = state.editPutawayText,
            onValueChange = {
                state.editPutawayText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text("Vieta")

        // Location is free text, unlike the two decimal quantity fields above.
        OutlinedTextField(
            value = state.editLocationText,
            onValueChange = {
                state.editLocationText = it
                state.editError = ""
            },
            singleLine = true,
            keyboardOptions = RACKVIA_TEXT_KEYBOARD
        )

        // A blank editError means no error, so neither the spacer nor the red line takes space in
        // that case.
        if (state.editError.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(state.editError, color = Color.Red)
        }
    }
}

@Composable
private fun editApplyButton(
    state: RackviaScreenState
) {
    Button(
        onClick = {
            state.applyProductEdit()
        }
    ) {
        applyEditButtonLabel()
    }
}

// Closes the edit dialog; if it was opened from the finish summary, that summary is shown again.
@Composable
private fun editCancelButton(
    state: RackviaScreenState
) {
    // Cancel resets all edit text, the error and the over-confirm flag, so the next product opened
    // starts with empty fields.
    TextButton(
        onClick = {
            state.editProductIndex = null
            state.editCountText = ""
            state.editPutawayText = ""
            state.editLocationText = ""
            state.editError = ""
            state.showEditOverConfirmDialog = false

            if (state.returnToFinishSummaryAfterEdit) {
                // The flag is cleared before the summary is shown, so a later cancel that was not
                // started from the summary does not reopen it.
                state.returnToFinishSummaryAfterEdit = false
                state.showFinishDialog = true
            }
        }
    ) {
        cancelEditButtonLabel()
    }
}
