package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val INV_MUTED = Color(0xFF536173)

@Composable
private fun BarcodeInfoContent(modifier: Modifier, info: InvBarcodeInfo, state: RackviaInventoryUiState) {
    // The caller's modifier goes on this Column only, not on its children.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Barkodas: ${info.barcode}", fontWeight = FontWeight.Bold)
        // Each source line gets its own muted Text. An empty list adds nothing between the barcode
        // and the notice.
        rackviaInvBarcodeSourceLines(info).forEach { Text(it, color = INV_MUTED) }
        Text("Barkodas nerastas inventorizacijos sąraše ir BarcodeMap. Kiekis neįrašytas.")
        // Both actions share state.canContinue, so when it is false neither linking nor adding as
        // an extra entry can start from this screen.
        Button(onClick = { state.startLinkFromUnknown() }, modifier = Modifier.fillMaxWidth(), enabled = state.canContinue) {
            Text("Susieti su numatomu įrašu")
        }
        OutlinedButton(onClick = { state.startExtraFromUnknown() }, modifier = Modifier.fillMaxWidth(), enabled = state.canContinue) {
            Text("Įtraukti kaip papildomą įrašą")
        }
    }
}

@Composable
private fun CancelUnknownButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelUnknown() }) { Text("Atšaukti") }
}

@Composable
private fun BarcodeToolContent(state: RackviaInventoryUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Nuskenuokite arba įveskite barkodą, kurio susiejimą norite pakeisti.")
        // The Done key and the "Tęsti" button both call submitBarcodeTool(), so any submission
        // checks belong there. The copy keeps every other RACKVIA_TEXT_KEYBOARD option and
        // overrides only imeAction.
        OutlinedTextField(
            value = state.barcodeToolInput,
            onValueChange = { state.barcodeToolInput = it },
            label = { Text("Barkodas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { state.submitBarcodeTool() }),
            singleLine = true
        )
        InvCameraButton(state)
        InvDialogError(state)
    }
}

@Composable
private fun SubmitBarcodeToolButton(state: RackviaInventoryUiState) {
    Button(onClick = { state.submitBarcodeTool() }) { Text("Tęsti") }
}

@Composable
private fun CancelBarcodeToolButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelBarcodeTool() }) { Text("Atšaukti") }
}
