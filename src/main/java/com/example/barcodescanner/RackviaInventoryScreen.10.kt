package com.example.barcodescanner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Red marks errors and ambiguous moves, amber marks notes, and muted is for secondary text.
 */
private val INV_RED = Color(0xFFC62828)
private val INV_AMBER = Color(0xFFB26A00)
private val INV_MUTED = Color(0xFF536173)

/** Body of the reconcile dialog: item header, destination and the content of the current step. */
@Composable
private fun ReconcileDialogContent(
    reconcile: RackviaInventoryStore.ReconcileState,
    plan: InvReconcilePlan,
    step: InvReconcileStep,
    state: RackviaInventoryUiState
) {
    // The dialog body is capped at 480dp and scrolls past that, so a long pending list cannot push
    // the dialog off screen.
    Column(
        Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            "Prekė: ${reconcile.itemNo}",
            fontWeight = FontWeight.Bold
        )
        // The barcode line is left out when the plan has no barcode.
        if (plan.barcode.isNotBlank()) {
            Text(plan.barcode, color = INV_MUTED, fontSize = 12.sp)
        }
        Text("Paskirties vieta: ${reconcile.location}")
        when (step) {
            InvReconcileStep.CHOOSE -> {
                Text("Ankstesnė vietoje skaičiuota dalis: ${rackviaFormatQuantity(reconcile.counted)}")
                Text("JAU PATVIRTINTI PERKĖLIMAI: ${rackviaFormatQuantity(reconcile.confirmedIn)}")
                Text("Dabartinis faktinis kiekis: ${rackviaFormatQuantity(reconcile.currentTotal)}")
                reconcile.pending.forEach { batch ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { state.reconcileBatchClick(batch) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = state.reconcileSelected[batch.moveId] == true,
                            onCheckedChange = { checked -> state.reconcileBatchToggle(batch, checked) }
                        )
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "${batch.fromLocation} → ${reconcile.location}:" +
                                    " ${rackviaFormatQuantity(batch.qty)}"
                            )
                            if (batch.ambiguous) {
                                Text(
                                    "DVIPRASMIŠKAS PERKĖLIMAS",
                                    color = INV_RED,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                // newParts are listed without a checkbox, so they cannot be selected here; they
                // are only shown, bold, with an amber note.
                plan.newParts.forEach { (fromLocation, qty) ->
                    Text(
                        "$fromLocation → ${reconcile.location}:" +
                            " ${rackviaFormatQuantity(qty)}",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Paskirstoma suderinant",
                        color = INV_AMBER,
                        fontSize = 12.sp
                    )
                }
            }
            InvReconcileStep.PHYSICAL -> {
                Text("Ar prekės jau fiziškai perkeltos į paskirties vietą?")
            }
            InvReconcileStep.SCAN -> {
                OutlinedTextField(
                    value = state.reconcileScanInput,
                    onValueChange = { state.scanInputChanged(it) },
                    label = { Text("Brūkšninis kodas") },
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { state.scanSubmitted(this) }),
                    singleLine = true
                )
                InvCameraButton(state)
            }
            InvReconcileStep.TOTAL -> {
                Text(
                    "Įskaičiuokite visas šiuo metu šioje vietoje fiziškai esančias prekes, taip pat" +
                        " perkeltas iš kitų vietų. Įveskite bendrą faktinį kiekį.",
                    color = INV_AMBER
                )
                OutlinedTextField(
                    value = state.reconcileTotalInput,
                    onValueChange = { state.totalInputChanged(it) },
                    label = { Text("Faktinis kiekis") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { state.totalSubmitted(this) }),
                    singleLine = true
                )
            }
            InvReconcileStep.SUMMARY -> {
                // If reconcileFigures returns null, the SUMMARY step shows no figure lines at all.
                state.reconcileFigures()?.let { figures ->
                    rackviaInvReconcileSummaryLines(figures).forEach { line ->
                        Text(line, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The error is shown under whatever step is current, after the step's content, whenever
        // reconcileError is not blank.
        if (state.reconcileError.isNotBlank()) {
            Text("SUDERINIMAS NEGALIMAS", color = INV_RED, fontWeight = FontWeight.Bold)
            Text(state.reconcileError, color = INV_RED)
        }
    }
}
