package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable

private fun ConfirmBarcodeMapDialog(state: RackviaScreenState) {

    // The dialog shows only while a product is pending, and the captured product is the one passed
    // to confirmManualBarcodeMap.
    val product = state.confirmBarcodeMapProduct ?: return



    // Both dismissing and Atšaukti clear the pending product and reopen the product selection
    // dialog, so the user returns to choosing a product.
    AlertDialog(

        onDismissRequest = {

            state.confirmBarcodeMapProduct = null

            state.selectProductDialog = true

        },

        confirmButton = {

            Button(

                onClick = { confirmManualBarcodeMap(state, product) }

            ) { Text("Patvirtinti") }

        },

        dismissButton = {

            TextButton(onClick = {

                state.confirmBarcodeMapProduct = null

                state.selectProductDialog = true

            }) { Text("Atšaukti") }

        },

        title = { Text("Patvirtinti barkodo priskyrimą") },

        text = {

            Text(
                "Ar tikrai priskirti šį barkodą šiai prekei?\n\n" +

                        "Barkodas: ${state.manualBarcode}\n" +

                        "Prekės NR: ${product.prekesNr}\n" +

                        "Vieta: ${product.vieta}\n" +

                        "Gauta: ${rackviaFormatQuantity(product.gauta)}"

            )

        }

    )

}









@Composable

fun RackviaScreenState.QuantityDialog() {

    val state = this

    // The dialog shows only while qtyDialogIndex is set, and that index is what
    // confirmQuantityInput receives.
    val idx = state.qtyDialogIndex ?: return



    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // field stays the one passed to RackviaAutoFocusKeyboard.
    val focusRequester = remember { FocusRequester() }



    AlertDialog(

        onDismissRequest = { cancelQuantityInput(state) },

        confirmButton = {

            Button(

                onClick = { confirmQuantityInput(state, idx) }

            ) { Text("Patvirtinti") }

        },

        dismissButton = {

            TextButton(onClick = { cancelQuantityInput(state) }) { Text("Atšaukti") }

        },

        title = { Text("Įveskite kiekį") },

        text = {

            Column {

                Text("Įveskite kiekį:")

                Spacer(Modifier.height(8.dp))

                // Each edit updates both qtyText and qtyTextValue and clears qtyError, so the red
                // error state disappears as soon as the user types again.
                OutlinedTextField(

                    value = state.qtyTextValue,

                    onValueChange = {

                        state.qtyText = it.text

                        state.qtyTextValue = it

                        state.qtyError = ""

                    },

                    modifier = Modifier

                        .focusRequester(focusRequester),

                    keyboardOptions = KeyboardOptions(

                        keyboardType = KeyboardType.Decimal

                    ),

                    isError = state.qtyError.isNotBlank(),

                    singleLine = true,

                )



                // Focus the quantity field and show the keyboard

                RackviaAutoFocusKeyboard(focusRequester, idx)



                // Uses the same check as isError, so the message appears exactly when the field is
                // marked red.
                if (state.qtyError.isNotBlank()) {

                    Spacer(Modifier.height(6.dp))

                    Text(state.qtyError, color = Color.Red)

                }

            }

        }

    )

}
