/*
 * Renders the auto-putaway zone settings panel, the confirmation dialog for saving those settings,
 * the zone selection dialog for a new CSV import and the read-only route info card, all as
 * composables that extend RackviaScreenState. Each one reads that state on recomposition and sends
 * user actions back only through its methods and fields, so the state object owns all selections,
 * saving and syncing. Saving takes two steps: the panel's button calls requestSaveZoneSettings,
 * and the confirmation dialog is drawn only while zoneSettingsDiff is non-null. The import dialog
 * is likewise drawn only while importZonePreview is non-null.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Both the row's click and the checkbox's change call the same onClick, so a tap anywhere on the
 * row toggles once. The checkbox's own new value is ignored, which means the tick always comes
 * from the caller's checked argument, and enabled blocks both paths at once.
 */
@Composable
private fun RackviaZoneCheckRow(
    zone: String, checked: Boolean, status: String, enabled: Boolean, onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = { onClick() }, enabled = enabled)
        Text("Zona $zone", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // A blank status draws no second text, so the zone name takes the full width through its
        // weight.
        if (status.isNotBlank()) {
            Text(
                status,
                color = Color(0xFF526278),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Auto-pakavimo zonų leidimų (whitelist) tvarkymas Nustatymuose. */
@Composable
fun RackviaScreenState.AutoZoneSettingsContent() {
    val state = this
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Pažymėtų zonų prekės, jas suskaičiavus, laikomos padėtomis " +
                "(Padėta = Suskaičiuota). PAPILDOMAI RASTA prekėms netaikoma. " +
                "Pakeitimai galioja tik naujiems darbams.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Aktyvus darbas — taisyklės nemaišomos
        if (state.sessionState == "ACTIVE") {
            // The fixed job zone summary appears only for an active session whose jobZoneConfig
            // equals "v141". The block at the end of this panel covers every other non-blank
            // value, and a blank value shows neither.
            val jobZonesState = state.jobZoneConfig
            if (jobZonesState == "v141") {
            Text(
                "Dabartinis darbas: " +
                    (if (state.jobLiveAutoZonesActive()) rackviaSortZones(state.jobZones).joinToString(", ")
                    else "automatiškai padedamų zonų nėra") + " (užfiksuota darbo pradžioje)",
                color = Color(0xFF2364C8),
            )
            }
        }

        // With an empty catalog there is neither a checkbox list nor a save button, so nothing can
        // be saved until the catalog has entries.
        if (state.zoneSettingsCatalog.isEmpty()) {
            Text(
                "Zonų dar nėra – jos atsiras po pirmo sėkmingo CSV importo šiame telefone.",
                color = Color(0xFF526278),
            )
        } else {
            Text(
                "Zonos iš šiame telefone importuotų CSV (${state.zoneSettingsCatalog.size}):",
                fontWeight = FontWeight.Bold,
            )
            state.zoneSettingsCatalog.forEach { zone ->
                val savedSelected = zone in state.zoneSettingsSaved
                val currentSelected = zone in state.zoneSettingsSelection
                // The pending selection is compared with the saved set. For example, with saved
                // {A} and selected {A, B}, zone B gets "bus pridėta", unticking A would give "bus
                // pašalinta", and unchanged zones get an empty label, which hides the status text.
                val changeLabel = when {
                    currentSelected && !savedSelected -> "bus pridėta"
                    !currentSelected && savedSelected -> "bus pašalinta"
                    else -> ""
                }
                // enabled = !isBusy freezes every toggle while the state reports busy work, so the
                // selection cannot change under a save in progress.
                RackviaZoneCheckRow(
                    zone = zone,
                    checked = currentSelected,
                    status = changeLabel,
                    enabled = !state.isBusy,
                    onClick = { state.toggleZoneSetting(zone) },
                )
            }
            // This only requests the save; the commit happens later through the confirmation
            // dialog's OK button.
            Button(
                onClick = { state.requestSaveZoneSettings() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy,
            ) { Text("💾 Išsaugoti pakeitimus") }
        }

        if (state.zoneSettingsMessage.isNotBlank()) {
            Text(state.zoneSettingsMessage, color = Color(0xFF2E7D32))
        }

        Spacer(Modifier.height(6.dp))
        Text("Pakeitimų istorija", fontWeight = FontWeight.Bold)
        // Any exception thrown by the store while reading history(12) becomes an empty list, so a
        // failing store shows the "no entries" line instead of crashing the panel.
        val favoriteHistory = runCatching { state.autoZoneStore.history(12) }.getOrDefault(emptyList())
        if (favoriteHistory.isEmpty()) {
            Text("– įrašų nėra –", color = Color(0xFF526278))
        }
        favoriteHistory.forEach { entry ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFFF1F3F6), RoundedCornerShape(8.dp)).padding(8.dp),
            ) {
                val whenText = rackviaFormatDateTime(entry.createdAt)
                // Only kind "JOB" is labelled as a per-job choice; every other kind value,
                // including unknown ones, is shown as coming from Settings.
                val origin = if (entry.kind == "JOB") "darbo pasirinkimas" else "Nustatymai"
                Text("$whenText · $origin", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                if (entry.added.isNotEmpty()) {
                    Text("Pridėta: ${entry.added.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                }
                if (entry.removed.isNotEmpty()) {
                    Text("Pašalinta: ${entry.removed.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                }
                // Job entries also list their full selected set. An empty set joins to a blank
                // string, which ifBlank turns into "nėra".
                if (entry.kind == "JOB") {
                    Text(
                        "Darbo zonos: ${entry.selected.joinToString(", ").ifBlank { "nėra" }}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A syncedAt greater than zero counts as sent. Zero or a negative value shows the
                // pending wording and colour.
                Text(
                    if (entry.syncedAt > 0L) "Išsiųsta į serverį" else "Laukia išsiuntimo į serverį",
                    color = if (entry.syncedAt > 0L) Color(0xFF2E7D32) else Color(0xFFB26A00),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The unsynced total comes from its own state field, not from the entries listed above, so
        // it is shown even when the history list is empty.
        if (state.zoneHistoryUnsynced > 0) {
            Text(
                "Neišsiųsta įrašų: ${state.zoneHistoryUnsynced} (bus išsiųsta atsiradus ryšiui)",
                color = Color(0xFFB26A00),
            )
        }

        if (state.sessionState == "ACTIVE") {
            val jobZonesState = state.jobZoneConfig
            // The button clears zoneInputError before it switches settingsSection to
            // "AUTO_PUTAWAY", so the new section opens without a leftover error.
            if (jobZonesState != "v141" && jobZonesState.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                OutlinedButton(
                    onClick = {
                        state.zoneInputError = ""
                        state.settingsSection = "AUTO_PUTAWAY"
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("🏷️ Leisti autopakavimą zonoje…") }
            }
        }
    }
}

/** Patvirtinimas prieš išsaugant zonų nustatymų pakeitimus. */
@Composable
fun RackviaScreenState.ZoneSettingsConfirmDialog() {
    val state = this
    // Returning early when the diff is null makes zoneSettingsDiff the only switch for this
    // dialog. Cancel and an outside tap both just set it back to null and leave
    // zoneSettingsSelection as it is, while OK only calls commitZoneSettings.
    val diff = state.zoneSettingsDiff ?: return
    AlertDialog(
        onDismissRequest = { state.zoneSettingsDiff = null },
        confirmButton = {
            Button(onClick = { state.commitZoneSettings() }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = { state.zoneSettingsDiff = null }) { Text("Atšaukti") }
        },
        title = { Text("Patvirtinkite pakeitimus") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each zone line is left out when its list is empty, so a diff with only removals
                // shows just the red line.
                if (diff.added.isNotEmpty()) {
                    Text("Pridedamos zonos: ${diff.added.joinToString(", ")}", fontWeight = FontWeight.Bold)
                }
                if (diff.removed.isNotEmpty()) {
                    Text(
                        "Pašalinamos zonos: ${diff.removed.joinToString(", ")}",
                        color = Color(0xFFC62828),
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    "Galios naujiems darbams. Jau pradėtų darbų taisyklės nesikeičia. " +
                        "Pakeitimas bus įrašytas į istoriją.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/** Importuojamo CSV zonų pasirinkimo pradžioje dialogas. */
@Composable
fun RackviaScreenState.ImportZoneSelectionDialog() {
    val state = this
    // A null preview draws nothing. Both an outside tap and Atšaukti call cancelImportZones, and
    // only the confirm button is disabled while busy.
    val preview = state.importZonePreview ?: return
    AlertDialog(
        onDismissRequest = { state.cancelImportZones() },
        confirmButton = {
            Button(
                onClick = { state.confirmImportZones() },
                enabled = !state.isBusy,
            ) { Text("OK – Pradėti") }
        },
        dismissButton = {
            TextButton(onClick = { state.cancelImportZones() }) { Text("Atšaukti") }
        },
        title = { Text("Nauja CSV – zonų pasirinkimas") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(preview.name, fontWeight = FontWeight.Bold)
                Text(
                    "Pažymėtų zonų prekės, jas suskaičiavus, bus laikomos padėtomis. " +
                        "Pasirinkimas galioja tik šiam darbui – Nustatymai nesikeičia.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // rowsWithZone is the sum of the per-zone counts; for example {A: 3, B: 5} gives
                // 8, which is then compared against validRows in the summary.
                val totalRowsWithZone = preview.zoneRowCounts.values.sum()
                Text(
                    rackviaImportZoneSummary(
                        preview.csvZones.size,
                        totalRowsWithZone,
                        preview.validRows,
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The zone list sits in a column capped at 460 dp with vertical scroll, so long
                // lists scroll inside the dialog instead of pushing the buttons off screen.
                preview.csvZones.forEach { zone ->
                    val rows = preview.zoneRowCounts[zone] ?: 0
                    RackviaZoneCheckRow(
                        zone = zone,
                        checked = zone in state.importZoneSelection,
                        status = "$rows ${rackviaLtRowsWord(rows)}",
                        enabled = !state.isBusy,
                        onClick = { state.toggleImportZone(zone) },
                    )
                }
                if (preview.routeLabel.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Dėliojimo maršrutas: ${preview.routeLabel}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The warning appears only when at least one row is unmatched, and it lists the
                // sample locations from routeUnmatchedSamples.
                if (preview.routeUnmatchedRows > 0) {
                    Text(
                        "DĖMESIO: vieta neatitinka maršruto modelio " +
                            "(eilučių: ${preview.routeUnmatchedRows}). Šios prekės " +
                            "neprarandamos – jos bus siūlomos maršruto gale: " +
                            preview.routeUnmatchedSamples.joinToString(", "),
                        color = Color(0xFFB26A00),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** Dėliojimo maršruto informacija Nustatymuose (tik skaitymas + atnaujinimas). */
@Composable
fun RackviaScreenState.RouteInfoContent() {
    val state = this
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Color(0xFFF1F3F6), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text("Dėliojimo maršrutas", fontWeight = FontWeight.Bold)
        // A blank routeActiveLabel is shown as the default-order wording, and the same fallback is
        // used for the current job's label below.
        Text(
            "Naujiems darbams: ${state.routeActiveLabel.ifBlank { "standartinė tvarka" }}",
            style = MaterialTheme.typography.bodySmall,
        )
        // The current job line is shown only while the session is active.
        if (state.sessionState == "ACTIVE") {
            Text(
                "Dabartiniam darbui: ${state.jobRouteLabel.ifBlank { "standartinė tvarka" }}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Maršrutą priskiria administratorius; pradėto darbo tvarka nesikeičia.",
            color = Color(0xFF526278),
            style = MaterialTheme.typography.bodySmall,
        )
        if (state.routeStatusText.isNotBlank()) {
            Text(state.routeStatusText, style = MaterialTheme.typography.bodySmall)
        }
        // The button is disabled while routeSyncRunning is set, so repeated taps cannot start
        // another sync while that flag is on.
        TextButton(
            onClick = { state.syncRoutesAndHistoryInBackground(true) },
            enabled = !state.routeSyncRunning,
        ) { Text("🔄 Atnaujinti maršrutus ir istoriją") }
    }
}

/**
 * Builds the bold summary line of the import dialog from three counts and adds optional parts only
 * when they apply.
 */
fun rackviaImportZoneSummary(
    zoneCount: Int,
    rowsWithZone: Int,
    validRows: Int,
): String {
    // Rows without a zone are valid rows minus zoned rows, clamped at 0. For example, 45 valid
    // rows and 40 zoned rows give " · be zonos: 5", while 50 zoned rows against 45 valid rows give
    // 0, so that part is left out.
    val withoutZone = (validRows - rowsWithZone).coerceAtLeast(0)
    return buildString {
        append("Zonų: $zoneCount · eilučių: $rowsWithZone")
        if (withoutZone > 0) append(" · be zonos: $withoutZone")
        // The scroll hint is added only when there are more than 6 zones, so 7 zones get it and 6
        // do not.
        if (zoneCount > 6) append(" (slinkite žemyn)")
    }
}
