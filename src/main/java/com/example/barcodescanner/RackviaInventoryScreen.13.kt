package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Contents and button handlers of the inventory counting dialogs:
// confirm-leave, reopen and choose-item.

private fun confirmLeaveStay(state: RackviaInventoryUiState) = state.stayAtLocation()

@Composable
private fun confirmLeaveMessage(leave: InvLocationOutcome.ConfirmLeave) =
    Text(
        "Vietoje ${leave.previous} liko nenuskenuotų CSV prekių: " +
            "${leave.remaining}. Perėjus vieta bus užbaigta, o jų kiekis bus 0."
    )

@Composable
private fun confirmLeaveSubmitButton(state: RackviaInventoryUiState) =
    Button(onClick = { state.submitLocation(true) }) {
        Text("Vis tiek pereiti")
    }

@Composable
private fun confirmLeaveStayButton(state: RackviaInventoryUiState) =
    TextButton(onClick = { state.stayAtLocation() }) { Text("Likti") }

private fun cancelReopenAction(state: RackviaInventoryUiState) = state.cancelReopen()

@Composable
private fun reopenText(s: String) = Text(s)

@Composable
private fun reopenSubmitButton(state: RackviaInventoryUiState) =
    Button(onClick = { state.submitLocation(true, true) }) {
        Text("Tęsti skaičiavimą ir papildyti")
    }

@Composable
private fun reopenCancelButton(state: RackviaInventoryUiState) =
    TextButton(onClick = { state.cancelReopen() }) { Text("Atšaukti") }

private fun cancelChoiceAction(state: RackviaInventoryUiState) = state.cancelChoice()

@Composable
private fun chooseItemContent(
    item: InvScanOutcome.ChooseItem,
    state: RackviaInventoryUiState
) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Barkodas tinka kelioms prekėms – pasirinkite")
        // One full-width button per item; the chosen string goes to chooseItemNo unchanged. An
        // empty list shows only the prompt.
        item.items.forEach { s ->
            OutlinedButton(
                onClick = { state.chooseItemNo(s) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(s) }
        }
    }

@Composable
private fun chooseCancelButton(state: RackviaInventoryUiState) =
    TextButton(onClick = { state.cancelChoice() }) { Text("Atšaukti") }

/**
 * Same call as cancelChoiceAction, so dismissing equals pressing Cancel.
 */
private fun dismissChoice(state: RackviaInventoryUiState) = state.cancelChoice()
