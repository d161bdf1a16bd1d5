/*
 * Shows the settings dialog: one AlertDialog whose content, title and back button all depend on
 * the string in settingsSection. "MAIN" is the menu, and its buttons only change settingsSection,
 * while each other key renders its own block as the single item of a height-capped LazyColumn.
 * On/off buttons flip a flag on the shared state, persist it with saveEmployeeSettings, and flip
 * it back when that call returns false. Buttons that hand off to pickers, exports or other screens
 * first clear showSettingsDialog and reset settingsSection to "MAIN", so the dialog reopens on the
 * menu. ResetConfirmDialog is a separate composable shown while showResetConfirmDialog is true.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun RackviaScreenState.SettingsDialog() {
    val state = this
    // The whole dialog is composed only while showSettingsDialog is true, so setting it false is
    // how every handler below closes it. settingsSection is not cleared by that, which is why
    // closing handlers also set it back to "MAIN".
    if (state.showSettingsDialog) {
        AlertDialog(
            // Sub-section: back to MAIN; MAIN: close the dialog
            onDismissRequest = { if (state.settingsSection == "MAIN") state.showSettingsDialog = false else state.settingsSection = "MAIN" },
            confirmButton = {},

            dismissButton = {
                TextButton(
                    onClick = { if (state.settingsSection == "MAIN") state.showSettingsDialog = false else state.settingsSection = "MAIN" }
                ) { Text(if (state.settingsSection == "MAIN") "Uždaryti" else "Grįžti") }
            },
            title = {
                Text(
                    when (state.settingsSection) {
                        "EMPLOYEE" -> "Darbuotojas"
                        "IMPORT_EXPORT" -> "Importas / eksportas"
                        "SUTIKRINIMAS" -> "Sutikrinimas"
                        "DELIOJIMAS" -> "Dėliojimas"
                        "AUTO_ZONES" -> "Automatiškai padedamos zonos"
                        "AUTO_PUTAWAY" -> "Automatinis padėjimas"
                        "BENDRA" -> "Bendra / diagnostika"
                        else -> "Nustatymai"
                    }
                )
            },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 520.dp)
                ) {
                  // Every menu button except Licencija keeps the dialog open and only switches
                  // settingsSection, directly or through openAutoZoneSettings. Each section block,
                  // this one included, is a single LazyColumn item, so the 520.dp height cap makes
                  // that one item scroll.
                  if (state.settingsSection == "MAIN") {
                    // The menu is built inside one item lambda, so the language row, employee
                    // button and category buttons all scroll together as a single unit.
                    item {
                        // === Kalbos pasirinkimas ===
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                "Kalba / Language",
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            // The language toggle is disabled while isBusy is true, and a choice
                            // goes straight to changeAppLanguage without going through
                            // saveEmployeeSettings.
                            RackviaLanguageToggle(
                                language = state.appLanguage,
                                enabled = !state.isBusy,
                                onSelect = { newLang -> state.changeAppLanguage(newLang) }
                            )
                        }

                        // === Darbuotojo sekcija ===
                        Button(
                            onClick = {
                                state.employeeRenameInput = ""
                                state.employeeRenameError = ""
                                state.settingsSection = "EMPLOYEE"
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The label looks up the employee whose id equals currentEmployeeId.
                            // If none matches, for example when no employee has been picked,
                            // firstOrNull yields null and the fixed "nepasirinktas" text is shown.
                            Text("DARBUOTOJAS: " + (state.employees.firstOrNull { it.id == state.currentEmployeeId }?.name ?: "nepasirinktas"))
                        }
                        Spacer(Modifier.height(8.dp))

                        // === Nustatymų kategorijos ===
                        Button(
                            onClick = { state.settingsSection = "IMPORT_EXPORT" },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Importas / eksportas")
                        }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { state.settingsSection = "SUTIKRINIMAS" },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Sutikrinimas")
                        }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { state.settingsSection = "DELIOJIMAS" },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Dėliojimas")
                        }
                        Spacer(Modifier.height(8.dp))
                        // Unlike its neighbours, this entry calls openAutoZoneSettings instead of
                        // assigning settingsSection itself.
                        Button(
                            onClick = { state.openAutoZoneSettings() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Automatiškai padedamos zonos")
                        }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { state.settingsSection = "BENDRA" },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Bendra / diagnostika")
                        }
                        Spacer(Modifier.height(8.dp))
                        // Licencija is the only menu entry that closes the dialog. It resets the
                        // section to "MAIN" before calling openLicense, so the next opening starts
                        // at the menu.
                        Button(
                            onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.openLicense() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Licencija")
                        }
                    }
                  }

                    // This section shows the column-mapping button only while sessionState is
                    // "ACTIVE" and csvImported is true. The other buttons are always listed here
                    // but disabled while isBusy.
                    if (state.settingsSection == "IMPORT_EXPORT") {
                        item {
                            // „Importo stulpelių priskyrimas“ — tik aktyviam darbui su importuotu failu
                            if (state.sessionState == "ACTIVE" && state.csvImported) {
                                Button(
                                    onClick = { state.openColumnMapForActiveJob() },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !state.isBusy
                                ) {
                                    Text("Importo stulpelių priskyrimas")
                                }
                                Text(
                                    "Jei po importo matote, kad stulpeliai priskirti neteisingai – priskirkite iš naujo. Įrašyti kiekiai išliks savo eilutėse.",
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Spacer(Modifier.height(8.dp))
                            }

                            // No file is picked from here. The button closes the dialog and sets
                            // status to one of two messages, chosen by
                            // canImportNewWork(sessionState).
                            Button(onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.status = if (canImportNewWork(state.sessionState)) "Failą pasirinkite naujo darbo importavimo ekrane" else "Naują failą galima importuoti tik užbaigus dabartinį darbą" }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("Importuoti naują failą") }
                            Spacer(Modifier.height(8.dp))
                            // Closes the dialog, then launches folderPicker with a null input; the
                            // import folder is chosen outside this composable.
                            Button(onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.folderPicker.launch(null) }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("Pasirinkti importavimo aplanką") }
                            Spacer(Modifier.height(8.dp))
                            // Same as the import-folder button, but it launches outputFolderPicker
                            // to choose where files are saved.
                            Button(onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.outputFolderPicker.launch(null) }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("Pasirinkti išsaugojimo aplanką") }
                            Spacer(Modifier.height(8.dp))
                            // Export and import of the barcode map both close the dialog before
                            // calling into the state, so any result or error reaches the user
                            // outside this dialog.
                            Button(onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.exportBarcodeMapCsv() }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("Eksportuoti barkodų žemėlapį") }
                            Spacer(Modifier.height(8.dp))
                            Button(onClick = { state.showSettingsDialog = false; state.settingsSection = "MAIN"; state.importBarcodeMapCsv() }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("Importuoti barkodų žemėlapį") }
                        }
                    }

                    if (state.settingsSection == "SUTIKRINIMAS") {
                        item {
                            // Toggles use flip, save, and flip back on failure. For example,
                            // quantityMode false becomes true; if saveEmployeeSettings returns
                            // false it becomes false again, so the label never shows a value that
                            // was not saved. These toggles are not disabled by isBusy.
                            Button(
                                onClick = {
                                    state.quantityMode = !state.quantityMode
                                    if (!state.saveEmployeeSettings()) state.quantityMode = !state.quantityMode
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(if (state.quantityMode) "KIEKIO ĮVEDIMAS: ON" else "KIEKIO ĮVEDIMAS: OFF")
                            }
                            Spacer(Modifier.height(8.dp))
                            // Same flip-save-revert pattern as quantityMode, applied to
                            // okAfterScan.
                            Button(
                                onClick = {
                                    state.okAfterScan = !state.okAfterScan
                                    if (!state.saveEmployeeSettings()) state.okAfterScan = !state.okAfterScan
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(if (state.okAfterScan) "OK PO SKENO: ON" else "OK PO SKENO: OFF")
                            }
                        }
                    }

                    if (state.settingsSection == "DELIOJIMAS") {
                        item {
                            // checkPutawayLocation is toggled with the same flip-save-revert
                            // pattern.
                            Button(onClick = {
                                state.checkPutawayLocation = !state.checkPutawayLocation
                                if (!state.saveEmployeeSettings()) state.checkPutawayLocation = !state.checkPutawayLocation
                            }, modifier = Modifier.fillMaxWidth()) {
                                Text(if (state.checkPutawayLocation) "VIETOS TIKRINIMAS: ON" else "VIETOS TIKRINIMAS: OFF")
                            }
                            Spacer(Modifier.height(8.dp))
                            // warehouseHasLocations uses the same pattern, and its value also
                            // chooses which of the two help texts below is shown.
                            Button(onClick = {
                                state.warehouseHasLocations = !state.warehouseHasLocations
                                if (!state.saveEmployeeSettings()) state.warehouseHasLocations = !state.warehouseHasLocations
                            }, modifier = Modifier.fillMaxWidth()) {
                                Text(if (state.warehouseHasLocations) "SANDĖLIS SU VIETOMIS: ON" else "SANDĖLIS SU VIETOMIS: OFF")
                            }
                            Text(
                                if (state.warehouseHasLocations) "Jei CSV prekei vietos nėra, ji priskiriama dėliojant (nuskenuojama lentyna)." else "Jei CSV visai be vietų – darbas tik sutikrinimo, DĖLIOJIMAS užrakintas. Prekėms be vietos, kai CSV vietų turi, vieta vis tiek priskiriama dėliojant.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text("Be vietos prekė nepadedama – net kai VIETOS TIKRINIMAS išjungtas.", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(12.dp))
                            // RouteInfoContent is an extension on the same state, so it reads the
                            // same fields this dialog edits.
                            state.RouteInfoContent()
                            Spacer(Modifier.height(8.dp))
                            // This is a second entry point to the same openAutoZoneSettings call
                            // used by the main menu.
                            OutlinedButton(onClick = { state.openAutoZoneSettings() }, modifier = Modifier.fillMaxWidth()) {
                                Text("Tvarkyti zonas")
                            }
                        }
                    }

                    if (state.settingsSection == "BENDRA") {
                        item {
                            // The diagnostics box appears only when a CSV is imported and
                            // sessionState is "ACTIVE". Its values are read from state at
                            // composition time, so they change only when those fields change, for
                            // example after the refresh button below.
                            if (state.csvImported && state.sessionState == "ACTIVE") {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFFF1F3F6), RoundedCornerShape(12.dp))
                                        .padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text("Diagnostika", fontWeight = FontWeight.Bold)
                                    Text("Statusas: ${state.status}", style = MaterialTheme.typography.bodySmall)
                                    Text("Režimas: ${state.workMode}", style = MaterialTheme.typography.bodySmall)
                                    Text("DB įrašų: ${state.dbRecordCount}", style = MaterialTheme.typography.bodySmall)
                                    Text("Atmintyje: ${state.products.size}", style = MaterialTheme.typography.bodySmall)
                                    // The storage label compares dbRecordCount with
                                    // maxProductsInMemory using a strict greater-than. With a
                                    // limit of 5000, a count of 5001 shows "DB režimas" and
                                    // exactly 5000 shows "mažas sąrašas".
                                    Text("Laikymas: ${if (state.dbRecordCount > state.maxProductsInMemory) "DB režimas" else "mažas sąrašas"}", style = MaterialTheme.typography.bodySmall)
                                    if (state.workMode == "DĖLIOJIMAS") {
                                        // The auto-putaway line is added only when workMode equals
                                        // the exact string "DĖLIOJIMAS".
                                        Text("Automatinis padėjimas: ${state.autoPutawayStatusLabel()}", style = MaterialTheme.typography.bodySmall)
                                    }
                                    // Folder URIs are reduced to chosen or not chosen;
                                    // isNullOrBlank treats both null and blank as not chosen, so
                                    // the URI text itself is never printed.
                                    Text("Importavimo aplankas: ${if (state.selectedFolderUri.isNullOrBlank()) "nepasirinktas" else "pasirinktas"}", style = MaterialTheme.typography.bodySmall)
                                    Text("Išsaugojimo aplankas: ${if (state.outputFolderUri.isNullOrBlank()) "nepasirinktas" else "pasirinktas"}", style = MaterialTheme.typography.bodySmall)
                                    // An empty or whitespace-only lastBarcode is shown as "-"
                                    // through ifBlank. lastProductNr and lastLocation are printed
                                    // as they are.
                                    Text("Paskutinis barkodas: ${state.lastBarcode.ifBlank { "-" }}", style = MaterialTheme.typography.bodySmall)
                                    Text("Prekės NR: ${state.lastProductNr}", style = MaterialTheme.typography.bodySmall)
                                    Text("Vieta: ${state.lastLocation}", style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                            // Refresh closes the dialog and resets it to "MAIN" before starting
                            // the asynchronous refresh, so the new values are seen the next time
                            // the box is opened.
                            Button(onClick = {
                                state.showSettingsDialog = false
                                state.settingsSection = "MAIN"
                                state.refreshDiagnosticsAsync()
                            }, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
                                Text("Atnaujinti diagnostiką")
                            }
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = {
                                    val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT).format(Date())
                                    state.diagnosticsExportLauncher.launch("Warevinto_diagnostics_$stamp.txt")
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Eksportuoti diagnostiką")
                            }
                            Text(
                                "Failas be vardų, barkodų, prekių numerių ir licencijos kodų. Automatiškai niekur nesiunčiamas.",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFF5A6270)
                            )
                            Spacer(Modifier.height(8.dp))

                            // === DARBUOTOJO PERVARDINIMAS (ID ir nustatymai lieka) ===
                          Button(onClick = { state.employeeRenameInput = ""; state.employeeRenameError = ""; state.settingsSection = "EMPLOYEE" }, modifier = Modifier.fillMaxWidth()) {
                              Text("Pervadinti darbuotoją")
                          }
                            // Raises the reset confirmation; resetAllData itself refuses while a job is active.
                            OutlinedButton(onClick = { state.showResetConfirmDialog = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
                                Text("Ištrinti visus duomenis")
                            }
                        }
                    }

                    if (state.settingsSection == "EMPLOYEE") {
                        item {
                            // selected is null when currentEmployeeId matches no entry in
                            // employees. In that case the rename and delete controls below are not
                            // composed at all.
                            val selected = state.employees.firstOrNull { it.id == state.currentEmployeeId }
                            Text("Pasirinktas darbuotojas: " + (selected?.name ?: "nepasirinktas"), fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            // While employeeLocked() is true, no controls are offered, and the
                            // message shows employeeName (the job's assignee) rather than the
                            // selected employee's name.
                            if (state.employeeLocked()) {
                                Text("Darbuotojo keisti negalima, kol darbas neužbaigtas. Darbas priskirtas: ${state.employeeName}", color = Color(0xFFC62828))
                            } else {
                                Text("Pasirinkus darbuotoją įkeliami būtent jo nustatymai (kiekis, dėliojimo siūlymas, vietos tikrinimas, automatinis padėjimas ir zonos).")
                                Spacer(Modifier.height(8.dp))
                                // The picker dialog opens with employeeNameInput and
                                // employeeNameError already cleared, and the button is disabled
                                // while isBusy.
                                Button(onClick = { state.employeeNameInput = ""; state.employeeNameError = ""; state.showEmployeeDialog = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
                                    Text("Pasirinkti darbuotoją")
                                }
                                if (selected != null) {
                                    // === Pervadinimas (ID ir nustatymai lieka) ===
                                    Spacer(Modifier.height(12.dp))
                                    Text("Pervadinti (ID ir nustatymai išlieka)", fontWeight = FontWeight.Bold)
                                    // Each keystroke stores the text and clears
                                    // employeeRenameError, so an error disappears as soon as the
                                    // user edits the name.
                                    OutlinedTextField(state.employeeRenameInput, {
                                        state.employeeRenameInput = it
                                        state.employeeRenameError = ""
                                    }, modifier = Modifier.fillMaxWidth(), label = { Text("Naujas vardas") }, isError = state.employeeRenameError.isNotBlank(), keyboardOptions = RACKVIA_TEXT_KEYBOARD, singleLine = true)
                                    if (state.employeeRenameError.isNotBlank()) Text(state.employeeRenameError, color = Color(0xFFC62828))
                                    Spacer(Modifier.height(6.dp))
                                    // rename is wrapped in runCatching, so any exception it throws
                                    // becomes the error text under the field; a null message falls
                                    // back to "Nepavyko pervadinti". The raw input is passed
                                    // untrimmed, and any check on it is left to
                                    // employeeStore.rename. On success, reloadEmployees refreshes
                                    // the list, so the selected name above updates.
                                    OutlinedButton(onClick = {
                                        runCatching { state.employeeStore.rename(selected.id, state.employeeRenameInput) }
                                            .onSuccess {
                                                state.reloadEmployees()
                                                state.employeeRenameInput = ""; state.employeeRenameError = ""
                                                state.status = "Darbuotojas pervadintas"
                                            }
                                            .onFailure { state.employeeRenameError = it.message ?: "Nepavyko pervadinti" }
                                    }, modifier = Modifier.fillMaxWidth()) {
                                        Text("Pervadinti")
                                    }

                                    // === Ištrynimas (su patvirtinimu) ===
                                    Spacer(Modifier.height(12.dp))
                                    // This only stores the selected id in deleteEmployeeConfirmId;
                                    // no deletion happens in this handler.
                                    OutlinedButton(onClick = {
                                        state.deleteEmployeeConfirmId = selected.id
                                    }, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
                                        Text("Ištrinti darbuotoją")
                                    }
                                }
                            }
                        }
                    }

                    if (state.settingsSection == "AUTO_ZONES") {
                        // The whole AUTO_ZONES section is drawn by AutoZoneSettingsContent on the
                        // same state.
                        item { state.AutoZoneSettingsContent() }
                    }

                    if (state.settingsSection == "AUTO_PUTAWAY") {
                        item {
                            val selected = state.employees.firstOrNull { it.id == state.currentEmployeeId }

                            // === Darbuotojas (tik rodomas — zonos priklauso darbuotojui) ===
                            Text("Darbuotojas: " + (selected?.name ?: "nepasirinktas"), fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))

                            // Without a selected employee this section shows only a hint and a
                            // button that switches to "EMPLOYEE"; the toggle and zone lists are
                            // skipped.
                            if (selected == null) {
                                Text("Automatinio padėjimo zonos saugomos darbuotojui. Pirmiausia pasirinkite arba įveskite darbuotoją.")
                                Spacer(Modifier.height(8.dp))
                                Button(onClick = { state.settingsSection = "EMPLOYEE" }, modifier = Modifier.fillMaxWidth()) {
                                    Text("Pasirinkti darbuotoją")
                                }
                            } else {
                                // === Įjungiklis ===
                                // Aktyviam darbui rodomas darbo režimas, kitu atveju — darbuotojo numatytasis naujiems darbams.
                                val displayedOn = if (state.hasActiveJobForZones()) state.jobAutoPutawayEnabled else state.employeeAutoPutawayEnabled
                                // The label follows displayedOn, but the click goes through
                                // requestToggleAutoPutaway, which decides what actually changes.
                                Button(onClick = { state.requestToggleAutoPutaway() }, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
                                    Text(if (displayedOn) "AUTOMATINIS PADĖJIMAS: ON" else "AUTOMATINIS PADĖJIMAS: OFF")
                                }

                                if (state.hasActiveJobForZones()) {
                                    // Jei darbuotojo režimas skiriasi nuo aktyvaus darbo režimo — parodomas būsimų darbų režimas.
                                    if (state.jobAutoPutawayEnabled != state.employeeAutoPutawayEnabled) {
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            "Būsimiems darbams: ${if (state.employeeAutoPutawayEnabled) "ON" else "OFF"}",
                                            color = Color(0xFFB26A00)
                                        )
                                    }
                                    // The legacy notice and its button depend on jobZoneConfig
                                    // being exactly "legacy_review"; the button only sets
                                    // showLegacyZoneReviewDialog.
                                    if (state.jobZoneConfig == "legacy_review") {
                                        Spacer(Modifier.height(6.dp))
                                        Text(
                                            "Šis darbas pradėtas ankstesne versija su senomis zonomis. Automatinis padėjimas jam netaikomas, kol nepatvirtinsite.",
                                            color = Color(0xFFC62828)
                                        )
                                        TextButton(onClick = { state.showLegacyZoneReviewDialog = true }) {
                                            Text("Patvirtinti / įjungti")
                                        }
                                    }
                                }

                                // === Zonų tvarkymas ===
                                Spacer(Modifier.height(12.dp))
                                Text("Pridėti zoną", fontWeight = FontWeight.Bold)
                                Text(
                                    "Zona taikoma tik tai CSV vietai, kurios tekstas sutampa tiksliai: KASA ≠ I-KASA ≠ KASA-2 ≠ Kasa.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color(0xFF526278)
                                )
                                Spacer(Modifier.height(6.dp))

                                // Editing the zone text clears zoneInputError, so a rejected
                                // entry's message stays only until the next change.
                                OutlinedTextField(
                                    value = state.zoneInput,
                                    onValueChange = { state.zoneInput = it; state.zoneInputError = "" },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Zona") },
                                    isError = state.zoneInputError.isNotBlank(),
                                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                                    singleLine = true
                                )
                                if (state.zoneInputError.isNotBlank()) {
                                    Text(state.zoneInputError, color = Color(0xFFC62828))
                                }
                                Spacer(Modifier.height(6.dp))

                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // requestAddZone receives zoneInput exactly as typed, while
                                    // the CSV picker button trims the same text before using it as
                                    // a filter.
                                    Button(
                                        onClick = { state.requestAddZone(state.zoneInput) },
                                        modifier = Modifier.weight(1f),
                                        enabled = !state.isBusy
                                    ) {
                                        Text("Pridėti")
                                    }
                                    // Pasirinkimas iš importuotų CSV vietų (tik kai yra aktyvus darbas su įrašais).
                                    if (state.sessionState == "ACTIVE" && (state.dbRecordCount > 0 || state.products.isNotEmpty())) {
                                        Spacer(Modifier.width(8.dp))
                                        // csvLocationChoices is emptied before the picker opens,
                                        // so the picker does not show a list left over from an
                                        // earlier opening.
                                        OutlinedButton(onClick = {
                                            // Įvestas tekstas naudojamas kaip paieškos filtras.
                                            state.csvLocationFilter = state.zoneInput.trim()
                                            state.csvLocationChoices = emptyList()
                                            state.showCsvLocationPicker = true
                                        }, modifier = Modifier.weight(1f), enabled = !state.isBusy) {
                                            Text("Iš CSV")
                                        }
                                    }
                                }

                                Spacer(Modifier.height(12.dp))

                                // === Dabartinio darbo zonos ===
                                if (state.hasActiveJobForZones()) {
                                    Text("Dabartiniam darbui (${state.jobZones.size}):", fontWeight = FontWeight.Bold)
                                    if (state.jobZones.isEmpty()) {
                                        Text("– zonų nėra –", color = Color(0xFF526278))
                                    }
                                    // The loop runs over a toList() copy of jobZones. Every row's
                                    // remove button calls requestRemoveZone with only the zone
                                    // text, as the rows in the employee list below also do.
                                    state.jobZones.toList().forEach { zone ->
                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                            // A job zone missing from employeeZones is marked as
                                            // applying to this job only. For example, jobZones [A,
                                            // B] and employeeZones [A] mark B only.
                                            val onlyHere = zone !in state.employeeZones
                                            val marker = if (onlyHere) "  (tik šiam darbui)" else ""
                                            Text("„$zone“$marker", modifier = Modifier.weight(1f))
                                            TextButton(onClick = { state.requestRemoveZone(zone) }, enabled = !state.isBusy) {
                                                Text("Pašalinti")
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                }

                                // === Darbuotojo bazė ===
                                val sectionTitle = if (state.hasActiveJobForZones())
                                    "Būsimiems darbams (${state.employeeZones.size}):"
                                else
                                    "Zonos naujiems darbams (${state.employeeZones.size}):"
                                Text(sectionTitle, fontWeight = FontWeight.Bold)
                                if (state.employeeZones.isEmpty()) {
                                    Text("– zonų nėra –", color = Color(0xFF526278))
                                }
                                state.employeeZones.toList().forEach { zone ->
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        // onlyBase needs an active job, so without one there is no
                                        // marker and no "Į darbą" button. With jobZones [A] and
                                        // employeeZones [A, C], only C gets both.
                                        val onlyBase = state.hasActiveJobForZones() && zone !in state.jobZones
                                        val marker = if (onlyBase) "  (tik būsimiems)" else ""
                                        Text("„$zone“$marker", modifier = Modifier.weight(1f))
                                        // Zoną, kurios dar nėra aktyviame darbe, galima pridėti ir dabartiniam darbui.
                                        if (onlyBase) {
                                            // The zone is not added here; the button only sets
                                            // zonePendingAdd and marks it with
                                            // zonePendingAddOnlyCurrent = true.
                                            TextButton(onClick = { state.zonePendingAddOnlyCurrent = true; state.zonePendingAdd = zone }, enabled = !state.isBusy) {
                                                Text("Į darbą")
                                            }
                                        }
                                        TextButton(onClick = { state.requestRemoveZone(zone) }, enabled = !state.isBusy) {
                                            Text("Pašalinti")
                                        }
                                    }
                                }

                                // Both lists are compared as sets, so order and duplicates are
                                // ignored. [A, B] against [B, A] shows no warning, while [A]
                                // against [A, C] does.
                                if (state.hasActiveJobForZones() &&
                                    state.jobZones.toSet() != state.employeeZones.toSet()
                                ) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        "Dėmesio: dabartiniam darbui ir būsimiems darbams galioja skirtingi zonų sąrašai.",
                                        color = Color(0xFFB26A00)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Draws the reset confirmation for as long as showResetConfirmDialog is true, the flag set by the
 * "Ištrinti visus duomenis" button in the BENDRA section.
 */
@Composable
internal fun RackviaScreenState.ResetConfirmDialog() {
    val state = this
    if (state.showResetConfirmDialog) {

        // Only the dismiss request and the Atšaukti button clear showResetConfirmDialog here. The
        // confirm button only calls resetAllData and is not disabled by isBusy.
        AlertDialog(
            onDismissRequest = { state.showResetConfirmDialog = false },
            confirmButton = {
                Button(onClick = { state.resetAllData() }) {
                    Text("Ištrinti")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { state.showResetConfirmDialog = false },
                ) {
                    Text("Atšaukti")
                }
            },
            title = { Text("Ištrinti visus duomenis?") },
            text = { Text("Šio veiksmo atšaukti negalima.") },
        )
    }
}
