/*
 * Draws three steps of a Compose flow as extension functions on RackviaScreenState: choosing and
 * confirming a CSV/TSV import, choosing an employee, and choosing a work mode. Each screen reads
 * fields of the shared state object and, from click handlers, writes flags back or calls its
 * methods, so moving between steps depends on what those calls change. ImportScreen picks one of
 * three views from selectedFolderUri and importPreview: a folder prompt, the folder's file list,
 * or a loaded preview with a confirm tile. A license denial stored in lastImportDeny adds action
 * tiles above these views and can open the TRIAL license dialog once per denial. EmployeeScreen
 * hands the chosen name to selectEmployeeForSession, and ModesScreen opens the work screen only
 * when switchWorkMode returns true.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.LicenseRejection

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Import flow screen (folder pick + preview + confirm). */
@Composable
internal fun RackviaScreenState.ImportScreen(column: ColumnScope) {
        val state = this
        // The header follows the same three-way split as the body below: no folder yet, a preview
        // loaded, or the file list of a chosen folder.
        if (state.selectedFolderUri.isNullOrBlank()) {
            RackviaCompactHeader(
                "Pasirinkite importavimo aplanką",
                "Nurodykite aplanką, kuriame laikomi CSV / TSV failai.",
            )
        } else if (state.importPreview != null) {
            RackviaCompactHeader("Patikrinkite ir patvirtinkite importą")
        } else {
            RackviaCompactHeader("Pasirinkite failą", "CSV / TSV failai iš importavimo aplanko.")
        }

        // Only the License subtype carries a rejection. For any other DenyReason, or for null,
        // licenseDeny is null, so emailNotVerified is false and rackviaAutoOpenTrialForDeny(null)
        // returns false.
        val denyReason = state.lastImportDeny
        val licenseDeny = denyReason as? DenyReason.License
        val emailNotVerified = licenseDeny?.rejection == LicenseRejection.EMAIL_NOT_VERIFIED
        val autoTrialDialog = rackviaAutoOpenTrialForDeny(licenseDeny?.rejection)
        // TRIAL licencijos dialogas atidaromas automatiškai po vieną kartą
        // kiekvienam atmetimui; [autoOpenedFor] saugo, kuriam jis jau atidarytas.
        var autoOpenedFor by remember { mutableStateOf<DenyReason?>(null) }
        // The effect is keyed on the denial object, so it runs once per newly stored denial. Its
        // conditions are checked only at that moment, so if no preview is loaded yet, nothing
        // opens for that denial. The identity check against autoOpenedFor stops a denial that was
        // already handled from reopening the dialog.
        LaunchedEffect(denyReason) {
            if (autoTrialDialog &&
                denyReason != null &&
                autoOpenedFor !== denyReason &&
                state.importPreview != null &&
                !state.showLicenseDialog) {
                // autoOpenedFor is written before the dialog opens so that a later run for the
                // same denial object fails the identity check. The current preview is kept in
                // pendingTrialImport, as the email tile's click also does.
                autoOpenedFor = denyReason
                state.pendingTrialImport = state.importPreview
                state.openLicense("TRIAL")
            }
        }
        // An unverified email gets its own tile and takes the place of the general license tile.
        // The update tile below is checked separately, so it can appear next to either of these
        // tiles.
        if (emailNotVerified) {
            RackviaActionTile(
                iconText = "✉",
                title = "PATVIRTINTI EL. PAŠTĄ",
                description = "Patvirtinkite el. paštą – tada prasidės 14 dienų " +
                    "nemokamas laikotarpis (nuo sėkmingo importo).",
                color = Color(0xFF2364C8),
                selected = !state.isBusy,
                onClick = {
                    state.pendingTrialImport = state.importPreview
                    state.openLicense("TRIAL")
                },
            )
            Spacer(Modifier.height(8.dp))
        } else if (licenseDenyNeedsLicenseScreen(denyReason) && denyReason != null) {
            // Shown only when licenseDenyNeedsLicenseScreen accepts the denial; the description
            // text comes from rackviaLicenseDenyText for that same denial.
            RackviaActionTile(
                iconText = "🔑",
                title = "ATIDARYTI LICENCIJĄ",
                description = rackviaLicenseDenyText(denyReason),
                color = Color(0xFFB45309),
                selected = !state.isBusy,
                onClick = { state.openLicense() },
            )
            Spacer(Modifier.height(8.dp))
        }
        if (licenseDenyNeedsUpdate(denyReason) && denyReason != null) {
            // A click first starts a background update check with true, then opens the update
            // dialog, both through the shared state.
            RackviaActionTile(
                iconText = "⬆",
                title = "ATNAUJINIMAS",
                description = rackviaLicenseDenyText(denyReason),
                color = Color(0xFFB45309),
                selected = !state.isBusy,
                onClick = {
                    state.checkForUpdateInBackground(true)
                    state.openUpdateDialog()
                },
            )
            Spacer(Modifier.height(8.dp))
        }
        // Once a folder is set, a loaded preview replaces the file list; the else branch at the
        // end asks for a folder instead.
        if (!state.selectedFolderUri.isNullOrBlank()) {
            val preview = state.importPreview
            if (preview != null) {
                Text(
                    "📄 ${preview.name}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))

                // Shown when at least one row holds a fractional quantity; whole-number files show
                // no quantity note.
                if (preview.fractionalValueRows > 0) {
                    Text("Kiekiai: sveikieji ir trupmeniniai (iki 0,01)")
                }

                Text("Tinkamų eilučių: ${preview.validRows}")
                Text("Klaidingų eilučių: ${preview.invalidRows}")
                // An exact string comparison, so only the name windows-1257 gets this line and
                // every other charset shows nothing.
                if (preview.charsetName == "windows-1257")
                    Text("Koduotė: Windows-1257 (lietuviškas Excel)", style = MaterialTheme.typography.bodySmall)

                // Stulpelių priskyrimas: kuris failo stulpelis importuojamas
                // kuriam laukui.
                if (preview.columnNames.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF1F3F6), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text("Stulpeliai", fontWeight = FontWeight.Bold)
                        // Each entry is destructured into field, label and required flag.
                        // rackviaMappingField gives the file column index for that field, where a
                        // negative value means no column is mapped.
                        for ((field, label, required) in RACKVIA_COLUMN_FIELDS) {
                            val index = rackviaMappingField(preview.mapping, field)
                            // Optional fields without a column are hidden. Required ones stay
                            // visible as "nepriskirta", so a missing mapping can be seen.
                            if (index < 0 && !required) continue
                            // Stulpelio pavadinimas rodomas tik kai failas turi antraštę.
                            val name = if (preview.hasHeader)
                                preview.columnNames.getOrNull(index) else null
                            val sample = preview.sampleValues.getOrNull(index)
                            // The index is shown 1-based. For example, index 2 with header
                            // "Kiekis" and sample "5" gives "3 stulp. „Kiekis“ – pvz. 5"; a blank
                            // name or sample drops that part.
                            val place = if (index < 0) "nepriskirta" else
                                "${index + 1} stulp." +
                                    (if (!name.isNullOrBlank()) " „$name“" else "") +
                                    (if (!sample.isNullOrBlank()) " – pvz. $sample" else "")
                            Text("$label: $place", style = MaterialTheme.typography.bodySmall)
                        }
                        if (!preview.hasHeader) {
                            Text(
                                "Failas be antraštės – pirma eilutė jau prekė.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Opens manual column mapping for the current preview; it is disabled
                        // while the state is busy or a preview is loading.
                        OutlinedButton(
                            onClick = { state.openColumnMapForPreview() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isBusy && !state.importPreviewLoading,
                        ) {
                            Text("NURODYTI ĮRAŠUS RANKIŠKAI")
                        }
                    }
                }

                // The route label is shown only when it is not blank.
                if (preview.routeLabel.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Dėliojimo maršrutas: ${preview.routeLabel}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Rows whose location does not fit the route model are counted and listed by their
                // sample strings, joined with commas.
                if (preview.routeUnmatchedRows > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "DĖMESIO: vieta neatitinka maršruto modelio " +
                            "(eilučių: ${preview.routeUnmatchedRows}). Šios " +
                            "prekės neprarandamos – jos bus siūlomos " +
                            "maršruto gale: ${preview.routeUnmatchedSamples.joinToString(", ")}",
                        color = Color(0xFFB45309),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // These rows are only reported here; the preview itself holds their count.
                if (preview.extraFoundRows > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Praleista PAPILDOMAI RASTA eilučių: ${preview.extraFoundRows} " +
                            "(jų nėra prekių sąraše, į naują darbą jos neįtraukiamos)",
                        color = Color(0xFFB45309),
                    )
                }

                // The bold warning is followed by each conflict sample on its own line.
                if (preview.barcodeConflictRows > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "DĖMESIO: ${preview.barcodeConflictRows} eilučių turi " +
                            "barkodą, priskirtą keliems prekės kodams. Visos eilutės " +
                            "bus importuotos; skenuojant reikės pasirinkti prekę.",
                        color = Color(0xFFB45309),
                        fontWeight = FontWeight.Bold,
                    )
                    preview.barcodeConflictSamples.forEach { sample ->
                        Text(sample, color = Color(0xFFB45309), style = MaterialTheme.typography.bodySmall)
                    }
                }

                // Marks content that was imported before on this phone; the confirm tile below
                // uses the same flag to choose its action.
                if (preview.importedBefore) {
                    Text(
                        "✓ Šio turinio failas jau importuotas šiame telefone",
                        color = Color(0xFFB45309),
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(10.dp))

                if (preview.sampleRows.isNotEmpty()) {
                    Text("Pirmosios prekės:", fontWeight = FontWeight.Bold)
                    // Each sample row shows product number, received quantity formatted by
                    // rackviaFormatQuantity, and location.
                    preview.sampleRows.forEach { product ->
                        Text(
                            "${product.prekesNr}   |   Gauta: ${rackviaFormatQuantity(product.gauta)}   |   ${product.vieta}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // A preview with an error shows the error and the invalid samples in place of the
                // confirm tile, so only ATŠAUKTI is left to press.
                if (preview.error != null) {
                    Spacer(Modifier.height(10.dp))

                    Text(preview.error, color = Color(0xFFC62828), fontWeight = FontWeight.Bold)

                    preview.invalidSamples.forEach { sample ->
                        Text(sample, color = Color(0xFFC62828), style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    val importTitle = "PATVIRTINTI IMPORTĄ"

                    // rackviaLtRowsAcc turns validRows into the row-count phrase of the subtitle.
                    val importSubtitle =
                        "Importuoti ${rackviaLtRowsAcc(preview.validRows)} ir įvesti darbuotojo vardą"

                    // On click, a preview imported before only sets importConfirmRepeated; any
                    // other preview goes straight to importCsvFromFolder.
                    RackviaActionTile(
                        iconText = "✅",
                        title = importTitle,
                        description = importSubtitle,
                        color = Color(0xFF008C72),
                        selected = !state.isBusy && !state.importPreviewLoading,
                        onClick = {
                            if (preview.importedBefore) state.importConfirmRepeated = true
                            else state.importCsvFromFolder(preview)
                        },
                    )
                }

                // Clearing importPreview and importPreviewError leaves selectedFolderUri set, so
                // the view goes back to the file list.
                OutlinedButton(
                    onClick = {
                        state.importPreview = null
                        state.importPreviewError = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isBusy && !state.importPreviewLoading,
                ) {
                    Text("ATŠAUKTI")
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take the room left by the two buttons on its
                    // right.
                    Text(
                        "📁 Importavimo aplankas",
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Starts folderPicker with a null input to choose a new folder; disabled while
                    // the state is busy or the folder or a preview is loading.
                    TextButton(
                        onClick = { state.folderPicker.launch(null) },
                        enabled = !state.isBusy &&
                            !state.importFolderLoading && !state.importPreviewLoading,
                    ) {
                        Text("KEISTI")
                    }
                    // Reloads the file list of the current folder under the same disabled
                    // conditions as KEISTI.
                    TextButton(
                        onClick = { state.refreshImportFileList() },
                        enabled = !state.importFolderLoading && !state.importPreviewLoading &&
                            !state.isBusy,
                    ) {
                        Text("↻", fontWeight = FontWeight.Bold)
                    }
                }

                when {
                    // Branches are tried in order, so a folder load hides any stale error, and an
                    // error hides the list even when importFiles is not empty.
                    state.importFolderLoading -> Text(
                        "Tikrinami failai ir jų turinys...",
                        color = Color(0xFF526278),
                    )

                    state.importFolderError.isNotBlank() -> Text(
                        state.importFolderError,
                        color = Color(0xFFC62828),
                    )

                    state.importFiles.isEmpty() -> Text(
                        "Šiame aplanke nėra CSV / TSV failų.",
                    )

                    else -> {
                        Text(
                            "Rasta failų: ${state.importFiles.size}",
                            color = Color(0xFF647488),
                            fontSize = 12.sp,
                        )
                        // Only the first importFilesLimit files are drawn. For example, with 60
                        // files and a limit of 25, 25 tiles appear and the button below offers 35
                        // more.
                        state.importFiles
                            .take(state.importFilesLimit)
                            .forEach { file ->
                                val sizeText = rackviaFileSizeText(file.sizeBytes)
                                // A modifiedMs of zero or less counts as unknown; other values are
                                // formatted in the device's default locale.
                                val dateText = if (file.modifiedMs > 0L) {
                                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                        .format(Date(file.modifiedMs))
                                } else {
                                    "data nežinoma"
                                }
                                // A file error replaces the import status and the size and date
                                // text.
                                val statusText = when {
                                    file.error != null -> file.error
                                    file.importedBefore -> "Jau importuotas · $sizeText · $dateText"
                                    else -> "Neimportuotas · $sizeText · $dateText"
                                }
                                // Failą galima peržiūrėti tik kai jo turinio maiša apskaičiuota.
                                RackviaCompactTile(
                                    iconText = if (file.importedBefore) "✅" else "📄",
                                    title = file.name,
                                    description = statusText,
                                    color = if (file.importedBefore) Color(0xFFB45309) else Color(0xFF2364C8),
                            selected = !state.isBusy &&
                                    !state.importPreviewLoading &&
                                    file.sha256 != null,
                            isFileName = true,
                                    onClick = {
                                        state.previewImportFile(file)
                                    },
                                )
                            }

                        // Each press raises the limit by 25. Continuing the example, two presses
                        // bring the limit to 75, which is at least 60, so the button goes away.
                        // The limit is never lowered here.
                        if (state.importFiles.size > state.importFilesLimit) {
                            OutlinedButton(
                                onClick = {
                                    state.importFilesLimit = state.importFilesLimit + 25
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("RODYTI DAUGIAU (${state.importFiles.size - state.importFilesLimit})")
                            }
                        }
                    }
                }

                // Shown below the list while a picked file is being checked; a preview error is
                // shown under it on its own.
                if (state.importPreviewLoading) {
                    Text("Tikrinamas pasirinktas failas...", fontWeight = FontWeight.Bold)
                }

                if (state.importPreviewError.isNotBlank()) {
                    Text(state.importPreviewError, color = Color(0xFFC62828))
                }
            }
        } else {
            // With no folder set, the folder picker is the only action.
            RackviaActionTile(
                iconText = "📁",
                title = "PASIRINKTI APLANKĄ",
                description = "Pirmą kartą nurodykite CSV / TSV failų aplanką",
                color = Color(0xFF2364C8),
                selected = !state.isBusy,
                onClick = { state.folderPicker.launch(null) },
            )
        }
}

/** True, kai licencijos atmetimo priežastis importo ekrane turi automatiškai
 * atidaryti TRIAL licencijos dialogą. Kitos priežastys turi atskirus mygtukus. */
internal fun rackviaAutoOpenTrialForDeny(r: LicenseRejection?): Boolean =
    r == LicenseRejection.EMAIL_NOT_VERIFIED || r == LicenseRejection.DEVICE_TRIAL_USED

/**
 * Step two shows only the name field when no employees are saved. Otherwise it adds
 * RackviaEmployeeChoices, filtered by the typed text. Picking a name from the choices and pressing
 * the main tile both go through selectEmployeeForSession; the tile passes the raw input text.
 */
@Composable
internal fun RackviaScreenState.EmployeeScreen() {
        val state = this
        if (state.employees.isEmpty()) {
            RackviaStepHeader(
                step = 2,
                title = "Įveskite darbuotojo vardą",
                description = "",
            )
        } else {
            RackviaStepHeader(
                step = 2,
                title = "Pasirinkite darbuotoją",
                description = "Pasirinkite anksčiau naudotą vardą arba įrašykite naują.",
            )
            RackviaEmployeeChoices(
                names = state.employees.map { it.name },
                nameFilter = state.employeeNameInput,
                onSelect = { name -> state.selectEmployeeForSession(name) },
            )

            Text("Pridėti naują darbuotoją", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        // Typing clears employeeNameError, so the red text and the field's error state go away
        // until the next error is set.
        OutlinedTextField(
            value = state.employeeNameInput,
            onValueChange = {
                state.employeeNameInput = it
                state.employeeNameError = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Darbuotojo vardas") },
            isError = state.employeeNameError.isNotBlank(),
            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            singleLine = true,
        )
        if (state.employeeNameError.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(state.employeeNameError, color = Color(0xFFC62828))
        }
        Spacer(Modifier.height(12.dp))
        // Changes only the tile title. When the cleaned input matches a saved name with case
        // ignored, for example a saved "Ona" and input "ona", the title is PASIRINKTI IR TĘSTI;
        // otherwise it is PRIDĖTI IR TĘSTI.
        val knownEmployee = state.employees.any {
            it.name.equals(rackviaCleanEmployeeName(state.employeeNameInput), ignoreCase = true)
        }
        val employeeTitle = if (knownEmployee)
            "PASIRINKTI IR TĘSTI"
        else "PRIDĖTI IR TĘSTI"

        val employeeSubtitle = "Išsaugoti vardą šiai sesijai ir pasirinkti darbo režimą"

        RackviaActionTile(
            iconText = "👤",
            title = employeeTitle,
            description = employeeSubtitle,
            color = Color(0xFF2364C8),
            selected = !state.isBusy,
            onClick = {
                state.selectEmployeeForSession(state.employeeNameInput)
            },
        )
}

/**
 * Step three asks putawayModeOffered once per composition, and the answer sets both the header
 * text and whether the DĖLIOJIMAS tile exists. Each mode tile passes its mode name to
 * switchWorkMode. Only when that returns true are the restored-session choice cleared and the work
 * screen marked open; on false this screen changes no flags.
 */
@Composable
internal fun RackviaScreenState.ModesScreen() {
        val state = this
        val putawayReady = state.putawayModeOffered()
        RackviaStepHeader(
            step = 3,
            title = "Pasirinkite režimą",
            description = if (putawayReady)
                "Abiem režimams naudojama ta pati darbo sesija."
            else
                "Pirmiausia sutikrinkite prekes – DĖLIOJIMAS atsiras, kai bus suskaičiuotų prekių.",
        )
        Text("Darbuotojas: ${state.employeeName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)

        // Sutikrinimo plytelė visada pasiekiama.
        val verificationSubtitle = "Tikrinti gautus kiekius skenuojant prekes"
        // The verification tile is shown whatever putawayReady says and is disabled only while the
        // state is busy.
        RackviaActionTile(
            iconText = "🔎",
            title = "SUTIKRINIMAS",
            description = verificationSubtitle,
            color = Color(0xFF2364C8),
            selected = !state.isBusy,
            onClick = {
                if (state.switchWorkMode("SUTIKRINIMAS")) {
                    state.restoredSessionChoicePending = false
                    state.workScreenOpened = true
                }
            },
        )

        // Dėliojimas rodomas tik kai jis pasiūlomas.
        if (putawayReady) {
            val putawaySubtitle = "Dėlioti prekes į sandėlio vietas"
            // Uses the same success-gated steps as the verification tile, with the mode name
            // DĖLIOJIMAS.
            RackviaActionTile(
                iconText = "📦",
                title = "DĖLIOJIMAS",
                description = putawaySubtitle,
                color = Color(0xFF008C72),
                selected = !state.isBusy,
                onClick = {
                    if (state.switchWorkMode("DĖLIOJIMAS")) {
                        state.restoredSessionChoicePending = false
                        state.workScreenOpened = true
                    }
                },
            )
        }

        Spacer(Modifier.height(10.dp))

        // Only raises showSettingsDialog; it stays active even while the state is busy.
        TextButton(
            onClick = { state.showSettingsDialog = true },
        ) {
            Text("NUSTATYMAI")
        }
}
