package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Counting section of the Rackvia inventory screen: the active location field and its
// status texts, the continue and camera buttons, and the list-item wrappers that host them.
// Declared elsewhere:
// fun InvSection(content: @Composable () -> Unit)
// fun CountingScanContent(state: RackviaInventoryUiState, requester: FocusRequester, actions: InvScreenActions?, view: InvCountingView?)

private val INV_AMBER = Color(0xFFB26A00)

private fun LazyListScope.countingItems(
    state: RackviaInventoryUiState,
    requester: FocusRequester,
    view: InvCountingView?,
    actions: InvScreenActions?,
) {
    item {
        InvSection {
            Text("Aktyvi vieta", fontWeight = FontWeight.Bold)
            // The CSV warning and remaining count appear only once a non-blank active location
            // exists; a null view or blank location shows the not-selected status instead.
            if (view != null && view.activeLocation.isNotBlank()) {
                Text(view.activeLocation, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                if (!view.activeInCsv) {
                    Text("Vieta nėra CSV sąraše", color = INV_AMBER)
                }
                Text("Liko nenuskenuotų: ${view.remaining}")
            } else {
                Text("Vieta nepasirinkta", color = INV_AMBER)
            }
            OutlinedTextField(
                value = state.locationInput,
                onValueChange = { state.locationInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Pvz. A-01-01") },
                keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            )
            // The continue button takes the row width left over after the camera button.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = { state.submitLocation() },
                    enabled = state.canContinue,
                    modifier = Modifier.weight(1f),
                ) { Text("Tęsti") }
                // The camera button appears only when actions are supplied and shares the continue
                // gate.
                actions?.let { a ->
                    OutlinedButton(
                        onClick = { a.onCamera(InvCameraTarget.LOCATION) },
                        enabled = state.canContinue,
                    ) { Text("📷") }
                }
            }
            // Completing requires both the continue gate and a non-blank active location; a null
            // view counts as blank, so the button stays disabled until a location is active.
            OutlinedButton(
                onClick = { state.requestComplete() },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue && !view?.activeLocation.isNullOrBlank(),
            ) { Text("Užbaigti inventorizaciją") }
        }
    }
    // Scan content gets its own list item and receives the same view and actions, either of which
    // may be null.
    item {
        InvSection {
            CountingScanContent(state, requester, actions, view)
        }
    }
}
