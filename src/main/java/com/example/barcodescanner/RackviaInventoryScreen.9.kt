package com.example.barcodescanner

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// This file holds part of the top-level functions of the inventory screen: a key builder for transfer tasks and the reconcile dialog with its button and text content. Members used here but declared in other parts:
// fun reconcileConfirmButton(step: InvReconcileStep, state: RackviaInventoryUiState)
// fun reconcileDismissButton(state: RackviaInventoryUiState, step: InvReconcileStep)
// fun reconcileTextContent(state: RackviaInventoryStore.ReconcileState, plan: InvReconcilePlan, step: InvReconcileStep, state1: RackviaInventoryUiState)

// List key of a transfer task, built from its state, move id, item number and source location.
internal fun transferItemKey(it: InvTransferTask): Any =
    "${it.state}-${it.moveId}-${it.itemNo}-${it.fromLocation}"

@Composable
private fun InventoryReconcileDialog(state: RackviaInventoryUiState, plan: InvReconcilePlan) {
    val reconciling = plan.state
    // Title, text and both buttons read this one step, so they switch together.
    val step = state.reconcileStep
    // Tapping outside or pressing back cancels the reconciliation through onDismissRequest, apart
    // from the dismiss button.
    AlertDialog(
        onDismissRequest = { state.cancelReconcile() },
        title = {
            Text(
                when (step) {
                    // This when is an expression over every step, so a new step without a title
                    // fails to compile. CHOOSE and SUMMARY share one title.
                    InvReconcileStep.CHOOSE, InvReconcileStep.SUMMARY -> "SUDERINTI PERKĖLIMĄ"
                    InvReconcileStep.PHYSICAL -> "AR PREKĖS FIZIŠKAI PERKELTOS?"
                    InvReconcileStep.SCAN -> "NUSKENUOKITE PASKIRTIES VIETĄ"
                    InvReconcileStep.TOTAL -> "PERSKAIČIUOKITE VISĄ PREKĖS KIEKĮ"
                },
                fontWeight = FontWeight.Bold,
            )
        },
        text = { reconcileTextContent(reconciling, plan, step, state) },
        confirmButton = { reconcileConfirmButton(step, state) },
        dismissButton = { reconcileDismissButton(state, step) },
    )
}
