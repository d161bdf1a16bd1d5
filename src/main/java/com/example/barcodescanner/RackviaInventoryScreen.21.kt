package com.example.barcodescanner

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the inventory alert dialogs, one for each optional piece of state. Most dialog texts
// use a height-limited, vertically scrolling modifier.
@Composable
private fun InventoryI5Dialogs(state: RackviaInventoryUiState) {
    // One scroll state serves every dialog given alertMod, so a scroll offset reached in one
    // dialog carries over to the next while this composable stays in composition.
    val scroll = rememberScrollState()
    // heightIn comes before verticalScroll so the 460.dp cap bounds the viewport; long text then
    // scrolls instead of stretching the dialog.
    val alertMod = Modifier.heightIn(max = 460.dp).verticalScroll(scroll)
    // Each nullable field is copied to a local val so Kotlin can smart-cast it to non-null inside
    // the branch.
    val unknownBarcode = state.unknownBarcode
    if (unknownBarcode != null) {
        // An empty confirmButton leaves this dialog with only its dismiss action.
        AlertDialog(onDismissRequest = { unknownBarcodeDismiss(state) },
            confirmButton = {},
            dismissButton = { unknownBarcodeDismissButton(state) },
            title = {}, text = { unknownBarcodeText(alertMod, unknownBarcode, state) })
    }
    // The checks are independent, so several dialogs are composed together if more than one piece
    // of state is set.
    if (state.barcodeTool) {
        AlertDialog(onDismissRequest = { barcodeToolDismiss(state) },
            confirmButton = { barcodeToolConfirm(state) },
            dismissButton = { barcodeToolDismissButton(state) },
            title = {}, text = { barcodeToolText(state) })
    }
    val linkFor = state.linkFor
    if (linkFor != null) {
        AlertDialog(onDismissRequest = { linkDismiss(state) },
            confirmButton = {},
            dismissButton = { linkDismissButton(state) },
            title = {}, text = { linkText(alertMod, linkFor, state) })
    }
    val mappingPlan = state.mappingPlan
    if (mappingPlan != null) {
        AlertDialog(onDismissRequest = { mappingPlanDismiss(state) },
            confirmButton = { mappingPlanConfirm(state) },
            dismissButton = { mappingPlanDismissButton(state) },
            title = {}, text = { mappingPlanText(alertMod, mappingPlan) })
    }
    val affected = state.affected
    if (affected != null) {
        AlertDialog(onDismissRequest = { affectedDismiss(state) },
            confirmButton = {},
            dismissButton = { affectedDismissButton(state) },
            title = {}, text = { affectedText(alertMod, affected, state) })
    }
    val correctionList = state.correctionList
    if (correctionList != null) {
        AlertDialog(onDismissRequest = { correctionDismiss(state) },
            confirmButton = {},
            dismissButton = { correctionDismissButton(state) },
            title = {}, text = { correctionListText(alertMod, correctionList, state) })
    }
    val correctionTarget = state.correctionTarget
    if (correctionTarget != null) {
        AlertDialog(onDismissRequest = { correctionTargetDismiss(state) },
            confirmButton = {},
            dismissButton = { correctionTargetDismissButton(state) },
            title = {}, text = { correctionTargetText(alertMod, correctionTarget, state) })
    }
    if (state.extraForm) {
        AlertDialog(onDismissRequest = { extraFormDismiss(state) },
            confirmButton = { extraFormConfirm(state) },
            dismissButton = { extraFormDismissButton(state) },
            title = {}, text = { extraFormText(alertMod, state) })
    }
    val extraConflict = state.extraConflict
    if (extraConflict != null) {
        AlertDialog(onDismissRequest = { extraConflictDismiss(state) },
            confirmButton = { extraConflictConfirm(state) },
            dismissButton = { extraConflictDismissButton(state) },
            title = {}, text = { extraConflictText(extraConflict, state) })
    }
}
