/*
 * Shows the screen's confirmation dialogs for automatic putaway, for adding and removing zones,
 * for picking a location from the product list, and for reviewing zones on a legacy job, all as
 * composable extensions on RackviaScreenState. Each dialog is shown only while its own state field
 * is set, such as autoToggleTarget, placementConfirm, zonePendingAdd, zonePendingRemove,
 * showCsvLocationPicker or showLegacyZoneReviewDialog. Every action button first clears that
 * field, which removes the dialog on the next recomposition, and then calls a commit or request
 * method on the state. The action buttons are disabled while isBusy is true, so a second commit
 * cannot start while the first one is still running.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shown while autoToggleTarget is non-null, and the Boolean it holds is the direction: true
 * enables automatic putaway and false disables it. The two buttons differ only in the second
 * argument they pass to commitAutoToggle. The filled button passes true and the outlined one
 * passes false.
 */
@Composable
fun RackviaScreenState.AutoPutawayToggleDialog() {
    val state = this
    // The captured enable stays fixed inside the click lambdas, even after autoToggleTarget is
    // cleared in front of the commit call.
    state.autoToggleTarget?.let { enable ->
        AlertDialog(
            onDismissRequest = { state.autoToggleTarget = null },
            title = {
                Text(
                    if (enable) "Įjungti automatinį padėjimą dabartiniam darbui?"
                    else "Kuriems darbams išjungti automatinį padėjimą?"
                )
            },
            text = {
                Column {
                    // The explanation text picks one of three cases: disabling, enabling while
                    // workMode equals "DĖLIOJIMAS", or enabling in any other mode.
                    Text(
                        if (!enable)
                            "Jau užregistruoti „Padėta“ kiekiai nemažinami, Undo istorija lieka."
                        else if (state.workMode == "DĖLIOJIMAS")
                            "TAIKYTI DABAR – prieš pažymint prekes padėtomis bus parodytas jų kiekis."
                        else
                            "TAIKYTI DABAR – kiekiai dabar nekeičiami; prekės bus padėtos pereinant į DĖLIOJIMĄ."
                    )
                    Spacer(Modifier.height(10.dp))
                    // Clearing autoToggleTarget comes before commitAutoToggle, so the dialog
                    // closes whether or not the commit then changes any state.
                    Button(
                        onClick = {
                            state.autoToggleTarget = null
                            state.commitAutoToggle(enable, true)
                        },
                        enabled = !state.isBusy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (enable) "TAIKYTI DABAR" else "DABARTINIAM IR BŪSIMIEMS")
                    }
                    Spacer(Modifier.height(6.dp))
                    // This button is enabled only when employeeAutoPutawayEnabled differs from the
                    // target. For example, with the employee setting already true and enable true,
                    // a future-only change would alter nothing, so the button stays disabled.
                    OutlinedButton(
                        onClick = {
                            state.autoToggleTarget = null
                            state.commitAutoToggle(enable, false)
                        },
                        enabled = !state.isBusy && state.employeeAutoPutawayEnabled != enable,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("TIK BŪSIMIEMS DARBAMS")
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { state.autoToggleTarget = null }) { Text("Atšaukti") }
            }
            )
    }
}

/**
 * Shown while placementConfirm is non-null, as a last check before rows are marked as placed. On
 * confirm the dialog picks its action from zoneToAdd. When zoneToAdd is set it calls commitZoneAdd
 * with APPLY_NOW. Otherwise it calls commitAutoToggle to enable putaway. Both calls pass an extra
 * trailing true that ZoneAddDialog and AutoPutawayToggleDialog do not pass.
 */
@Composable
fun RackviaScreenState.PlacementConfirmDialog() {
    val state = this
    state.placementConfirm?.let { confirm ->
        AlertDialog(
            onDismissRequest = { state.placementConfirm = null },
            title = {
                Text(
                    "Patikrinkite, ar prekės padėtos",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    // The location phrase names the single zoneToAdd when it is set, and otherwise
                    // lists every zone in confirm.zones, quoted and joined with commas. For
                    // example, zones A and B give "darbo zonos: „A“, „B“". An empty list leaves
                    // only the prefix.
                    val where = confirm.zoneToAdd?.let { "zona „$it“" }
                        ?: "darbo zonos: " + confirm.zones
                            .joinToString(", ") { "„$it“" }
                    // When count is zero the dialog still lets the user confirm. Only the wording
                    // changes, stating that no quantities will change.
                    if (confirm.count > 0) {
                        Text(
                            "Bus pažymėta padėta: ${confirm.count} eil. " +
                                    "($where).",
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Padėta = Suskaičiuota. Visą paketą galima " +
                                    "atšaukti vienu „ATŠAUKTI PASKUTINĮ“."
                        )
                    } else {
                        Text(
                            "Atitinkančių nepadėtų prekių šiame darbe nėra " +
                                    "($where).",
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        // This text uses the same zoneToAdd test as the confirm button, so the
                        // message always matches the action that runs.
                        Text(
                            if (confirm.zoneToAdd != null)
                                "Zona bus įrašyta dabartiniam darbui, " +
                                        "kiekiai nesikeis."
                            else
                                "Automatinis padėjimas bus įjungtas, kiekiai " +
                                        "nesikeis."
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        state.placementConfirm = null
                        val zoneToAdd = confirm.zoneToAdd
                        if (zoneToAdd != null) {
                            state.commitZoneAdd(
                                zoneToAdd,
                                RackviaZoneAddChoice.APPLY_NOW,
                                true
                            )
                        } else {
                            state.commitAutoToggle(
                                true,
                                true,
                                true
                            )
                        }
                    },
                    enabled = !state.isBusy
                ) { Text("PATVIRTINTI ĮRAŠYMĄ") }
            },
            dismissButton = {
                TextButton(onClick = { state.placementConfirm = null }) {
                    Text("Atšaukti")
                }
            }
        )
    }
}

/**
 * Shown while zonePendingAdd is non-null. APPLY_NOW is always offered. The FUTURE_ONLY choice, and
 * the line that explains it, are hidden when zonePendingAddOnlyCurrent is true.
 */
@Composable
fun RackviaScreenState.ZoneAddDialog() {
    val state = this
    state.zonePendingAdd?.let { zone ->
        AlertDialog(
            onDismissRequest = { state.zonePendingAdd = null },
            title = {},
            text = {
                Column {
                    Text("Zona: „$zone“", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // The APPLY_NOW explanation depends on workMode. In "DĖLIOJIMAS" it says a
                    // count will be shown before marking. In any other mode it says quantities are
                    // left alone until that mode is entered.
                    Text(
                        if (state.workMode == "DĖLIOJIMAS")
                            "TAIKYTI DABAR – bus parodyta, kiek šios zonos " +
                                    "nepadėtų prekių bus pažymėta padėtomis, ir " +
                                    "tik patvirtinus jos bus pažymėtos."
                        else
                            "TAIKYTI DABAR – kiekiai dabar nekeičiami; prekės bus " +
                                    "padėtos automatiškai pereinant į DĖLIOJIMĄ."
                    )
                    // This test is the same one at the future-only button below, so the dialog
                    // never describes an option it does not show.
                    if (!state.zonePendingAddOnlyCurrent) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "TIK BŪSIMIEMS DARBAMS – dabartinis darbas " +
                                    "nepaveikiamas."
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // commitZoneAdd is called here without the trailing true that
                    // PlacementConfirmDialog passes.
                    Button(
                        onClick = {
                            state.zonePendingAdd = null
                            state.commitZoneAdd(
                                zone,
                                RackviaZoneAddChoice.APPLY_NOW
                            )
                        },
                        enabled = !state.isBusy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("TAIKYTI DABAR")
                    }
                    if (!state.zonePendingAddOnlyCurrent) {
                        Spacer(Modifier.height(6.dp))
                        OutlinedButton(
                            onClick = {
                                state.zonePendingAdd = null
                                state.commitZoneAdd(
                                    zone,
                                    RackviaZoneAddChoice.FUTURE_ONLY
                                )
                            },
                            enabled = !state.isBusy,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("TIK BŪSIMIEMS DARBAMS")
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { state.zonePendingAdd = null }) {
                    Text("Atšaukti")
                }
            }
        )
    }
}

/**
 * Shown while zonePendingRemove is non-null. The zone can be removed from the current and future
 * jobs, or from future jobs only. Any removal choice that runs keeps quantities already recorded
 * as placed, as the text above the buttons states.
 */
@Composable
fun RackviaScreenState.ZoneRemoveDialog() {
    val state = this
    state.zonePendingRemove?.let { zone ->
        AlertDialog(
            onDismissRequest = { state.zonePendingRemove = null },
            title = {},
            text = {
                Column {
                    Text("Zona: „$zone“", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Jau užregistruoti „Padėta“ kiekiai nemažinami, Undo " +
                                "istorija lieka."
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            state.zonePendingRemove = null
                            state.commitZoneRemove(
                                zone,
                                RackviaZoneRemoveChoice.CURRENT_AND_FUTURE
                            )
                        },
                        enabled = !state.isBusy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("NEBETAIKYTI DABAR TAIP PAT")
                    }
                    Spacer(Modifier.height(6.dp))
                    // The future-only button is enabled only when the zone is in employeeZones. A
                    // zone that is not in that list can be removed only with the
                    // CURRENT_AND_FUTURE button.
                    OutlinedButton(
                        onClick = {
                            state.zonePendingRemove = null
                            state.commitZoneRemove(
                                zone,
                                RackviaZoneRemoveChoice.FUTURE_ONLY
                            )
                        },
                        enabled = !state.isBusy &&
                                zone in state.employeeZones,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("NEBETAIKYTI TIK BŪSIMIEMS DARBAMS")
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { state.zonePendingRemove = null }) {
                    Text("Atšaukti")
                }
            }
        )
    }
}

@Composable
fun RackviaScreenState.CsvLocationPickerDialog() {
    // The early return keeps the LaunchedEffect below out of composition while the picker is
    // hidden, so no lookup runs then.
    val state = this
    if (!state.showCsvLocationPicker) return
    // Pirmiausia ieškoma DB; jei nieko nerasta ir DB tuščia —
    // filtruojamos atmintyje esančios prekių vietos.
    LaunchedEffect(state.showCsvLocationPicker, state.csvLocationFilter) {
        // The effect restarts on every change of csvLocationFilter, which cancels the lookup still
        // running. The filter is read once, so the query and the fallback both use the same value.
        val filter = state.csvLocationFilter
        // withContext runs csvLocationPickerLocations on the IO dispatcher. The result is assigned
        // to csvLocationChoices back in the effect's own coroutine context.
        state.csvLocationChoices = withContext(Dispatchers.IO) {
            csvLocationPickerLocations(state, filter)
        }.ifEmpty {
            // The in-memory fallback runs only when dbRecordCount is zero. If the database has
            // records but none match, the choices stay empty.
            if (state.dbRecordCount == 0) {
                // Filtravimas atmintyje (DB tuščia).
                state.products.map { it.vieta }
                    .filter {
                        // Empty locations are dropped, and an empty filter keeps all the rest. Any
                        // other filter is a case-sensitive substring match, and the result is
                        // de-duplicated, sorted and cut to 60 entries. For example, vieta values
                        // B2, A1, "" and A1 with an empty filter give A1, B2.
                        it.isNotEmpty() &&
                                (filter.isEmpty() || it.contains(filter))
                    }
                    .distinct().sorted().take(60)
            } else {
                emptyList()
            }
        }
    }
    // The text area is capped at 430 dp and scrolls, so a list of up to 60 location buttons stays
    // inside the dialog.
    AlertDialog(
        onDismissRequest = { state.showCsvLocationPicker = false },
        title = {
                
                    Text(
                        "Pridėti zoną kaip darbo prekes",
                        fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
        },
            
        text = {
            Column(
                Modifier
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Each keystroke writes csvLocationFilter, and that key change restarts the lookup
                // effect above.
                OutlinedTextField(
                    value = state.csvLocationFilter,
                    onValueChange = { state.csvLocationFilter = it },
                    label = { Text("Paieška pagal vietą", fontSize = 12.sp) },
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(6.dp))
                // The empty message and the button list are driven by the same csvLocationChoices,
                // so only one of them has content at a time.
                if (state.csvLocationChoices.isEmpty()) {
                    Text(
                        "Atitinkančių vietų nerasta.",
                        color = Color(0xFF526278)
                    )
                }
                                // Picking a place closes the picker and copies the place into
                                // zoneInput before requestAddZone is called, so the zone field
                                // shows the chosen location.
                                state.csvLocationChoices.forEach { place ->
                                    OutlinedButton(
                                        onClick = {
                                            state.showCsvLocationPicker = false
                                            state.zoneInput = place
                                            state.requestAddZone(place)
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 2.dp)
                                    ) {
                                        Text(
                                            "„$place“",
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { state.showCsvLocationPicker = false }) {
                Text("Uždaryti")
            }
        }
    )
}

// Darbui, pradėtam ankstesne versija su iš anksto nustatytomis automatinėmis
// zonomis, prašoma patvirtinti, kad taikomos tik naudotojo pridėtos zonos.
@Composable
fun RackviaScreenState.LegacyZoneReviewDialog() {
    val state = this
    if (!state.showLegacyZoneReviewDialog) return
    // Keeps each RACKVIA_LEGACY_ZONE_KEYS pair whose preference, named by its first element, is
    // true, and then maps it to its second element for display. Each preference defaults to false,
    // except "autoPadetaSavitarna". That key, when never written, takes the value of
    // "savitarnaVisadaPadeta".
    val legacyZones = RACKVIA_LEGACY_ZONE_KEYS
        .filter {
            state.prefs.getBoolean(
                it.first,
                it.first == "autoPadetaSavitarna" &&
                    state.prefs.getBoolean("savitarnaVisadaPadeta", false)
            )
        }
        .map { it.second }
    // Confirming wraps acknowledgeLegacyReview in runCatching. reloadJobZoneConfig runs and the
    // dialog closes even when that call throws. The status text then reports success or the
    // exception message, with "nežinoma" used when the message is null.
    AlertDialog(
        onDismissRequest = { state.showLegacyZoneReviewDialog = false },
        title = { Text("Patvirtinkite šiam darbui aktyvias zonas") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // An empty zone list is shown as "-" so the sentence still reads complete.
                val list = legacyZones.joinToString(", ")
                Text(
                    "Šis neužbaigtas darbas pradėtas ankstesne versija, kurioje " +
                    "buvo įjungtos iš anksto nustatytos automatinės zonos: " +
                    (list.ifBlank { "-" }) + "."
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Komercinėje versijoje jos automatiškai nebetaikomos. " +
                    "Jau užregistruoti kiekiai nekeičiami ir niekas neperskaičiuojama."
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Kol nepatvirtinsite, šiam darbui automatinis padėjimas " +
                    "netaikomas. Patvirtinę, jei reikia, pridėkite zonas skyriuje " +
                    "AUTOMATINIS PADĖJIMAS (pasirinkę „Taikyti dabar“)."
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                val result = runCatching { state.employeeStore.acknowledgeLegacyReview() }
                state.reloadJobZoneConfig()
                state.showLegacyZoneReviewDialog = false
                state.status = result.fold(
                    { "Patvirtinta: darbui taikomos tik naudotojo pridėtos zonos" },
                    { "Nepavyko išsaugoti patvirtinimo: ${it.message ?: "nežinoma"}" }
                )
            }) {
                Text("SUPRATAU IR PATVIRTINU")
            }
        },
        dismissButton = {
            TextButton(onClick = { state.showLegacyZoneReviewDialog = false }) {
                // "Vėliau" only hides the dialog and acknowledges nothing, unlike the confirm
                // button, which calls acknowledgeLegacyReview.
                Text("Vėliau")
            }
        }
    )
}
