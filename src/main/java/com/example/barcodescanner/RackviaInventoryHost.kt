/*
 * Runs the inventory mode of a screen through Compose-observable fields. These fields record which
 * host screen is showing (counting, results, import or finish), the camera overlay, a busy
 * indicator and a status message. Public actions read the active job from a store built on the
 * local writable database. Slow work runs on a plain thread through background(), and background
 * code changes observable fields only by posting to s.uiHandler. Import runs chooseImportFile,
 * then updateImport, then startInventory, with two confirmation dialogs that re-enter
 * startInventory. Finishing runs openFinish, then finish, which writes a final TSV, archives it
 * and completes the job; a job left in finishing state reopens on the finish screen.
 */
package com.example.barcodescanner

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Atskira inventorizacijos režimo kontrolė Rackvia ekrano būsenoje. */
class RackviaInventoryHost(private val s: RackviaScreenState) {
    /**
     * A null screen means inventory mode is closed; close() sets it back to null.
     */
    var screen by mutableStateOf<InvHostScreen?>(null)
    var ui by mutableStateOf<RackviaInventoryUiState?>(null)
    var busy by mutableStateOf(false)
    var busyText by mutableStateOf("")
    var message by mutableStateOf("")
    var messageError by mutableStateOf(false)
    /**
     * Bumped after every background job and on close(), so observers re-read data that is not
     * itself state, such as activeJob().
     */
    var version by mutableStateOf(0)

    var cameraTarget by mutableStateOf<InvCameraTarget?>(null)
    var cameraError by mutableStateOf("")
    var cameraRetryKey by mutableStateOf(0)

    var results by mutableStateOf<InvExportData?>(null)
    var resultsRows by mutableStateOf<List<InvResultRow>>(emptyList())
    var resultsCounts by mutableStateOf<InvResultCounts?>(null)
    var resultsArchive by mutableStateOf<RackviaArchivedSession?>(null)
    var resultsFilter by mutableStateOf(InvResultFilter.ALL)
    var resultsSearch by mutableStateOf("")

    var importFiles by mutableStateOf<List<RackviaImportFile>>(emptyList())
    var importLoading by mutableStateOf(false)
    var importError by mutableStateOf("")
    var importFile by mutableStateOf<RackviaImportFile?>(null)
    var importColumns by mutableStateOf<List<String>>(emptyList())
    var importHasHeader by mutableStateOf(true)
    var importMapping by mutableStateOf<InvColumnMapping?>(null)
    var importReview by mutableStateOf<InvImportReview?>(null)
    var importBlocking by mutableStateOf<String?>(null)
    var importMappingField by mutableStateOf<String?>(null)
    var importSkipDialog by mutableStateOf(false)
    var importResultsDialog by mutableStateOf(false)
    /**
     * Kept outside Compose state so that updateImport can review the same parsed rows again
     * without reading the file a second time. It is cleared wherever the review is dropped.
     */
    private var importCsv: InvCsvFile? = null
    /**
     * Both confirmation flags are reset whenever a new review is built, so a changed mapping or
     * file must be confirmed again before startInventory goes ahead.
     */
    private var importSkipConfirmed = false
    private var importResultsConfirmed = false

    var finishPreview by mutableStateOf<InvExportData?>(null)
    var finishActions by mutableStateOf<InvOpenActions?>(null)
    /**
     * This acknowledgement and finishCompleteActive are user ticks that finishAllowed requires
     * before finishing.
     */
    var finishUnderstood by mutableStateOf(false)
    var finishCompleteActive by mutableStateOf(false)
    var finishActiveLocation by mutableStateOf("")
    var finishDone by mutableStateOf<InvJobInfo?>(null)
    var finishError by mutableStateOf("")

    /**
     * Passed into the counting UI state, which can then play success and error feedback without
     * knowing the context.
     */
    private val feedback = object : InvFeedback {
        override fun ok() {
            playSuccessFeedback(s.context)
        }

        override fun error() {
            playErrorFeedback(s.context)
        }
    }

    /**
     * The lambda hands over the database, and every store() call wraps it in a new store instance.
     */
    private fun sql(): AndroidInvSql =
        AndroidInvSql { s.localDb.writableDatabase }

    fun store(): RackviaInventoryStore = RackviaInventoryStore(sql())

    /**
     * Any language value other than "en", including null, selects LT.
     */
    private fun lang(): InvTsvLang =
        if (s.appLanguage == "en") InvTsvLang.EN else InvTsvLang.LT

    private fun info(text: String) {
        message = text
        messageError = false
    }

    /**
     * The sound is wrapped in runCatching so that a feedback failure cannot stop the error message
     * from being set.
     */
    private fun fail(text: String) {
        message = text
        messageError = true
        runCatching { playErrorFeedback(s.context) }
    }

    /**
     * If a job is already running, the call returns without doing anything, so a second action is
     * dropped rather than queued. Busy is set on the calling thread before the thread starts. An
     * exception from work becomes a fail() message. Whatever happens, the finally block posts the
     * clearing of busy and a bump of version.
     */
    private fun background(text: String, work: () -> Unit) {
        if (busy) return
        busy = true
        busyText = text
        Thread {
            try {
                work()
            } catch (error: Exception) {
                s.uiHandler.post {
                    fail(error.message ?: error::class.java.simpleName)
                }
            } finally {
                s.uiHandler.post {
                    busy = false
                    busyText = ""
                    version += 1
                }
            }
        }.start()
    }

    /**
     * Returns null both when there is no job and when the store throws, so callers treat both
     * cases the same way.
     */
    fun activeJob(): InvJob? = runCatching { store().activeJob() }.getOrNull()

    fun openActive() {
        val job = activeJob()
        if (job == null) {
            fail("Aktyvi inventorizacija nerasta")
            return
        }
        // A job stuck mid-finish skips the counting UI and goes straight to the finish screen to
        // be resumed or cancelled.
        if (job.finishing) {
            openFinishState(job)
            return
        }
        val state = rackviaOpenInventoryUi(
            s.localDb, s.licenseCoordinator(), rackviaInventoryQuantitySetting(s),
            rackviaInventoryEmployeeAccess(s), feedback
        )
        if (state == null) {
            fail("Aktyvi inventorizacija nerasta")
            return
        }
        // Camera requests from the counting UI go through openCamera, so the permission check
        // comes before any overlay.
        state.onCameraRequest = { target -> openCamera(target) }
        ui = state
        message = ""
        screen = InvHostScreen.COUNTING
    }

    fun close() {
        cameraTarget = null
        screen = null
        ui = null
        results = null
        resultsArchive = null
        finishPreview = null
        finishDone = null
        importReview = null
        version += 1
    }

    /**
     * Ignored while busy. The order of checks matters: an open camera overlay closes first, then
     * live results or the finish preview return to counting, and an import review goes back to the
     * file list. Archived results, a completed finish and every other case close inventory mode.
     */
    fun back() {
        if (busy) return
        when {
            cameraTarget != null -> cameraTarget = null
            screen == InvHostScreen.RESULTS && resultsArchive == null -> {
                val job = activeJob()
                // When the job is gone or finishing there is no counting screen to return to, so
                // inventory mode closes.
                if (job != null && !job.finishing) {
                    results = null
                    screen = InvHostScreen.COUNTING
                    ui?.refresh()
                } else close()
            }
            screen == InvHostScreen.IMPORT && importReview != null -> {
                importReview = null
                importFile = null
                importCsv = null
            }
            screen == InvHostScreen.FINISH && finishDone == null -> {
                val job = activeJob()
                if (job != null && !job.finishing) {
                    finishPreview = null
                    screen = InvHostScreen.COUNTING
                    ui?.refresh()
                } else close()
            }
            else -> close()
        }
    }

    /**
     * With the permission granted, the overlay opens at once. Otherwise the target is stored in
     * s.inventoryCameraRequest and the system request is launched; the outcome is expected to come
     * back through onCameraPermission.
     */
    fun openCamera(target: InvCameraTarget) {
        if (ContextCompat.checkSelfPermission(s.context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraError = ""
            cameraTarget = target
            return
        }
        s.inventoryCameraRequest = target
        s.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    fun onCameraPermission(target: InvCameraTarget, granted: Boolean) {
        if (granted) {
            cameraError = ""
            cameraTarget = target
        } else {
            fail("Kameros leidimas nesuteiktas")
        }
    }

    /**
     * The code is trimmed first. The overlay stays open when cameraCode returns false, so scanning
     * can go on.
     */
    fun onCameraCode(code: String) {
        val target = cameraTarget ?: return
        val state = ui ?: return
        if (state.cameraCode(code.trim(), target)) {
            cameraTarget = null
        }
    }

    /**
     * Live results leave resultsArchive null; back() relies on this to return to counting rather
     * than close. The filter and search are reset on every open.
     */
    fun openResults() {
        val job = activeJob() ?: return
        background("Skaičiuojami rezultatai...") {
            val data = store().exportData(job.jobId, true, System.currentTimeMillis())
            val rows = rackviaInvResultRows(data)
            val counts = rackviaInvResultCounts(data)
            s.uiHandler.post {
                results = data
                resultsRows = rows
                resultsCounts = counts
                resultsArchive = null
                resultsFilter = InvResultFilter.ALL
                resultsSearch = ""
                screen = InvHostScreen.RESULTS
            }
        }
    }

    /**
     * A missing session or missing inventory JSON throws an IOException, which background() turns
     * into a fail message.
     */
    fun openArchive(sessionId: String) {
        background("Atidaromas archyvas...") {
            val session = s.archiveStore.readSession(sessionId)
                ?: throw IOException("Archyvo įrašas nerastas")
            val json = s.archiveStore.readInventoryJson(sessionId)
                ?: throw IOException("Inventorizacijos archyvo duomenų nėra")
            val data = rackviaInvExportFromJson(JSONObject(json))
            val rows = rackviaInvResultRows(data)
            val counts = rackviaInvResultCounts(data)
            s.uiHandler.post {
                results = data
                resultsRows = rows
                resultsCounts = counts
                resultsArchive = session
                resultsFilter = InvResultFilter.ALL
                resultsSearch = ""
                screen = InvHostScreen.RESULTS
            }
        }
    }

    /**
     * The folder is checked on the calling thread, so a missing folder fails without entering the
     * busy state.
     */
    fun exportInterim() {
        val job = activeJob() ?: return
        val folder = s.outputFolderUri
        if (folder.isNullOrBlank()) {
            fail("Pasirinkite rezultatų aplanką (Nustatymai arba mygtukas žemiau)")
            return
        }
        background("Eksportuojamas tarpinis TSV...") {
            val data = store().exportData(job.jobId, true, System.currentTimeMillis())
            val rows = rackviaInvTsvRows(data, lang())
            val written = rackviaWriteInventoryTsv(
                s.context, folder, rackviaInvExportFileName(true, fileDate()), rows
            )
            s.uiHandler.post {
                // The row count leaves out the first TSV row, so 11 written rows are reported as
                // 10.
                info("Tarpinis TSV išsaugotas ir patikrintas: ${written.first} (${rows.size - 1} eil.)")
                runCatching { playSuccessFeedback(s.context) }
                ui?.refresh()
            }
        }
    }

    /**
     * Re-exports whatever results are currently loaded, whether live or archived, under a fixed
     * name prefix plus a timestamp.
     */
    fun reexportArchive() {
        val data = results ?: return
        val folder = s.outputFolderUri
        if (folder.isNullOrBlank()) {
            fail("Pasirinkite rezultatų aplanką (Nustatymai arba mygtukas žemiau)")
            return
        }
        background("Eksportuojamas TSV...") {
            val rows = rackviaInvTsvRows(data, lang())
            val written = rackviaWriteInventoryTsv(
                s.context, folder, "Inventory_REEXPORT_${fileDate()}.tsv", rows
            )
            s.uiHandler.post {
                info("TSV išsaugotas ir patikrintas: ${written.first} (${rows.size - 1} eil.)")
                runCatching { playSuccessFeedback(s.context) }
            }
        }
    }

    /**
     * Locale.ROOT keeps the digits ASCII. Names have one-second resolution, so two exports in the
     * same second produce the same name.
     */
    private fun fileDate(): String =
        SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(Date())

    fun openFinish() {
        val job = activeJob() ?: return
        if (job.finishing) {
            openFinishState(job)
            return
        }
        background("Ruošiama suvestinė...") {
            val inventoryStore = store()
            val data = inventoryStore.exportData(job.jobId, true, System.currentTimeMillis())
            // The active location counts only when its key is non-empty and its state is
            // SKAICIUOJAMA. In that case the user must tick finishCompleteActive before
            // finishAllowed passes.
            val key = rackviaInvLocationKey(job.activeLocation)
            val active = key.isNotEmpty() &&
                inventoryStore.locationState(job.jobId, key) == InvLocationState.SKAICIUOJAMA
            s.uiHandler.post {
                finishPreview = data
                finishActions = rackviaInvOpenActionsOf(data)
                finishUnderstood = false
                finishCompleteActive = false
                finishActiveLocation = if (active) job.activeLocation else ""
                finishDone = null
                finishError = ""
                screen = InvHostScreen.FINISH
            }
        }
    }

    /**
     * Shows the stored finish error. When the lookup fails or the text is blank, a default message
     * is used instead.
     */
    private fun openFinishState(job: InvJob) {
        finishPreview = null
        finishActions = null
        finishDone = null
        finishError = runCatching { store().jobInfo(job.jobId)?.finishError }.getOrNull()
            .orEmpty().ifBlank { "Užbaigimas nebaigtas" }
        screen = InvHostScreen.FINISH
    }

    /**
     * Three gates: an acknowledgement whenever open actions exist, a tick for an active location,
     * and an output folder. Before openFinish has loaded finishActions, this returns false.
     */
    fun finishAllowed(): Boolean {
        val preview = finishActions ?: return false
        if (preview.lines().isNotEmpty() && !finishUnderstood) return false
        if (finishActiveLocation.isNotEmpty() && !finishCompleteActive) return false
        return !s.outputFolderUri.isNullOrBlank()
    }

    fun finish() {
        val job = activeJob() ?: return
        val folder = s.outputFolderUri
        if (folder.isNullOrBlank()) {
            fail("Pasirinkite rezultatų aplanką")
            return
        }
        // A job that is already finishing skips finishAllowed. openFinishState leaves
        // finishActions null, so finishAllowed would always refuse the resume.
        if (!job.finishing && !finishAllowed()) return
        // The tick and the actor are read on the calling thread, before the work starts.
        val completeActive = finishCompleteActive
        // Prefers the counting UI's employee name, then s.employeeName when it is not blank;
        // otherwise null.
        val actor = ui?.employeeName ?: s.employeeName.takeUnless { it.isNullOrBlank() }
        background("Užbaigiama inventorizacija...") {
            val inventoryStore = store()
            try {
                inventoryStore.beginFinish(job.jobId, completeActive, actor)
                val endMs = System.currentTimeMillis()
                // Resumed finish: reuse an already archived export instead of writing a new one
                val resume = if (job.finishing) {
                    runCatching { s.archiveStore.readSession(job.jobId) }.getOrNull()
                        ?.takeIf {
                            // An entry is reused only when it is in inventory mode and its JSON is
                            // stored. Any other resume writes a new export.
                            it.mode == "INVENTORIZACIJA" &&
                                s.archiveStore.readInventoryJson(job.jobId) != null
                        }
                } else null
                if (resume != null) {
                    inventoryStore.completeFinish(
                        job.jobId, resume.exportName, resume.exportUri, resume.exportSha256
                    )
                } else {
                    // The meta is stamped with the finish time and the actor; finishedBy becomes
                    // "" when there is no actor.
                    val data = inventoryStore.exportData(job.jobId, false, endMs)
                    val finalData = data.copy(
                        meta = data.meta.copy(finishedAt = endMs, finishedBy = actor.orEmpty())
                    )
                    // The TSV is written, then the archive is saved, then the job is completed. If
                    // a later step throws, the catch records the error and the job is not
                    // completed. A later resume can then reuse an archive that was already saved.
                    val written = writeFinalTsv(finalData, folder)
                    val session = RackviaArchivedSession(
                        job.jobId,
                        actor.orEmpty(),
                        "INVENTORIZACIJA",
                        finalData.meta.sourceFile,
                        finalData.meta.startedAt,
                        endMs,
                        written.name,
                        written.uri,
                        written.sha,
                        written.rows
                    )
                    s.archiveStore.saveInventory(
                        session, rackviaInvExportToJson(finalData).toString()
                    )
                    inventoryStore.completeFinish(
                        job.jobId, written.name, written.uri, written.sha
                    )
                }
                val info = inventoryStore.jobInfo(job.jobId)
                s.uiHandler.post {
                    // Clears the status only when it matches this exact text; any other status is
                    // left as it is.
                    if (s.status == "Telefone yra neužbaigta INVENTORIZACIJA. Naują darbą galima pradėti tik ją užbaigus.") {
                        s.status = ""
                    }
                    finishDone = info
                    finishError = ""
                    // Dropping ui discards the counting state, so back() from the finished screen
                    // closes inventory mode.
                    ui = null
                    screen = InvHostScreen.FINISH
                    runCatching { playSuccessFeedback(s.context) }
                }
            } catch (error: Exception) {
                val text = error.message ?: error::class.java.simpleName
                // Recording the error is guarded, so that a failure here still lets the original
                // error be shown.
                runCatching { inventoryStore.recordFinishError(job.jobId, text) }
                s.uiHandler.post {
                    finishError = text
                    finishPreview = null
                    screen = InvHostScreen.FINISH
                    fail("Užbaigti nepavyko: $text")
                }
            }
        }
    }

    private class WrittenTsv(val name: String, val uri: String, val sha: String, val rows: Int)

    private fun writeFinalTsv(data: InvExportData, folder: String): WrittenTsv {
        val rows = rackviaInvTsvRows(data, lang())
        val written = rackviaWriteInventoryTsv(
            s.context, folder, rackviaInvExportFileName(false, fileDate()), rows
        )
        /**
         * The row count leaves out the first TSV row, matching the counts in the export messages.
         */
        return WrittenTsv(written.first, written.second, written.third, rows.size - 1)
    }

    /**
     * Runs on the calling thread. On success it clears the error and reopens counting through
     * openActive; a failure only shows a message.
     */
    fun cancelFinishing() {
        val job = activeJob() ?: return
        runCatching { store().cancelFinish(job.jobId) }
            .onFailure { fail(it.message ?: "Klaida") }
            .onSuccess {
                finishError = ""
                openActive()
            }
    }

    fun openArchivedResultsOfFinished() {
        val done = finishDone ?: return
        openArchive(done.jobId)
    }

    /**
     * Evaluated on the calling thread. A failure counts as no blocking work, so importBlocking
     * becomes null.
     */
    fun startImport() {
        val work = runCatching {
            rackviaAndroidInventoryStarter(s.localDb, s.licenseCoordinator()).blockingWork()
        }.getOrNull()
        importBlocking = work?.let { rackviaInvActiveWorkText(it) }
        importReview = null
        importFile = null
        importCsv = null
        importError = ""
        message = ""
        screen = InvHostScreen.IMPORT
    }

    /**
     * Lists s.selectedFolderUri, not the output folder. It uses its own thread and importLoading
     * instead of background(), so it neither sets nor checks busy. With no folder, or while
     * already loading, it returns silently.
     */
    fun refreshImportFiles() {
        val folderUri = s.selectedFolderUri
        if (folderUri.isNullOrBlank()) return
        if (importLoading) return
        importLoading = true
        importError = ""
        Thread {
            val files = ArrayList<RackviaImportFile>()
            var error = ""
            try {
                val folder = DocumentFile.fromTreeUri(s.context, Uri.parse(folderUri))
                if (folder == null || !folder.isDirectory) {
                    error = "Nepavyko atidaryti importavimo aplanko. Pasirinkite jį dar kartą."
                } else {
                    folder.listFiles()
                        .filter {
                            // The .csv and .tsv extensions match without regard to case, and files
                            // are listed newest first by lastModified.
                            it.isFile && ((it.name ?: "").endsWith(".csv", true) ||
                                (it.name ?: "").endsWith(".tsv", true))
                        }
                        .sortedByDescending { it.lastModified() }
                        .forEach {
                            files.add(
                                RackviaImportFile(
                                    it.uri.toString(), it.name ?: "", it.length(),
                                    it.lastModified(), null, false
                                )
                            )
                        }
                }
            } catch (caught: Exception) {
                error = "Nepavyko perskaityti failų sąrašo: " +
                    (caught.message ?: "nežinoma klaida")
            }
            s.uiHandler.post {
                importLoading = false
                importFiles = files
                importError = error
            }
        }.start()
    }

    fun chooseImportFile(file: RackviaImportFile) {
        background("Tikrinamas failas...") {
            // The charset is chosen for each file by s.csvCharsetNameFor before parsing.
            val charset = s.csvCharsetNameFor(file.uriText)
            val parsed = s.context.contentResolver.openInputStream(Uri.parse(file.uriText))
                ?.use { rackviaInvReadCsv(it, charset) }
                ?: throw IOException("Nepavyko atidaryti pasirinkto failo")
            // Columns come from the first raw row, with the delimiter detected on the trimmed
            // line. An empty file gives no columns.
            val firstLine = parsed.rows.firstOrNull()?.raw
            val columns = firstLine?.let {
                parseCsvLine(it, detectCsvDelimiter(it.trim()))
            }.orEmpty()
            // The header guess drives both the suggested mapping and the review.
            val hasHeader = rackviaInvLooksLikeHeader(columns)
            val mapping = rackviaInvSuggestMapping(columns, hasHeader)
            // A barcode lookup that throws counts as no match (null) and does not abort the
            // review.
            val review = rackviaInvReview(parsed, file.name, mapping, hasHeader) { code ->
                runCatching { s.localDb.getBarcodeMap(code) }.getOrNull()
            }
            s.uiHandler.post {
                importCsv = parsed
                importFile = file
                // With a header, a blank name becomes a numbered label. Without one, the label
                // joins the column number with at most 24 characters of the first row's value.
                importColumns = columns.mapIndexed { index, value ->
                    val clean = value.trim()
                    if (hasHeader) {
                        clean.ifBlank { "Stulpelis ${index + 1}" }
                    } else {
                        "Stulpelis ${index + 1}: ${clean.take(24)}"
                    }
                }
                importHasHeader = hasHeader
                importMapping = mapping
                importReview = review
                importSkipConfirmed = false
                importResultsConfirmed = false
            }
        }
    }

    /**
     * Needs a file already parsed by chooseImportFile; it only re-runs the review with the new
     * mapping and header choice.
     */
    fun updateImport(mapping: InvColumnMapping, hasHeader: Boolean) {
        val parsed = importCsv ?: return
        val file = importFile ?: return
        background("Tikrinamas failas...") {
            val review = rackviaInvReview(parsed, file.name, mapping, hasHeader) { code ->
                runCatching { s.localDb.getBarcodeMap(code) }.getOrNull()
            }
            s.uiHandler.post {
                importMapping = mapping
                importHasHeader = hasHeader
                importReview = review
                importSkipConfirmed = false
                importResultsConfirmed = false
            }
        }
    }

    /**
     * Each unmet confirmation opens its dialog and returns. confirmSkip and confirmResultsFile set
     * the flag and call this method again, so both dialogs can show one after the other.
     */
    fun startInventory() {
        val review = importReview ?: return
        val file = importFile ?: return
        if (!review.canImport) return
        if (review.needsSkipConfirmation && !importSkipConfirmed) {
            importSkipDialog = true
            return
        }
        if (review.needsResultsFileConfirmation && !importResultsConfirmed) {
            importResultsDialog = true
            return
        }
        // The confirmations are copied before the work starts.
        val skip = importSkipConfirmed
        val overwrite = importResultsConfirmed
        background("Kuriama inventorizacija (licencijos patikra)...") {
            // The file is read again here to hash it, so the hash reflects the file's content when
            // inventory starts.
            val sha = s.context.contentResolver.openInputStream(Uri.parse(file.uriText))
                ?.use(::rackviaInputSha256)
                ?: throw IOException("Nepavyko perskaityti failo")
            // Started clears the import state and opens counting; Refused only shows the refusal
            // message.
            when (val result = rackviaAndroidInventoryStarter(s.localDb, s.licenseCoordinator())
                .start(review, sha, skip, overwrite)) {
                is InvStartResult.Started -> s.uiHandler.post {
                    importReview = null
                    importFile = null
                    importCsv = null
                    openActive()
                    ui?.refresh()
                    runCatching { playSuccessFeedback(s.context) }
                }
                is InvStartResult.Refused -> s.uiHandler.post { fail(result.message) }
            }
        }
    }

    fun confirmSkip() {
        importSkipDialog = false
        importSkipConfirmed = true
        startInventory()
    }

    fun confirmResultsFile() {
        importResultsDialog = false
        importResultsConfirmed = true
        startInventory()
    }

}
