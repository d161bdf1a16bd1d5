/*
 * Lets the user change which CSV columns feed an already imported job, or re-run a pending import
 * preview with a new column mapping. openColumnMapForActiveJob finds the job's source file, reads
 * a column summary on a background thread while hashing the whole file with SHA-256, and opens the
 * mapping dialog only when that hash matches the one saved for the current session. applyColumnMap
 * then sends a complete draft either to remapActiveJob or back into the import preview.
 * remapActiveJob re-parses the file with the new mapping, verifies it still describes the same
 * job, and rewrites the products in one database transaction. Both background paths set isBusy
 * first and apply their results through uiHandler.
 */
package com.example.barcodescanner

import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * The saved hash counts only while the session key below holds the current session id.
 */
internal const val RACKVIA_SOURCE_SHA_KEY = "rackviaSessionSourceSha256"
internal const val RACKVIA_SOURCE_SHA_SESSION_KEY = "rackviaSessionSourceShaSession"

internal const val RACKVIA_SOURCE_CHANGED_TEXT =
    "Darbo failas pasikeitė po importo – stulpelių keisti negalima, nes kiekiai galėtų atitekti kitoms prekėms. Importuokite failą kaip naują darbą."

/**
 * Returns the stored hash only if the current id is non-blank and equals the stored session id. A
 * hash saved under an earlier session therefore yields null, and callers then skip or replace the
 * hash check.
 */
internal fun rackviaSourceShaFor(prefs: SharedPreferences, sessionId: String): String? =
    if (sessionId.isNotBlank() &&
        prefs.getString(RACKVIA_SOURCE_SHA_SESSION_KEY, null) == sessionId
    ) prefs.getString(RACKVIA_SOURCE_SHA_KEY, null)?.takeIf { it.isNotBlank() } else null

internal fun RackviaScreenState.openColumnMapForPreview() {
    val preview = importPreview ?: return
    startColumnMapForPreview(preview, false, false)
}

/**
 * A stored non-blank URI wins. Otherwise the selected folder is listed, and the first file named
 * exactly rackviaSessionSourceName is used. Null comes back when neither exists.
 */
internal fun RackviaScreenState.activeJobSourceUri(): String? {
    prefs.getString("rackviaSessionSourceUri", null)?.takeIf { it.isNotBlank() }?.let {
        return it
    }
    val dir = selectedFolderUri ?: return null
    val treeDir = DocumentFile.fromTreeUri(context, Uri.parse(dir)) ?: return null
    return treeDir.listFiles()
        .firstOrNull { it.isFile && it.name == rackviaSessionSourceName }
        ?.uri
        ?.toString()
}

internal fun RackviaScreenState.openColumnMapForActiveJob() {
    // Re-entry guard, because a second tap would start a second reader thread.
    if (isBusy) return
    // Any exception during lookup, such as a revoked folder grant, is handled the same way as a
    // missing file.
    val sourceUri = try {
        activeJobSourceUri()
    } catch (e: Exception) {
        null
    }
    if (sourceUri == null) {
        status = "Darbo failas „$rackviaSessionSourceName“ nerastas importavimo aplanke – stulpelių keisti negalima"
        showSettingsDialog = false
        settingsSection = "MAIN"
        playErrorFeedback(context)
        return
    }
    // Falls back to a default-constructed mapping when decode gives null.
    val currentMapping =
        RackviaColumnMapping.decode(prefs.getString("rackviaSessionColumnMap", null))
            ?: RackviaColumnMapping()
    val fraction = fractionalQuantitiesEnabled
    // Counts rows that already hold counted or put-away quantities. This number is used only for
    // the dialog's info text.
    val workRows = countWorkRows("suskaiciuota > 0 OR padeta > 0") {
        it.suskaiciuota > 0L || it.padeta > 0L
    }
    val importedSha = rackviaSourceShaFor(prefs, rackviaSessionId)
    // Set on the calling thread before the worker starts, so the guard above already sees it.
    isBusy = true
    busyText = "Skaitomas darbo failas..."
    Thread {
        val result = try {
            val charset = rackviaCharsetForName(csvCharsetNameFor(sourceUri))
            val raw = context.contentResolver.openInputStream(Uri.parse(sourceUri))?.use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val digestInput = DigestInputStream(input, digest)
                val summary = rackviaReadColumnSummary(
                    BufferedReader(InputStreamReader(digestInput, charset), 8192),
                    currentMapping.qty,
                    fraction
                )
                // The summary may stop reading early. Draining the rest makes the hash cover the
                // entire file, so it is comparable with the import-time hash.
                val buffer = ByteArray(8192)
                while (digestInput.read(buffer) != -1) {
                    // perskaityta iki galo – hash paskaičiuotas visam failui
                }
                // A null stream from openInputStream leaves raw null, which is reported below as a
                // read failure.
                summary to rackviaDigestHex(digest.digest())
            }
            raw
        } catch (e: Exception) {
            null
        }
        uiHandler.post {
            isBusy = false
            busyText = ""
            val summary = result?.first
            val currentSha = result?.second.orEmpty()
            when {
                summary == null ->
                    status = "Nepavyko perskaityti darbo failo „$rackviaSessionSourceName“"
                // With no hash recorded for this session, this check is skipped and the dialog
                // opens.
                importedSha != null && currentSha != importedSha ->
                    status = RACKVIA_SOURCE_CHANGED_TEXT
                else -> {
                    // Loads the dialog with the file's summary and the current mapping, and clears
                    // any wizard or pick state left over.
                    columnMapForActiveJob = true
                    columnMapDraft = currentMapping
                    columnMapNames = summary.names
                    columnMapStats = summary.stats
                    columnMapRows = summary.rows
                    columnMapHasHeader = summary.hasHeader
                    columnMapSuggested = summary.suggested
                    columnMapKnown = false
                    columnMapUnconfirmed = false
                    columnMapMore = false
                    columnMapWizard = false
                    columnMapPickField = null
                    columnMapSourceUri = sourceUri
                    columnMapInfo = if (workRows > 0) {
                        "Darbe jau yra $workRows eilučių su kiekiais. Jie išliks savo failo eilutėse; ATŠAUKTI istorija bus išvalyta."
                    } else {
                        "Darbe dar nėra įrašytų kiekių."
                    }
                    showSettingsDialog = false
                    settingsSection = "MAIN"
                    columnMapDialog = true
                    // Leaves the block early so the error feedback below runs only for the two
                    // failure branches.
                    return@post
                }
            }
            showSettingsDialog = false
            settingsSection = "MAIN"
            playErrorFeedback(context)
        }
    }.start()
}

internal fun RackviaScreenState.remapActiveJob(mapping: RackviaColumnMapping) {
    val sourceUri = columnMapSourceUri
    // Nothing happens without a source URI from the dialog or while another job is running.
    if (sourceUri.isBlank() || isBusy) return
    isBusy = true
    busyText = "Keičiami stulpeliai..."
    val fraction = fractionalQuantitiesEnabled
    val sessionId = rackviaSessionId
    // Read on the UI thread before the worker starts, as are the session id and the current
    // mapping.
    val importedSha = rackviaSourceShaFor(prefs, sessionId)
    val currentMapping =
        RackviaColumnMapping.decode(prefs.getString("rackviaSessionColumnMap", null))
            ?: RackviaColumnMapping()
    Thread {
        var error: String? = null
        var keptRows = 0
        var changedCount = 0
        var signature = ""
        var shaInUse = ""

        // Grąžina: nuskaitytas prekes, netinkamų eilučių skaičių ir pirmos klaidos aprašą
        fun parseWith(
            fields: List<String>,
            fractional: Boolean,
            lines: List<Pair<Int, String>>,
            delimiter: String,
            columns: RackviaColumnMapping
        ): Triple<List<Product>, Int, String> {
            val parsed = mutableListOf<Product>()
            var skipped = 0
            var firstError = ""
            // The header check uses the mapping's quantity column, so the same file may lose its
            // first row under one mapping and keep it under another. Failing rows are counted, and
            // only the first one's error text is kept.
            val rows = if (rackviaRowLooksLikeHeader(fields, columns.qty, fractional)) lines.drop(1) else lines
            for ((lineNumber, line) in rows) {
                val product = parseMappedProductLine(line, delimiter, columns, fractional)
                if (product == null) {
                    skipped++
                    if (firstError.isBlank()) {
                        firstError = rackviaMappedErrorLine(lineNumber, line, delimiter, columns, fractional)
                    }
                    continue
                }
                parsed += product
            }
            return Triple(parsed, skipped, firstError)
        }

        try {
            // A null stream is turned into an exception, so it ends in the shared error path.
            context.contentResolver.openInputStream(Uri.parse(sourceUri)).use { input ->
                if (input == null) throw IllegalStateException("Nepavyko atidaryti darbo failo")
                val charset = rackviaCharsetForName(csvCharsetNameFor(sourceUri))
                val digest = MessageDigest.getInstance("SHA-256")
                val file = mutableListOf<Pair<Int, String>>()
                val reader = BufferedReader(
                    InputStreamReader(DigestInputStream(input, digest), charset),
                    8192
                )
                reader.use {
                    var lineNumber = 0
                    // pirmoji netuščia ne „sep=“ eilutė – antraštė, iš jos pašalinamas BOM
                    var firstLine = true
                    // Every physical line is numbered, blank ones included, so error line numbers
                    // match the file. Blank lines and a leading "sep=" line before the header are
                    // dropped, and the BOM is stripped only from the header line.
                    while (true) {
                        val line = it.readLine() ?: break
                        lineNumber++
                        if (firstLine) {
                            if (line.isNotBlank() &&
                                !line.trim().lowercase(Locale.ROOT).startsWith("sep=")
                            ) {
                                file += lineNumber to line.replace("\uFEFF", "")
                                firstLine = false
                            }
                        } else if (line.isNotBlank()) {
                            file += lineNumber to line
                        }
                    }
                }
                // Taken after the reader has consumed the whole file, so the digest covers all of
                // its bytes.
                val currentSha = rackviaDigestHex(digest.digest())
                shaInUse = currentSha
                if (importedSha != null && currentSha != importedSha) {
                    throw IllegalStateException(RACKVIA_SOURCE_CHANGED_TEXT)
                }
                val header = file.firstOrNull()?.second
                    ?: throw IllegalStateException("Darbo failas tuščias")
                // The delimiter is guessed from the header alone and then used for every row.
                val delimiter = detectCsvDelimiter(header.trim())
                val firstFields = rackviaCsvFields(header, delimiter)
                // Header detection here always checks column 2, whatever the mapping, so the
                // signature depends only on the file's layout. The signature keys the remembered
                // mapping saved at the end.
                signature = rackviaColumnSignature(
                    firstFields,
                    rackviaRowLooksLikeHeader(firstFields, 2, fraction)
                )
                val status = parseWith(firstFields, fraction, file, delimiter, mapping)
                val products = status.first
                val parsedSkipped = status.second
                val firstError = status.third
                // One unparseable row aborts the whole remap before anything is written.
                if (parsedSkipped > 0) {
                    throw IllegalStateException(
                        "Su šiais stulpeliais $parsedSkipped eilučių netinkamos. $firstError"
                    )
                }
                val job = localDb.getAllProducts().map { it.toProduct() }
                // Without a session hash, the file is checked another way: it is parsed with the
                // old mapping and compared with the stored job rows. The first mismatched row
                // aborts the remap.
                if (importedSha == null) {
                    val oldProducts =
                        parseWith(firstFields, fraction, file, delimiter, currentMapping).first
                    val conflict = rackviaFirstMismatchedJobRow(job, oldProducts)
                    if (conflict != null) {
                        throw IllegalStateException(
                            "Darbo failas nesutampa su importuotu darbu ($conflict prekės eilutė) – stulpelių keisti negalima, nes kiekiai galėtų atitekti kitoms prekėms."
                        )
                    }
                }
                // A null result is reported as a row-count mismatch between the file and the job.
                val remapped = rackviaRemapRows(job, products) ?: throw IllegalStateException(
                    "Failo eilučių (${products.size}) ir darbo eilučių (${job.size}) skaičius nesutampa – failas pasikeitė."
                )
                // Counted from the job as it was before the remap.
                keptRows = job.count { it.suskaiciuota > 0L || it.padeta > 0L }
                changedCount = remapped.size
                localDb.remapProductsInTransaction(remapped.map { it.toDbProduct(workMode) })
            }
        } catch (e: Exception) {
            // An exception without a message gets the generic text.
            error = e.message ?: "nežinoma klaida"
        }
        uiHandler.post {
            isBusy = false
            busyText = ""
            if (error != null) {
                status = "Stulpelių pakeisti nepavyko: $error"
                playErrorFeedback(context)
                return@post
            }
            // The in-memory list is refilled only while the row count stays within
            // maxProductsInMemory. Above that limit it stays empty.
            products.clear()
            if (localDb.countProducts() <= maxProductsInMemory) {
                products.addAll(localDb.getAllProducts().map { it.toProduct() })
            }
            dbRecordCount = localDb.countProducts()
            // Rows were rewritten, so all row-based undo state and the put-away skip set are
            // dropped.
            undoProduct = null
            undoIndex = null
            dbUndoAvailable = false
            clearActionUndo()
            lastCheckedIndex = null
            putawaySkippedKeys.clear()
            // Stores the new mapping, the source URI, the remembered mapping for this layout, and
            // a hash now tied to this session. Later remaps therefore compare against this hash
            // even if none existed before.
            prefs.edit()
                .putString("rackviaSessionColumnMap", mapping.encode())
                .putString("rackviaSessionSourceUri", sourceUri)
                .putString("rackvia_colmap_$signature", mapping.encode())
                .putString(RACKVIA_SOURCE_SHA_KEY, shaInUse)
                .putString(RACKVIA_SOURCE_SHA_SESSION_KEY, sessionId)
                .apply()
            status = "Stulpeliai pakeisti: $changedCount eilučių. Kiekiai išliko ($keptRows eil.)."
            playSuccessFeedback(context)
            saveState()
        }
    }.start()
}

internal fun RackviaScreenState.applyColumnMap() {
    val mapping = columnMapDraft
    // An incomplete draft returns before the dialog is closed, so the dialog stays open.
    if (!mapping.isComplete()) return
    columnMapDialog = false
    columnMapPickField = null
    columnMapWizard = false
    columnMapUnconfirmed = false
    if (columnMapForActiveJob) {
        remapActiveJob(mapping)
        return
    }
    val preview = importPreview ?: return
    // Remembers the mapping per column signature so that later imports with the same layout can
    // reuse it.
    if (preview.signature.isNotBlank()) {
        prefs.edit()
            .putString("rackvia_colmap_${preview.signature}", mapping.encode())
            .apply()
    }
    // The preview is rebuilt only when the mapping actually changed. The two zero values passed in
    // are taken as they stand.
    if (mapping != preview.mapping) {
        previewImportFile(
            RackviaImportFile(
                preview.uriText,
                preview.name,
                0L,
                0L,
                preview.sha256,
                preview.importedBefore
            ),
            mapping
        )
    }
}
