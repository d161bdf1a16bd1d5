package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// This file holds part of the dialog code for the Rackvia screen: the scan confirmation,
// undo and edit-over confirmation dialogs.
@Composable
private fun ScanConfirmDialogContent(state: RackviaScreenState) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(state.scanConfirmText)
    }
}

@Composable
private fun ScanConfirmButton(state: RackviaScreenState) {
    // The scanner restarts only in putaway mode, when the confirm came from a putaway title, a
    // putaway row is pending, and its location must be checked or assigned. Any other confirm just
    // hides the dialog and clears the product index.
    Button(onClick = {
        val isDisposeScanConfirm = state.workMode == "DĖLIOJIMAS" &&
                (state.scanConfirmTitle == "DĖLIOJIMAS" || state.scanConfirmTitle == "PRISKIRKITE VIETĄ")
        val shouldScanPutawayLocation = isDisposeScanConfirm &&
                state.pendingPutawayIndex != null &&
                (state.checkPutawayLocation || state.pendingPutawayAssign)
        state.showScanConfirmDialog = false
        state.scanConfirmProductIndex = null
        if (shouldScanPutawayLocation) {
            startScanner(state)
        }
    }) { Text("Gerai") }
}

@Composable
fun RackviaScreenState.UndoConfirmDialog() {
    if (showUndoConfirmDialog) {
        // Text precedence is a non-blank undoText, then the stored last undo action's text, then a
        // default question. The stored action is ignored whenever undoProduct is set.
        val txt = if (undoProduct != null) null else localDb.lastUndoAction
        AlertDialog(
            onDismissRequest = { showUndoConfirmDialog = false },
            confirmButton = { Button(onClick = { undoLastAction(this@UndoConfirmDialog) }) { Text("Atšaukti") } },
            dismissButton = {
                TextButton(onClick = { showUndoConfirmDialog = false }) { Text("Grįžti atgal") }
            },
            title = { Text("PATVIRTINIMAS") },
            text = { Text(undoText.ifBlank { txt?.actionText ?: "Atšaukti paskutinį veiksmą?" }) }
        )
    }
}

@Composable
fun RackviaScreenState.EditOverConfirmDialog() {
    if (showEditOverConfirmDialog) {
        // Confirming calls applyProductEdit with true. Dismissing only hides the dialog, so the
        // edit is not applied.
        AlertDialog(
            onDismissRequest = { showEditOverConfirmDialog = false },
            confirmButton = {
                Button(onClick = { applyProductEdit(this@EditOverConfirmDialog, true) }) { Text("Tęsti mygtukas") }
            },
            dismissButton = { TextButton(onClick = { showEditOverConfirmDialog = false }) { Text("Atšaukti") } },
            title = { Text("DĖMESIO") },
            text = { Text("Tęsti redagavimą?") }
        )
    }
}
