/*
 * These extension functions on RackviaScreenState keep a barcode-to-item-number map in SQLite
 * through localDb, with a copy under "map_"-prefixed SharedPreferences keys. Reads use SQLite
 * first and fall back to the preferences. Export merges both stores and writes a timestamped TSV
 * into the output folder. Import reads the newest matching CSV/TSV from the import folder, plans
 * the rows against current mappings and saves new or changed ones to both stores. Both entry
 * points check isBusy, set it before starting a worker thread, and clear it only in the final
 * uiHandler post, so a call made while one is running only updates the status.
 */
package com.example.barcodescanner

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes go to SQLite first and then to the "map_" key, so both stores hold the same value. Reads
 * and exports treat SQLite as the primary source.
 */
fun RackviaScreenState.saveBarcodeMap(barcode: String, prekesNr: String) {
    localDb.saveBarcodeMap(barcode, prekesNr)

    // Palaikomas senas SharedPreferences backup, kad nekuri senu duomenų
    prefs.edit().putString("map_" + barcode, prekesNr).apply()
}

/**
 * The preference value is used only when SQLite returns null. For example, a barcode saved only in
 * preferences still resolves to its old item number.
 */
fun RackviaScreenState.getBarcodeMap(barcode: String): String? {
    val dbValue = localDb.getBarcodeMap(barcode)

    // Jei SQLite neturi įrašo, imame iš senų SharedPreferences.
    return dbValue ?: prefs.getString("map_" + barcode, null)
}


/**
 * Entries are keyed by trimmed barcode in a LinkedHashMap. If two SQLite rows trim to the same
 * barcode, the later one overwrites the earlier one.
 */
fun RackviaScreenState.allBarcodeMapEntriesForExport(): List<Pair<String, String>> {
    val result = LinkedHashMap<String, String>()

    // Pirmiausia SQLite. Tai yra pagrindinis saugojimas.
    localDb.getAllBarcodeMaps().forEach { item ->
        val barcode = item.barkodas.trim()
        val prekesNr = item.prekesNr.trim()
        if (barcode.isNotBlank() && prekesNr.isNotBlank()) {
            result[barcode] = prekesNr
        }
    }

    // Paskui senas SharedPreferences backup, jei jame dar liko susiejimų.
    val all = prefs.all
    all.forEach { (key, value) ->
        if (key.startsWith("map_") && value is String) {
            val barcode = key.removePrefix("map_").trim()
            val prekesNr = value.trim()
            // Preference entries only fill gaps. If SQLite maps "123" to "A1" and preferences map
            // "123" to "B2", the export keeps "A1".
            if (barcode.isNotBlank() && prekesNr.isNotBlank() && !result.containsKey(barcode)) {
                result[barcode] = prekesNr
            }
        }
    }

    // Rows are sorted first by the normalizeText form of the item number. Rows with equal keys are
    // then ordered by barcode string.
    return result.entries
        .map { it.key to it.value }
        .sortedWith(compareBy({ normalizeText(it.second) }, { it.first }))
}

fun RackviaScreenState.exportBarcodeMapCsv() {
    if (isBusy) {
        status = "Palaukite, vyksta kitas veiksmas"
        return
    }
    // A null folder becomes "", so the isBlank check below also rejects an unset folder.
    val saveFolder = outputFolderUri.orEmpty()

    if (saveFolder.isBlank()) {
        status = "Pirma pasirink išsaugojimo aplanką"
        playErrorFeedback(context)
        return
    }

    // Folders are compared as URI strings, so two different strings that point to the same
    // directory pass this check.
    if (selectedFolderUri != null && saveFolder == selectedFolderUri) {
        status = "Išsaugojimo aplankas turi būti kitas nei importavimo aplankas"
        playErrorFeedback(context)
        return
    }

    // The busy flags are set on the caller's thread before the worker starts. This closes the gap
    // in which a second tap could pass the isBusy check.
    isBusy = true
    busyText = "Eksportuojamas BarcodeMap..."
    status = "Eksportuojamas BarcodeMap..."

    // All storage and file work runs off the UI thread. The outcome is gathered in local variables
    // and applied to state only inside the final uiHandler post.
    Thread {
        var finalStatus = ""
        var success = false

        try {
            val rows = allBarcodeMapEntriesForExport()
            if (rows.isEmpty()) {
                finalStatus = "BarcodeMap tuščias"
            } else {
                val tree = DocumentFile.fromTreeUri(context, Uri.parse(saveFolder))
                if (tree == null || !tree.isDirectory) {
                    finalStatus = "Išsaugojimo aplankas nerastas"
                } else {
                    // The timestamp has one-second resolution. Two exports in the same second
                    // request the same name, and createFile then decides what happens.
                    val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(Date())
                    val fileName = "BarcodeMap_$stamp.tsv"
                    val outFile = tree.createFile("text/tab-separated-values", fileName)

                    if (outFile == null) {
                        finalStatus = "Nepavyko sukurti BarcodeMap TSV"
                    } else {
                        // Mode "wt" opens the file for writing and truncates any existing content.
                        val stream = context.contentResolver.openOutputStream(outFile.uri, "wt")
                        if (stream == null) {
                            finalStatus = "Nepavyko atidaryti BarcodeMap TSV rašymui"
                        } else {
                            // The writer's result is what the use block returns. On any write
                            // failure the partial file is deleted, and the exception is rethrown
                            // so the outer catch reports it as an export error.
                            val result = try {
                                stream.bufferedWriter(Charsets.UTF_8).use { writer ->
                                    rackviaWriteBarcodeMapTsv(writer, rows)
                                }
                            } catch (e: Exception) {
                                // Nepavykus įrašyti, nebaigtas failas pašalinamas
                                try {
                                    outFile.delete()
                                } catch (_: Exception) {
                                }
                                throw e
                            }
                            // Skipped or suspicious rows only add notes to the status. They do not
                            // turn a completed write into a failure.
                            success = true
                            val notes = mutableListOf<String>()
                            if (result.skippedUnsafe.isNotEmpty()) {
                                notes.add("praleista su TAB/eilutės simboliais: ${result.skippedUnsafe.size}")
                            }
                            if (result.suspicious > 0) {
                                notes.add(
                                    "DĖMESIO: ${result.suspicious} įrašų prasideda '=' " +
                                        "(seni sugadinti, importas juos atmes)"
                                )
                            }
                            // For example, 120 rows written with 2 skipped give "BarcodeMap
                            // eksportuotas: BarcodeMap_<stamp>.tsv (120). praleista su TAB/eilutės
                            // simboliais: 2".
                            finalStatus = "BarcodeMap eksportuotas: " + fileName + " (" + result.written + ")" +
                                (if (notes.isNotEmpty()) ". " + notes.joinToString(". ") else "")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            val message = e.message
            finalStatus = "BarcodeMap eksporto klaida: " + (message ?: "nežinoma")
        }

        uiHandler.post {
            isBusy = false
            busyText = ""
            status = finalStatus
            if (success) playSuccessFeedback(context) else playErrorFeedback(context)
        }
    }.start()
}


/**
 * Nuskaito BarcodeMap eilutes, suplanuoja importą ir išsaugo naujus ar pakeistus susiejimus
 * į SQLite bei SharedPreferences backup.
 *
 * [onProgress] kviečiamas skaitymo eigai pranešti.
 */
@Throws(IOException::class)
fun RackviaScreenState.importBarcodeMapRows(
    reader: BufferedReader,
    onProgress: (Int) -> Unit
): RackviaBarcodeMapImportOutcome {
    // A parse error returns before anything is planned or saved.
    val parsed = rackviaReadBarcodeMapRows(reader, onProgress)
    parsed.error?.let { return RackviaBarcodeMapImportOutcome(error = it, summary = "", hasProblems = true) }

    // The plan compares each row with getBarcodeMap, so a mapping that exists only in preferences
    // also counts as already present.
    val plan = rackviaPlanBarcodeMapImport(parsed) { barkodas -> getBarcodeMap(barkodas) }

    if (plan.toSave.isNotEmpty()) {
        // SQLite is written in one transaction first. All preference keys are then put in a single
        // editor and applied together.
        localDb.saveBarcodeMapsInTransaction(plan.toSave)
        val editor = prefs.edit()
        plan.toSave.forEach { (barkodas, prekesNr) -> editor.putString("map_" + barkodas, prekesNr) }
        editor.apply()
    }

    var summary = rackviaBarcodeMapImportSummary(plan)
    // This count covers the whole database, not just the rows in this file, so older bad entries
    // also mark the import as having problems.
    val suspicious = localDb.countSuspiciousBarcodeMaps()
    if (suspicious > 0) {
        summary += ". DĖMESIO: DB yra $suspicious senų įrašų, prasidedančių '=' (nekeisti)"
    }

    // Nieko neišsaugota ir nieko nesutapo: importas laikomas nepavykusiu.
    val error = if (plan.toSave.isEmpty() && plan.unchanged == 0) {
        "BarcodeMap neimportuotas: nėra tinkamų eilučių. " + summary
    } else {
        null
    }
    // hasProblems makes the UI play error feedback even when the summary reports success.
    return RackviaBarcodeMapImportOutcome(
        error = error,
        summary = summary,
        hasProblems = plan.hasProblems || suspicious > 0,
    )
}

fun RackviaScreenState.importBarcodeMapCsv() {
    if (isBusy) {
        status = "Palaukite, vyksta kitas veiksmas"
        return
    }
    // A null import folder becomes "" and is rejected by the blank check.
    val folderUri = selectedFolderUri ?: ""

    if (folderUri.isBlank()) {
        status = "CSV aplankas nepasirinktas"
        playErrorFeedback(context)
        return
    }

    isBusy = true
    busyText = "Importuojamas BarcodeMap..."
    status = "Importuojamas BarcodeMap..."

    Thread {
        var errorText: String? = null
        var summaryText = ""
        var hasProblems = false
        try {
            val tree = DocumentFile.fromTreeUri(context, Uri.parse(folderUri))
            if (tree == null || !tree.isDirectory) {
                errorText = "CSV aplankas nerastas"
            } else {
                // Names are matched case-insensitively. For example, "Export_BarcodeMap.TSV"
                // qualifies, but "barcodes.csv" does not.
                val candidates = tree.listFiles().filter { file ->
                    val name = (file.name ?: "").lowercase(Locale.ROOT)
                    file.isFile && (name.endsWith(".csv") || name.endsWith(".tsv")) &&
                        (name.contains("barcodemap") || name.contains("barcode_map") || name.contains("barcode-map"))
                }
                // Imamas naujausias tinkamas failas
                val csv = candidates.maxByOrNull { it.lastModified() }
                if (csv == null) {
                    errorText = "BarcodeMap CSV/TSV nerastas. Failo pavadinime turi būti BarcodeMap arba barcode_map"
                } else {
                    val uriText = csv.uri.toString()
                    // The charset is resolved from the file's URI string before the stream is
                    // opened.
                    val charset = rackviaCharsetForName(csvCharsetNameFor(uriText))
                    val stream = context.contentResolver.openInputStream(csv.uri)
                    if (stream == null) {
                        errorText = "Nepavyko atidaryti BarcodeMap CSV/TSV"
                    } else {
                        // The reader and the stream are closed by use, even if the import throws.
                        val outcome = stream.bufferedReader(charset).use { reader ->
                            importBarcodeMapRows(reader) { count ->
                                val progressText = "Tikrinamas BarcodeMap... $count"
                                // Each progress callback posts its own UI update, and the count is
                                // captured in progressText before posting.
                                uiHandler.post {
                                    busyText = progressText
                                    status = progressText
                                }
                            }
                        }
                        errorText = outcome.error
                        summaryText = outcome.summary
                        hasProblems = outcome.hasProblems
                    }
                }
            }
        } catch (e: Exception) {
            val message = e.message
            // Exceptions from reading, planning or saving all end up here as a single status
            // message.
            errorText = "BarcodeMap importo klaida: " + (message ?: "nežinoma") + ". Esami susiejimai nepakeisti."
        }

        // This post runs after all other work on this thread, so it clears the busy state last.
        uiHandler.post {
            isBusy = false
            busyText = ""
            if (errorText != null) {
                status = errorText ?: "BarcodeMap importo klaida"
                playErrorFeedback(context)
            } else {
                status = summaryText
                if (hasProblems) playErrorFeedback(context) else playSuccessFeedback(context)
            }
        }
    }.start()
}
