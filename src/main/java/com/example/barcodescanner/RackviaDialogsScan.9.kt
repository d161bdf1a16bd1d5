package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RackviaScreenState.EditPutawayOverConfirmDialog() {
    if (!showEditPutawayOverConfirm) return

    val index = editProductIndex

    // The product is null when the index is missing or out of range. The dialog still opens,
    // without the product number line.
    val product =
        index?.let { safeIndex ->
            products.getOrNull(safeIndex)
        }

    AlertDialog(
        onDismissRequest = {
            showEditPutawayOverConfirm = false
        },
        confirmButton = {
            Button(
                onClick = {
                    confirmEditPutawayOver(this)
                }
            ) {
                Text("Patvirtinti")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    showEditPutawayOverConfirm = false
                }
            ) {
                Text("Atšaukti")
            }
        },
        title = {
            Text("Padėtas kiekis viršija suskaičiuotą")
        },
        text = {
            Column {
                if (product != null) {
                    Text("Prekės NR: ${product.prekesNr}")
                }

                // These show the raw field text, not parsed quantities.
                Text("Suskaičiuota: $editCountText")
                Text("Padėta: $editPutawayText")

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    "Patvirtinus Suskaičiuota bus padidinta iki padėto kiekio. " +
                            "Gauta nesikeis."
                )
            }
        }
    )
}

@Composable
fun RackviaScreenState.EditProductDialog() {
    val index = editProductIndex ?: return
    // No dialog is shown when the index is null or no longer points into products.
    val product = products.getOrNull(index) ?: return

    // remember(this) keeps one dismiss lambda for the same state object across recompositions.
    val onDismissEdit =
        remember(this) {
            {
                // Setting the index to null hides this dialog on the next composition, because the
                // dialog returns early without an index.
                editProductIndex = null
                editCountText = ""
                editPutawayText = ""
                editLocationText = ""
                editError = ""
                showEditOverConfirmDialog = false

                if (
                    returnToFinishSummaryAfterEdit
                ) {
                    // Clearing the flag before reopening the finish dialog means a later edit that
                    // started elsewhere will not reopen the summary.
                    returnToFinishSummaryAfterEdit =
                        false

                    showFinishDialog = true
                }
            }
        }

    AlertDialog(
        onDismissRequest = onDismissEdit,
        confirmButton = {
            EditProductDialogConfirmButton(
                state = this,
            )
        },
        dismissButton = {
            EditProductDialogDismissButton(
                state = this,
            )
        },
        title = {
            Text(
                text = "Pataisyti kiekius",
            )
        },
        text = {
            EditProductDialogText(
                product = product,
                state = this,
            )
        },
    )
}
