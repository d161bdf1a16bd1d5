/*
 * Runs the new-job file import for the screen state: it resets a finished session, lists CSV/TSV
 * files from a user-picked document tree, previews one file, opens the column-mapping dialog and
 * imports the file into the local database. The slow steps run on plain threads and post their
 * results back through uiHandler, so screen fields are only written inside those posted blocks or
 * on the calling thread. The SHA-256 taken when listing is checked again by the preview and again
 * by the import, so a file that changes between steps is rejected. A successful import is
 * committed in one transaction together with the license record and the route and zone snapshots.
 * After that, a prefs key built from the file hash marks the file as imported for later listings
 * and previews.
 */
package com.example.barcodescanner

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue
import androidx.documentfile.provider.DocumentFile
import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.LicenseRejection
import com.example.barcodescanner.license.NewJobPermit
import com.example.barcodescanner.license.NewJobPermitResult
import com.example.barcodescanner.license.ServerResult
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Type value for chooseNewJobType; only RACKVIA_NEW_JOB_INVENTORY is checked there, so this value
 * and any other string open the CSV import screen.
 */
const val RACKVIA_NEW_JOB_RECEIVING = "RECEIVING"

const val RACKVIA_NEW_JOB_INVENTORY = "INVENTORY"

/**
 * Clears the current work so a new file can be imported; it works in three layers: prefs, the
 * local database, then the in-memory screen fields.
 */
fun RackviaScreenState.resetAllData() {
    // While a session is active nothing is cleared; only the reset confirmation dialog closes,
    // with an error status and error feedback.
    if (sessionState == "ACTIVE") {
        status = "Pirma užbaikite darbą ir išsaugokite rezultatus"
        playErrorFeedback(context)
        showResetConfirmDialog = false
        return
    }

    // apply() writes asynchronously; workMode goes back to "SUTIKRINIMAS", the same mode
    // importCsvFromFolder starts jobs in.
    prefs.edit()
        .remove("products")
        .remove("csvImported")
        .putString("sessionState", "NONE")
        .remove("lastBarcode")
        .remove("lastProductNr")
        .remove("lastLocation")
        .putString("workMode", "SUTIKRINIMAS")
        .apply()

    products.clear()
    // The database products and its session state are cleared too, so a restart cannot restore the
    // discarded session from either store.
    localDb.clearProducts()
    localDb.writeSessionState("NONE")

    lastBarcode = ""
    lastProductNr = "-"
    lastLocation = "-"

    putawaySkippedKeys.clear()
    csvImported = false
    sessionState = "NONE"
    workScreenOpened = false
    completedScreenAcknowledged = true
    restoredSessionChoicePending = false
    workMode = "SUTIKRINIMAS"
    employeeName = ""
    employeeNameInput = ""
    employeeNameError = ""
    showEmployeeDialog = false

    scannerVisible = false
    scanStarted = false
    isBusy = false
    busyText = ""
    dbRecordCount = 0
    diagnosticsText = ""

    qtyDialogIndex = null
    qtyText = ""
    qtyTextValue = TextFieldValue("")
    qtyError = ""

    putawayQtyDialogIndex = null
    putawayQtyText = ""
    putawayQtyTextValue = TextFieldValue("")
    putawayQtyError = ""
    pendingPutawayIndex = null
    allowOverPutawayLocationIndex = null
    undoIndex = null
    undoProduct = null
    undoText = ""
    undoNewMapBarcode = null
    showUndoConfirmDialog = false
    dbUndoAvailable = false
    lastCheckedIndex = null
    pendingPutawayAssign = false
    pendingPutawayOtherLocation = false
    otherLocationConfirm = null
    putawayLocationOriginals.clear()
    scanBannerKind = ""
    scanIgnoreValue = ""
    putawayBatchDoneDismissed = false
    modeSwitchWarningRows = null
    actionUndoIndex = null
    actionUndoProduct = null
    actionUndoText = ""
    actionNewMapBarcode = null
    editProductIndex = null
    editCountText = ""
    editPutawayText = ""
    editLocationText = ""
    editError = ""
    showEditOverConfirmDialog = false
    reachedConfirmIndex = null
    overConfirmIndex = null
    overConfirmQty = 0L
    manualBarcode = ""
    manualSearchDialog = false
    manualSearchText = ""
    manualMatches = emptyList()
    selectProductDialog = false
    extraForm = null
    showExtraList = false
    extraDeleteConfirmId = null
    // Runs after the extra-item form and list state are cleared, so the extras shown are reloaded
    // from storage.
    reloadExtras()
    confirmBarcodeMapProduct = null
    pendingMapCorrectionIndex = null
    pendingMapCorrectionBarcode = ""

    locationDialogIndex = null
    locationText = ""
    locationError = ""
    scanningLocationIndex = null

    wrongLocationDialogIndex = null
    wrongLocationScanned = ""
    wrongLocationText = ""
    wrongLocationError = ""

    showFinishDialog = false
    showStartNewConfirmDialog = false
    startNewAfterSave = false
    showResetConfirmDialog = false
    showSettingsDialog = false
    settingsSection = "MAIN"
    showEmployeeDialog = false

    duplicateBarcodeDialog = false
    duplicateBarcodeValue = ""
    duplicateBarcodeChoices = emptyList()

    putawayMismatchDialog = false
    putawayMismatchSuggestedIndex = null
    putawayMismatchScannedIndex = null
    putawayOverConfirmIndex = null

    showScanConfirmDialog = false
    scanConfirmProductIndex = null
    scanConfirmTitle = "NUSKENUOTA"
    scanConfirmText = ""

    // No barcode-map keys are removed above, which is what this status text tells the user.
    status = "Pradėta iš naujo. BarcodeMap paliktas. Importuok CSV."
}

/**
 * Lists the CSV/TSV files of the selected import folder in the background,
 * together with the SHA-256 of each file.
 */
fun RackviaScreenState.refreshImportFileList() {
    val folderUri = selectedFolderUri
    // Returns without changing anything when no folder is chosen, new work is not allowed, or a
    // listing, preview or other job is running, so two listings never run at once.
    if (folderUri.isNullOrBlank() || !canImportNewWork(sessionState) || importFolderLoading || isBusy || importPreviewLoading) return
    importFolderLoading = true
    importFolderError = ""
    // The old list and preview are cleared and the visible limit returns to 25 before the thread
    // starts.
    importFiles = emptyList()
    importPreview = null
    importFilesLimit = 25
    Thread {
        val result = ArrayList<RackviaImportFile>()
        var failure: String? = null
        try {
            // fromTreeUri can return null, and a revoked or missing folder may not be a directory;
            // both give the same error.
            val root = DocumentFile.fromTreeUri(context, Uri.parse(folderUri))
            if (root == null || !root.isDirectory) {
                failure = "Nepavyko atidaryti importavimo aplanko. Pasirinkite jį dar kartą."
            } else {
                // The extension check ignores case, so "DATA.CSV" and "x.Tsv" are both listed;
                // folders and other files are dropped.
                val files = root.listFiles().filter { file ->
                    file.isFile && (file.name?.endsWith(".csv", true) == true || file.name?.endsWith(".tsv", true) == true)
                }
                // Newest files come first; files with the same modification time are ordered by
                // name, so a.csv comes before b.csv.
                files.sortedWith(compareByDescending<DocumentFile> { it.lastModified() }.thenBy { it.name }).forEach { doc ->
                    var sha: String? = null
                    var fileError: String? = null
                    try {
                        // Each file is hashed in full here; a null stream or a read failure leaves
                        // sha null and records a per-file error instead of failing the whole list.
                        sha = context.contentResolver.openInputStream(doc.uri)?.use(::rackviaInputSha256)
                            ?: run { fileError = "Failo negalima perskaityti"; null }
                    } catch (e: Exception) {
                        fileError = "Nepavyko perskaityti: ${e.message ?: "nežinoma klaida"}"
                    }
                    // A file counts as imported before only when its hash key exists in prefs; a
                    // file without a hash is never flagged.
                    result.add(RackviaImportFile(doc.uri.toString(), doc.name ?: "", doc.length(), doc.lastModified(), sha, sha != null && prefs.contains("rackvia_imported_sha256_$sha"), fileError))
                }
            }
        } catch (e: Exception) {
            failure = "Nepavyko perskaityti failų sąrašo: ${e.message ?: "nežinoma klaida"}"
        }
        // The result is dropped if the user picked another folder or a session started during the
        // scan, but the loading flag is always cleared.
        uiHandler.post {
            importFolderLoading = false
            if (selectedFolderUri == folderUri && canImportNewWork(sessionState)) {
                importFiles = result
                importFolderError = failure ?: ""
            }
        }
    }.start()
}

/**
 * Detects the text charset from the file content; a null stream or any exception falls back to
 * "UTF-8".
 */
fun RackviaScreenState.csvCharsetNameFor(uriText: String): String =
    try {
        context.contentResolver.openInputStream(Uri.parse(uriText))?.use(::rackviaDetectCsvCharsetName)
    } catch (e: Exception) {
        null
    } ?: "UTF-8"

/**
 * Opens the column-mapping dialog for [review]. In wizard mode the suggested
 * mapping starts with the barcode, code, quantity and location columns unassigned.
 */
fun RackviaScreenState.startColumnMapForPreview(review: RackviaImportPreview, wizard: Boolean, known: Boolean) {
    columnMapForActiveJob = false
    columnMapNames = review.columnNames
    columnMapStats = review.columnStats
    columnMapRows = review.dataRows
    columnMapHasHeader = review.hasHeader
    columnMapSuggested = review.suggested
    columnMapInfo = ""
    columnMapSourceUri = review.uriText
    columnMapKnown = known
    columnMapMore = false
    columnMapUnconfirmed = wizard
    if (wizard) {
        // -1 marks the four fields as unassigned, so the user must pick each of them; the other
        // suggested fields are kept.
        columnMapDraft = review.suggested.copy(barcode = -1, code = -1, qty = -1, location = -1)
        columnMapWizard = true
        // The wizard starts by asking for the first field in RACKVIA_COLUMN_FIELDS.
        columnMapPickField = RACKVIA_COLUMN_FIELDS[0].first
    } else {
        // Outside the wizard, the draft starts from the mapping the preview actually parsed the
        // file with.
        columnMapDraft = review.mapping
        columnMapWizard = false
        columnMapPickField = null
    }
    columnMapDialog = true
}

/**
 * Builds a RackviaImportPreview on a background thread by reading the whole file once. It finds
 * the header, chooses a column mapping, counts valid, invalid, fractional, conflicting and
 * extra-found rows, collects column statistics and zone counts, and hashes the bytes read. The
 * result is posted back, and the mapping dialog may open.
 */
fun RackviaScreenState.previewImportFile(file: RackviaImportFile, mappingOverride: RackviaColumnMapping? = null) {
    // Same busy guards as the listing, so a preview never overlaps a listing, another preview or a
    // job.
    if (!canImportNewWork(sessionState) || isBusy || importFolderLoading || importPreviewLoading) return
    // A file whose listing could not hash it is not read again; the listing error is shown
    // instead.
    if (file.sha256 == null) {
        importPreviewError = file.error ?: "Failo negalima perskaityti"; return
    }
    importPreviewLoading = true
    importPreviewError = ""
    importPreview = null
    // The quantity mode is captured now; importCsvFromFolder rejects the preview if the mode has
    // changed since.
    val expectedFractional = fractionalQuantitiesEnabled
    Thread {
        val examples = ArrayList<Product>()
        val invalidExamples = ArrayList<String>()
        val codeConflictExamples = ArrayList<String>()
        val productCodeByBarcode = HashMap<String, String>()
        // A mapping the user chose in the wizard takes precedence over a saved one.
        var mapping = mappingOverride ?: RackviaColumnMapping()
        var columnNames = emptyList<String>()
        var columnSamples = emptyList<String>()
        var columnStats = emptyList<RackviaColumnStats>()
        var suggestion = RackviaColumnMapping()
        var hasHeader = true
        var knownFile = mappingOverride != null
        // Detected once and stored in the preview, so the import later decodes the file with the
        // same charset.
        val charsetName = csvCharsetNameFor(file.uriText)
        val storeForPreview = runCatching { routeStore.active() }.getOrNull()
        // Zone checks use the active store's model only when it reports no validity problem for
        // today; a failing routeStore lookup means no zone checks at all.
        val zoneModelForPreview = storeForPreview?.model?.takeIf { it.validityProblem(rackviaTodayIso()) == null }
        val wrongZoneExamples = ArrayList<String>()
        var wrongZoneCount = 0
        val zoneCounts = HashMap<String, Int>()
        var valid = 0
        var invalid = 0
        var fractional = 0
        var conflicts = 0
        var exportedExtras = 0
        var totalRows = 0
        var sha: String? = null
        var preparationError: String? = null
        var delimiter = ""
        var signature = ""
        try {
            // DigestInputStream hashes bytes as the reader consumes them, so the final hash covers
            // the whole file only because the loops below read to end of file.
            context.contentResolver.openInputStream(Uri.parse(file.uriText))?.use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                BufferedReader(InputStreamReader(DigestInputStream(input, digest), rackviaCharsetForName(charsetName)), 8192).use { reader ->
                    var firstLine: String? = null
                    var firstRawLine = ""
                    var originalLine = 0
                    while (true) {
                        val raw = reader.readLine() ?: break
                        // Counts every physical line, including skipped blank and "sep=" lines, so
                        // error examples carry the line numbers seen in the file.
                        originalLine++
                        val cleaned = raw.replace("\uFEFF", "").trim()
                        if (cleaned.isBlank()) continue
                        // A leading "sep=" delimiter declaration, as spreadsheet exports may
                        // write, is skipped and is not treated as the header.
                        if (cleaned.lowercase(Locale.ROOT).startsWith("sep=")) continue
                        firstLine = cleaned
                        firstRawLine = raw
                        break
                    }
                    if (firstLine == null) {
                        preparationError = "Failas tuščias"
                    } else {
                        // The delimiter is detected on the cleaned line, but cells are split from
                        // the raw line so cell positions match the later data rows.
                        delimiter = detectCsvDelimiter(firstLine)
                        val headerCells = rackviaCsvFields(firstRawLine, delimiter)
                        // Before any mapping exists, the header test assumes the quantity is in
                        // column index 2; it is repeated below with the chosen mapping.
                        val firstRowLooksLikeHeader = rackviaRowLooksLikeHeader(headerCells, 2, expectedFractional)
                        // This signature keys the saved mapping; importCsvFromFolder stores the
                        // mapping under the same key after a successful import.
                        signature = rackviaColumnSignature(headerCells, firstRowLooksLikeHeader)
                        // A mapping saved for this column layout is reused.
                        val previouslyConfirmedMapping = if (mappingOverride == null)
                            RackviaColumnMapping.decode(prefs.getString("rackvia_colmap_$signature", null))
                        else null
                        // A saved mapping marks the file as known, so the dialog opens as a plain
                        // editor instead of the wizard.
                        if (previouslyConfirmedMapping != null) knownFile = true
                        // A first row with a known column name counts as a header when guessing the mapping.
                        val headerTokensRecognised = if (firstRowLooksLikeHeader) true else rackviaRowHasKnownHeaderName(headerCells)
                        // Precedence is: the caller's override, then the mapping saved for this
                        // layout, then a guess from the first row.
                        mapping = mappingOverride ?: previouslyConfirmedMapping ?: rackviaGuessColumnMapping(
                            headerCells,
                            headerTokensRecognised,
                        )
                        // Rechecked with the real quantity column; a first row whose quantity cell
                        // parses as a number is then treated as data, not header.
                        hasHeader = rackviaRowLooksLikeHeader(
                            headerCells,
                            mapping.qty,
                            expectedFractional,
                        )
                        // Headerless files get generated names, numbered from 1, so a three-column
                        // file shows "Stulpelis 1" to "Stulpelis 3".
                        columnNames = if (hasHeader) headerCells.map { it.trim() }
                        else headerCells.indices.map { "Stulpelis ${it + 1}" }
                        val statsBuilder = RackviaColumnStatsBuilder(headerCells.size, expectedFractional)
                        val parsedRows = ArrayList<Pair<Int, String>>()
                        // A headerless first row is data; it is queued with its original line
                        // number so the main loop parses it before reading further.
                        if (!hasHeader) parsedRows.add(originalLine to firstRawLine)
                        // The list is never empty, so maxOrNull never returns null; unassigned
                        // optional fields are -1 and never raise the maximum.
                        val maximumMappedColumn = listOf(mapping.barcode, mapping.code, mapping.qty, mapping.location, mapping.counted, mapping.putaway).maxOrNull() ?: 0
                        if (!mapping.isComplete()) {
                            preparationError = "Nepriskirti visi privalomi stulpeliai (barkodas, prekės Nr., kiekis)"
                        } else if (maximumMappedColumn >= headerCells.size) {
                            preparationError = "Priskirtas stulpelis, kurio faile nėra. Spauskite KEISTI STULPELIUS."
                        }
                        // Checked last, so this message replaces any mapping error: a results file
                        // must never be imported as a new job.
                        if (rackviaInvIsInventoryResultsHeader(headerCells)) {
                            preparationError = "Tai INVENTORIZACIJOS rezultatų failas – jo importuoti kaip naujo darbo negalima. Naudokite originalų sandėlio CSV."
                        }
                        while (true) {
                            // Drains the queued headerless first row before reading further lines
                            // from the reader.
                            val row: Pair<Int, String> = if (parsedRows.isNotEmpty()) parsedRows.removeAt(0) else {
                                val line = reader.readLine() ?: break
                                originalLine++
                                originalLine to line
                            }
                            val (lineNumber, line) = row
                            // The raw line is tested, so whitespace-only lines are skipped but
                            // still counted in originalLine.
                            if (line.isBlank()) continue
                            val cells = rackviaCsvFields(line, delimiter)
                            // Statistics are collected for every row even after a preparation
                            // error, so the mapping dialog still has samples to show.
                            statsBuilder.add(cells)
                            // Once a preparation error is known, rows are not parsed, but reading
                            // continues so the hash still covers the whole file.
                            if (preparationError != null) continue
                            val parsedRow = parseMappedProductParts(cells, mapping, expectedFractional)
                        if (parsedRow == null) {
                            // Extra-found rows from an earlier export are counted
                            // separately, not as invalid rows.
                            if (rackviaIsExportedExtraFoundRow(cells, mapping)) {
                                exportedExtras++
                            } else {
                                invalid++
                                if (invalidExamples.size < 8) {
                                    // Only the first 8 invalid rows are kept as examples, while
                                    // invalid counts them all.
                                    invalidExamples.add(rackviaMappedErrorLine(lineNumber, line.trim(), delimiter, mapping, expectedFractional))
                                }
                            }
                        } else {
                            // Barcodes compare case-insensitively and codes are compared
                            // upper-cased; the first code seen for a barcode is the reference.
                            val barcodeKey = parsedRow.barkodas.trim().lowercase(Locale.ROOT)
                            val codeKey = parsedRow.prekesNr.trim().uppercase(Locale.ROOT)
                            val existingCode = productCodeByBarcode[barcodeKey]
                            if (existingCode == null) productCodeByBarcode[barcodeKey] = codeKey
                            // Example: "abc" with code "x1", then "ABC" with code "X2", counts one
                            // conflict and names both codes. Conflicts do not block the import.
                            if (existingCode != null && existingCode != codeKey) {
                                conflicts++
                                if (codeConflictExamples.size < 8) codeConflictExamples.add("$lineNumber eilutė: barkodas '${parsedRow.barkodas}' turi skirtingus prekės kodus: $existingCode ir $codeKey")
                            }
                            // A conflicting row still counts as valid, so conflicts never lower
                            // the valid count.
                            valid++
                            if (parsedRow.gauta % RACKVIA_QUANTITY_SCALE != 0L) fractional++
                            if (examples.size < 3) examples.add(parsedRow)
                            rackviaLocationZone(parsedRow.vieta)?.let { zone ->
                                zoneCounts[zone] = (zoneCounts[zone] ?: 0) + 1
                            }
                            // Only rows with a location are checked, and each wrong location
                            // appears once among at most 8 examples.
                            if (zoneModelForPreview != null && parsedRow.vieta.isNotBlank() && !zoneModelForPreview.matches(parsedRow.vieta)) {
                                wrongZoneCount++
                                if (wrongZoneExamples.size < 8 && parsedRow.vieta !in wrongZoneExamples) wrongZoneExamples.add(parsedRow.vieta)
                            }
                        }
                        }
                        columnStats = statsBuilder.build()
                        totalRows = statsBuilder.rows
                        columnSamples = columnStats.map { it.samples.firstOrNull().orEmpty() }
                        // This suggestion is worked out again with full column statistics and is
                        // kept apart from the mapping used to parse the file.
                        suggestion = rackviaGuessColumnMapping(headerCells, hasHeader || headerTokensRecognised, columnStats, totalRows)
                    }
                }
                // Taken after the reader has reached end of file, so it matches the full-file hash
                // from the listing unless the file changed.
                sha = rackviaDigestHex(digest.digest())
            } ?: run { preparationError = "Nepavyko atidaryti pasirinkto failo" }
        } catch (e: Exception) {
            // Any read or parse exception becomes the preview error; the counts gathered so far
            // are still shown.
            preparationError = "Failo tikrinimo klaida: ${e.message ?: "nežinoma klaida"}"
        }
        // Checks run in order and only the first failing one sets the error, so an earlier
        // preparation error is never replaced.
        if (preparationError == null && sha != file.sha256) preparationError = "Failas pasikeitė. Atnaujinkite sąrašą ir pasirinkite dar kartą."
        if (preparationError == null && valid == 0) preparationError = "Faile nėra tinkamų prekių eilučių"
        // Any invalid row blocks the import; rows counted as exported extra-found rows do not.
        if (preparationError == null && invalid > 0) preparationError = "Rasta ${rackviaLtInvalidRows(invalid)}. Importas negalimas."
        // Uses the hash just computed, not the listing hash, so an unreadable or empty hash never
        // counts as imported.
        val importedBefore = !sha.isNullOrBlank() && prefs.contains("rackvia_imported_sha256_$sha")
        val zonesFound = rackviaSortZones(zoneCounts.keys)
        // Describes which zone order the file follows.
        val zoneOrderNote = when {
            zoneModelForPreview != null -> storeForPreview?.label.orEmpty()
            storeForPreview != null -> "standartinė tvarka (${storeForPreview.label}: ${storeForPreview.model?.validityProblem(rackviaTodayIso())})"
            else -> ""
        }
        val review = RackviaImportPreview(
            file.uriText,
            file.name,
            sha.orEmpty(),
            valid,
            invalid,
            examples,
            invalidExamples,
            importedBefore,
            preparationError,
            expectedFractional,
            fractional,
            conflicts,
            exportedExtras,
            codeConflictExamples,
            mapping,
            hasHeader,
            signature,
            columnNames,
            columnSamples,
            columnStats,
            totalRows,
            suggestion,
            knownFile,
            charsetName,
            zonesFound,
            HashMap(zoneCounts),
            zoneOrderNote,
            wrongZoneCount,
            wrongZoneExamples,
        )
        // The preview is published only if new work is still allowed and a folder is still
        // selected; the loading flag is always cleared.
        uiHandler.post {
            importPreviewLoading = false
            if (canImportNewWork(sessionState) && selectedFolderUri != null) {
                importPreview = review
                importPreviewError = preparationError.orEmpty()
                // Without a mapping override the column-mapping dialog opens;
                // as a wizard unless a mapping was saved for its column layout.
                if (mappingOverride == null && review.columnNames.isNotEmpty() && review.sha256.isNotBlank()) {
                    startColumnMapForPreview(review, wizard = !review.knownFile, known = review.knownFile)
                }
            }
        }
    }.start()
}

/**
 * A null uri, as from a cancelled picker, changes nothing.
 */
fun RackviaScreenState.onImportFolderPicked(uri: Uri?) {
    uri?.let {
        try {
            // A failure to persist the permission is ignored; the folder is still saved, and
            // access may then be lost after a restart.
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (e: Exception) {
        }

        selectedFolderUri = it.toString()
        // Stored under "csvFolderUri" so the folder survives a restart.
        prefs.edit().putString("csvFolderUri", it.toString()).apply()
        status = ""
    }
}

/**
 * Same handling as the import folder, but it also resumes the flows that were waiting for an
 * output folder.
 */
fun RackviaScreenState.onOutputFolderPicked(uri: Uri?) {
    uri?.let {
        try {
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (e: Exception) {
        }

        outputFolderUri = it.toString()
        prefs.edit().putString("outputFolderUri", it.toString()).apply()
        status = "Išsaugojimo aplankas pasirinktas"

        // Continue saving immediately after the user chooses the output folder.
        if (sessionState == "ACTIVE" && startNewAfterSave) {
            showStartNewConfirmDialog = false
            showFinishDialog = true
        }

        // Continue a new-job choice that was waiting for the output folder.
        pendingNewJobType?.let { selectedType ->
            if (newJobChooserOpened) chooseNewJobType(selectedType)
        }
    }
}

/**
 * Both job types need an output folder first; without one the choice is stored and the folder
 * picker opens.
 */
fun RackviaScreenState.chooseNewJobType(type: String) {
    if (isBusy) return
    if (outputFolderUri.isNullOrBlank()) {
        pendingNewJobType = type
        // onOutputFolderPicked calls this again with the stored type once a folder is chosen.
        outputFolderPicker.launch(null)
        return
    }

    // Clearing the stored choice keeps later folder picks from starting another job.
    pendingNewJobType = null
    newJobChooserOpened = false
    if (type == RACKVIA_NEW_JOB_INVENTORY) {
        // Inventory jobs go to inventoryHost; this code does no CSV work for them.
        inventoryHost.startImport()
    } else {
        importPreview = null
        importPreviewError = ""
        importScreenOpened = true
    }
}

/**
 * Imports a previewed file as a new job. Guards run on the calling thread, then a background
 * thread gets a license permit, re-reads and stages the file in batches, checks it against the
 * preview, and commits. The UI post then applies the license result and either shows the error or
 * switches the screen to the new active session.
 */
fun RackviaScreenState.importCsvFromFolder(preview: RackviaImportPreview) {
    // Zones found in the file have to be chosen before the import.
    if (preview.autoZones == null && preview.csvZones.isNotEmpty()) {
        openImportZoneSelection(preview)
        return
    }
    // The preview's quantity parsing depends on this mode, so a changed mode discards the preview
    // rather than importing with other rules.
    if (preview.fractionalQuantities != fractionalQuantitiesEnabled) {
        status = "Kiekių režimas pasikeitė. Patikrinkite failą iš naujo."
        importPreview = null
        playErrorFeedback(context)
        return
    }
    if (!canImportNewWork(sessionState)) {
        status = "Naują failą galėsite importuoti tik išsaugoję ir uždarę dabartinę sesiją"
        playErrorFeedback(context)
        return
    }
    // A failing inventory check counts as no active inventory.
    if (runCatching { rackviaInventoryActive(localDb.writableDatabase) }.getOrDefault(false)) {
        status = "Telefone yra neužbaigta INVENTORIZACIJA. Naują darbą galima pradėti tik ją užbaigus."
        playErrorFeedback(context)
        return
    }
    if (isBusy) {
        status = "Palaukite, vyksta kitas veiksmas"
        return
    }

    val folderUri = selectedFolderUri
    val fileUriText = preview.uriText
    if (folderUri.isNullOrBlank()) {
        status = "Pirma pasirink CSV aplanką"
        playErrorFeedback(context)
        return
    }

    // Set before the thread starts, so a second tap hits the isBusy guard above.
    isBusy = true
    busyText = "Importuojama CSV..."
    status = "Importuojama CSV..."

    Thread {
        var error: String? = null
        val workMode = "SUTIKRINIMAS"
        var validRows = 0
        var skipped = 0
        var currentSha = ""
        var staged = false
        // A new id per attempt; it ties the license permit, the staged commit and the saved
        // session prefs together.
        val sessionId = UUID.randomUUID().toString()
        val startedAt = System.currentTimeMillis()
        val buffer = ArrayList<DbProduct>()

        // Appends the buffered rows to staging; after an error it writes nothing, and the buffer
        // is simply dropped.
        fun flush() {
            if (buffer.isNotEmpty() && error == null) {
                localDb.appendStagedProducts(buffer)
                buffer.clear()
            }
        }
        val coordinator = licenseCoordinator()
        var importPermit: NewJobPermit? = null
        var denied: DenyReason? = null
        try {
            // The license is checked before the file is read; a denial sets error, so the file and
            // the database are not touched.
            when (val result = coordinator.prepareNewJob(sessionId, preview.sha256)) {
                is NewJobPermitResult.Denied -> {
                    error = rackviaLicenseDenyText(result.reason)
                    denied = result.reason
                }
                is NewJobPermitResult.Granted -> importPermit = result.permit
            }

            val rootDirectory = if (error != null) null else DocumentFile.fromTreeUri(context, Uri.parse(folderUri))
            if (error == null && rootDirectory?.isDirectory == true) {
                // The file is located again by exact URI inside the chosen folder, so a file that
                // was moved, renamed or deleted since the preview is rejected.
                val selectedDocument = rootDirectory.listFiles().firstOrNull { it.isFile && it.uri.toString() == fileUriText && (it.name?.endsWith(".csv", true) == true || it.name?.endsWith(".tsv", true) == true) }
                if (selectedDocument == null) {
                    error = "Pasirinktas failas neberastas aplanke. Atnaujinkite sąrašą."
                } else {
                    context.contentResolver.openInputStream(selectedDocument.uri)?.use { input ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        // Decodes with the charset stored in the preview, so the rows parse the
                        // same way as in the preview.
                        BufferedReader(InputStreamReader(DigestInputStream(input, digest), rackviaCharsetForName(preview.charsetName)), 8192).use { reader ->
                            var firstLine: String? = null
                            var firstRawLine = ""
                            while (true) {
                                val raw = reader.readLine() ?: break
                                val cleaned = raw.replace("\uFEFF", "").trim()
                                if (cleaned.isBlank()) continue
                                if (cleaned.lowercase(Locale.ROOT).startsWith("sep=")) continue
                                firstLine = cleaned
                                firstRawLine = raw
                                break
                            }
                            if (firstLine == null) {
                                error = "CSV failas tuščias"
                            } else {
                                val delimiter = detectCsvDelimiter(firstLine)
                                // The mapping is checked again because the import can be started
                                // with a preview whose mapping is incomplete.
                                if (!preview.mapping.isComplete()) {
                                    error = "Nepriskirti visi privalomi stulpeliai (barkodas, prekės Nr., kiekis)"
                                } else {
                                fun parseLine(line: String) {
                                    val parsed = parseMappedProductLine(line, delimiter, preview.mapping, preview.fractionalQuantities)
                                    if (parsed == null) {
                                        // Extra-found rows from an earlier export are not
                                        // products and are not counted as skipped.
                                        if (!rackviaIsExportedExtraFoundRow(rackviaCsvFields(line, delimiter), preview.mapping)) skipped++
                                    } else {
                                        validRows++
                                        buffer.add(parsed.toDbProduct(workMode))
                                        // Rows are written in batches of 500; progress is posted
                                        // every 2000 valid rows, e.g. at 2000, 4000, 6000.
                                        if (buffer.size >= 500) flush()
                                        if (validRows % 2000 == 0) {
                                            val text = "Importuojama CSV... $validRows eilučių"
                                            uiHandler.post { busyText = text; status = text }
                                        }
                                    }
                                }
                                // Staging starts only once parsing can begin; staged = true makes
                                // every failure path below discard the staged rows.
                                localDb.beginStagedImport()
                                staged = true
                                // Mirrors the preview: without a header, the first content line is
                                // a product row.
                                if (!preview.hasHeader) parseLine(firstRawLine)
                                var line = reader.readLine()
                                while (line != null) {
                                    if (line.trim().isBlank()) { line = reader.readLine(); continue }
                                    parseLine(line); line = reader.readLine()
                                }
                                // Writes the last partial batch, e.g. the final 137 rows of 1137.
                                flush()
                                }
                            }
                        }
                        // Like the preview, this hash covers the whole file only when the reader
                        // has been read to the end.
                        currentSha = rackviaDigestHex(digest.digest())
                    } ?: run { error = "Nepavyko atidaryti pasirinkto CSV/TSV failo" }
                }
            } else if (error == null) error = "CSV aplankas nerastas"

            // Each check runs only if no earlier one failed. Example: the preview counted 120 rows
            // but this pass found 121, so the row-count check rejects the file.
            if (error == null && validRows == 0) error = "CSV faile nėra tinkamų prekių eilučių"
            if (error == null && currentSha != preview.sha256) error = "Failas pasikeitė po peržiūros. Importas atšauktas; atnaujinkite sąrašą."
            if (error == null && validRows != preview.validRows) error = "Failo eilučių skaičius pasikeitė. Importas atšauktas."
            if (error == null && skipped > 0) error = "Faile yra ${rackviaLtUnrecognizedRows(skipped)}. Importas atšauktas, ankstesni duomenys išsaugoti."
            // Nothing reaches the active tables unless every check passed; otherwise the staged
            // rows are discarded below.
            if (error == null && staged) {
                // The staged products and the job snapshots are committed in one transaction.
                localDb.commitStagedImport(
                    sessionId,
                    startedAt,
                    preview.name,
                    workMode,
                    preview.fractionalQuantities,
                ) { txDb ->
                    coordinator.recordLocalCommit(txDb, importPermit!!)
                    RackviaRouteStore.snapshotForJobIn(txDb, sessionId, startedAt)
                    RackviaAutoZoneStore.snapshotJobIn(txDb, sessionId, preview.csvZones, preview.autoZones ?: emptyList(), startedAt)
                }
                // Cleared after commit so the discard below does not remove the committed job.
                staged = false
                // commit() writes synchronously. This key is what marks the file as imported in
                // refreshImportFileList and in the preview's importedBefore flag.
                prefs.edit().putLong("rackvia_imported_sha256_$currentSha", System.currentTimeMillis()).commit()
            }
        } catch (e: Exception) {
            // Exceptions end the import with an error message and are logged; the staged rows are
            // discarded below.
            error = "Importo klaida: ${e.message ?: "nežinoma"}"
            RackviaDiagnosticsLog.recordException(context, "IMPORT", e)
        } catch (e: Throwable) {
            // Errors that are not Exceptions still discard the staged rows before they are thrown
            // again.
            if (staged) try { localDb.discardStagedImport() } catch (discardError: Exception) {}
            throw e
        }
        if (staged) try { localDb.discardStagedImport() } catch (e: Exception) {}
        // Once a permit was granted, the coordinator learns the outcome; failures to report are
        // ignored.
        importPermit?.let { permit -> runCatching { if (error == null) coordinator.confirmImported() else coordinator.importFailed(permit, error.orEmpty()) } }
        // Fixed copies of the vars, read by the UI block below.
        val finalError = error
        val finalValidRows = validRows
        val finalWorkMode = workMode
        val finalSkipped = skipped
        val finalSha = currentSha
        uiHandler.post {
            isBusy = false
            lastImportDeny = denied
            // Maps the outcome to a server state: a connection denial is Unreachable, any other
            // denial or a granted permit is Ok, and no permit and no denial gives null.
            applyLicenseResult(when (val reason = denied) {
                is DenyReason.Connection -> ServerResult.Unreachable(reason.problem)
                null -> if (importPermit != null) ServerResult.Ok(Unit) else null
                else -> ServerResult.Ok(Unit)
            })
            busyText = ""
            val licenseDenied = denied as? DenyReason.License
            // An unverified e-mail keeps the preview aside and opens the trial license screen
            // instead of reporting a failure.
            if (licenseDenied?.rejection == LicenseRejection.EMAIL_NOT_VERIFIED) {
                // The import waits until the e-mail address is verified.
                pendingTrialImport = preview
                openLicense("TRIAL")
                status = "Patvirtinkite el. paštą – importas tęsis automatiškai. 14 dienų nemokamas laikotarpis prasidės tik sėkmingai importavus."
                return@post
            }
            if (finalError != null) {
                // On failure only the record count is refreshed, because the commit did not run
                // and the data in use stays as it was.
                dbRecordCount = localDb.countProducts()
                diagnosticsText = ""
                status = finalError
                playErrorFeedback(context)
                return@post
            }
            products.clear()
            // Large jobs are not loaded into memory; with more rows than maxProductsInMemory the
            // list stays empty and the count comes from the database.
            if (finalValidRows <= maxProductsInMemory) products.addAll(localDb.getAllProducts().map { it.toProduct() })
            dbRecordCount = localDb.countProducts()
            diagnosticsText = ""

            // Saves the session source and mapping; the colmap key lets later previews of the same
            // column layout reuse this mapping as known.
            prefs.edit()
                .putString("rackviaActiveSessionId", sessionId)
                .putLong("rackviaSessionStartedAt", startedAt)
                .putString("rackviaSessionSourceName", preview.name)
                .putString("rackviaSessionSourceUri", preview.uriText)
                .putString("rackviaSessionColumnMap", preview.mapping.encode())
                .putString("rackvia_colmap_" + preview.signature, preview.mapping.encode())
                .putString("rackviaSessionSourceSha256", finalSha)
                .putString("rackviaSessionSourceShaSession", sessionId)
                .remove("employeeName")
                .putString("workMode", finalWorkMode)
                .apply()

            rackviaSessionId = sessionId
            rackviaSessionStartedAt = startedAt
            rackviaSessionSourceName = preview.name
            fractionalQuantitiesEnabled = preview.fractionalQuantities
            lastExportStage = ""
            lastExportStageSessionId = ""
            // The last export stage belongs to the previous session, so it is cleared in memory
            // and in prefs.
            prefs.edit()
                .remove("rackviaLastExportStage")
                .remove("rackviaLastExportStageSessionId")
                .apply()

            importPreview = null
            importPreviewError = ""
            csvImported = true
            // ACTIVE makes canImportNewWork refuse further imports and resetAllData refuse to
            // clear until the job is finished.
            sessionState = "ACTIVE"
            refreshSessionAccess()
            importScreenOpened = false
            this@importCsvFromFolder.workMode = finalWorkMode
            scannerVisible = false
            scanStarted = false
            lastBarcode = ""
            lastProductNr = "-"
            lastLocation = "-"
            status = "Importuota $finalWorkMode: $finalValidRows. Praleista eilučių: $finalSkipped"
            employeeNameInput = ""
            employeeName = ""
            showEmployeeSelectionAgain = false
            undoProduct = null
            dbUndoAvailable = false
            employeeNameError = ""
            showEmployeeDialog = false
            workScreenOpened = false
            completedScreenAcknowledged = false
            restoredSessionChoicePending = false
            // Zone config, extras and routes are reloaded for the new session id set above.
            reloadJobZoneConfig()
            reloadExtras()
            syncRoutesAndHistoryInBackground()
            status = "Failas importuotas (${rackviaLtItems(finalValidRows)})."
            playSuccessFeedback(context)
            // Saves the new active-session state after all fields are set.
            saveState()
        }
    }.start()
}
