package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Error text colour in the inventory dialogs
val INV_RED = Color(0xFFC62828)

@Composable
private fun CompleteButton(s: RackviaInventoryUiState) { Button(onClick = { s.requestComplete(true) }) { Text("UŽBAIGTI") } }
@Composable private fun UnprocessedCsvCountText(count: Int) { Text("Nenuskenuotų CSV prekių: $count. Užbaigus joms bus užfiksuotas 0.") }
@Composable private fun CloseEmployeeButton(s: RackviaInventoryUiState) { TextButton(onClick = { s.setEmployeeDialog(false) }) { Text("UŽDARYTI") } }
/**
 * This selects whatever is typed in the field. Tapping a listed choice selects that name directly.
 */
@Composable private fun SelectEmployeeButton(s: RackviaInventoryUiState) { Button(onClick = { s.selectEmployee(s.employeeNameInput) }) { Text("PASIRINKTI") } }
@Composable private fun EmployeeDialogContent(s: RackviaInventoryUiState) {
    // Capped height with scrolling keeps a long employee list from pushing the dialog buttons off
    // screen.
    Column(Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState())) {
        // A null employee shows a fallback label instead of an empty name.
        Text("Dabartinis darbuotojas: ${s.employeeName ?: "nepasirinktas"}")
        Spacer(Modifier.height(10.dp))
        // The current input is passed so the choices can reflect what is typed.
        RackviaEmployeeChoices(s.employeeNames, s.employeeNameInput) { s.selectEmployee(it) }
        OutlinedTextField(
            value = s.employeeNameInput,
            onValueChange = { s.employeeNameInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Darbuotojas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            singleLine = true
        )
        // Only error messages appear here. A non-error or blank message adds no spacer and no
        // text.
        if (s.messageIsError && s.message.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(s.message, color = INV_RED) }
    }
}
@Composable
private fun CancelUnassignButton(s: RackviaInventoryUiState) { TextButton(onClick = { s.cancelUnassign() }) { Text("ATŠAUKTI") } }
@Composable private fun UnassignButton(s: RackviaInventoryUiState) { Button(onClick = { s.confirmUnassign() }) { Text("UŽFIKSUOTI 0") } }
