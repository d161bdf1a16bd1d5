/*
 * Compose screens and dialogs for an inventory job, plus small adapters that connect them to
 * RackviaScreenState and open the job's UI state. InventoryHost picks one host screen (camera,
 * counting, results, import or finish) from RackviaInventoryHost, and the counting screen is drawn
 * from RackviaInventoryUiState. Composables only read state fields and call state methods on
 * clicks; when the state changes, recomposition redraws the screen. Most dialogs are shown while a
 * nullable state field is set, and their dismiss and cancel buttons call the matching cancel
 * method. rackviaOpenInventoryUi builds a RackviaInventoryUiState for the active job after a
 * per-phone license check, and the counting screen then reads that state.
 */
package com.example.barcodescanner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barcodescanner.license.ContinueDecision
import com.example.barcodescanner.license.LicenseCoordinator

/**
 * Public text constants for the rest of the program; the second says an employee has to be picked
 * first because settings are saved per employee.
 */
const val INV_TEXT_CANCELLED = "Atšaukta. Kiekis neįrašytas."
const val INV_TEXT_SELECT_EMPLOYEE_FIRST =
    "Pirmiausia pasirinkite darbuotoją – nustatymai saugomi darbuotojui"

// ---------- spalvų paletė ----------
val INV_RED = Color(0xFFC62828)
/**
 * Red marks errors and blocks, amber marks warnings and pending work, and muted marks secondary
 * text; INV_GREEN is private to this file, while the other three are public.
 */
val INV_AMBER = Color(0xFFB26A00)
private val INV_GREEN = Color(0xFF2E7D32)
val INV_MUTED = Color(0xFF536173)

/**
 * Kiekio nustatymas, paremtas darbuotojo nustatymų kanalu.
 *
 * [InvQuantitySetting.write] nustato naują reikšmę ir bando ją įrašyti per [save].
 * Įrašius grąžina null; nepavykus grąžina ankstesnę reikšmę ir klaidos tekstą
 * iš [failure] (tuščiam tekstui – numatytąjį).
 */
fun rackviaSharedQuantitySetting(
    get: () -> Boolean,
    set: (Boolean) -> Unit,
    save: () -> Boolean,
    failure: () -> String,
): InvQuantitySetting = object : InvQuantitySetting {
    // read goes straight to get, so nothing is cached and each read sees the backing state's
    // current value.
    override fun read(): Boolean = get()
    // Example: get() is false and write(true) runs; set(true) applies the value, and if save()
    // returns false, set(false) restores it and the failure text is returned. A successful save
    // returns null and keeps true.
    override fun write(on: Boolean): String? {
        // The old value is captured before set so a failed save can restore it; save() is expected
        // to persist whatever set has just written.
        val old = get()
        set(on)
        // Null is the success signal, so callers treat any non-null return as an error message to
        // show.
        return if (save()) null else {
            set(old)
            // failure() is read after the rollback, and a blank text falls back to the default
            // message so the caller always gets something to show.
            failure().ifBlank { "Nepavyko išsaugoti darbuotojo nustatymų" }
        }
    }
}

/**
 * quantityMode is the stored value, saveEmployeeSettings persists it, and state.status supplies
 * the failure text, so a failed save reports the status message that the save call left behind.
 */
fun rackviaInventoryQuantitySetting(state: RackviaScreenState): InvQuantitySetting =
    rackviaSharedQuantitySetting(
        get = { state.quantityMode },
        set = { state.quantityMode = it },
        save = { state.saveEmployeeSettings() },
        failure = { state.status },
    )

/**
 * Adapts RackviaScreenState to InvEmployeeAccess; every method reads the state on each call, so a
 * changed employee list is seen without rebuilding the adapter.
 */
fun rackviaInventoryEmployeeAccess(state: RackviaScreenState): InvEmployeeAccess =
    object : InvEmployeeAccess {
        // Names come in the same order as state.employees, and duplicates are kept as they are.
        override fun names(): List<String> = state.employees.map { it.name }
        // Null when currentEmployeeId matches no employee in the list, for example after the list
        // was reloaded without that id.
        override fun currentName(): String? =
            state.employees.firstOrNull { it.id == state.currentEmployeeId }?.name
        // The stored id is returned only when it is non-blank and still present among employees. A
        // blank id, or an id of an employee no longer listed, gives null.
        override fun currentId(): String? =
            state.currentEmployeeId
                .takeIf { it.isNotBlank() && state.employees.any { e -> e.id == it } }
        // Returns null on success or an error text. While sessionState is "ACTIVE" the refusal is
        // returned before any state is touched.
        override fun select(name: String): String? {
            // Kol telefone aktyvus kitas darbas, darbuotojo keisti negalima.
            if (state.sessionState == "ACTIVE") {
                return "Telefone yra kitas aktyvus darbas – darbuotojo čia keisti negalima"
            }
            // The error is cleared first, so a non-blank value after the call can only come from
            // this selection and not from an earlier attempt.
            state.employeeNameError = ""
            // Pasirinkimas įrašomas per bendrą selectEmployeeForSession.
            state.selectEmployeeForSession(name)
            // A blank error after the shared selection means it succeeded, reported as null.
            return state.employeeNameError.ifBlank { null }
        }
    }

/**
 * Compose sluoksnio įėjimo taškas: jeigu yra aktyvus inventorizacijos darbas,
 * grąžina jo būseną tęsimui; jeigu aktyvaus darbo nėra – grąžina null.
 */
fun rackviaOpenInventoryUi(
    localDb: LocalDatabase,
    coordinator: LicenseCoordinator,
    quantitySetting: InvQuantitySetting,
    employees: InvEmployeeAccess? = null,
    feedback: InvFeedback = InvFeedback.NONE,
): RackviaInventoryUiState? {
    // A new store is built over the writable database for each call; nothing here is cached
    // between openings.
    val store = RackviaInventoryStore(AndroidInvSql { localDb.writableDatabase })
    // Without an active job the function returns null before any license check, so callers show no
    // inventory UI.
    val job = store.activeJob() ?: return null
    // Be šio telefono darbo leidimo darbo tęsti negalima; patikros klaida laikoma draudimu.
    val allowed = runCatching { coordinator.checkSessionAccess(job.jobId) }.getOrNull() is ContinueDecision.Allowed
    // Barkodo sprendėjas – vietinis barkodų žemėlapis.
    val resolver = RackviaInventoryCounter(store, job.jobId) { localDb.getBarcodeMap(it) }
    // When access is not allowed, canContinue is false and blockedText holds the refusal; the
    // counting screen shows that text in its header and disables the buttons gated on canContinue.
    val state = RackviaInventoryUiState(
        counter = resolver,
        quantitySetting = quantitySetting,
        canContinue = allowed,
        blockedText = if (allowed) "" else "Darbo tęsti negalima: nerastas šio telefono darbo leidimas",
        employees = employees,
        feedback = feedback,
    )
    // refresh loads the job's data before the state is returned, so the first frame already shows
    // it.
    state.refresh()
    return state
}

/** Pastaba apie perkėlimo paskirties vietą. */
fun rackviaInvMoveDestinationNote(t: InvTransferTask): String =
    if (t.destinationState == InvLocationState.UZBAIGTA) {
        "Vieta jau inventorizuota. Patvirtinus jos kiekis: " +
            "${rackviaFormatQuantity(t.destinationPlaced)} → " +
            "${rackviaFormatQuantity(t.destinationPlaced + t.qty)}. Ankstesni kiekiai išsaugomi."
    } else {
        // Used when the destination is not completed; a missing destinationState is treated as
        // NEPATIKRINTA. The branch above, for a completed destination, shows totals before and
        // after: placed 5 and qty 3 give 5 → 8.
        rackviaInvMoveText(InvMoveOutcome.DestinationNotCounted(t.toLocation, t.destinationState ?: InvLocationState.NEPATIKRINTA))
    }

/** Ekrane esanti sekcija: suapvalintas, šviesiai pilkas fonas. */
@Composable
private fun InvSection(content: @Composable () -> Unit) {
    // Shared card wrapper for the screen's sections: full width, 6 dp between children, with the
    // given content drawn inside the padded Column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF1F3F6), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = { content() },
    )
}

// ---------- inventorizacijos langai (host) ----------

/**
 * Shown by RackviaScreenContent in place of the main screen while the inventory host has a
 * screen: the camera while a camera target is set, else counting, results, import or finish. The
 * host's busy text and message stand above it, and back goes to the host's own back.
 */
@Composable
fun InventoryHost(state: RackviaScreenState) {
    // host is read on each recomposition, so changes to its observable fields redraw this screen.
    val host = state.inventoryHost
    // While host.busy is true the handler is disabled, so back presses during work do not reach
    // host.back and go to any outer handler instead.
    BackHandler(enabled = !host.busy) { host.back() }
    Column(Modifier.fillMaxSize()) {
        // The busy line and the message line stack above whichever screen is chosen below.
        if (host.busy) {
            Text(host.busyText, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = INV_MUTED)
        }
        // messageError chooses between red for an error and green for anything else.
        if (host.message.isNotBlank()) {
            Text(
                host.message,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = if (host.messageError) INV_RED else INV_GREEN,
                fontWeight = FontWeight.Bold,
            )
        }
        // ui and cameraTarget are copied into locals so the null checks in the when below also
        // hold for the calls that use them.
        val ui = host.ui
        val target = host.cameraTarget
        // Branches are tried in order: an open camera wins over every screen. If no branch
        // matches, for example COUNTING with a null ui, only the texts above are drawn.
        when {
            target != null && ui != null -> InventoryCameraScreen(host, ui, target)
            // Counting also needs ui; the four actions forward camera, results, interim export and
            // finish straight to the host.
            host.screen == InvHostScreen.COUNTING && ui != null -> InventoryCountingScreen(
                ui,
                onBack = host::back,
                actions = InvScreenActions(host::openCamera, host::openResults, host::exportInterim, host::openFinish),
            )
            // Results, import and finish read the host and screen state directly and do not need
            // the counting UI state.
            host.screen == InvHostScreen.RESULTS -> InventoryResultsScreen(state, host)
            host.screen == InvHostScreen.IMPORT -> InventoryImportScreen(state, host)
            host.screen == InvHostScreen.FINISH -> InventoryFinishScreen(state, host)
        }
    }
}

/**
 * Home-screen tile that resumes the active inventory job, or its unfinished finish. Nothing is
 * shown while there is no active job; the job is read again whenever the host's version changes.
 */
@Composable
fun InventoryMenuTile(state: RackviaScreenState) {
    val host = state.inventoryHost
    // activeJob() runs again only when host.version changes; a null job returns from the
    // composable, so the tile disappears.
    val job = remember(host.version) { host.activeJob() } ?: return
    // The subtitle is the unfinished-finish hint while job.finishing is true, otherwise the job's
    // source file. selected is false while the screen is busy.
    RackviaCompactTile(
        "📦",
        "TĘSTI INVENTORIZACIJĄ",
        if (job.finishing) "Užbaigimas nebaigtas – tęsti arba grįžti į darbą" else job.sourceFile,
        Color(0xFF0E7C66),
        selected = !state.isBusy,
    ) { host.openActive() }
}

/**
 * A new inventory can start only while nothing is busy and no work (an inventory or another job)
 * is unfinished. As in the host's import screen, a failed check counts as no blocking work.
 */
fun RackviaScreenState.inventoryStartAllowed(): Boolean =
    !isBusy && runCatching { rackviaAndroidInventoryStarter(localDb, licenseCoordinator()).blockingWork() }
        .getOrNull() == null

/**
 * Camera for the counting screen; a code goes to the host, which closes it once accepted. The
 * counting dialogs a code opens show over it.
 */
@Composable
private fun InventoryCameraScreen(host: RackviaInventoryHost, ui: RackviaInventoryUiState, target: InvCameraTarget) {
    // The camera view takes the space that remains below the title, the error and the close
    // button.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // LOCATION asks for a location code; any other target asks for item scans.
        Text(if (target == InvCameraTarget.LOCATION) "PASIRINKTI VIETĄ" else "Skenuokite prekes", fontWeight = FontWeight.Bold)
        if (host.cameraError.isNotBlank()) Text(host.cameraError, color = INV_RED)
        // Clearing cameraTarget makes InventoryHost fall back to the current host screen on the
        // next recomposition.
        Button(onClick = { host.cameraTarget = null }, modifier = Modifier.fillMaxWidth()) { Text("UŽDARYTI KAMERĄ") }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // ui.cameraCanAnalyze(target) switches analysis on and off; each code goes to
            // host.onCameraCode, and errors are written to host.cameraError and shown above.
            ContinuousScannerView(
                enabled = ui.cameraCanAnalyze(target),
                onBarcodeScanned = host::onCameraCode,
                onError = { host.cameraError = it },
            )
        }
    }
    // Drawn after the Column so the counting dialogs opened by a scanned code stack above the
    // camera.
    InventoryCountingDialogs(ui)
}

/** Live or archived results: counts, search, filters and result rows, with TSV export. */
@Composable
private fun InventoryResultsScreen(state: RackviaScreenState, host: RackviaInventoryHost) {
    // A null archive means live, unfinished results; a set archive switches the header and the
    // export button to the archived job.
    val archive = host.resultsArchive
    // The query is trimmed and lower-cased once, and each row's search text is lower-cased before
    // the substring test.
    val query = host.resultsSearch.trim().lowercase()
    // A row passes when the filter is ALL or is one of the row's filters, and when the query is
    // empty or occurs in its search text. Example: " A-01 " becomes "a-01" and matches a row whose
    // search text contains "A-01-02".
    val shown = host.resultsRows.filter {
        (host.resultsFilter == InvResultFilter.ALL || host.resultsFilter in it.filters) &&
            (query.isEmpty() || query in it.search.lowercase())
    }
    // Header, filter chips, result rows and the overflow note share one lazy list, so everything
    // scrolls together.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The archived source file is the subtitle; without an archive the subtitle says the
            // results are interim.
            RackviaCompactHeader("INVENTORIZACIJOS REZULTATAI", archive?.sourceFile ?: "NEUŽBAIGTA – tarpiniai rezultatai")
            // The counts line is left out while resultsCounts is null.
            host.resultsCounts?.let { c ->
                Text("OK: ${c.ok} · TRŪKSTA: ${c.short} · PERTEKLIUS: ${c.excess} · NEPATIKRINTA: ${c.unchecked}")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Live results get the interim export and archived results get a re-export; both
                // are disabled while the host is busy.
                if (archive == null) {
                    Button(onClick = host::exportInterim, enabled = !host.busy) { Text("💾  TARPINIS TSV EKSPORTAS") }
                } else {
                    Button(onClick = host::reexportArchive, enabled = !host.busy) { Text("💾  EKSPORTUOTI TSV") }
                }
                OutlinedButton(onClick = host::back) { Text("Grįžti") }
            }
            // The export's folder refusal points to this button.
            ResultsFolderButton(state)
            // Typing updates host.resultsSearch, and the next recomposition applies the filter
            // again.
            OutlinedTextField(
                value = host.resultsSearch,
                onValueChange = { host.resultsSearch = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Paieška: prekė, barkodas, vieta") },
                keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip label counts rows over all of resultsRows and ignores the search text.
                // Example: 12 rows with 3 tagged for a filter show that filter as "(3)" and ALL as
                // "(12)".
                items(InvResultFilter.entries) { filter ->
                    val label = "${filter.label} (${host.resultsRows.count { filter == InvResultFilter.ALL || filter in it.filters }})"
                    // The selected filter is drawn as a filled button whose click does nothing;
                    // the others are outlined and select their filter.
                    if (filter == host.resultsFilter) {
                        Button(onClick = {}) { Text(label) }
                    } else {
                        OutlinedButton(onClick = { host.resultsFilter = filter }) { Text(label) }
                    }
                }
            }
        }
        // At most 1000 filtered rows are composed. Row keys must be unique within the lazy list,
        // because Compose rejects duplicate keys.
        items(shown.take(1000), key = { it.key }) { row ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
                Row {
                    Text(row.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(row.badge, color = row.badgeColor, fontWeight = FontWeight.Bold)
                }
                row.lines.forEach { Text(it, fontSize = 13.sp) }
            }
        }
        // Example: 1200 matching rows show the first 1000 followed by this amber note.
        if (shown.size > 1000) item { Text("Rodomos pirmos 1000 eilučių – patikslinkite paiešką", color = INV_AMBER) }
    }
}

/** Column fields of the import mapping: key, label and whether it may stay unassigned. */
private val INV_IMPORT_FIELDS = listOf(
    Triple("barcode", "Barkodas *", false),
    Triple("code", "Prekės Nr. *", false),
    Triple("qty", "Kiekis", true),
    Triple("location", "Vieta", true),
)

/**
 * Column index assigned to a field; any name other than the first three reads location. An index
 * of -1 means unassigned.
 */
private fun InvColumnMapping.column(field: String): Int =
    when (field) { "barcode" -> barcode; "code" -> code; "qty" -> qty; else -> location }

/**
 * Returns a copy with one field's column replaced; as in column, unknown names write to location.
 */
private fun InvColumnMapping.withColumn(field: String, index: Int): InvColumnMapping =
    when (field) {
        "barcode" -> copy(barcode = index)
        "code" -> copy(code = index)
        "qty" -> copy(qty = index)
        else -> copy(location = index)
    }

/** Picks or changes the results folder that the exports and the finish write into. */
@Composable
private fun ResultsFolderButton(state: RackviaScreenState) {
    // The folder picker is launched with no starting location; the chosen folder is handled where
    // the launcher is registered.
    OutlinedButton(onClick = { state.outputFolderPicker.launch(null) }, modifier = Modifier.fillMaxWidth()) {
        // The label switches from pick to change once outputFolderUri is set and non-blank.
        Text(if (state.outputFolderUri.isNullOrBlank()) "📁  PASIRINKTI REZULTATŲ APLANKĄ" else "📁  PAKEISTI REZULTATŲ APLANKĄ")
    }
}

/** New inventory: the folder's CSV / TSV files, then the chosen file's columns and review. */
@Composable
private fun InventoryImportScreen(state: RackviaScreenState, host: RackviaInventoryHost) {
    // review and mapping together decide the phase: with both set, the chosen file's mapping and
    // review are shown; otherwise the file list is shown.
    val review = host.importReview
    val mapping = host.importMapping
    // The folder's files are listed as the screen opens, and again at once when another folder is picked.
    LaunchedEffect(state.selectedFolderUri) { host.refreshImportFiles() }
    // Both phases render inside one lazy list; the mapping, skip and results-file dialogs are
    // drawn after it.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            RackviaCompactHeader("NAUJA INVENTORIZACIJA", "Pasirinkite aplanką su inventorizacijos CSV / TSV failu.")
            // A non-null importBlocking shows its text in red and disables the file tiles and the
            // start button further down.
            host.importBlocking?.let { Text(it, color = INV_RED, fontWeight = FontWeight.Bold) }
            Text(
                "Naujam darbui reikalingas licencijos leidimas (internetas). Pradėtą darbą galima tęsti ir be interneto.",
                color = INV_MUTED, fontSize = 12.sp,
            )
        }
        // Either value missing means no file has been read, so the folder and file choice is
        // shown.
        if (review == null || mapping == null) {
            item {
                // A picked folder changes selectedFolderUri, and that restarts the LaunchedEffect
                // above, which lists the new folder's files.
                OutlinedButton(onClick = { state.folderPicker.launch(null) }, modifier = Modifier.fillMaxWidth()) {
                    Text("📁  PASIRINKTI IMPORTO APLANKĄ")
                }
                // Disabled while a listing is loading, so a second refresh cannot start during
                // one.
                OutlinedButton(onClick = host::refreshImportFiles, enabled = !host.importLoading, modifier = Modifier.fillMaxWidth()) {
                    Text("ATNAUJINTI FAILŲ SĄRAŠĄ")
                }
                if (host.importError.isNotBlank()) Text(host.importError, color = INV_RED)
                // The empty-list text is held back while loading, so it does not flash before the
                // listing arrives.
                if (!host.importLoading && host.importFiles.isEmpty()) Text("CSV / TSV failų nerasta", color = INV_MUTED)
            }
            // Files are keyed by their URI text, so two files with the same name in the list stay
            // apart.
            items(host.importFiles, key = { it.uriText }) { file ->
                RackviaCompactTile(
                    "📄", file.name, "", Color(0xFF0E7C66),
                    selected = !host.busy && host.importBlocking == null, isFileName = true,
                ) { host.chooseImportFile(file) }
            }
        } else {
            item {
                Text(review.sourceFile, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling the header flag re-reads the import with the current mapping and
                    // the new flag, which can change the review figures.
                    Checkbox(checked = host.importHasHeader, onCheckedChange = { host.updateImport(mapping, it) })
                    Text("Pirma eilutė – antraštė")
                }
                // One button per mapping field opens the column picker dialog below for that
                // field.
                INV_IMPORT_FIELDS.forEach { (field, label, _) ->
                    OutlinedButton(onClick = { host.importMappingField = field }, modifier = Modifier.fillMaxWidth()) {
                        // An unassigned (-1) or out-of-range index gives null from getOrNull,
                        // shown as no such column.
                        Text("$label: ${host.importColumns.getOrNull(mapping.column(field)) ?: "Nėra šio stulpelio"}")
                    }
                }
                // A mapping problem is shown in red, and canImport is expected to block the start
                // while it stands.
                review.mappingProblem?.let { Text(it, color = INV_RED, fontWeight = FontWeight.Bold) }
                Text("CSV eilutės: ${review.totalRows}")
                // Amber only when at least one row is invalid; zero keeps the default colour.
                Text("Klaidingos eilutės: ${review.invalidRows}", color = if (review.invalidRows > 0) INV_AMBER else Color.Unspecified)
                Text("Be CSV kiekio (NEŽINOMAS, ne 0): ${review.unknownQuantityRows}")
                Text("Be CSV vietos: ${review.noLocationRows}")
                if (review.excludedExtraFound.isNotEmpty()) {
                    Text("Neįtrauktos EXTRA FOUND eilutės: ${review.excludedExtraFound.size}")
                }
                // Start needs review.canImport, an idle host and no blocking work.
                Button(
                    onClick = host::startInventory,
                    enabled = review.canImport && !host.busy && host.importBlocking == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("▶  PRADĖTI INVENTORIZACIJĄ") }
                // Back leaves the review phase for the file list.
                OutlinedButton(onClick = host::back, modifier = Modifier.fillMaxWidth()) { Text("← GRĮŽTI Į FAILŲ SĄRAŠĄ") }
            }
        }
    }
    // The column picker is shown while a field is being mapped and a mapping exists.
    val field = host.importMappingField
    if (field != null && mapping != null) {
        // The dialog is closed first, then the import is re-read with the new column and the
        // current header flag.
        val pick = { index: Int ->
            host.importMappingField = null
            host.updateImport(mapping.withColumn(field, index), host.importHasHeader)
        }
        AlertDialog(
            onDismissRequest = { host.importMappingField = null },
            title = { Text("Pasirinkite stulpelį") },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    // One button per column; the list index becomes the mapped column.
                    host.importColumns.forEachIndexed { index, column ->
                        OutlinedButton(onClick = { pick(index) }, modifier = Modifier.fillMaxWidth()) { Text(column) }
                    }
                    // first throws if field is not one of the INV_IMPORT_FIELDS keys; the buttons
                    // above set it from those keys. Optional fields also get an unassign choice.
                    if (INV_IMPORT_FIELDS.first { it.first == field }.third) {
                        // -1 clears the field's column; column then reads it back as unassigned.
                        OutlinedButton(onClick = { pick(-1) }, modifier = Modifier.fillMaxWidth()) { Text("Nėra šio stulpelio") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { host.importMappingField = null }) { Text("ATŠAUKTI") } },
        )
    }
    // Lists every invalid row before the import goes on; TĘSTI calls host.confirmSkip, and
    // dismissing only closes the dialog.
    if (host.importSkipDialog && review != null) {
        AlertDialog(
            onDismissRequest = { host.importSkipDialog = false },
            title = { Text("Klaidingos eilutės") },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    // Each invalid row shows as "lineNo: reason".
                    review.invalid.forEach { Text("${it.lineNo}: ${it.reason}", fontSize = 13.sp) }
                }
            },
            confirmButton = { Button(onClick = host::confirmSkip) { Text("TĘSTI") } },
            dismissButton = { TextButton(onClick = { host.importSkipDialog = false }) { Text("ATŠAUKTI") } },
        )
    }
    // The notice is derived from the review and may be null, in which case the dialog is not shown
    // even when its flag is set.
    val notice = review?.let { rackviaInvResultsFileNotice(it) }
    // Confirming goes to host.confirmResultsFile; cancel and dismiss only clear the flag.
    if (host.importResultsDialog && notice != null) {
        AlertDialog(
            onDismissRequest = { host.importResultsDialog = false },
            title = { Text(notice.title, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    notice.lines.forEach { Text(it) }
                    Text(notice.question, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = { Button(onClick = host::confirmResultsFile) { Text(notice.confirm) } },
            dismissButton = { TextButton(onClick = { host.importResultsDialog = false }) { Text(notice.cancel) } },
        )
    }
}

/**
 * Finish: the open actions to acknowledge, the active location to complete and the results
 * folder; a finish left half-done can be completed or cancelled; a finished job links to its
 * archived results.
 */
@Composable
private fun InventoryFinishScreen(state: RackviaScreenState, host: RackviaInventoryHost) {
    // done and actions are read once so both branches below see the same values.
    val done = host.finishDone
    val actions = host.finishActions
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A finished job shows its archive name, the export file name, a link to its archived
        // results and a close button instead of the finish form.
        if (done != null) {
            RackviaCompactHeader("✓ Inventorizacija užbaigta ir archyvuota", done.sourceFile)
            Text("Rezultatų TSV: ${done.exportName}")
            // Opens the archived results of the job just finished.
            Button(onClick = host::openArchivedResultsOfFinished, modifier = Modifier.fillMaxWidth()) {
                Text("📊  PERŽIŪRĖTI REZULTATUS")
            }
            OutlinedButton(onClick = host::close, modifier = Modifier.fillMaxWidth()) { Text("UŽDARYTI") }
        } else {
            // Without a finished job the form below is shown, in either its normal or its
            // half-done variant.
            InventoryFinishContent(state, host, actions)
        }
    }
}

@Composable
private fun InventoryFinishContent(state: RackviaScreenState, host: RackviaInventoryHost, actions: InvOpenActions?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null actions value marks a finish left half-done: the open actions and checkboxes are
        // left out, and only completing or cancelling that finish is offered.
        if (actions == null) {
            RackviaCompactHeader(
                "INVENTORIZACIJA UŽBAIGIAMA",
                "Užbaigimas nebaigtas – kiekiai išsaugoti, keisti jų negalima, kol užbaigsite arba grįšite į darbą.",
            )
        } else {
            // The subtitle is the preview's source file, or empty while there is no preview.
            RackviaCompactHeader("UŽBAIGTI INVENTORIZACIJĄ", host.finishPreview?.meta?.sourceFile.orEmpty())
            Text("NEATLIKTI VEIKSMAI", fontWeight = FontWeight.Bold)
            // Each open action is one amber line; an empty list shows the no-open-actions text and
            // no confirmation checkbox.
            val lines = actions.lines()
            if (lines.isEmpty()) Text("Neatliktų veiksmų nėra.")
            lines.forEach { Text(it, color = INV_AMBER) }
            // With open actions the user has to tick the understanding checkbox; finishAllowed is
            // expected to read that flag.
            if (lines.isNotEmpty()) {
                Text(
                    "Programa jų automatiškai neatliks: neperkels, nepaskirstys, nepatikrintų vietų nepavers nuliais ir korekcijų neišspręs.",
                    fontSize = 12.sp,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = host.finishUnderstood, onCheckedChange = { host.finishUnderstood = it })
                    Text("Suprantu, kad šie veiksmai neatlikti, ir noriu užbaigti")
                }
            }
            // A non-empty active location adds a checkbox that sets whether finishing also
            // completes that location.
            if (host.finishActiveLocation.isNotEmpty()) {
                Text("Aktyvi vieta dar neužbaigta – užbaigimą reikia patvirtinti", color = INV_AMBER)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = host.finishCompleteActive, onCheckedChange = { host.finishCompleteActive = it })
                    Text("UŽBAIGTI VIETĄ: ${host.finishActiveLocation}")
                }
            }
        }
        // A missing results folder is flagged in red next to the folder button.
        if (state.outputFolderUri.isNullOrBlank()) {
            Text("Nepasirinktas rezultatų aplankas", color = INV_RED)
        }
        ResultsFolderButton(state)
        if (host.finishError.isNotBlank()) Text(host.finishError, color = INV_RED)
        // In the half-done case finishing is gated only on the host being idle; otherwise
        // finishAllowed also has to pass.
        Button(
            onClick = host::finish,
            enabled = !host.busy && (actions == null || host.finishAllowed()),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("🏁  UŽBAIGTI INVENTORIZACIJĄ") }
        // In the half-done case going back cancels the pending finish; otherwise it is the host's
        // normal back.
        OutlinedButton(
            onClick = { if (actions == null) host.cancelFinishing() else host.back() },
            enabled = !host.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("GRĮŽTI Į DARBĄ") }
    }
}

// ---------- skaičiavimo ekranas ----------

/**
 * "INVENTORIZACIJA" screen. Driven entirely by [state]; all actions are
 * forwarded through [actions] so this stays a pure renderer.
 */
@Composable
fun InventoryCountingScreen(
    state: RackviaInventoryUiState,
    onBack: () -> Unit,
    actions: InvScreenActions? = null,
) {
    // view is null until data is loaded; the sections below handle that null.
    val view = state.view
    // The mode is compared as text: "PERKELIMAS" selects the transfer list, and any other mode
    // draws counting.
    val isTransfer = state.mode == "PERKELIMAS"
    // The requester lives across recompositions so the LaunchedEffect below can focus the same
    // barcode field.
    val barcodeFocus = remember { FocusRequester() }

    // Move focus back to the barcode field whenever a new scan is ready (counting mode only).
    LaunchedEffect(state.scanReadyTick) {
        // The value 0 is skipped so opening the screen does not grab focus. In transfer mode the
        // barcode field is not composed, so there is nothing to focus.
        if (state.scanReadyTick > 0 && !isTransfer) {
            // requestFocus throws when the requester is not attached to a composed field;
            // runCatching drops that failure.
            runCatching { barcodeFocus.requestFocus() }
        }
    }

    // Header, message, the mode's sections, results and footer all scroll together in one lazy
    // list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header
        item {
            Text("INVENTORIZACIJA", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The source file is shown once view is loaded.
            if (view != null) {
                Text(view.job.sourceFile, color = INV_MUTED)
            }
            // The refusal from opening stays visible while continuing is not allowed.
            if (!state.canContinue) {
                Text(state.blockedText, color = INV_RED, fontWeight = FontWeight.Bold)
            }
        }

        // Notice banner
        if (state.message.isNotBlank()) {
            // The message banner comes before the mode's own sections.
            CountingMessageItem(state)
        }

        // Transfer mode draws the session header and the transfer list; counting mode draws its
        // own header, scan and rows.
        if (isTransfer) {
            // Transfer mode
            item { InvSessionHeader(view, state, actions) }
            // transferItems adds its own lazy items, including the empty-list card.
            transferItems(state)
        } else {
            // Counting mode
            countingItems(state, barcodeFocus, actions)
        }

        // Without actions the results buttons are not shown at all.
        if (actions != null) {
            // The results section needs the host's callbacks, so it is left out when actions is
            // null.
            CountingResultsItem(state, actions)
        }

        // Footer
        item {
            // The footer's back button calls onBack, which InventoryHost wires to host.back.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Grįžti") }
        }
    }

    // Dialogs sit outside the lazy list so they show wherever the list is scrolled.
    InventoryCountingDialogs(state)
}

// Employee line, mode buttons and pending-move counters of the inventory counting screen.

@Composable
fun CountingContent(
    view: InvCountingView?,
    state: RackviaInventoryUiState,
    ready: Boolean,
) {
    // Darbuotojas
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The name column takes the remaining width and leaves room for the change button.
        Column(modifier = Modifier.weight(1f)) {
            Text("DARBUOTOJAS", fontWeight = FontWeight.Bold)
            // A null name shows the not-chosen text in amber.
            val name = state.employeeName
            Text(
                name ?: "Darbuotojas nepasirinktas",
                color = if (state.employeeName == null) INV_AMBER else Color(0xFF1C2533),
            )
        }
        // Opens the employee dialog that InventoryCountingDialogs draws.
        OutlinedButton(onClick = state::openEmployeeDialog) { Text("Pakeisti") }
    }

    // Režimo pasirinkimas
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // ready is true in transfer mode. The current mode's button is drawn filled and disabled,
        // and the other mode is an outlined button that switches to it while canContinue is true.
        if (ready) {
            OutlinedButton(
                onClick = { state.switchMode("SKAICIAVIMAS") },
                enabled = state.canContinue,
                modifier = Modifier.weight(1f),
            ) {
                Text("SKAIČIAVIMAS", fontWeight = FontWeight.Bold)
            }
        } else {
            Button(onClick = {}, enabled = false, modifier = Modifier.weight(1f)) {
                Text("SKAIČIAVIMAS", fontWeight = FontWeight.Bold)
            }
        }
        // Same rule for the transfer button: filled and disabled in transfer mode, outlined and
        // clickable in counting mode.
        if (ready) {
            Button(onClick = {}, enabled = false, modifier = Modifier.weight(1f)) {
                Text("PERKĖLIMAS", fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedButton(
                onClick = { state.switchMode("PERKELIMAS") },
                enabled = state.canContinue,
                modifier = Modifier.weight(1f),
            ) {
                Text("PERKĖLIMAS", fontWeight = FontWeight.Bold)
            }
        }
    }

    // Both counters are shown when either is positive. Example: 0 pending moves and 2 unallocated
    // rows show both lines, with 0 and 2.
    if (view != null && (view.pendingMoves > 0 || view.unallocatedRows > 0)) {
        Text("Laukia perkėlimo: ${view.pendingMoves}", color = INV_AMBER)
        Text("Laukia paskirties vietos: ${view.unallocatedRows}", color = INV_AMBER)
    }
}

/** Session header: employee, mode switch and pending-move counters, in one section. */
@Composable
private fun InvSessionHeader(view: InvCountingView?, state: RackviaInventoryUiState, actions: InvScreenActions?) {
    // ready is derived from the mode here, so the same content serves the transfer header and the
    // counting header.
    InvSection { CountingContent(view, state, ready = state.mode == "PERKELIMAS") }
}

// ── Pildomos skaičiavimo sekcijos ─────────────────────────────────────────────

// Sėkmės / įspėjimo / klaidos pranešimas
private fun LazyListScope.CountingMessageItem(state: RackviaInventoryUiState) {
    // One lazy item holding the banner text.
    item {
        // An error wins over a warning, and anything else is green.
        Text(
            state.message,
            color = when {
                state.messageIsError -> INV_RED
                state.messageIsWarning -> INV_AMBER
                else -> INV_GREEN
            },
            fontWeight = FontWeight.Bold
        )
    }
}

// Rezultatų / eksporto / užbaigimo mygtukai
private fun LazyListScope.CountingResultsItem(
    state: RackviaInventoryUiState,
    actions: InvScreenActions
) {
    // Results and export stay enabled even when continuing is blocked; only finishing needs
    // canContinue.
    item {
        InvSection {
            Text("REZULTATAI IR UŽBAIGIMAS", fontWeight = FontWeight.Bold)
            Button(
                onClick = actions.onResults,
                modifier = Modifier.fillMaxWidth()
            ) { Text("REZULTATAI") }
            OutlinedButton(
                onClick = actions.onExport,
                modifier = Modifier.fillMaxWidth()
            ) { Text("EKSPORTUOTI") }
            OutlinedButton(
                onClick = actions.onFinish,
                enabled = state.canContinue,
                modifier = Modifier.fillMaxWidth()
            ) { Text("UŽBAIGTI") }
        }
    }
}

private fun LazyListScope.countingItems(
    state: RackviaInventoryUiState,
    barcodeFocus: FocusRequester,
    actions: InvScreenActions?
) {
    // view may be null before loading; the header and the scan section are still drawn, and
    // progress and rows are not.
    val counting = state.view
    // Same session header as in transfer mode, with ready false.
    item { InvSessionHeader(counting, state, actions) }
    // Location entry and barcode entry go in one item, so they scroll as a block.
    item { InvScanSection(state, barcodeFocus, actions, counting) }
    if (counting != null) {
        // Progress is drawn from the loaded view.
        item { countingItemsProgress(counting, state) }
        // The heading and the rows are left out when the active location has no rows.
        if (counting.rows.isNotEmpty()) {
            item { InvListTools() }
            // Keyed by locationRowKey so the same item in different roles keeps separate, stable
            // rows.
            items(counting.rows, key = { locationRowKey(it) }) { row ->
                // Only rows that already have a count can be opened for editing.
                val clickableModifier = Modifier.fillMaxWidth()
                    .clickable(enabled = state.canContinue && row.counted != null) {
                        // Opens the per-location correction dialog drawn from state.correcting.
                        state.startCorrection(row)
                    }
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(10.dp)
                // Branches are tried in order: extra, then found elsewhere, then moved-in with a
                // position, then the plain expected and counted row.
                Column(modifier = clickableModifier) {
                    Text(row.itemNo, fontWeight = FontWeight.Bold)
                    if (row.barcode.isNotBlank()) Text(row.barcode, color = INV_MUTED, fontSize = 12.sp)
                    when {
                        // Extra rows have no expected quantity; a missing count is shown as 0.
                        row.extra -> {
                            Text("PAPILDOMAI RASTA", color = INV_AMBER, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text("Suskaičiuota: ${rackviaFormatQuantity(row.counted ?: 0)}", fontWeight = FontWeight.Bold)
                        }
                        // Found-elsewhere rows show their CSV locations and how much of the count
                        // is already assigned to moves.
                        row.foundElsewhere -> {
                            Text("RASTA KITOJE VIETOJE", color = INV_AMBER, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text("CSV VIETA: ${row.csvLocations.joinToString(", ")}", fontSize = 12.sp)
                            Text("Suskaičiuota: ${rackviaFormatQuantity(row.counted ?: 0)}", fontWeight = FontWeight.Bold)
                            Text("Paskirta perkėlimui: ${rackviaFormatQuantity(row.allocatedOut)}", fontSize = 12.sp)
                            // Example: counted 10 and allocatedOut 4 give 6 unassigned, which
                            // shows the amber line and the move button; a missing count is taken
                            // as 0.
                            val unassigned = (row.counted ?: 0) - row.allocatedOut
                            if (unassigned > 0) {
                                Text("Nepaskirstyta: ${rackviaFormatQuantity(unassigned)}", color = INV_AMBER, fontSize = 12.sp)
                                // Allocation starts from the active location as the source of the
                                // found goods.
                                OutlinedButton(
                                    onClick = { state.openAllocation(row.itemNo, counting.activeLocation) },
                                    enabled = state.canContinue
                                ) { Text("PERKELTI") }
                            }
                        }
                        // Rows that received confirmed moves show the parts and their sum; they
                        // need a positionId for the recount.
                        row.movedIn > 0 && row.positionId != null -> {
                            // A null expected quantity is shown as unknown.
                            Text("Tikėtina: ${row.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"}")
                            Text("Suskaičiuota šioje vietoje: ${rackviaFormatQuantity(row.counted ?: 0)}")
                            Text("Patvirtinta perkelta į šią vietą: ${rackviaFormatQuantity(row.movedIn)}")
                            // Example: counted 3 here plus 2 moved in give a total of 5.
                            Text(
                                "Bendras faktinis kiekis: ${rackviaFormatQuantity((row.counted ?: 0) + row.movedIn)}",
                                fontWeight = FontWeight.Bold
                            )
                            // Pending moves into this row are listed only while some are still
                            // waiting.
                            if (row.pendingIn > 0) {
                                Text("Laukia perkėlimo: ${rackviaFormatQuantity(row.pendingIn)}", color = INV_AMBER, fontSize = 12.sp)
                            }
                            // The recount is keyed by positionId, which the branch condition made
                            // non-null.
                            OutlinedButton(
                                onClick = { state.startRecount(row.positionId) },
                                enabled = state.canContinue
                            ) { Text("KOREGUOTI PERKĖLIMĄ") }
                        }
                        else -> {
                            // Expected on the left, counted on the right; an uncounted row shows
                            // NEPATIKRINTA in amber.
                            Row {
                                Text("Tikėtina: ${row.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"}", modifier = Modifier.weight(1f))
                                Text(
                                    "Suskaičiuota: ${row.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"}",
                                    color = if (row.counted == null) INV_AMBER else Color(0xFF1C2533),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Rows with no CSV location are marked.
                            if (row.noCsvLocation) Text("be CSV vietos", color = INV_AMBER, fontSize = 12.sp)
                            if (row.pendingIn > 0) {
                                Text("Laukia perkėlimo: ${rackviaFormatQuantity(row.pendingIn)}", color = INV_AMBER, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Counting section of the Rackvia inventory screen: the active location field and its
// status texts, the continue and camera buttons, and the scan content below them.
@Composable
private fun InvScanSection(
    state: RackviaInventoryUiState,
    requester: FocusRequester,
    actions: InvScreenActions?,
    view: InvCountingView?,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // The location card shows the active location, or a not-chosen line when there is none.
    InvSection {
        Text("Aktyvi vieta", fontWeight = FontWeight.Bold)
        // A blank location counts as not chosen, just like a missing view.
        if (view != null && view.activeLocation.isNotBlank()) {
            Text(view.activeLocation, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // A location that is not in the CSV is still accepted and marked with an amber
            // warning.
            if (!view.activeInCsv) {
                Text("Vieta nėra CSV sąraše", color = INV_AMBER)
            }
            // remaining is the count of items at this location not scanned yet.
            Text("Liko nenuskenuotų: ${view.remaining}")
        } else {
            Text("Vieta nepasirinkta", color = INV_AMBER)
        }
        // Text typed here is kept in locationInput until submitLocation reads it.
        OutlinedTextField(
            value = state.locationInput,
            onValueChange = { state.locationInput = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Pvz. A-01-01") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Submitting may open the leave or reopen dialogs instead of switching at once.
            Button(
                onClick = { state.submitLocation() },
                enabled = state.canContinue,
                modifier = Modifier.weight(1f),
            ) { Text("Tęsti") }
            // The camera button needs the host's callbacks and is left out without them.
            actions?.let { a ->
                OutlinedButton(
                    onClick = { a.onCamera(InvCameraTarget.LOCATION) },
                    enabled = state.canContinue,
                ) { Text("📷") }
            }
        }
        // Disabled when no location is active; requestComplete may open the completion dialog that
        // shows the unscanned count.
        OutlinedButton(
            onClick = { state.requestComplete() },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.canContinue && !view?.activeLocation.isNullOrBlank(),
        ) { Text("Užbaigti inventorizaciją") }
    }
    // Scan content gets its own section and receives the same view and actions, either of which
    // may be null.
    InvSection {
        // The scan card sits below the location card within the same lazy item.
        CountingScanContent(state, requester, actions, view)
    }
}

/**
 * Barcode entry of counting mode: quantity-mode switch, barcode field, count and camera buttons,
 * undo, the extra-found and barcode tools, and open corrections.
 */
@Composable
private fun CountingScanContent(
    state: RackviaInventoryUiState,
    requester: FocusRequester,
    actions: InvScreenActions?,
    view: InvCountingView?,
) {
    // The header row carries the toggle for quantity mode.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Barkodas", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // Toggling goes through the state; with rackviaInventoryQuantitySetting a failed save
        // restores the previous mode.
        OutlinedButton(onClick = { state.toggleQuantityMode() }) { quantityModeLabel(state) }
    }
    // The field's requester is the one the LaunchedEffect of the counting screen focuses after
    // each ready scan.
    OutlinedTextField(
        value = state.barcodeInput,
        onValueChange = { updateBarcodeInput(state, it) },
        modifier = Modifier.fillMaxWidth().focusRequester(requester),
        singleLine = true,
        label = { Text("Įveskite arba nuskenuokite barkodą") },
        keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submitScanOnKeyboardAction(state) }),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The label shows whether a scan adds one or asks for a quantity.
        Button(
            onClick = { submitScanOnClick(state) },
            enabled = state.canContinue,
            modifier = Modifier.weight(1f),
        ) { countButtonLabel(state) }
        // Left out when the host gives no callbacks.
        actions?.let { a ->
            OutlinedButton(onClick = { openItemCamera(a) }, enabled = state.canContinue) { Text("📷") }
        }
    }
    // Undo needs a last action in the view and an allowed state.
    TextButton(
        onClick = { undoLastScan(state) },
        enabled = state.canContinue && view?.lastAction != null,
    ) { Text("Atšaukti") }
    // These two tools open dialogs drawn by InventoryAlertDialogs and are not gated on
    // canContinue.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = { openExtraToolClick(state) },
            modifier = Modifier.weight(1f),
        ) { Text("PAPILDOMAI RASTA PREKĖ") }
        OutlinedButton(
            onClick = { openBarcodeToolClick(state) },
            modifier = Modifier.weight(1f),
        ) { Text("BarcodeMap") }
    }
    // Zero open corrections hide the corrections button.
    if (state.openCorrections > 0) {
        Button(onClick = { openCorrectionListClick(state) }, modifier = Modifier.fillMaxWidth()) { correctionsLabel(state) }
    }
}
/**
 * Label of the quantity-mode toggle.
 */
@Composable
private fun RowScope.quantityModeLabel(state: RackviaInventoryUiState) { Text(if (state.quantityMode) "KIEKIS: ON" else "KIEKIS: OFF") }
    /**
     * Stores the raw text as typed; nothing is trimmed here.
     */
    private fun updateBarcodeInput(state: RackviaInventoryUiState, it: String) { state.barcodeInput = it }
    /**
     * Keyboard Done and the count button both call submitScan, so they behave the same.
     */
    private fun KeyboardActionScope.submitScanOnKeyboardAction(state: RackviaInventoryUiState) { state.submitScan() }
    private fun submitScanOnClick(state: RackviaInventoryUiState) { state.submitScan() }
    @Composable
private fun RowScope.countButtonLabel(state: RackviaInventoryUiState) { Text(if (state.quantityMode) "PRIDĖTI KIEKĮ" else "PRIDĖTI +1") }
    /**
     * Item camera target, unlike the LOCATION target of the location card.
     */
    private fun openItemCamera(actions: InvScreenActions) { actions.onCamera(InvCameraTarget.ITEM) }
    private fun undoLastScan(state: RackviaInventoryUiState) { state.undo() }
    private fun openExtraToolClick(state: RackviaInventoryUiState) { state.openExtraTool() }
    private fun openBarcodeToolClick(state: RackviaInventoryUiState) { state.openBarcodeTool() }
    private fun openCorrectionListClick(state: RackviaInventoryUiState) { state.openCorrectionList() }
    @Composable
private fun RowScope.correctionsLabel(state: RackviaInventoryUiState) { Text("REIKIA KOREKCIJOS: ${state.openCorrections}") }
    // Progreso sekcija: pozicijos, vietos ir prekės be CSV vietos
@Composable
private fun LazyItemScope.countingItemsProgress(view: InvCountingView, state: RackviaInventoryUiState) {
// Shows position progress, location progress when the CSV has locations, and the general finish
// for items without a location.
InvSection {
            Text("Progresas", fontWeight = FontWeight.Bold)
            Text("Suskaičiuota pozicijų: ${view.progress.countedPositions} / ${view.progress.positions}")
            // The location line is left out when the CSV has no locations.
            if (view.progress.csvLocations > 0) {
                Text("Užbaigta vietų: ${view.progress.completedLocations} / ${view.progress.csvLocations}")
            }
            // Items without a CSV location get their own unscanned count and finish button.
            if (view.progress.noLocationPositions > 0) {
                Text("Prekių be CSV vietos nenuskenuota: ${view.progress.noLocationUnscanned}")
                // Disabled once the general count is finished; confirming it is asked in the
                // confirmGeneral dialog.
                OutlinedButton(
                    onClick = { state.requestGeneralFinish() },
                    enabled = state.canContinue && !view.job.generalCountFinished
                ) { Text("BAIGTI BE VIETOS") }
            }
        }
}

/**
 * Key from several fields so one item in different roles gets distinct keys. Example: position 7,
 * no location false, elsewhere true, extra false, item A gives "7-false-true-false-A".
 */
private fun locationRowKey(it: RackviaInventoryStore.LocationRow): Any = "${it.positionId}-${it.noCsvLocation}-${it.foundElsewhere}-${it.extra}-${it.itemNo}"

/** Heading of the location's item rows. */
@Composable
private fun InvListTools() {
    // Plain heading above the rows.
    Text("Prekės šioje vietoje", fontWeight = FontWeight.Bold)
}

private fun LazyListScope.transferItems(state: RackviaInventoryUiState) {
    // An empty list shows a single card and adds no rows.
    if (state.transfers.isEmpty()) {
        item { EmptyCard("Nėra perkėlimo eilutės.") }
        return
    }
    // Keyed by transferItemKey, so a task that changes state gets a new key.
    items(
        items = state.transfers,
        key = { transferItemKey(it) }
    ) { task ->
        val stateColor = when (task.state) {
            // Moved tasks are green; waiting ones are amber.
            InvTransferState.PERKELTA -> INV_GREEN
            else -> INV_AMBER
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The state's own text is shown as the headline.
            Text(text = task.state.text, fontWeight = FontWeight.Bold, color = stateColor)
            Text(text = task.itemNo, fontWeight = FontWeight.Bold)
            if (task.barcode.isNotBlank()) {
                Text(text = task.barcode, fontSize = 12.sp, color = INV_MUTED)
            }
            // The actual location is where the goods were counted.
            Text(text = "FAKTINĖ VIETA: ${task.fromLocation}")
            // The CSV location is left out while the task has none.
            if (task.toLocation.isNotBlank()) {
                Text(text = "CSV VIETA: ${task.toLocation}")
            }
            // found is the quantity counted at the actual location.
            Text(text = "Suskaičiuota: ${rackviaFormatQuantity(task.found)}")
            when (task.state) {
                // Finished moves show their quantity and no buttons.
                InvTransferState.PERKELTA -> {
                    Text(text = "Perkelta: ${rackviaFormatQuantity(task.qty)}", color = INV_GREEN)
                }
                // Unallocated goods open the allocation dialog with the actual location as the
                // source.
                InvTransferState.LAUKIA_PASKIRTIES_VIETOS -> {
                    Text(text = "Nepaskirstyta: ${rackviaFormatQuantity(task.qty)}", color = INV_AMBER)
                    // The click lambda is remembered per state and task so a new lambda is not
                    // made on each recomposition.
                    val unmappedClick = remember(state, task) { { state.openAllocation(task.itemNo, task.fromLocation) } }
                    OutlinedButton(onClick = unmappedClick, enabled = state.canContinue) {
                        Text("Pridėti CSV vietą")
                    }
                }
                // Waiting moves offer confirmation, or a location choice for ambiguous ones, and a
                // not-found action.
                InvTransferState.LAUKIA_PERKELIMO -> {
                    Text(
                        "Perkelti: ${rackviaFormatQuantity(task.qty)}",
                        fontWeight = FontWeight.Bold
                    )
                    // Ambiguous tasks get a red mark above their buttons.
                    if (task.ambiguous) {
                        Text("DVIPRASMIŠKAS PERKĖLIMAS", color = INV_RED, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // startMoveConfirm sets moveConfirm, which opens
                        // RackviaInvMoveConfirmDialog.
                        val transferClick = remember(state, task) { { state.startMoveConfirm(task) } }
                        Button(onClick = transferClick, enabled = state.canContinue) {
                            // The label changes for ambiguous tasks, but the click handler is the
                            // same click.
                            Text(if (task.ambiguous) "Pasirinkti vietą" else "Perkelta")
                        }
                        // requestUnassign opens the unassign confirmation that returns the
                        // quantity to unallocated.
                        val missingClick = remember(state, task) { { state.requestUnassign(task) } }
                        TextButton(onClick = missingClick, enabled = state.canContinue) {
                            Text("Nerastas")
                        }
                    }
                }
            }
        }
    }
}

/** Placeholder card shown when a list has nothing to show. */
@Composable
private fun EmptyCard(text: String) {
    // Muted text in the shared card style.
    InvSection { Text(text, color = INV_MUTED) }
}

// List key of a transfer task, built from its state, move id, item number and source location.
internal fun transferItemKey(it: InvTransferTask): Any =
    "${it.state}-${it.moveId}-${it.itemNo}-${it.fromLocation}"

// ---------- skaičiavimo dialogai ----------

@Composable
private fun InventoryCountingDialogs(state: RackviaInventoryUiState) {
    // Confirm leaving a location that still has unscanned CSV items; staying and dismissing both
    // call stayAtLocation.
    state.confirmLeave?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { confirmLeaveStay(state) } },
            confirmButton = { confirmLeaveSubmitButton(state) },
            dismissButton = { confirmLeaveStayButton(state) },
            title = { Text("Užbaigti vietą?") }, text = { confirmLeaveMessage(m) },
        )
    }
    // confirmReopen holds the dialog title; confirming reopens the completed location for adding
    // counts.
    state.confirmReopen?.let { title ->
        AlertDialog(
            onDismissRequest = remember(state) { { cancelReopenAction(state) } },
            confirmButton = { reopenSubmitButton(state) },
            dismissButton = { reopenCancelButton(state) },
            title = { reopenText(title) }, text = { Text("Ši vieta jau inventorizuota. Ar norite ją atidaryti koregavimui?") },
        )
    }
    // A barcode that matches several items; dismiss and cancel both clear the choice.
    state.chooseItem?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { dismissChoice(state) } },
            confirmButton = {},
            dismissButton = { chooseCancelButton(state) },
            title = { Text(m.barcode) }, text = { chooseItemContent(m, state) },
        )
    }
    // An item with several positions; each option button chooses by positionId.
    state.choosePosition?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { cancelChoiceAction(state) } },
            confirmButton = {},
            dismissButton = { chooseCancelButton(state) },
            title = { Text("Pasirinkite poziciją") }, text = { choosePositionText(m, state) },
        )
    }
    // The title is the found-elsewhere constant and the body drops the first line of the
    // found-elsewhere lines.
    state.confirmFound?.let { item ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.cancelFoundElsewhere() } },
            confirmButton = { Button(onClick = { state.confirmFoundElsewhere() }) { Text("TĘSTI") } },
            dismissButton = { TextButton(onClick = { state.cancelFoundElsewhere() }) { Text("Atšaukti") } },
            title = { Text(INV_TEXT_FOUND_ELSEWHERE_TITLE) }, text = { confirmFoundText(item) },
        )
    }
    // No confirm button: the choice is made by the item buttons inside the content, and the
    // dismiss button and body come from factory functions below.
    state.mapConflict?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.dismissConflict() } },
            confirmButton = {},
            dismissButton = dismissConflictButton(state),
            title = { Text(INV_MAP_CONFLICT_TITLE) }, text = conflictDialogContent(state, m),
        )
    }
    // Shown only while quantityTarget is non-null. Tapping outside and the cancel button both call
    // cancelQuantity, so any dismissal counts as a cancel.
    state.quantityTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { state.cancelQuantity() },
            title = {
                Text(
                    text = target.itemNo,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Item was counted at a location other than the one(s) listed in the CSV
                    if (target.foundElsewhere) {
                        Text("RASTA KITOJE VIETOJE", color = INV_AMBER, fontWeight = FontWeight.Bold)
                        Text("FAKTINĖ VIETA: ${target.actualLocation}")
                        Text("CSV VIETA: ${target.csvLocations.joinToString(", ")}")
                        val counted = target.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"
                        Text("Suskaičiuota: $counted")
                    } else {
                        Text(
                            if (target.noCsvLocation) "CSV vieta nenurodyta"
                            else "CSV vieta: ${target.csvLocation}"
                        )
                        val expected = target.expected?.let { rackviaFormatQuantity(it) } ?: "nežinoma"
                        Text("Tikėtina: $expected")
                        val counted = target.counted?.let { rackviaFormatQuantity(it) } ?: "NEPATIKRINTA"
                        Text("Suskaičiuota: $counted")
                    }
                    OutlinedTextField(
                        value = state.quantityInput,
                        onValueChange = { state.quantityInput = it },
                        label = { Text("Kiekis") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { state.submitQuantity() }),
                        singleLine = true
                    )
                }
            },
            confirmButton = { Button(onClick = { state.submitQuantity() }) { Text("Įrašyti") } },
            dismissButton = {
                TextButton(onClick = { state.cancelQuantity() }) { Text("Atšaukti") }
            }
        )
    }

    // Asks whether to go on when assigning would exceed the CSV quantity.
    state.assignPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = { state.cancelAssign() },
            title = {
                Text(
                    text = prompt.itemNo,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Prekė: ${prompt.itemNo}")
                    InvExcessText(prompt.excess)
                    Text("Ar tęsti?")
                }
            },
            confirmButton = { Button(onClick = { state.confirmAssignExcess() }) { Text("Tęsti") } },
            dismissButton = {
                TextButton(onClick = { state.cancelAssign() }) { Text("Atšaukti") }
            }
        )
    }
    // The dialog is shown only while allocation is set; a non-null allocationExcess
    // switches it from the allocation form to the excess confirmation.
    state.allocation?.let { view ->
        val excess = state.allocationExcess
        AlertDialog(
            onDismissRequest = { if (excess != null) state.cancelAllocationExcess() else state.cancelAllocation() },
            title = { Text(if (excess != null) "KIEKIS VIRŠIJA CSV" else "PASKIRSTYTI KIEKĮ") },
            confirmButton = { AllocationButtons(excess, state, view) },
            dismissButton = { CancelAllocationButton(excess, state) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Prekė: ${view.itemNo}", fontWeight = FontWeight.Bold)
                    Text("FAKTINĖ VIETA: ${view.fromLocation}")
                    if (excess != null) {
                        excess.forEach { InvExcessText(it) }
                        Text("Ar tęsti?")
                    } else {
                        Text("Galima paskirstyti: ${rackviaFormatQuantity(view.available)}", fontWeight = FontWeight.Bold)
                        if (view.destinations.isEmpty()) {
                            Text("Prekė neturi kitų CSV vietų", color = INV_AMBER)
                        } else {
                            Text("PASIRINKTI PASKIRTIES VIETĄ", fontWeight = FontWeight.Bold)
                        }
                        view.destinations.forEach { destination ->
                            Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF1F3F6), RoundedCornerShape(8.dp)).padding(8.dp)) {
                                Text("CSV VIETA: ${destination.location}", fontWeight = FontWeight.Bold)
                                Text(destination.expected?.let { "CSV kiekis: ${rackviaFormatQuantity(it)}" } ?: "CSV KIEKIS NEŽINOMAS")
                                Text("Jau vietoje ir priskirta: ${rackviaFormatQuantity(destination.countedThere + destination.assignedBefore)}", fontSize = 12.sp)
                                // Inputs are keyed by positionId, so a destination with no entry
                                // shows an empty field. The Decimal keyboard is only a hint, and
                                // the raw text goes to setAllocationInput.
                                OutlinedTextField(
                                    value = state.allocationInputs[destination.positionId] ?: "",
                                    onValueChange = { setAllocationInput(state, destination, it) },
                                    label = { Text("KIEKIS VIETAI") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                )
                            }
                        }
                        Text("Nepaskirstytas kiekis lieka matomas – jį galėsite paskirstyti vėliau.", color = INV_MUTED, fontSize = 12.sp)
                    }
                }
            },
        )
    }
    // Move confirmation, shown while a task waits to be confirmed.
    state.moveConfirm?.let { move -> RackviaInvMoveConfirmDialog(state, move) }
    // An ambiguous move can be sent to reconciliation or cancelled.
    state.ambiguity?.let { amb ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.cancelAmbiguity() } },
            confirmButton = { ReconcileButton(state) },
            dismissButton = { CancelAmbiguityButton(state) },
            title = { Text(INV_TEXT_AMBIGUOUS_TITLE, fontWeight = FontWeight.Bold) }, text = { AmbiguityLines(amb) },
        )
    }
    // Multi-step reconciliation, shown while a plan exists.
    state.reconcilePlan?.let { plan -> InventoryReconcileDialog(state, plan) }
    // A blocked move can be dismissed or lead to the transfer list.
    state.moveBlocked?.let { m ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.dismissMoveBlocked() } },
            confirmButton = { DismissMoveBlockedButton(state) },
            dismissButton = { OpenTransfersButton(state) },
            title = { Text(INV_TEXT_MOVE_BLOCKED_TITLE, fontWeight = FontWeight.Bold) }, text = { MoveBlockLines(m) },
        )
    }
    // The recount lines are built once; the first is the title and the rest go into the body.
    state.recount?.let { lines ->
        val viewLines = rackviaInvRecountLines(lines)
        AlertDialog(
            onDismissRequest = remember(state) { { state.cancelRecount() } },
            confirmButton = { recountSubmitButton(state, lines) },
            dismissButton = { cancelRecountButton(state) },
            title = { RecountTitle(viewLines) }, text = { recountDialogColumn(viewLines, lines, state) },
        )
    }
    // Confirming records 0 for the move, which returns its quantity to unallocated.
    state.unassignConfirm?.let { u ->
        AlertDialog(
            onDismissRequest = remember(state) { { cancelUnassign(state) } },
            confirmButton = { UnassignButton(state) },
            dismissButton = { CancelUnassignButton(state) },
            title = { Text("ATŠAUKTI PASKYRIMĄ") }, text = { unassignTaskColumn(u) },
        )
    }
    // Operator-name capture.
    if (state.employeeDialog) {
        // A boolean flag rather than a nullable value opens this dialog.
        AlertDialog(
            onDismissRequest = remember(state) { { state.employeeDialog = false } },
            confirmButton = { SelectEmployeeButton(state) },
            dismissButton = { CloseEmployeeButton(state) },
            title = { Text("DARBUOTOJAS") }, text = { EmployeeDialogContent(state) },
        )
    }
    // mismatch is the count of unscanned CSV items that get 0 on completing.
    state.confirmComplete?.let { mismatch ->
        AlertDialog(
            onDismissRequest = remember(state) { { state.confirmComplete = null } },
            confirmButton = { CompleteButton(state) },
            dismissButton = { TextButton(onClick = { state.confirmComplete = null }) { Text("Atšaukti") } },
            title = { Text("Užbaigti vietą?") }, text = { UnprocessedCsvCountText(mismatch) },
        )
    }
    when {
        // Only one branch; the value is read again with !! after the null test.
        state.confirmGeneral != null -> {
            // The count shown is of items without a CSV location that are still unscanned.
            val uncountedCount = state.confirmGeneral!!
            AlertDialog(
                onDismissRequest = { state.confirmGeneral = null },
                title = { Text("⚠️ Užbaigti visą skaičiavimą?") },
                text = {
                    Text("Prekių be CSV vietos nenuskenuota: $uncountedCount. Patvirtinus joms bus užfiksuotas 0. Vietų turinčios prekės nekeičiamos.")
                },
                confirmButton = {
                    Button(
                        onClick = {
                            state.requestGeneralFinish(true)
                        }
                    ) { Text("Paskirstyti ir perkrauti") }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            state.confirmGeneral = null
                        }
                    ) { Text("Atšaukti") }
                }
            )
        }
    }

    // The correction dialog for a row already counted at this location.
    if (state.correcting != null) {
        // The row was checked for null above and is read again with !!.
        val row = state.correcting!!
        AlertDialog(
            onDismissRequest = { state.correcting = null },
            title = { Text("✏️ Pataisyti vietos skaičių") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(row.itemNo, fontWeight = FontWeight.Bold)
                    // Found-elsewhere rows warn how much is already assigned to moves.
                    if (row.foundElsewhere && row.allocatedOut > 0L)
                        Text("Paskirta perkėlimui: ${rackviaFormatQuantity(row.allocatedOut)}", color = INV_AMBER)
                    // The raw text is kept until submitCorrection reads it; the label allows 0.
                    OutlinedTextField(
                        value = state.correctionInput,
                        onValueChange = {
                            state.correctionInput = it
                        },
                        label = { Text("Naujas likutis, gali būti 0") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Spacer(Modifier.width(4.dp))
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        state.submitCorrection()
                    }
                ) { Text("Patvirtinti au") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        state.correcting = null
                    }
                ) { Text("Atšaukti") }
            }
        )
    }
    // The remaining dialogs, drawn after the ones above and so on top of them.
    InventoryAlertDialogs(state)
}

// Contents and button handlers of the inventory counting dialogs:
// confirm-leave, reopen and choose-item.

private fun confirmLeaveStay(state: RackviaInventoryUiState) = state.stayAtLocation()

/**
 * Example: previous A-01 with 3 remaining says 3 items are left and will be set to 0.
 */
@Composable
private fun confirmLeaveMessage(leave: InvLocationOutcome.ConfirmLeave) =
    Text(
        "Vietoje ${leave.previous} liko nenuskenuotų CSV prekių: " +
            "${leave.remaining}. Perėjus vieta bus užbaigta, o jų kiekis bus 0."
    )

/**
 * Submitting with true goes on to the new location even though items remain.
 */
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

/**
 * Both flags are set, which confirms the leave and the reopen of the completed location.
 */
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
        // One button per matching item number.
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

private fun dismissChoice(state: RackviaInventoryUiState) = state.cancelChoice()

// Choose-position and found-elsewhere dialog contents.

@Composable
private fun choosePositionText(outcome: InvScanOutcome.ChoosePosition, state: RackviaInventoryUiState) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The prompt names the item, followed by its options.
        Text(rackviaInvChoosePositionText(outcome.itemNo))
        // Each option picks a position by its id.
        outcome.options.forEach { option ->
            OutlinedButton(
                onClick = { state.choosePositionId(option.positionId) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(rackviaInvPositionOptionText(option)) }
        }
    }
}

@Composable
private fun confirmFoundText(target: InvCountTarget) {
    // The first line is shown as the title, so it is skipped here.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Every line after the first.
        rackviaInvFoundElsewhereLines(target).drop(1).forEach { Text(it) }
    }
}

// Body of the barcode conflict dialog: lets the user pick which item number the barcode belongs to.
internal fun conflictDialogContent(state: RackviaInventoryUiState, conflict: InvScanOutcome.MapConflict): @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The barcode is bold at the top, followed by the conflict's lines without their first.
        Text("Barkodas: ${conflict.barcode}", fontWeight = FontWeight.Bold)
        // The first line is dropped here.
        rackviaInvMapConflictLines(conflict).drop(1).forEach { Text(it) }
        Text("Pasirinkite teisingą prekės numerį.", fontWeight = FontWeight.Bold)
        // One button per CSV item; choosing maps the barcode to that item.
        conflict.csvItems.forEach { item ->
            OutlinedButton(
                onClick = { state.chooseMappingItem(conflict.barcode, item) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) { Text("$item – CSV") }
        }
        // When the mapped item already matches a CSV item by rackviaInvItemKey, no extra button is
        // added. Example: CSV items A and B with mapped item C give three buttons.
        if (conflict.csvItems.any { rackviaInvItemKey(it) == rackviaInvItemKey(conflict.mappedItemNo) }) {
            // Mapped item is already represented by one of the CSV buttons.
        } else {
            // The current mapping is offered as its own choice.
            OutlinedButton(
                onClick = { state.chooseMappingItem(conflict.barcode, conflict.mappedItemNo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) { Text("${conflict.mappedItemNo} – BarcodeMap") }
        }
        // Starts linking to another item from the conflict.
        TextButton(
            onClick = { state.startLinkFromConflict() },
            enabled = state.canContinue,
        ) { Text("Susieti su nauja prekės formos peržiūra…") }
        // The dialog error is shown in red.
        if (state.dialogError.isNotBlank()) {
            Text(state.dialogError, color = INV_RED)
        }
    }
}

/**
 * Factory that returns the cancel button used in the conflict dialog.
 */
internal fun dismissConflictButton(state: RackviaInventoryUiState): @Composable () -> Unit = {
    TextButton(onClick = { state.dismissConflict() }) { Text("Atšaukti") }
}

// Move confirmation dialog; the destination scan field is only shown when a scan is required.
@Composable
private fun RackviaInvMoveConfirmDialog(state: RackviaInventoryUiState, task: InvTransferTask) {
    // Only a completed destination needs a scan before the move is confirmed.
    val scanDestination = task.destinationState == InvLocationState.UZBAIGTA
    AlertDialog(
        onDismissRequest = { state.cancelMoveConfirm() },
        confirmButton = {
            if (scanDestination) {
                // The confirm button exists only when a scan is needed; for other destinations
                // only going back is offered.
                Button(onClick = { state.submitMoveConfirm() }) {
                    Text("Patvirtinti")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { state.cancelMoveConfirm() }) {
                Text("Grįžti")
            }
        },
        title = { Text("Perkelimo patvirtinimas") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Prekė: ${task.itemNo}", fontWeight = FontWeight.Bold)
                Text("FAKTINĖ VIETA: ${task.fromLocation}")
                Text("CSV VIETA: ${task.toLocation}")
                Text(
                    "Perkelti: ${rackviaFormatQuantity(task.qty)}",
                    fontWeight = FontWeight.Bold,
                )
                // The note is muted for a completed destination and red otherwise.
                Text(
                    rackviaInvMoveDestinationNote(task),
                    color = if (scanDestination) INV_MUTED else INV_RED,
                )
                // The destination scan field, plus a camera button when the host gives a callback.
                if (scanDestination) {
                    Text("Nuskenuokite paskirties vietos barkodą")
                    OutlinedTextField(
                        value = state.moveScanInput,
                        onValueChange = { state.moveScanInput = it },
                        label = { Text("Vieta") },
                        keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { state.submitMoveConfirm() }),
                        singleLine = true,
                    )
                    InvCameraButton(state = state)
                }
            }
        },
    )
}

// ── Dialogs ──────────────────────────────────────────────────────────────────

private fun setAllocationInput(
    state: RackviaInventoryUiState,
    destination: InvDestination,
    value: String,
) {
    // Inputs are keyed by positionId; raw text is stored and parsed later.
    state.allocationInputs[destination.positionId] = value
}

@Composable
private fun AllocationButtons(excess: List<*>?, state: RackviaInventoryUiState, view: InvAllocationView) {
    // A non-null excess list switches the button to confirming the excess.
    if (excess != null) {
        Button(onClick = { state.submitAllocation(excessConfirmed = true) }) {
            Text("Nukelti perteklių")
        }
    } else {
        // Disabled when there are no destinations to allocate to.
        Button(onClick = { state.submitAllocation() }, enabled = view.destinations.isNotEmpty()) {
            Text("Patvirtinti")
        }
    }
}

@Composable
private fun CancelAllocationButton(excess: List<*>?, state: RackviaInventoryUiState) {
    // Going back from the excess step cancels only the excess; otherwise it cancels the
    // allocation.
    TextButton(onClick = { if (excess != null) state.cancelAllocationExcess() else state.cancelAllocation() }) {
        Text("Grįžti")
    }
}

@Composable
private fun AmbiguityLines(ambiguity: InvAmbiguity) {
    // Drops the first line of the ambiguity lines.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Every line but the first.
        rackviaInvAmbiguityLines(
            ambiguity.itemNo, ambiguity.from, ambiguity.destination, ambiguity.qty,
        ).drop(1).forEach { Text(it) }
    }
}

@Composable
private fun ReconcileButton(state: RackviaInventoryUiState) {
    // Reconciling needs an allowed state.
    Button(onClick = { state.startReconcile() }, enabled = state.canContinue) {
        Text("SUDERINTI PERKĖLIMĄ")
    }
}

@Composable
private fun CancelAmbiguityButton(state: RackviaInventoryUiState) {
    TextButton(
        onClick = { state.cancelAmbiguity() },
    ) { Text("Atšaukti") }
}

@Composable
private fun MoveBlockLines(block: RackviaInventoryStore.MoveBlock) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Every line but the first.
        rackviaInvMoveBlockLines(block).drop(1).forEach { Text(it) }
    }
}

@Composable
private fun DismissMoveBlockedButton(state: RackviaInventoryUiState) {
    // Just closes the blocked-move dialog.
    Button(onClick = { state.dismissMoveBlocked() }) {
        Text("Gerai")
    }
}

@Composable
private fun OpenTransfersButton(state: RackviaInventoryUiState) {
    // Opens the transfer list from the block; disabled when continuing is blocked.
    TextButton(
        onClick = { state.openTransfersFromBlock() },
        enabled = state.canContinue,
    ) { Text("ATIDARYTI PERKĖLIMUS") }
}

@Composable
private fun RecountTitle(list: List<String>) {
    // first throws on an empty list, so at least one line is needed.
    Text(list.first(), fontWeight = FontWeight.Bold)
}

@Composable
private fun recountDialogColumn(
    lines: List<String>,
    r: RackviaInventoryStore.RecountState,
    vm: RackviaInventoryUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // The first and last lines are handled separately; the last one is emphasized.
        lines.drop(1).dropLast(1).forEach { Text(it) }
        Text(lines.last(), fontWeight = FontWeight.Bold)

        // A part assigned elsewhere at this location blocks the submit button below.
        if (r.otherHere > 0) {
            Text(
                "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai",
                color = INV_RED,
            )
        }

        Text(
            "Įveskite VISŲ šiuo metu šioje vietoje esančių vienetų kiekį, įskaitant anksčiau perkeltus.",
            color = INV_AMBER,
        )

        OutlinedTextField(
            value = vm.recountInput,
            onValueChange = { vm.recountInput = it },
            label = { Text("Kiekis") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),

            keyboardActions = KeyboardActions(onDone = { vm.submitRecount() }),
            singleLine = true,
        )

        // Only an error message is shown inside the dialog.
        if (vm.messageIsError && vm.message.isNotBlank()) {
            Text(vm.message, color = INV_RED)
        }
    }
}

@Composable
private fun recountSubmitButton(vm: RackviaInventoryUiState, r: RackviaInventoryStore.RecountState) {
    // Submit is disabled while another position holds part of the quantity here.
    Button(
        onClick = { vm.submitRecount() },
        enabled = r.otherHere == 0L,
    ) { Text("PATVIRTINTI KIEKI", fontWeight = FontWeight.Bold) }
}

@Composable
private fun cancelRecountButton(vm: RackviaInventoryUiState) {
    TextButton(onClick = { vm.cancelRecount() }) {
        Text("Atšaukti", fontWeight = FontWeight.Bold)
    }
}

/**
 * Cancel path for the unassign dialog.
 */
private fun cancelUnassign(vm: RackviaInventoryUiState) {
    vm.cancelUnassign()
}

@Composable
private fun unassignTaskColumn(task: InvTransferTask) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Prekė: ${task.itemNo}")
        Text("CSV VIETA: ${task.toLocation}")
        Text("Perkelti: ${rackviaFormatQuantity(task.qty)}")
        // The counted quantity stays the same; only the assignment is undone.
        Text("Kiekis grįš į nepaskirstytą (LAUKIA PASKIRTIES VIETOS). Suskaičiuotas kiekis nesikeis.")
    }
}

/**
 * Confirms completion with true.
 */
@Composable
private fun CompleteButton(s: RackviaInventoryUiState) { Button(onClick = { s.requestComplete(true) }) { Text("UŽBAIGTI") } }
@Composable private fun UnprocessedCsvCountText(count: Int) { Text("Nenuskenuotų CSV prekių: $count. Užbaigus joms bus užfiksuotas 0.") }
@Composable private fun CloseEmployeeButton(s: RackviaInventoryUiState) { TextButton(onClick = { s.employeeDialog = false }) { Text("UŽDARYTI") } }
/**
 * Selects the typed name.
 */
@Composable private fun SelectEmployeeButton(s: RackviaInventoryUiState) { Button(onClick = { s.selectEmployee(s.employeeNameInput) }) { Text("PASIRINKTI") } }
@Composable private fun EmployeeDialogContent(s: RackviaInventoryUiState) {
    Column(Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState())) {
        Text("Dabartinis darbuotojas: ${s.employeeName ?: "nepasirinktas"}")
        Spacer(Modifier.height(10.dp))
        // Each choice selects at once.
        RackviaEmployeeChoices(s.employeeNames, s.employeeNameInput) { s.selectEmployee(it) }
        OutlinedTextField(
            value = s.employeeNameInput,
            onValueChange = { s.employeeNameInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Darbuotojas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            singleLine = true
        )
        // Errors are shown inside the dialog.
        if (s.messageIsError && s.message.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(s.message, color = INV_RED) }
    }
}
@Composable
private fun CancelUnassignButton(s: RackviaInventoryUiState) { TextButton(onClick = { s.cancelUnassign() }) { Text("ATŠAUKTI") } }
/**
 * Records 0.
 */
@Composable private fun UnassignButton(s: RackviaInventoryUiState) { Button(onClick = { s.confirmUnassign() }) { Text("UŽFIKSUOTI 0") } }

@Composable
private fun InventoryReconcileDialog(state: RackviaInventoryUiState, plan: InvReconcilePlan) {
    // The plan's state holds the item, location and pending batches.
    val reconciling = plan.state
    // The step decides the title, body and buttons.
    val step = state.reconcileStep
    AlertDialog(
        onDismissRequest = { state.cancelReconcile() },
        title = {
            Text(
                when (step) {
                    // CHOOSE and SUMMARY share a title.
                    InvReconcileStep.CHOOSE, InvReconcileStep.SUMMARY -> "SUDERINTI PERKĖLIMĄ"
                    InvReconcileStep.PHYSICAL -> "AR PREKĖS FIZIŠKAI PERKELTOS?"
                    InvReconcileStep.SCAN -> "NUSKENUOKITE PASKIRTIES VIETĄ"
                    InvReconcileStep.TOTAL -> "PERSKAIČIUOKITE VISĄ PREKĖS KIEKĮ"
                },
                fontWeight = FontWeight.Bold,
            )
        },
        text = { ReconcileDialogContent(reconciling, plan, step, state) },
        confirmButton = { reconcileStepButton(step, state) },
        dismissButton = { reconcileCancelButton(step, state) },
    )
}

/** Body of the reconcile dialog: item header, destination and the content of the current step. */
@Composable
private fun ReconcileDialogContent(
    reconcile: RackviaInventoryStore.ReconcileState,
    plan: InvReconcilePlan,
    step: InvReconcileStep,
    state: RackviaInventoryUiState
) {
    // The body scrolls up to 480 dp.
    Column(
        Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            "Prekė: ${reconcile.itemNo}",
            fontWeight = FontWeight.Bold
        )
        if (plan.barcode.isNotBlank()) {
            Text(plan.barcode, color = INV_MUTED, fontSize = 12.sp)
        }
        Text("Paskirties vieta: ${reconcile.location}")
        when (step) {
            // CHOOSE lists the figures, the pending batches to tick and the new parts.
            InvReconcileStep.CHOOSE -> {
                Text("Ankstesnė vietoje skaičiuota dalis: ${rackviaFormatQuantity(reconcile.counted)}")
                Text("JAU PATVIRTINTI PERKĖLIMAI: ${rackviaFormatQuantity(reconcile.confirmedIn)}")
                Text("Dabartinis faktinis kiekis: ${rackviaFormatQuantity(reconcile.currentTotal)}")
                // Each batch row toggles by moveId.
                reconcile.pending.forEach { batch ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { reconcileToggleBatch(state, batch) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A missing entry counts as unchecked.
                        Checkbox(
                            checked = state.reconcileSelected[batch.moveId] == true,
                            onCheckedChange = { checked -> reconcileToggleBatchChecked(state, batch, checked) }
                        )
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "${batch.fromLocation} → ${reconcile.location}:" +
                                    " ${rackviaFormatQuantity(batch.qty)}"
                            )
                            if (batch.ambiguous) {
                                Text(
                                    "DVIPRASMIŠKAS PERKĖLIMAS",
                                    color = INV_RED,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                // New parts are bold with an amber note that they are allocated on reconciling.
                plan.newParts.forEach { (fromLocation, qty) ->
                    Text(
                        "$fromLocation → ${reconcile.location}:" +
                            " ${rackviaFormatQuantity(qty)}",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Paskirstoma suderinant",
                        color = INV_AMBER,
                        fontSize = 12.sp
                    )
                }
            }
            InvReconcileStep.PHYSICAL -> {
                Text("Ar prekės jau fiziškai perkeltos į paskirties vietą?")
            }
            // The scan step has a text field and a camera button.
            InvReconcileStep.SCAN -> {
                OutlinedTextField(
                    value = state.reconcileScanInput,
                    onValueChange = { reconcileScanInputChanged(state, it) },
                    label = { Text("Brūkšninis kodas") },
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { reconcileScanSubmitted(state, this) }),
                    singleLine = true
                )
                InvCameraButton(state)
            }
            // The total step asks for the full actual quantity.
            InvReconcileStep.TOTAL -> {
                Text(
                    "Įskaičiuokite visas šiuo metu šioje vietoje fiziškai esančias prekes, taip pat" +
                        " perkeltas iš kitų vietų. Įveskite bendrą faktinį kiekį.",
                    color = INV_AMBER
                )
                OutlinedTextField(
                    value = state.reconcileTotalInput,
                    onValueChange = { reconcileTotalInputChanged(state, it) },
                    label = { Text("Faktinis kiekis") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { reconcileTotalSubmitted(state, this) }),
                    singleLine = true
                )
            }
            // The summary is left out when figures are null.
            InvReconcileStep.SUMMARY -> {
                state.reconcileFigures()?.let { figures ->
                    rackviaInvReconcileSummaryLines(figures).forEach { line ->
                        Text(line, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The error is shown under any step.
        if (state.reconcileError.isNotBlank()) {
            Text("SUDERINIMAS NEGALIMAS", color = INV_RED, fontWeight = FontWeight.Bold)
            Text(state.reconcileError, color = INV_RED)
        }
    }
}

/**
 * Both entry points toggle the same batch by moveId.
 */
fun reconcileToggleBatch(state: RackviaInventoryUiState, b: RackviaInventoryStore.PendingBatch) = state.toggleReconcileBatch(b.moveId)
fun reconcileToggleBatchChecked(state: RackviaInventoryUiState, b: RackviaInventoryStore.PendingBatch, checked: Boolean) = state.toggleReconcileBatch(b.moveId)
private fun reconcileScanInputChanged(state: RackviaInventoryUiState, v: String) { state.reconcileScanInput = v }
/**
 * Takes the keyboard scope so the onDone lambda can pass this.
 */
private fun reconcileScanSubmitted(state: RackviaInventoryUiState, @Suppress("UNUSED_PARAMETER") k: KeyboardActionScope) = state.reconcileSubmitScan()
private fun reconcileTotalInputChanged(state: RackviaInventoryUiState, v: String) { state.reconcileTotalInput = v }
private fun reconcileTotalSubmitted(state: RackviaInventoryUiState, @Suppress("UNUSED_PARAMETER") k: KeyboardActionScope) = state.reconcileSubmitTotal()

@Composable
private fun reconcileStepButton(step: InvReconcileStep, state: RackviaInventoryUiState) {
    when (step) {
        // Each step has its own forward action.
        InvReconcileStep.CHOOSE -> Button(onClick = { state.reconcileChooseNext() }) {
            Text("DARBĪBA ESOŠĀ")
        }
        InvReconcileStep.PHYSICAL -> Button(onClick = { state.reconcilePhysicalYes() }) { Text("JĀ") }
        InvReconcileStep.SCAN -> Button(onClick = { state.reconcileSubmitScan() }) { Text("TĀLĀK") }
        InvReconcileStep.TOTAL -> Button(onClick = { state.reconcileSubmitTotal() }) { Text("TĀLĀK") }
        // The summary needs canContinue to confirm.
        InvReconcileStep.SUMMARY -> Button(onClick = { state.reconcileConfirm() }, enabled = state.canContinue) {
            Text("IZSKAITĪT")
        }
    }
}

@Composable
private fun reconcileCancelButton(step: InvReconcileStep, state: RackviaInventoryUiState) {
    // Same cancel on every step; on PHYSICAL the label reads as a no.
    TextButton(onClick = { state.cancelReconcile() }) { Text(if (step == InvReconcileStep.PHYSICAL) "NE" else "ATŠAUKTI") }
}


/** Shows the excess lines without the first and the last one. */
@Composable private fun InvExcessText(excess: InvExcess) { Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { rackviaInvExcessLines(excess).drop(1).dropLast(1).forEach { Text(it) } } }

// Draws the inventory alert dialogs, one for each optional piece of state. Most dialog texts
// use a height-limited, vertically scrolling modifier.
@Composable
private fun InventoryAlertDialogs(state: RackviaInventoryUiState) {
    // One scroll state is shared by every dialog text here.
    val scroll = rememberScrollState()
    // The text height is limited to 460 dp and scrolls.
    val alertMod = Modifier.heightIn(max = 460.dp).verticalScroll(scroll)
    val unknownBarcode = state.unknownBarcode
    // An unknown barcode offers link or extra.
    if (unknownBarcode != null) {
        AlertDialog(onDismissRequest = { state.cancelUnknown() },
            confirmButton = {},
            dismissButton = { CancelUnknownButton(state) },
            title = {}, text = { BarcodeInfoContent(alertMod, unknownBarcode, state) })
    }
    // A flag opens the barcode tool.
    if (state.barcodeTool) {
        AlertDialog(onDismissRequest = { state.cancelBarcodeTool() },
            confirmButton = { SubmitBarcodeToolButton(state) },
            dismissButton = { CancelBarcodeToolButton(state) },
            title = {}, text = { BarcodeToolContent(state) })
    }
    val linkFor = state.linkFor
    // Linking a barcode to a searched item.
    if (linkFor != null) {
        AlertDialog(onDismissRequest = { state.cancelLink() },
            confirmButton = {},
            dismissButton = { CancelLinkButton(state) },
            title = {}, text = { linkText(alertMod, linkFor, state) })
    }
    val mappingPlan = state.mappingPlan
    // The mapping plan is shown before confirming.
    if (mappingPlan != null) {
        AlertDialog(onDismissRequest = { state.cancelMapping() },
            confirmButton = { ConfirmMappingButton(state) },
            dismissButton = { CancelMappingButton(state) },
            title = {}, text = { MappingPlanLines(alertMod, mappingPlan) })
    }
    val affected = state.affected
    // Lists counts affected by a mapping.
    if (affected != null) {
        AlertDialog(onDismissRequest = { state.closeAffected() },
            confirmButton = {},
            dismissButton = { CloseAffectedButton(state) },
            title = {}, text = { AffectedListContent(alertMod, affected, state) })
    }
    val correctionList = state.correctionList
    // The open corrections list.
    if (correctionList != null) {
        AlertDialog(onDismissRequest = { onCorrectionListDismiss(state) },
            confirmButton = {},
            dismissButton = { CloseCorrectionListButton(state) },
            title = {}, text = { CorrectionListContent(alertMod, correctionList, state) })
    }
    val correctionTarget = state.correctionTarget
    // Choosing a correction target.
    if (correctionTarget != null) {
        AlertDialog(onDismissRequest = { onCorrectionTargetDismiss(state) },
            confirmButton = {},
            dismissButton = { CancelCorrectionTargetButton(state) },
            title = {}, text = { correctionTargetText(alertMod, correctionTarget, state) })
    }
    // The extra-found form.
    if (state.extraForm) {
        AlertDialog(onDismissRequest = { onExtraFormDismiss(state) },
            confirmButton = { extraFormConfirm(state) },
            dismissButton = { extraFormDismissButton(state) },
            title = {}, text = { ExtraFormContent(alertMod, state) })
    }
    val extraConflict = state.extraConflict
    // An extra conflict with a force option.
    if (extraConflict != null) {
        AlertDialog(onDismissRequest = { state.cancelExtraConflict() },
            confirmButton = { extraConflictConfirm(state) },
            dismissButton = { extraConflictDismissButton(state) },
            title = {}, text = { extraConflictText(extraConflict, state) })
    }
}

@Composable
private fun BarcodeInfoContent(modifier: Modifier, info: InvBarcodeInfo, state: RackviaInventoryUiState) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Barkodas: ${info.barcode}", fontWeight = FontWeight.Bold)
        rackviaInvBarcodeSourceLines(info).forEach { Text(it, color = INV_MUTED) }
        Text("Barkodas nerastas inventorizacijos sąraše ir BarcodeMap. Kiekis neįrašytas.")
        // Link and extra both need canContinue.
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
        // Done submits the barcode tool.
        OutlinedTextField(
            value = state.barcodeToolInput,
            onValueChange = { state.barcodeToolInput = it },
            label = { Text("Barkodas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { state.submitBarcodeTool() }),
            singleLine = true
        )
        // Camera button when the host gives a callback.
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

// Links a scanned barcode to an item picked from the search results.
@Composable
private fun linkText(
    modifier: Modifier,
    info: InvBarcodeInfo,
    state: RackviaInventoryUiState,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Barkodas: ${info.barcode}", fontWeight = FontWeight.Bold)
        rackviaInvBarcodeSourceLines(info).forEach { Text(it, color = INV_MUTED) }
        // Done and Search both run the search.
        OutlinedTextField(
            state.linkQuery,
            onValueChange = { state.linkQuery = it },
            label = { Text("Prekės kodas arba pavadinimas") },
            keyboardOptions = RACKVIA_TEXT_KEYBOARD.copy(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onDone = { state.searchLinkItems() },
                onSearch = { state.searchLinkItems() },
            ),
            singleLine = true,
        )
        OutlinedButton(onClick = state::searchLinkItems) { Text("Ieškoti prekės") }
        // Each result maps the dialog's barcode.
        state.linkResults.forEach { option ->
            OutlinedButton(
                onClick = { state.chooseMappingItem(info.barcode, option.itemNo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canContinue,
            ) {
                OptionItemContent(option)
            }
        }
        InvDialogError(state)
    }
}

@Composable
private fun CancelLinkButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelLink() }) { Text("Atšaukti") }
}

@Composable
private fun RowScope.OptionItemContent(option: InvCsvItemOption) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(option.itemNo, fontWeight = FontWeight.Bold)
        // Blank locations read as not given.
        Text(
            "CSV vietos: " + option.csvLocations.joinToString(", ") { it.ifBlank { "CSV vieta nenurodyta" } },
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ConfirmMappingButton(state: RackviaInventoryUiState) {
    Button(onClick = { state.confirmMapping() }, enabled = state.canContinue) { Text("Priskirti barkodą") }
}

@Composable
private fun CancelMappingButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelMapping() }) {
        Text("Grįžti / anti barkodą")
    }
}

@Composable
private fun CloseAffectedButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.closeAffected() }) {
        Text("Gerai, patikrinau anksčiau suskaičiuotas prekes")
    }
}

@Composable
private fun MappingPlanLines(modifier: Modifier, plan: InvMappingPlan) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Exact string matches are emphasized.
        rackviaInvMappingPlanLines(plan).forEach { line ->
            // Warning lines about already counted items are shown bold in amber
            val emphasized = line == "REIKIA PATIKRINTI ANKSČIAU SUSKAIČIUOTAS PREKES" ||
                line == "PATIKRINKITE: anksčiau šiuo barkodu suskaičiuota (automatiškai nekeičiama)"
            Text(
                line,
                color = if (emphasized) INV_AMBER else Color(0xFF1C2533),
                fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

@Composable
private fun AffectedListContent(modifier: Modifier, list: List<RackviaInventoryStore.CorrectionRow>, state: RackviaInventoryUiState) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Each row is a correction card.
        list.forEach { row -> InvCorrectionCard(state, row) }
        Text("Šie kiekiai pažymėti REIKIA KOREKCIJOS. Bendras suskaičiuotas kiekis nesikeis.", color = INV_MUTED, fontSize = 12.sp)
    }
}

// Dismiss handler of the correction list dialog.
private fun onCorrectionListDismiss(state: RackviaInventoryUiState) {
    state.closeCorrectionList()
}

@Composable
private fun CorrectionListContent(modifier: Modifier, list: List<RackviaInventoryStore.CorrectionRow>, state: RackviaInventoryUiState) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // An empty list shows a note.
        if (list.isEmpty()) Text("Neišspręstų korekcijų nėra", color = INV_MUTED)
        list.forEach { row -> InvCorrectionCard(state, row) }
    }
}

@Composable
private fun CloseCorrectionListButton(state: RackviaInventoryUiState) {
    // The close lambda is remembered per state.
    TextButton(onClick = remember(state) { { state.closeCorrectionList() } }) { Text("Gerai") }
}

// Dismiss handler of the correction target dialog.
private fun onCorrectionTargetDismiss(state: RackviaInventoryUiState) {
    state.cancelCorrectionTarget()
}

// ===== CORRECTIONS dialog =====
fun onCorrectionTargetApply(state: RackviaInventoryUiState, target: InvCorrectionTarget) {
    // Applies by positionId.
    state.applyCorrectionTo(target.positionId)
}

@Composable
fun RowScope.CorrectionTargetLabel(view: InvCorrectionView, target: InvCorrectionTarget) {
    Text("${view.row.toItemNo} – ${target.label}")
}

fun onCorrectionRecountStart(state: RackviaInventoryUiState, target: InvCorrectionTarget) {
    state.startRecountCorrection(target)
}

fun onRecountFromInputChange(state: RackviaInventoryUiState, it: String) {
    state.recountFromInput = it
}

@Composable
fun RecountFromLabel(view: InvCorrectionView) {
    // Label of the from item.
    Text(view.row.fromItemNo)
}

fun onRecountToInputChange(state: RackviaInventoryUiState, it: String) {
    state.recountToInput = it
}

@Composable
fun RecountToLabel(view: InvCorrectionView, target: InvCorrectionTarget) {
    Text("${view.row.toItemNo} – ${target.label}")
}

fun KeyboardActionScope.onRecountDone(state: RackviaInventoryUiState) {
    state.submitRecountCorrection()
}

fun onRecountSubmit(state: RackviaInventoryUiState) {
    state.submitRecountCorrection()
}

fun onRecountCancel(state: RackviaInventoryUiState) {
    state.cancelRecountCorrection()
}

@Composable
fun CancelCorrectionTargetButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelCorrectionTarget() }) { Text("Atšaukti") }
}

fun onExtraFormDismiss(state: RackviaInventoryUiState) {
    state.cancelExtra()
}

// ===== EXTRA dialog =====
@Composable
fun ExtraFormContent(modifier: Modifier, state: RackviaInventoryUiState) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Raw item input.
        OutlinedTextField(state.extraItemInput, { state.extraItemInput = it }, label = { Text("Itemo nr. (optional)") }, singleLine = true, keyboardOptions = RACKVIA_TEXT_KEYBOARD)
        OutlinedTextField(state.extraBarcodeInput, { state.extraBarcodeInput = it }, label = { Text("Barkodas (20)") }, singleLine = true, keyboardOptions = RACKVIA_TEXT_KEYBOARD)
        // A missing location shows not chosen in red.
        val loc = state.view?.activeLocation ?: ""
        Text("Faktinė vieta: ${loc.ifBlank { "nepasirinkta" }}", color = if (loc.isBlank()) INV_RED else Color(0xFF1C2533), fontWeight = FontWeight.Bold)
        OutlinedTextField(
            state.extraQtyInput, { state.extraQtyInput = it },
            label = { Text("Kiekis (default 1)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { state.saveExtra() }),
        )
        InvDialogError(state)
        val extra = state.extraInCsv
        // Shown when an IN.csv match exists and a barcode is typed.
        if (extra != null && state.extraBarcodeInput.isNotBlank()) {
            OutlinedButton(onClick = { state.continueExtraWithInCsv(extra) }, enabled = state.canContinue, modifier = Modifier.fillMaxWidth()) {
                Text("Perkelti į IN.csv", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Body of the correction target dialog: one choice per target position, each with its problem
 * when it cannot be applied, and the recount of both items at the location once a recount is open.
 */
@Composable
private fun correctionTargetText(modifier: Modifier, view: InvCorrectionView, state: RackviaInventoryUiState) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rackviaInvCorrectionCardLines(view.row).forEach { Text(it, fontSize = 13.sp) }
        // A set recountFor switches to the recount inputs.
        val recountTarget = state.recountFor
        if (recountTarget == null) {
            // Each target can be applied or recounted.
            view.targets.forEach { target ->
                OutlinedButton(
                    onClick = { onCorrectionTargetApply(state, target) },
                    enabled = state.canContinue && target.problem == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { CorrectionTargetLabel(view, target) }
                // The problem text in red.
                target.problem?.let { Text(it, color = INV_RED, fontSize = 12.sp) }
                TextButton(
                    onClick = { onCorrectionRecountStart(state, target) },
                    enabled = state.canContinue && target.recountProblem == null,
                ) { Text("PERSKAIČIUOTI VIETOJE") }
                target.recountProblem?.let { Text(it, color = INV_RED, fontSize = 12.sp) }
            }
        } else {
            // Both items are recounted at the location.
            Text("Vietoje suskaičiuokite abiejų prekių vienetus ir įveskite faktinius kiekius.", color = INV_AMBER)
            OutlinedTextField(
                state.recountFromInput, { onRecountFromInputChange(state, it) },
                label = { RecountFromLabel(view) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                state.recountToInput, { onRecountToInputChange(state, it) },
                label = { RecountToLabel(view, recountTarget) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onRecountDone(state) }),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onRecountSubmit(state) },
                    enabled = state.canContinue,
                ) { Text("Patvirtinti") }
                TextButton(onClick = { onRecountCancel(state) }) { Text("Atšaukti") }
            }
        }
        // Dialog error.
        InvDialogError(state)
    }
}

// Buttons of the extra-found form and of its barcode conflict, and the conflict's text.

@Composable
private fun extraFormConfirm(state: RackviaInventoryUiState) {
    Button(
        onClick = { state.saveExtra() },
        enabled = state.canContinue,
    ) {
        Text("Pridėti")
    }
}

@Composable
private fun extraFormDismissButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelExtra() }) {
        Text("Atšaukti")
    }
}

@Composable
private fun extraConflictConfirm(state: RackviaInventoryUiState) {
    // Saving again with force = true overrides the conflict
    Button(
        onClick = { state.saveExtra(true) },
        enabled = state.canContinue,
    ) {
        Text("Perrašyti")
    }
}

@Composable
private fun extraConflictDismissButton(state: RackviaInventoryUiState) {
    TextButton(onClick = { state.cancelExtraConflict() }) {
        Text("Atšaukti")
    }
}

@Composable
private fun extraConflictText(message: String, state: RackviaInventoryUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(message)
        // The item input is shown trimmed.
        Text("Prekės Nr.: " + state.extraItemInput.trim())
    }
}

/** A count-correction card: the correction's lines, its reason when there is one, and buttons to
 *  start resolving the correction or to leave it. Both buttons are enabled only while the state
 *  allows continuing. */
@Composable
private fun InvCorrectionCard(state: RackviaInventoryUiState, row: RackviaInventoryStore.CorrectionRow) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF1F3F6), RoundedCornerShape(8.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        rackviaInvCorrectionCardLines(row).forEach { Text(it, fontSize = 13.sp) }
        // A reason is shown when it is not blank.
        if (row.reason.isNotBlank()) {
            Text(row.reason, color = INV_AMBER, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Starts resolving by correctionId.
            Button(
                onClick = { state.startCorrectionResolve(row.correctionId) },
                enabled = state.canContinue,
            ) { Text("Start count", fontSize = 13.sp) }
            // Leaves the correction by id.
            TextButton(
                onClick = { state.leaveCorrection(row.correctionId) },
                enabled = state.canContinue,
            ) { Text("Leave", color = INV_MUTED, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun InvDialogError(state: RackviaInventoryUiState) {
    // Red error when not blank.
    if (state.dialogError.isNotBlank()) {
        Text(
            text = state.dialogError,
            color = INV_RED,
        )
    }
}

// Shown only when the host provides a camera request callback
@Composable
private fun InvCameraButton(state: RackviaInventoryUiState) {
    // Without a callback nothing is drawn.
    val onCameraRequest = state.onCameraRequest ?: return
    // Requests ITEM wherever it is placed.
    OutlinedButton(
        onClick = { onCameraRequest(InvCameraTarget.ITEM) },
        enabled = state.canContinue,
    ) {
        Icon(Icons.Outlined.CameraAlt, contentDescription = null, modifier = Modifier.size(22.dp))
    }
}
