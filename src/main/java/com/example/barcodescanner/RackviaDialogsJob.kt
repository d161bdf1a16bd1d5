/*
 * Confirmation, employee-picking and progress dialogs, written as Composable extensions on
 * RackviaScreenState so that they read and write the screen's shared fields directly. Each dialog
 * appears only while its trigger is set: importConfirmRepeated, showEmployeeDialog, a non-null
 * deleteEmployeeConfirmId, or isBusy. The button handlers reset that trigger and then call state
 * methods such as importCsvFromFolder, selectEmployeeForSession or the employee store. Because the
 * dialogs hold no state of their own, changing those fields anywhere on the screen shows or hides
 * them on the next recomposition.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Asks whether to re-import a CSV that was already imported. Confirming clears the flag before
 * starting the import, so the dialog is gone once the import runs. The preview is read when the
 * dialog is composed, and the click handler uses that value. If no preview is pending, confirming
 * only closes the dialog.
 */
@Composable
fun RackviaScreenState.ImportRepeatedDialog() {
    val state = this
    val showImportRepeatedConfirm = state.importConfirmRepeated
    val pendingImportPreview = state.importPreview
    if (showImportRepeatedConfirm) {
        AlertDialog(
            onDismissRequest = {
                state.importConfirmRepeated = false
            },
            title = {
                Text("Jau importuota")
            },
            text = {
                Text(
                    "Ši CSV jau importuota anksčiau. Vėl importuoti tik jei tikrai reikės kartoti failą."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        state.importConfirmRepeated = false
                        pendingImportPreview?.let { p: RackviaImportPreview ->
                            state.importCsvFromFolder(
                                p
                            )
                        }
                    }
                ) {
                    Text("Importuoti")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        state.importConfirmRepeated = false
                    }
                ) {
                    Text("Atšaukti")
                }
            }
        )
    }
}

/**
 * Lets the user pick or type the session employee unless employeeLocked() is true. While locked,
 * the dialog only shows a warning and offers no way to change the employee.
 */
@Composable
fun RackviaScreenState.EmployeeDialog() {
    val state = this
    val show = state.showEmployeeDialog
    if (show) {
        AlertDialog(
            onDismissRequest = {
                state.showEmployeeDialog = false
            },
            title = {
                Text("Darbuotojas")
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 430.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The shown name falls back in order: the employee in the list whose id
                    // matches currentEmployeeId, then employeeName, then a placeholder. For
                    // example, an id that is missing from the list together with a blank
                    // employeeName shows "nepasirinktas".
                    val selectedEmployeeName = state.employees.firstOrNull {
                        it.id == state.currentEmployeeId
                    }?.name ?: state.employeeName.ifBlank {
                        "nepasirinktas"
                    }
                    Text(
                        "Dabartinis darbuotojas: $selectedEmployeeName"
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    // Locked means the current job is not finished. The confirm button is hidden
                    // by the same check, so neither the list nor the text field can change the
                    // employee.
                    if (state.employeeLocked()) {
                        Text(
                            text = "Darbuotojo keisti negalima, kol darbas neužbaigtas. " +
                                "Darbas priskirtas: ${state.employeeName}",
                            color = Color(0xFFC62828)
                        )
                    } else {
                        Text(
                            "Pasirinkite iš sąrašo arba įveskite naują vardą."
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        val currentInput = state.employeeNameInput
                        val employeeItems = state.employees.map { it.name }
                        // The typed text also filters the list of stored names. Tapping a name
                        // selects it directly, without the confirm button.
                        RackviaEmployeeChoices(
                            nameFilter = currentInput,
                            names = employeeItems,
                            onSelect = { selectedName: String ->
                                state.selectEmployeeForSession(selectedName)
                            }
                        )
                        OutlinedTextField(
                            value = currentInput,
                            onValueChange = { updatedName: String ->
                                state.employeeNameInput = updatedName
                                state.employeeNameError = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Text("Darbuotojo vardas")
                            },
                            singleLine = true,
                            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                            isError = state.employeeNameError.isNotBlank()
                        )
                        if (state.employeeNameError.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = state.employeeNameError,
                                color = Color(0xFFC62828)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                if (state.employeeLocked().not()) {
                    // Confirm passes the raw typed text to selectEmployeeForSession, which is also
                    // used for list taps. This handler does not clear showEmployeeDialog itself.
                    Button(
                        onClick = {
                            state.selectEmployeeForSession(state.employeeNameInput)
                        }
                    ) {
                        Text("Patvirtinti")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        state.showEmployeeDialog = false
                    }
                ) {
                    Text("Uždaryti")
                }
            }
        )
    }
}

/**
 * Shown while deleteEmployeeConfirmId holds an id. A null id returns before any dialog is built.
 */
@Composable
fun RackviaScreenState.DeleteEmployeeDialog() {
    val state = this
    val confirmId = state.deleteEmployeeConfirmId
    if (confirmId == null) {
        return
    }
    // The id may match no loaded employee. In that case the text shows "?" and selectedName
    // becomes empty, so no history entry matches and the status message has an empty name.
    val targetEmployee = state.employees.firstOrNull { it.id == confirmId }
    AlertDialog(
        onDismissRequest = {
            state.deleteEmployeeConfirmId = null
        },
        title = {
            Text("Pašalinti darbuotoją?")
        },
        text = {
            Text(
                "Darbuotojas „${targetEmployee?.name ?: "?"}" +
                    "“ bus pašalintas iš sąrašo kartu su jo nustatymais ir zonomis. Užbaigti darbai archyve lieka nepakeisti."
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    state.deleteEmployeeConfirmId = null
                    val selectedName = targetEmployee?.name.orEmpty()
                    val result = runCatching {
                        // runCatching keeps a failing delete from crashing the UI. Success updates
                        // history, preferences and the UI, while failure only sets the status and
                        // plays error feedback.
                        state.employeeStore.deleteEmployee(confirmId)
                    }
                    if (result.isSuccess) {
                        // Drop the deleted employee from the remembered name history as well.
                        val nextHistory = state.rememberedEmployees
                            .filterNot { it.equals(selectedName, ignoreCase = true) }
                        // Clearing and refilling changes the existing rememberedEmployees list in
                        // place rather than replacing it. Names are matched ignoring case, so
                        // "Jonas" also removes "jonas".
                        state.rememberedEmployees.clear()
                        state.rememberedEmployees.addAll(nextHistory)
                        // The stored selected employee id is removed only when the current
                        // employee was deleted. apply() writes in the
                        // background.
                        val editor = state.prefs.edit()
                            .putString(
                                "rackvia_employee_history_v1",
                                rackviaEncodeEmployeeHistory(nextHistory)
                            )
                        // Both this check and the one after reloadEmployees compare
                        // currentEmployeeId with the deleted id. The stored selection and the UI
                        // are reset only when the deleted employee was the current one.
                        if (state.currentEmployeeId == confirmId) {
                            editor.remove("rackvia_selected_employee_id")
                        }
                        editor.apply()
                        state.reloadEmployees()
                        if (state.currentEmployeeId == confirmId) {
                            // After the reload, loadEmployeeIntoUi is passed null so that the UI
                            // no longer shows the deleted employee.
                            state.loadEmployeeIntoUi(null)
                        }
                        state.status =
                            "Darbuotojas „$selectedName“ pašalintas"
                    }
                    result.onFailure { failure: Throwable ->
                        state.status =
                            failure.message ?: "Nepavyko pašalinti darbuotojo"
                        // The failure message from the exception is preferred, with a generic text
                        // used when it is null.
                        playErrorFeedback(state.context)
                    }
                }
            ) {
                Text("Pašalinti")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.deleteEmployeeConfirmId = null
                }
            ) {
                Text("Atšaukti")
            }
        }
    )
}

/**
 * A modal progress dialog with an empty onDismissRequest and no buttons. Back presses and outside
 * taps cannot close it, so it goes away only when isBusy becomes false.
 */
@Composable
fun RackviaScreenState.BusyDialog() {
    val state = this
    val isBusy = state.isBusy
    if (isBusy) {
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text("Apdorojama")
            },
            text = {
                val busyMessage = state.busyText
                Text(
                    busyMessage.ifBlank {
                        // When busyText is blank, the current status message is shown instead, so
                        // the dialog is never empty unless both are blank.
                        state.status
                    }
                )
            },
            confirmButton = {}
        )
    }
}
