/*
 * Draws the work screen of a scanning session as two Compose extension functions on the shared
 * RackviaScreenState. WorkScreen first reads counters from the state, picks colours by mode and
 * works out progress. It then lays out, top to bottom: a header with the mode switch, a
 * save-folder warning, a progress card, a button for extra finds, action buttons, status and
 * diagnostics cards, the next putaway line and a finish button. LegacyWorkScreen lays out much the
 * same actions as a flat column of buttons, plus an inventory-zone block. Neither function keeps
 * its own state: every click writes state fields or calls state methods, and the next
 * recomposition redraws from those values.
 */
package com.example.barcodescanner

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every counter below is recomputed on each recomposition. The mode string alone picks the
 * palette, the progress numbers, the chips and which extra cards appear.
 */
@Composable
fun RackviaScreenState.WorkScreen(column: ColumnScope) {
    val state = this
    // An exact string comparison: any workMode other than "DĖLIOJIMAS", not only "SUTIKRINIMAS",
    // gets the violet palette and the check-mode counters.
    val isPutaway = state.workMode == "DĖLIOJIMAS"
    // Spalvos priklauso nuo režimo: DĖLIOJIMAS mėlynas, SUTIKRINIMAS violetinis.
    val primary = Color(if (isPutaway) 0xFF1E5AA8 else 0xFF5B47A8)
    val dark = Color(if (isPutaway) 0xFF163F78 else 0xFF45358A)
    val light = Color(if (isPutaway) 0xFFE3EEFB else 0xFFECE8F8)
    val soft = Color(if (isPutaway) 0xFFDCE7F7 else 0xFFE6E0F8)
    val muted = Color(0xFF5A6270)
    val chipBg = Color(0xFFF1F3F6)
    val ink = Color(0xFF14171C)
    // Total row count of the work, passed into the progress pair together with the fully-counted
    // rows and the number of extra finds.
    val totalRows = state.totalWorkRows()
    // countWorkRows gets the same rule twice, once as a condition string and once as a Kotlin
    // predicate. remember keeps the same lambda instance across recompositions. A row counts as
    // fully counted when counted > 0 and counted >= received, so received 5, counted 5 is
    // included, while received 0, counted 0 is left out by the > 0 part.
    val fullyCountedFilter = remember { { p: Product -> p.suskaiciuota > 0 && p.suskaiciuota >= p.gauta } }
    // The returned pair is shown as "done/total" on the Sutikrinta chip, and in check mode it is
    // also the big number and the progress denominator.
    val (sutikrinta, sutikrintaViso) = rackviaProgressWithExtras(
        state.countWorkRows("suskaiciuota > 0 AND suskaiciuota >= gauta", fullyCountedFilter),
        totalRows,
        state.extraFound.size
    )
    // Rows still short of the received amount. Rows not counted at all are included, so received
    // 3, counted 0 counts here.
    val likoFilter = remember { { p: Product -> p.suskaiciuota < p.gauta } }
    val lieka = state.countWorkRows("suskaiciuota < gauta", likoFilter)
    // Rows counted above the received amount, for example received 2, counted 3. A non-zero result
    // also turns the Viršyta chip orange below.
    val virsytaFilter = remember { { p: Product -> p.suskaiciuota > p.gauta } }
    val virsyta = state.countWorkRows("suskaiciuota > gauta", virsytaFilter)
    // Used as the denominator in putaway mode and on the Padėta chip.
    val skenuota = state.countedRowsCount()
    // A row counts as placed when it was counted and placed >= counted: counted 4, placed 4 is
    // included; counted 4, placed 3 is not.
    val padetaFilter = remember { { p: Product -> p.suskaiciuota > 0 && p.padeta >= p.suskaiciuota } }
    val skenuotaPadeta = state.countWorkRows("suskaiciuota > 0 AND padeta >= suskaiciuota", padetaFilter)
    // Read once and reused by putawayModeOffered, the "Liko padėti" chip and the guard on the
    // next-product line.
    val putawayLeft = state.putawayLeftCount()
    // Kai DĖLIOJIMAS dar nesiūlomas, vietoje režimų jungiklio rodomas paaiškinimas.
    val showPutawayHint = !isPutaway && !state.putawayModeOffered(putawayLeft)
    // Undo is possible when there is either an in-memory undoProduct or the database flag. The
    // same value drives the enabled state, the border colour, the text colour and the click branch
    // of the undo button.
    val hasUndoHistory = state.undoProduct != null || state.dbUndoAvailable

    // Header card in the mode colour, holding the mode row and an optional session line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(primary, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Režimų jungiklis ir nustatymų mygtukas.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In check mode, while putaway is not offered, a fixed title and a reason replace the
            // two-tab switch, so the user cannot switch modes from here.
            if (showPutawayHint) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "SUTIKRINIMAS",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // putawayUnavailable picks between "this work has no locations" and "putaway
                    // appears once there are counted products".
                    Text(
                        text = if (state.putawayUnavailable()) {
                            "Šiame darbe vietų nėra – dėliojimas nereikalingas"
                        } else {
                            "DĖLIOJIMAS atsiras, kai bus suskaičiuotų prekių"
                        },
                        color = soft,
                        fontSize = 12.sp
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .background(dark, RoundedCornerShape(26.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // One tab per mode. A tab is selected only when its label equals workMode
                    // exactly.
                    for (tab in listOf("SUTIKRINIMAS", "DĖLIOJIMAS")) {
                        val selected = tab == state.workMode
                        // The selected tab is not clickable. Both tabs are also locked while the
                        // state is busy or while pendingPutawayIndex is not null.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .background(
                                    if (selected) Color.White else Color.Transparent,
                                    RoundedCornerShape(22.dp)
                                )
                                .clickable(enabled = !selected && !state.isBusy && state.pendingPutawayIndex == null) {
                                    // The switch goes through requestScannerModeSwitch rather than
                                    // setting workMode here, so that method decides whether and
                                    // how the mode changes.
                                    state.requestScannerModeSwitch(tab)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The length is measured on the translated label for the current
                            // language: more than 12 characters gives 11sp, otherwise 14sp, so a
                            // long translation can still fit in the half-width tab.
                            RackviaFitText(
                                tab,
                                if (selected) primary else soft,
                                (if (rackviaTranslate(tab, RackviaLangState.lang.value).length > 12) 11 else 14).sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }
            // The settings button only sets the dialog flag and, unlike most buttons on this
            // screen, is not disabled while busy.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .border(1.5.dp, Color.White, RoundedCornerShape(22.dp))
                    .clickable { state.showSettingsDialog = true },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "⋮",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Blank parts are dropped before joining: source "A" with a blank employee gives "A". When
        // both are blank the string is empty and the line is not drawn.
        val sessionInfo = listOf(state.rackviaSessionSourceName, state.employeeName)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        if (sessionInfo.isNotBlank()) {
            Text(
                text = sessionInfo,
                color = soft,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

    Spacer(modifier = Modifier.height(12.dp))

    // Įspėjimas, kai nepasirinktas išsaugojimo aplankas.
    if (state.outputFolderUri.isNullOrBlank()) {
        // Shown while outputFolderUri is null or blank. Scanning stays available and only saving
        // at finish needs the folder.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFDEEDF), RoundedCornerShape(16.dp))
                .border(1.5.dp, Color(0xFFE2A46A), RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Nepasirinktas išsaugojimo aplankas",
                color = Color(0xFF7A3A04),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Be jo BAIGTI negalės išsaugoti rezultato. Skenuoti galima.",
                color = Color(0xFF5C3A1A),
                fontSize = 14.sp
            )
            // Starts the folder picker with a null input. The button is disabled while busy, and
            // the warning goes away once the state holds a non-blank URI.
            OutlinedButton(
                onClick = { state.outputFolderPicker.launch(null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = !state.isBusy,
                shape = RoundedCornerShape(22.dp),
                border = BorderStroke(1.5.dp, Color(0xFF9A4A06))
            ) {
                Text("PASIRINKTI IŠSAUGOJIMO APLANKĄ")
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "DARBO EIGA",
            color = primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )

        // Darbo eigos kortelė: skaičius, progreso juosta ir trys rodikliai.
        val padaryta = if (state.workMode == "DĖLIOJIMAS") skenuotaPadeta else sutikrinta
        // In putaway mode progress is placed rows out of counted rows. Otherwise it is fully
        // counted rows out of the total from rackviaProgressWithExtras.
        val darbas = if (state.workMode == "DĖLIOJIMAS") skenuota else sutikrintaViso
        // The "Pilnai suskaičiuota" caption only makes sense for the check-mode numbers, so
        // putaway mode leaves it out.
        if (state.workMode != "DĖLIOJIMAS") {
            Text(
                text = "Pilnai suskaičiuota:",
                color = muted,
                fontSize = 14.sp
            )
        }

        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = padaryta.toString(),
                color = ink,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 42.sp
            )
            Text(
                text = if (state.workMode == "DĖLIOJIMAS") {
                    "/ $darbas suskaičiuotų padėta"
                } else {
                    "/ $darbas eilučių"
                },
                color = muted,
                fontSize = 18.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // The darbas > 0 guard avoids dividing by zero on an empty work. coerceIn keeps the
        // fraction within 0..1 for fillMaxWidth: done 3 of 4 gives 0.75, a three-quarter bar.
        val progress = if (darbas > 0) {
            (padaryta.toFloat() / darbas).coerceIn(0f, 1f)
        } else {
            0f
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(light, RoundedCornerShape(4.dp))
        ) {
            // The inner bar is drawn over the light track at the progress fraction of the track's
            // width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(8.dp)
                    .background(primary, RoundedCornerShape(4.dp))
            )
        }

        // Three equal-width chips. The first uses the mode's light colours and the rest are
        // neutral, apart from Viršyta when it is non-zero.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (state.workMode == "DĖLIOJIMAS") {
                RackviaWorkChip("Liko padėti", putawayLeft.toString(), light, dark, dark, Modifier.weight(1f))
                // The value is the number of skipped putaway keys held in the state.
                RackviaWorkChip("Praleista", state.putawaySkippedKeys.size.toString(), chipBg, muted, ink, Modifier.weight(1f))
                RackviaWorkChip("Sutikrinta", "$sutikrinta/$sutikrintaViso", chipBg, muted, ink, Modifier.weight(1f))
            } else {
                RackviaWorkChip("Liko", lieka.toString(), light, dark, dark, Modifier.weight(1f))
                // Background, label and value colours all switch to the orange set when virsyta >
                // 0, and stay neutral at 0.
                RackviaWorkChip("Viršyta", virsyta.toString(), if (virsyta > 0) Color(0xFFFDEEDF) else chipBg, if (virsyta > 0) Color(0xFF5C3A1A) else muted, if (virsyta > 0) Color(0xFF7A3A04) else ink, Modifier.weight(1f))
                RackviaWorkChip("Padėta", "$skenuotaPadeta/$skenuota", chipBg, muted, ink, Modifier.weight(1f))
            }
        }
    }

    // Hidden only in putaway mode with no extras. In check mode the button shows even at 0, so
    // extras can still be opened and added.
    if (!(state.workMode == "DĖLIOJIMAS" && state.extraFound.isEmpty())) {
        Spacer(modifier = Modifier.height(10.dp))
        // reloadExtras is called before showExtraList is set, so the list opens after the reload.
        // The button and its text turn orange once any extra exists.
        OutlinedButton(
            onClick = {
                state.reloadExtras()
                state.showExtraList = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !state.isBusy,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = if (state.extraFound.isNotEmpty()) Color(0xFFFDEEDF) else Color.White),
            border = BorderStroke(1.5.dp, Color(if (state.extraFound.isNotEmpty()) 0xFFE2A46A else 0xFFC9CED6))
        ) {
            Text(
                text = "PAPILDOMAI RASTA: ${state.extraFound.size}",
                color = Color(if (state.extraFound.isNotEmpty()) 0xFF7A3A04 else 0xFF3A414C),
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
    Spacer(modifier = Modifier.height(12.dp))

    // SKENUOTI, prekės paieška, tikrinimas, KIEKIS ir atšaukimas.
    if (!state.scanStarted) {
        // Shown only until scanning starts. startScanner is expected to set scanStarted, after
        // which this button leaves the layout.
        Button(
            onClick = { state.startScanner() },
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp),
            enabled = !state.isBusy,
            shape = RoundedCornerShape(34.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            Text("SKENUOTI", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(10.dp))
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Opens manual search with an empty query. Unlike the check button beside it, this button
        // has no busy guard.
        OutlinedButton(
            onClick = { state.openManualSearch("") },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            border = BorderStroke(1.5.dp, primary)
        ) {
            RackviaFitText("PREKĖS NR.", primary, 14.sp, fontWeight = FontWeight.Medium)
        }
        OutlinedButton(
            onClick = { state.checkProductOptionsDialog = true },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            enabled = !state.isBusy,
            shape = RoundedCornerShape(26.dp),
            border = BorderStroke(1.5.dp, primary)
        ) {
            RackviaFitText("TIKRINTI PREKĘ", primary, 14.sp, fontWeight = FontWeight.Medium)
        }
    }

    Spacer(modifier = Modifier.height(10.dp))

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The mode is flipped first and then saved. If saveEmployeeSettings returns false the
        // second flip restores it, so OFF turns ON and falls back to OFF when the save fails.
        OutlinedButton(
            onClick = {
                state.quantityMode = !state.quantityMode
                if (!state.saveEmployeeSettings()) state.quantityMode = !state.quantityMode
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = if (state.quantityMode) Color(0xFFDDF3E5) else Color.White),
            border = BorderStroke(1.5.dp, if (state.quantityMode) Color(0xFF1F7A45) else muted)
        ) {
            RackviaFitText(
                if (state.quantityMode) "KIEKIS: ON" else "KIEKIS: OFF",
                Color(if (state.quantityMode) 0xFF14532D else 0xFF3A414C),
                14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The click branch repeats the hasUndoHistory test, and the button is also disabled
        // without history. The undo itself runs only after the confirm dialog.
        OutlinedButton(
            onClick = {
                if (hasUndoHistory) state.showUndoConfirmDialog = true
                else state.status = "Nėra ką atšaukti"
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            enabled = !state.isBusy && hasUndoHistory,
            shape = RoundedCornerShape(26.dp),
            border = BorderStroke(1.5.dp, if (hasUndoHistory) muted else Color(0xFFC9CED6)),
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
            Text(
                text = "ATŠAUKTI PASKUTINĮ",
                color = Color(if (hasUndoHistory) 0xFF3A414C else 0xFF9AA3B0),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                maxLines = 2
            )
        }
    }

    // "Paskutinis veiksmas" kortelė.
    if (state.status.isNotBlank() && state.status != "Paspausk SKENUOTI") {
        // The card is hidden for a blank status and for the default "Paspausk SKENUOTI" prompt.
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = "Paskutinis veiksmas", color = muted, fontSize = 12.sp)
            Text(text = state.status, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // "-" and blank both mean no value. Product "123" with location "-" shows "Prekė 123",
            // and with location "A1" it shows "Prekė 123 · vieta A1".
            if (state.lastProductNr.isNotBlank() && state.lastProductNr != "-") {
                val locText = if (state.lastLocation.isNotBlank() && state.lastLocation != "-") " · vieta ${state.lastLocation}" else ""
                Text(
                    text = "Prekė ${state.lastProductNr}$locText",
                    color = muted,
                    fontSize = 13.sp
                )
            }
        }
    }

    // The diagnostics card appears only while diagnosticsText holds something.
    if (state.diagnosticsText.isNotBlank()) {
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(text = "Diagnostika", color = muted, fontSize = 12.sp)
            Text(text = state.diagnosticsText, fontSize = 13.sp)
            // Clearing the text is what hides the card again.
            TextButton(onClick = { state.diagnosticsText = "" }) { Text("Uždaryti") }
        }
    }

    // Shown only in putaway mode with rows left. upcomingPutawayProduct(null) may still return
    // null, and then nothing is drawn.
    if (state.workMode == "DĖLIOJIMAS" && putawayLeft > 0) {
        state.upcomingPutawayProduct(null)?.let { next ->
            Spacer(modifier = Modifier.height(12.dp))
            // rackviaPutawayNextLine builds the hint from product number, barcode and location,
            // cut to two lines.
            Text(
                text = rackviaPutawayNextLine(next.prekesNr, next.barkodas, next.vieta),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(light, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = dark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

    // The finish button below hides the scanner, stops scanning and clears startNewAfterSave and
    // any earlier export error before opening the finish dialog. Each opening of the dialog starts
    // from a clean state, and the work itself stays open until the user confirms.
    Spacer(modifier = Modifier.height(20.dp))

    // BAIGTI DARBĄ mygtukas.
    OutlinedButton(
        onClick = {
            state.scannerVisible = false
            state.scanStarted = false
            state.startNewAfterSave = false
            state.finishExportError = ""
            state.showFinishDialog = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = !state.isBusy,
        shape = RoundedCornerShape(28.dp),
        border = BorderStroke(1.5.dp, ink)
    ) {
        Text("BAIGTI DARBĄ", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    Text(
        text = "Peržiūra prieš eksportą – darbas neuždaromas, kol nepatvirtinsite",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        color = muted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * A simpler single-column layout over the same state, with the same undo, quantity and finish
 * logic and a zone block for inventory mode.
 */
@Composable
fun RackviaScreenState.LegacyWorkScreen(column: ColumnScope) {
    val state = this

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weighted spacer takes the free width, pushing the 64dp settings button to the right
        // end of the row.
        Spacer(modifier = Modifier.weight(1f))
        OutlinedButton(
            onClick = { state.showSettingsDialog = true },
            modifier = Modifier.width(64.dp)
        ) {
            Text("⚙")
        }
    }

    Spacer(modifier = Modifier.height(8.dp))

    // Returning resets scannerVisible, scanStarted and workScreenOpened together, so the next
    // opening starts with the scanner off.
    OutlinedButton(
        onClick = {
            state.scannerVisible = false
            state.scanStarted = false
            state.workScreenOpened = false
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy
    ) {
        Text("Atgal į darbą")
    }

    Spacer(modifier = Modifier.height(10.dp))

    Text("Aktyvus darbo režimas: ${state.workMode}", fontWeight = FontWeight.Bold)

    // The zone block is shown only when workMode is exactly "INVENTORIZACIJA".
    if (state.workMode == "INVENTORIZACIJA") {
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF3E0))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text("INVENTORIZACIJA")
            // A blank zone is shown as "-".
            Text("Aktyvi zona: ${state.inventoryZone.ifBlank { "-" }}")
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The zone flag is set and product-check mode cleared before startScanner, so the
                // scanner starts with those flags in place. The status is written after that call
                // returns, replacing any status it set.
                Button(
                    onClick = {
                        state.scanningInventoryZone = true
                        state.checkingProductMode = false
                        state.startScanner()
                        state.status = "Nuskenuokite zoną"
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !state.isBusy
                ) {
                    Text("NUSKENUOTI ZONĄ")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The manual dialog is pre-filled with the current zone, and any earlier error is
                // cleared before it opens.
                Button(
                    onClick = {
                        state.inventoryZoneText = state.inventoryZone
                        state.inventoryZoneError = ""
                        state.inventoryZoneDialog = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !state.isBusy
                ) {
                    Text("ĮVESTI RANKA")
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(8.dp))
    if (!state.scanStarted) {
        Button(
            onClick = { state.startScanner() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("PRADĖTI SKENAVIMĄ")
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
    Button(
        onClick = { state.openManualSearch("") },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("RANKINĖ PAIEŠKA")
    }

    Spacer(modifier = Modifier.height(8.dp))
    Button(
        onClick = { state.checkProductOptionsDialog = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy
    ) {
        Text("Tikrinti prekę / lokaciją")
    }

    Spacer(modifier = Modifier.height(8.dp))
    // Same flip, save and flip-back logic as on the main screen. Here the button is always
    // enabled, even while busy.
    Button(
        onClick = {
            state.quantityMode = !state.quantityMode
            if (!state.saveEmployeeSettings()) state.quantityMode = !state.quantityMode
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        colors = ButtonDefaults.buttonColors(containerColor = if (state.quantityMode) Color(0xFF00B050) else Color(0xFFC00000))
    ) {
        Text(if (state.quantityMode) "KIEKIS: ON" else "KIEKIS: OFF")
    }

    Spacer(modifier = Modifier.height(8.dp))
    // Same undo rule as hasUndoHistory on the main screen, written inline in both the click branch
    // and the enabled condition.
    Button(
        onClick = {
            if (state.undoProduct == null && !state.dbUndoAvailable) state.status = "Nėra ką atšaukti"
            else state.showUndoConfirmDialog = true
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy && (state.undoProduct != null || state.dbUndoAvailable),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
    ) {
        Text("ATŠAUKTI PASKUTINĮ")
    }

    Spacer(modifier = Modifier.height(8.dp))
    // Same resets as the main finish button before the finish dialog opens.
    Button(
        onClick = {
            state.scannerVisible = false
            state.scanStarted = false
            state.startNewAfterSave = false
            state.finishExportError = ""
            state.showFinishDialog = true
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy
    ) {
        Text("BAIGTI DARBĄ")
    }
}
