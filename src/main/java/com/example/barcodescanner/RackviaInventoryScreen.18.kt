package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private val INV_RED = Color(0xFFC62828)

private val INV_AMBER = Color(0xFFB26A00)

@Composable
private fun recountDialogColumn(
    lines: List<String>,
    r: RackviaInventoryStore.RecountState,
    vm: RackviaInventoryUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // The first and last lines are handled separately; the last one is emphasized.
        lines.drop(1).dropLast(1).forEach { Text(it) }
        // lines.last() throws on an empty list, so at least one line is required. With one line,
        // that line appears only here, in bold; with two, nothing is printed above.
        Text(lines.last(), fontWeight = FontWeight.Bold)

        if (r.otherHere > 0) {
            Text(
                "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai",
                color = INV_RED,
            )
        }

        Text(
            "Įveskite VISŲ šiuo metu šioje vietoje esančių vienetų kiekį, įskaitant anksčiau perkeltus.",
            color = INV_AMBER,
        )

        // The value stays raw text in vm.recountInput. The Decimal keyboard type only picks the
        // keyboard, so any parsing is left to submitRecount.
        OutlinedTextField(
            value = vm.recountInput,
            onValueChange = { vm.recountInput = it },
            label = { Text("Kiekis") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),

            keyboardActions = KeyboardActions(onDone = { vm.submitRecount() }),
            singleLine = true,
        )

        // Only messages flagged as errors and not blank appear in the dialog.
        if (vm.messageIsError && vm.message.isNotBlank()) {
            Text(vm.message, color = INV_RED)
        }
    }
}

@Composable
private fun recountSubmitButton(vm: RackviaInventoryUiState, r: RackviaInventoryStore.RecountState) {
    // Submit is enabled only when otherHere is exactly zero. The dialog shows its red warning when
    // otherHere is positive.
    Button(
        onClick = { vm.submitRecount() },
        enabled = r.otherHere == 0L,
    ) { Text("PATVIRTINTI KIEKI", fontWeight = FontWeight.Bold) }
}

@Composable
private fun cancelRecountButton(vm: RackviaInventoryUiState) {
    TextButton(onClick = { vm.cancelRecount() }) {
        Text("Atšaukti", fontWeight = FontWeight.Bold)
    }
}

private fun cancelUnassign(vm: RackviaInventoryUiState) {
    vm.cancelUnassign()
}

@Composable
private fun unassignTaskColumn(task: InvTransferTask) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Prekė: ${task.itemNo}")
        Text("CSV VIETA: ${task.toLocation}")
        Text("Perkelti: ${task.qty.rackviaFormatQuantity()}")
        Text("Kiekis grįš į nepaskirstytą (LAUKIA PASKIRTIES VIETOS). Suskaičiuotas kiekis nesikeis.")
    }
}
