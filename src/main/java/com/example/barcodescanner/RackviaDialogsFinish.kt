/*
 * The dialogs that close a job and open the archive: the finish summary (FinishDialog), the
 * confirmation before a new job (StartNewConfirmDialog), the job history (HistoryDialog) and the
 * preview of one archived job (ArchivePreviewDialog). Each is a composable extension on
 * RackviaScreenState that draws only while its show flag is set.
 *
 * The fixed labels and section bands are the composable lambdas held in
 * ComposableSingletons.RackviaDialogsFinishKt (ComposableSingletons.kt). That object has the JVM
 * name the Compose compiler gives this file's own singletons, so every composable lambda written
 * here must capture something: a lambda that captures nothing would make the compiler emit a
 * second ComposableSingletons$RackviaDialogsFinishKt and the build fails with a duplicate class.
 * A new fixed label goes into that object and is passed from there.
 */
package com.example.barcodescanner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barcodescanner.ComposableSingletons.RackviaDialogsFinishKt as Held
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finished jobs shown on one history page. */
private const val HISTORY_PAGE_SIZE = 20

/**
 * The finish summary: the job's issues by section (short, over, no location, changed location,
 * not put away, put away over, extra found), in route order, each row with its edit action. The
 * summary is built off the UI thread each time the dialog opens. Finishing exports the TSV and
 * archives the job (finishAndCloseSession); going back leaves the job open.
 */
@Composable
internal fun RackviaScreenState.FinishDialog() {
    val state = this
    if (!showFinishDialog) return
    val summary by produceState<RackviaFinishSummary?>(null) {
        // The inputs are read on the UI thread; only the counting runs on the worker.
        val recordCount = dbRecordCount
        val memory = products.toList()
        val mode = workMode
        value = withContext(Dispatchers.IO) {
            prepareFinishSummary(this, state, recordCount, memory, mode, maxFinishDisplayRows)
        }
    }
    // A tapped metric narrows the list to its section; blank shows every section.
    var filter by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { returnFromFinishSummary(false) },
        title = if (summary == null) Held.finishTitleWhilePreparing else Held.finishTitle,
        text = {
            val s = summary
            if (s == null) {
                Held.finishPreparingText()
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Galima grįžti skenuoti; darbas dar NEUŽBAIGTAS.", fontSize = 13.sp)
                    LazyColumn(modifier = Modifier.heightIn(max = 460.dp)) {
                        item { FinishMetrics(s) { filter = it } }
                        if (filter.isNotEmpty()) {
                            item {
                                TextButton(onClick = { filter = "" }, content = Held.finishShowAllLabel)
                            }
                        }
                        fun shown(label: String) = filter.isEmpty() || filter == label
                        if (shown("Trūksta")) {
                            finishProductSection(state, Held.finishMissingHeader, Held.finishMissingEditLabel, s.missingProducts, ::FinishEditMissingOrNotPutAwayProductAction)
                        }
                        if (shown("Perteklius")) {
                            finishProductSection(state, Held.finishExtraHeader, Held.finishExtraEditLabel, s.extraProducts, ::FinishEditExtraProductAction)
                        }
                        if (shown("Vieta nenurodyta")) {
                            finishProductSection(state, Held.finishNoLocationHeader, Held.finishNoLocationEditLabel, s.noLocationProducts, ::FinishEditNoLocationProductAction)
                        }
                        if (shown("Zona pakeista")) {
                            finishProductSection(state, Held.finishChangedLocationHeader, Held.finishChangedLocationEditLabel, s.changedLocationProducts, ::FinishEditChangedLocationProductAction)
                        }
                        if (shown("Nepadėta") && s.notPutAwayProducts.isNotEmpty()) {
                            item(content = Held.finishNotPutAwayHeader)
                            items(s.notPutAwayProducts.size) { index ->
                                RackviaDialogsFinishItemContent(s.notPutAwayProducts, state).invoke(this, index)
                            }
                        }
                        if (shown("Per daug padėta")) {
                            finishProductSection(state, Held.finishTooMuchPutAwayHeader, Held.finishTooMuchPutAwayEditLabel, s.tooMuchPutAwayProducts, ::FinishEditTooMuchPutAwayProductAction)
                        }
                        if (shown("Papildomai rasta") && extraFound.isNotEmpty()) {
                            val extras = extraFound.toList()
                            item(content = Held.finishExtraFoundHeader)
                            items(extras.size) { index ->
                                val row = extras[index]
                                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Text(row.prekesNr, fontWeight = FontWeight.Bold)
                                    Text(
                                        listOf(
                                            if (row.vieta.isBlank()) null else row.vieta,
                                            "Rasta " + rackviaFormatQuantity(row.kiekis)
                                        ).filterNotNull().joinToString(" \u00b7 ")
                                    )
                                    TextButton(
                                        onClick = remember(state, row) { FinishExtraEditAction(state, row) },
                                        content = Held.finishExtraFoundEditLabel,
                                    )
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { finishAndCloseSession(startNewAfterSave) },
                enabled = summary != null && !isBusy,
                content = Held.finishAndSaveLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { returnFromFinishSummary(true) },
                enabled = !isBusy,
                content = Held.finishContinueScanningLabel,
            )
        }
    )
}

/**
 * The counts of the summary, two to a row; tapping one shows only its section. Totals come from
 * the database diagnostics when the job is there, otherwise from the collected lists. The putaway
 * counts are shown only in DĖLIOJIMAS, the no-location count only when the job has locations.
 */
@Composable
private fun RackviaScreenState.FinishMetrics(s: RackviaFinishSummary, onPick: (String) -> Unit) {
    val d = s.diagnostics
    val metrics = buildList {
        add(Triple("Trūksta", d?.missingCount ?: s.missingProducts.size, Color(0xFFFCE8E8)))
        add(Triple("Perteklius", d?.extraCount ?: s.extraProducts.size, Color(0xFFFFF0DC)))
        if (s.jobHasLocations) add(Triple("Vieta nenurodyta", s.noLocationTotal, Color(0xFFEBF0F6)))
        add(Triple("Zona pakeista", s.changedLocationTotal, Color(0xFFF1E9F9)))
        if (workMode == "DĖLIOJIMAS") {
            add(Triple("Nepadėta", d?.putawayMissingCount ?: s.notPutAwayProducts.size, Color(0xFFFCE8E8)))
            add(Triple("Per daug padėta", d?.putawayExtraCount ?: s.tooMuchPutAwayProducts.size, Color(0xFFFFF0DC)))
        }
        add(Triple("Papildomai rasta", extraFound.size, Color(0xFFFDEEDF)))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Neatitikimų sąrašai surikiuoti pagal sandėlio maršrutą.", fontSize = 13.sp)
        if (s.uniqueMismatchTotal == 0 && extraFound.isEmpty()) {
            Text("Viskas sutampa. Neatitikimų nėra.", fontWeight = FontWeight.Bold)
        } else {
            Text("Vienai prekei gali būti keli neatitikimai. Paspauskite rodiklį, kad filtruotumėte sąrašą.", fontSize = 13.sp)
        }
        metrics.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { (label, count, color) ->
                    RackviaSummaryMetric(label, count, color, Modifier.weight(1f).clickable { onPick(label) })
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * One product section of the summary: its band, then a row per product with an edit button whose
 * action ([edit]) gets the row's index in the in-memory list.
 */
private fun LazyListScope.finishProductSection(
    state: RackviaScreenState,
    header: @Composable LazyItemScope.() -> Unit,
    editLabel: @Composable RowScope.() -> Unit,
    rows: List<Product>,
    edit: (RackviaScreenState, Int) -> () -> Unit,
) {
    if (rows.isEmpty()) return
    item(content = header)
    items(rows.size) { index ->
        val p = rows[index]
        val localIdx = state.findLocalIndex(p)
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(p.prekesNr, fontWeight = FontWeight.Bold)
            Text(
                p.vieta + " \u00b7 Gauta " + rackviaFormatQuantity(p.gauta) +
                    " \u00b7 Suskai\u010diuota " + rackviaFormatQuantity(p.suskaiciuota) +
                    " \u00b7 Pad\u0117ta " + rackviaFormatQuantity(p.padeta)
            )
            TextButton(onClick = remember(state, localIdx) { edit(state, localIdx) }, content = editLabel)
        }
        HorizontalDivider()
    }
}

/**
 * Asked before a new job while one is open: the open job is saved and closed first. With no
 * results folder yet, the folder is picked first and the summary then opens by itself
 * (onOutputFolderPicked); otherwise the summary opens now. Either way startNewAfterSave makes the
 * finish go on to the import screen.
 */
@Composable
internal fun RackviaScreenState.StartNewConfirmDialog() {
    if (!showStartNewConfirmDialog) return
    AlertDialog(
        onDismissRequest = { showStartNewConfirmDialog = false },
        title = Held.startNewTitle,
        text = Held.startNewText,
        confirmButton = {
            if (outputFolderUri.isNullOrBlank()) {
                Button(
                    onClick = {
                        startNewAfterSave = true
                        outputFolderPicker.launch(null)
                    },
                    enabled = !isBusy,
                    content = Held.startNewPickFolderLabel,
                )
            } else {
                Button(
                    onClick = {
                        startNewAfterSave = true
                        finishExportError = ""
                        showStartNewConfirmDialog = false
                        showFinishDialog = true
                    },
                    enabled = !isBusy,
                    content = Held.startNewSaveCurrentLabel,
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    startNewAfterSave = false
                    showStartNewConfirmDialog = false
                },
                content = Held.startNewCancelLabel,
            )
        }
    )
}

/**
 * The archived jobs, newest first and grouped by the day they were finished, searched by item
 * number or by employee, file, mode or day text, a page at a time. A job opens in the archive
 * preview (an inventory in its own results screen); closing the preview comes back here.
 */
@Composable
internal fun RackviaScreenState.HistoryDialog() {
    if (!showHistoryDialog) return
    val search = historySearch
    val page = historyPage
    // One row more than a page tells whether a next page exists.
    val found by produceState<List<RackviaArchivedSession>?>(null, search, page) {
        value = withContext(Dispatchers.IO) {
            archiveStore.sessionsPage(search, page * HISTORY_PAGE_SIZE, HISTORY_PAGE_SIZE + 1)
        }
    }
    val sessions = found.orEmpty().take(HISTORY_PAGE_SIZE)
    val hasMore = found.orEmpty().size > HISTORY_PAGE_SIZE
    AlertDialog(
        onDismissRequest = { showHistoryDialog = false },
        title = Held.historyTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = search,
                    onValueChange = {
                        historySearch = it.take(RACKVIA_ARCHIVE_SEARCH_MAX)
                        historyPage = 0
                    },
                    label = Held.historySearchLabel,
                    placeholder = Held.historySearchPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    val dayFormat = rackviaArchiveDayFormat()
                    sessions.groupBy { rackviaArchiveDay(it.finishedAt, dayFormat) }.forEach { (day, daySessions) ->
                        item {
                            Text(day, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
                        }
                        items(daySessions.size) { index ->
                            val session = daySessions[index]
                            Column(
                                Modifier.fillMaxWidth().clickable(enabled = !isBusy) { openArchivedSession(session) }
                                    .padding(vertical = 6.dp)
                            ) {
                                Text(session.employee + " \u00b7 " + session.mode, fontWeight = FontWeight.Bold)
                                Text(session.sourceFile, color = Color(0xFF647488), fontSize = 12.sp)
                                Text(session.exportName, color = Color(0xFF647488), fontSize = 12.sp)
                            }
                            HorizontalDivider()
                        }
                    }
                    if (found != null && !hasMore) item(content = Held.historyNoMoreText)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(
                        onClick = { historyPage = page - 1 },
                        enabled = page > 0,
                        content = Held.historyPreviousLabel,
                    )
                    TextButton(
                        onClick = { historyPage = page + 1 },
                        enabled = hasMore,
                        content = Held.historyNextLabel,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { showHistoryDialog = false }, content = Held.historyCloseLabel)
        }
    )
}

/** Opens an archived job from the history: an inventory in its results screen, any other job in the preview. */
private fun RackviaScreenState.openArchivedSession(session: RackviaArchivedSession) {
    showHistoryDialog = false
    if (session.mode == RACKVIA_INV_ARCHIVE_MODE) {
        inventoryHost.openArchive(session.id)
        return
    }
    archivePreviewSessionId = session.id
    archivePreviewPage = 0
    archivePreviewFromHistory = true
    archiveReexportInfo = ""
    showArchivePreview = true
}

/**
 * The rows of one archived job, a page at a time, with its mismatches as the export reports them,
 * and the re-export of its TSV (a _restored file in the results folder).
 */
@Composable
internal fun RackviaScreenState.ArchivePreviewDialog() {
    val state = this
    if (!showArchivePreview) return
    val sessionId = archivePreviewSessionId ?: return
    val page = archivePreviewPage
    val archived = remember(sessionId) { runCatching { archiveStore.readSession(sessionId) }.getOrNull() }
    val hasLocations = remember(sessionId) { archiveStore.hasAnyLocation(sessionId) }
    val csvHadLocations = remember(sessionId) { archiveStore.hasAnyOriginalLocation(sessionId) }
    val rows = remember(sessionId, page) {
        archiveStore.productsPage(sessionId, page * maxFinishDisplayRows, maxFinishDisplayRows)
    }
    val close: () -> Unit = {
        showArchivePreview = false
        if (archivePreviewFromHistory) showHistoryDialog = true
    }
    AlertDialog(
        onDismissRequest = close,
        title = Held.archivePreviewTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (archived != null) {
                    Text(archived.employee + " \u00b7 " + archived.mode, fontWeight = FontWeight.Bold)
                    Text(archived.exportName, color = Color(0xFF647488), fontSize = 12.sp)
                }
                if (archiveReexportInfo.isNotBlank()) {
                    Text(archiveReexportInfo, color = Color(0xFF2364C8))
                }
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    items(rows.size) { index ->
                        ArchivePreviewItem(rows, csvHadLocations, state, archived, hasLocations).invoke(this, index)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(
                        onClick = { archivePreviewPage = page - 1 },
                        enabled = page > 0,
                        content = Held.archivePreviewPreviousLabel,
                    )
                    TextButton(
                        onClick = { archivePreviewPage = page + 1 },
                        enabled = (page + 1) * maxFinishDisplayRows < (archived?.productCount ?: 0),
                        content = Held.archivePreviewNextLabel,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { reexportArchivedSession(sessionId) },
                enabled = !isBusy && archived != null,
                content = Held.archivePreviewReexportLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = close, content = Held.archivePreviewCloseLabel)
        }
    )
}
