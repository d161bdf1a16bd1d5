/*
 * Composable screen bodies, written as extensions on RackviaScreenState, fill the caller's column
 * with four views: the resume screen for an unfinished session, the home menu, the new-job type
 * chooser and the summary of a finished job. Each view reads state fields directly. Its tiles only
 * flip flags such as workScreenOpened, newJobChooserOpened or showHistoryDialog, or call state
 * methods, so moving between screens happens through state changes, not direct calls. The finished
 * summary loads the archive, the extra-products store and the local database inside remember
 * blocks keyed on rackviaSessionId and sessionState, so those reads repeat only when one of the
 * keys changes.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RackviaScreenState.StartScreen(): Unit {
    Text(
        "Yra neužbaigtas darbas.",
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
        color = Color(0xFF526278),
        fontSize = 15.sp
    )
    if (isBusy) {
        Text("Vykdomas rezultatų išsaugojimas...", fontWeight = FontWeight.Bold)
    }
    // The property is copied to a local value so that one read drives the null check, the smart
    // cast to a non-null argument and startAccessAllowed below, and all three agree within one
    // composition.
    val startSessionBlock = sessionAccessBlock
    if (startSessionBlock != null) {
        Text(
            rackviaSessionBlockText(startSessionBlock),
            color = Color(0xFFC62828),
            fontWeight = FontWeight.Bold
        )
        // The recovery tile appears only when the session is blocked and licenseRecoveryApplicable
        // agrees. It opens the license flow with the "RECOVERY" argument, and busy state disables
        // it.
        if (licenseRecoveryApplicable()) {
            RackviaActionTile(
                "🔐",
                "SAUGUS ATKŪRIMAS",
                "Atkūrimas leidžia tęsti tik šį anksčiau pradėtą darbą. Naujų darbų jis nesuteikia.",
                Color(0xFFB45309),
                selected = !isBusy
            ) { openLicense("RECOVERY") }
        }
    } else {
        // The license warning and update banners are shown only when no access block exists, so a
        // blocked session shows just the block text and the recovery option.
        LicenseWarningBanner()
        UpdateBanner()
    }
    // When a block exists, this flag disables the retry, resume and new-job tiles below while
    // keeping them on screen.
    val startAccessAllowed = startSessionBlock == null
    // Export progress is shown only when lastExportStageSessionId matches the current
    // rackviaSessionId, so a stage left over from another session stays hidden. A stage starting
    // with "KLAIDA" is drawn in red.
    if (lastExportStage.isNotBlank() && lastExportStageSessionId == rackviaSessionId) {
        Text(
            "Eksporto eiga: $lastExportStage",
            color = if (lastExportStage.startsWith("KLAIDA")) Color(0xFFC62828) else Color(0xFF526278)
        )
    }
    // The retry tile and the folder picker appear only while finishExportError is non-blank.
    // Retrying calls finishAndCloseSession(true), and the picker is launched with a null input so
    // the user can choose another output folder.
    if (finishExportError.isNotBlank()) {
        Text(
            "Išsaugojimas nepavyko: $finishExportError",
            color = Color(0xFFC62828),
            fontWeight = FontWeight.Bold
        )
        RackviaActionTile(
            "💾",
            "BANDYTI IŠSAUGOTI DAR KARTĄ",
            "Darbo duomenys išsaugoti telefone. Grįžti prie eksporto.",
            Color(0xFFB45309),
            selected = !isBusy && startAccessAllowed
        ) {
            finishAndCloseSession(true)
        }
        TextButton(
            onClick = { outputFolderPicker.launch(null) }
        ) { Text("Pasirinkti išsaugojimo aplanką") }
    }
    RackviaActionTile(
        "▶️",
        "TĘSTI DARBĄ",
        "Grįžti į ankstesnį režimą: " + workMode,
        Color(0xFF2364C8),
        selected = !isBusy && startAccessAllowed
    ) {
        // Access is checked again when the tile is tapped instead of relying on startAccessAllowed
        // from the last composition. Only a null result clears restoredSessionChoicePending and
        // opens the work screen. A non-null block leaves both flags unchanged.
        val resumeBlock = refreshSessionAccess()
        if (resumeBlock == null) {
            restoredSessionChoicePending = false
            workScreenOpened = true
        }
    }
    // This tile does not start a new job itself. It only raises showStartNewConfirmDialog, so the
    // current session goes through the confirmation dialog first.
    RackviaActionTile(
        "🆕",
        "PRADĖTI NAUJĄ DARBĄ",
        "Pirmiausia saugiai išsaugoti ir uždaryti dabartinį darbą",
        Color(0xFF008C72),
        selected = !isBusy && startAccessAllowed
    ) { showStartNewConfirmDialog = true }
}

@Composable
internal fun RackviaScreenState.HomeScreen(): Unit {
    // While newJobChooserOpened is true, the chooser replaces the whole home menu, banners
    // included.
    if (newJobChooserOpened) {
        NewJobTypeChooser()
    } else {
        LicenseWarningBanner()
        UpdateBanner()
        InventoryMenuTile(this)
        RackviaCompactTile(
            "📥",
            "PRADĖTI NAUJĄ DARBĄ",
            "Prekių priėmimas arba inventorizacija",
            Color(0xFF2364C8),
            selected = !isBusy
        ) {
            // The pending type is cleared before the chooser opens, so the missing-folder warning
            // there does not reappear from an earlier choice.
            pendingNewJobType = null
            newJobChooserOpened = true
        }
        RackviaCompactTile(
            "📚",
            "DARBŲ ISTORIJA",
            "Užbaigti darbai ir eksportas",
            Color(0xFF7B628F),
            selected = !isBusy
        ) {
            // Search text and page are reset so the history dialog always opens unfiltered on its
            // first page.
            historySearch = ""
            historyPage = 0
            showHistoryDialog = true
        }
        TextButton(
            onClick = { showSettingsDialog = true },
            enabled = !isBusy
        ) { Text("Programos nustatymai") }
    }
}

@Composable
internal fun RackviaScreenState.NewJobTypeChooser(): Unit {
    RackviaCompactHeader("Naujas darbas", "Pasirinkite darbo tipą.")
    // inventoryStartAllowed() is cached and recomputed only when inventoryHost.version,
    // sessionState or isBusy changes.
    val inventoryAllowed = remember(inventoryHost.version, sessionState, isBusy) { inventoryStartAllowed() }
    RackviaCompactTile(
        "📥",
        "PREKIŲ PRIĖMIMAS",
        "Sutikrinti gautas prekes ir sudėlioti į vietas (CSV / TSV)",
        Color(0xFF2364C8),
        selected = !isBusy
    ) { chooseNewJobType("RECEIVING") }
    // Only inventoryAllowed enables this tile, and the subtitle switches to the blocked
    // explanation when it is false.
    RackviaCompactTile(
        "📦",
        "INVENTORIZACIJA",
        if (inventoryAllowed) "Importuoti inventorizacijos CSV ir skaičiuoti sandėlio vietas"
        else "Negalima, kol neužbaigtas kitas darbas",
        Color(0xFF0E7C66),
        selected = inventoryAllowed
    ) { chooseNewJobType("INVENTORY") }
    // The warning and folder button appear only when a job type is pending and outputFolderUri is
    // null or blank. For example, a pending "RECEIVING" with no folder shows both.
    if (pendingNewJobType != null && outputFolderUri.isNullOrBlank()) {
        Text(
            "Pirmiausia pasirinkite rezultatų išsaugojimo aplanką – be jo naujo darbo pradėti negalima.",
            color = Color(0xFFC62828),
            fontWeight = FontWeight.Bold
        )
        TextButton(
            onClick = { outputFolderPicker.launch(null) },
            enabled = !isBusy
        ) { Text("Pasirinkti išsaugojimo aplanką") }
    }
    // Going back clears the pending type as well as closing the chooser, so reopening it starts
    // with no selection.
    TextButton(
        onClick = {
            pendingNewJobType = null
            newJobChooserOpened = false
        },
        enabled = !isBusy
    ) { Text("Grįžti") }
}

@Composable
internal fun RackviaScreenState.FinishedScreen(column: ColumnScope): Unit {
    RackviaCompactHeader("Darbas užbaigtas")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("✓", color = Color(0xFF008C72), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("TSV patikrintas ir darbas archyvuotas", color = Color(0xFF427465), fontSize = 13.sp)
    }
    Spacer(Modifier.height(10.dp))
    // runCatching turns any failure to read the archived session into null, which leads to the
    // fallback message at the end instead of an exception during composition.
    val session = remember(rackviaSessionId, sessionState) {
        runCatching { archiveStore.readSession(rackviaSessionId) }.getOrNull()
    }
    if (session != null) {
        Text(
            session.employee + " · " + session.mode,
            color = Color(0xFF27384A),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Importas: " + session.sourceFile,
            color = Color(0xFF647488),
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // A failure to list extra products counts as 0, so the extra-products line and metric are
        // then hidden or show zero.
        val extraProductsCount = remember(rackviaSessionId, sessionState) {
            runCatching { extraStore.list().size }.getOrDefault(0)
        }
        Text("Visos prekių eilutės: " + session.productCount, color = Color(0xFF647488), fontSize = 12.sp)
        if (extraProductsCount > 0) {
            Text("Iš jų papildomai rasta: $extraProductsCount", color = Color(0xFF7A3A04), fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Diagnostics are shown only while the local data still matches the archived session.
        val diagnosticsNow = remember(rackviaSessionId, sessionState) {
            // Diagnostics are trusted only when local rows plus extras equal the archived count.
            // For example, 115 local rows plus 5 extras against 120 archived shows the metrics,
            // while an emptied local database gives 0 + 0 ≠ 120 and shows the fallback text.
            val currentProductCount = localDb.countProducts() + extraProductsCount
            if (currentProductCount == session.productCount) {
                localDb.getDiagnostics()
            } else {
                null
            }
        }
        val hasKnownLocations = remember(rackviaSessionId, sessionState) { jobHasAnyLocation() }
        if (diagnosticsNow != null) {
            // When the mode is "DĖLIOJIMAS", an extra first row shows the plain missing and extra
            // counts. The next row then shows the putaway-specific counts under different labels.
            // In other modes, only that second row appears, using missingCount and extraCount.
            val putawayAccuracy = session.mode == "DĖLIOJIMAS"
            if (putawayAccuracy) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    RackviaSummaryMetric("Trūksta", diagnosticsNow.missingCount, Color(0xFFFCE8E8), Modifier.weight(1f))
                    RackviaSummaryMetric("Perteklius", diagnosticsNow.extraCount, Color(0xFFFFF0DC), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
            }
            val finalMissing = if (putawayAccuracy) diagnosticsNow.putawayMissingCount else diagnosticsNow.missingCount
            val finalExtra = if (putawayAccuracy) diagnosticsNow.putawayExtraCount else diagnosticsNow.extraCount
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                RackviaSummaryMetric(
                    if (putawayAccuracy) "Nepadėta" else "Trūksta",
                    finalMissing,
                    Color(0xFFFCE8E8),
                    Modifier.weight(1f)
                )
                RackviaSummaryMetric(
                    if (putawayAccuracy) "Per daug padėta" else "Perteklius",
                    finalExtra,
                    Color(0xFFFFF0DC),
                    Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This count is queried at composition time with SQL built from csvHadLocations(),
                // rather than cached in remember like the other figures.
                RackviaSummaryMetric(
                    "Zona pakeista",
                    localDb.countProductsWhere(rackviaLocationChangedSql(csvHadLocations())),
                    Color(0xFFF1E9F9),
                    Modifier.weight(1f)
                )
                // The no-location metric is shown only if the job has any known location.
                // Otherwise the zone metric stays alone in this row.
                if (hasKnownLocations) {
                    RackviaSummaryMetric("Vieta nenurodyta", diagnosticsNow.noLocationCount, Color(0xFFEBF0F6), Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                RackviaSummaryMetric("Papildomai rasta", extraProductsCount, Color(0xFFFDEEDF), Modifier.weight(1f))
                // The weighted spacer keeps the single metric at half width, in line with the
                // two-metric rows above.
                Spacer(Modifier.weight(1f))
            }
        } else {
            Text(
                "Detali suvestinė šiame ekrane neprieinama. Eilutes galima peržiūrėti archyve.",
                color = Color(0xFF647488),
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        Surface(
            shape = RoundedCornerShape(13.dp),
            color = Color(0xFFF1F4F8)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The exported file name comes from the archived session's exportName, not from
                // the current output folder.
                Text("Išsaugotas rezultato failas", color = Color(0xFF456357), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Zero-width space lets long file names wrap after underscores.
                Text(
                    session.exportName.replace("_", "_\u200B"),
                    color = Color(0xFF344960),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        RackviaCompactTile(
            "📋",
            "PERŽIŪRĖTI REZULTATUS",
            "Atidaryti išsaugotų prekių sąrašą",
            Color(0xFF2364C8),
            selected = !isBusy
        ) {
            // The archive preview opens on page 0 for this session. It is marked as opened from
            // this screen rather than from history, and earlier re-export info is cleared.
            archivePreviewSessionId = session.id
            archivePreviewPage = 0
            archivePreviewFromHistory = false
            archiveReexportInfo = ""
            showArchivePreview = true
        }
    } else {
        // This branch covers any case where readSession failed or returned null.
        Text(
            "Ši sesija užbaigta ankstesnėje versijoje; pilno archyvo nėra.",
            color = Color(0xFF647488),
            fontSize = 12.sp
        )
    }
    RackviaCompactTile(
        "🆕",
        "PRADĖTI NAUJĄ DARBĄ",
        "Prekių priėmimas arba inventorizacija",
        Color(0xFF008C72),
        selected = !isBusy
    ) {
        // Acknowledging the finished screen and closing the import screen comes before opening the
        // chooser with no pending type, so the new job starts from a clean choice.
        completedScreenAcknowledged = true
        importScreenOpened = false
        pendingNewJobType = null
        newJobChooserOpened = true
    }
    // This button acknowledges and closes the import screen the same way but leaves the chooser
    // closed, so the home menu is shown.
    TextButton(
        onClick = {
            completedScreenAcknowledged = true
            importScreenOpened = false
        },
        enabled = !isBusy
    ) { Text("Grįžti į pradinį") }
}
