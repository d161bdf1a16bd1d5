/*
 * Builds a job's finishing results and writes them out: diagnostics text, the finish summary of
 * issue rows, per-row export statuses and TSV rows, and the export, archive and re-export flows.
 * Rows come from localDb when it holds products and otherwise from the in-memory products list.
 * Most counts therefore have an SQL branch and a Kotlin predicate branch that must stay in step.
 * Long work runs on a plain Thread guarded by isBusy, and results are applied back through
 * uiHandler. finishAndCloseSession calls exportWorkCsv and archives the session and marks it
 * COMPLETED only after the written TSV has been read back with a matching SHA-256 and line count;
 * reexportArchivedSession rebuilds a TSV from an archive with the same check.
 */
package com.example.barcodescanner

import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Formats the getDiagnostics counts into a multi-line status text. It runs on the worker thread of
 * refreshDiagnosticsAsync, and the location-changed line makes its own localDb queries instead of
 * reading a field of diagnostics.
 */
internal fun RackviaScreenState.diagnosticsTextFromResult(diagnostics: DbDiagnostics): String {
    return buildString {
        append("DB įrašų: ")
        append(diagnostics.totalProducts)
        append("\nAtmintyje: ")
        append(products.size)
        append("\nLaikymas: ")
        // The storage label compares the database total with maxProductsInMemory, so a total
        // exactly equal to the limit still gets the small-list label.
        append(if (diagnostics.totalProducts > maxProductsInMemory) "DB režimas" else "mažas sąrašas")
        append("\nTrūksta / nepaimta: ")
        append(diagnostics.missingCount)
        append("\nPer daug: ")
        append(diagnostics.extraCount)
        append("\nNepadyta: ")
        append(diagnostics.putawayMissingCount)
        append("\nPer daug padėta: ")
        append(diagnostics.putawayExtraCount)
        append("\nBe vietos: ")
        append(diagnostics.noLocationCount)
        append("\nZONA PAKEISTA: ")
        // csvHadLocations() runs its own query or scan to decide which SQL
        // rackviaLocationChangedSql builds, and countProductsWhere then runs that SQL.
        append(localDb.countProductsWhere(rackviaLocationChangedSql(csvHadLocations())))
        append("\nDubliuotų barkodų grupės: ")
        append(diagnostics.duplicateBarcodeGroups)
        append("\nDubliuotų prekių kodų grupės: ")
        append(diagnostics.duplicateProductGroups)
    }
}

internal fun RackviaScreenState.refreshDiagnosticsAsync() {
    // A second request while busy only updates status with the running job's text; it is not
    // queued.
    if (isBusy) {
        status = "Palaukite, vyksta: ${busyText}"
        return
    }
    // isBusy is set on the calling thread before the worker starts, so any other isBusy-guarded
    // action started before the post-back is refused.
    isBusy = true
    busyText = "Skaičiuojama diagnostika..."
    status = "Skaičiuojama diagnostika..."
    Thread {
        // The worker fills only these locals and hands them to the UI thread in one post, so the
        // screen state fields are written only from uiHandler.
        var result = 0
        var text = ""
        var failure: String? = null
        try {
            val diagnostics = localDb.getDiagnostics()
            result = diagnostics.totalProducts
            text = diagnosticsTextFromResult(diagnostics)
        } catch (e: Exception) {
            failure = "Diagnostikos klaida: ${e.message ?: "nežinoma"}"
        }
        uiHandler.post {
            isBusy = false
            busyText = ""
            if (failure != null) {
                // failure is a var captured by the lambda, so the null check does not smart-cast
                // it; the elvis only keeps the type non-null.
                status = failure ?: "Diagnostikos klaida"
                playErrorFeedback(context)
            } else {
                // The record count shown elsewhere is refreshed from the same diagnostics call
                // that produced the text, so the two agree.
                dbRecordCount = result
                diagnosticsText = text
                status = "Diagnostika atnaujinta"
                playSuccessFeedback(context)
            }
        }
    }.start()
}

/**
 * Collects up to limit products matching predicate through the same one-pass helper the finish
 * summary uses. It passes a single predicate, and [0] picks that predicate's group.
 */
internal fun RackviaScreenState.rackviaRouteIssues(
    predicate: (Product) -> Boolean,
    limit: Int = maxFinishDisplayRows
): List<Product> {
    // forEach wraps the row source as a function taking a visitor, so the helper does not care
    // where rows come from. Database rows are converted with toProduct on each visit. The list is
    // used only when dbHasProducts() is false.
    val forEach: ((Product) -> Unit) -> Unit = if (dbHasProducts()) {
        { visitor -> localDb.forEachProduct { visitor(it.toProduct()) } }
    } else {
        { visitor -> products.forEach(visitor) }
    }
    return rackviaRouteIssuesOnePass(forEach, listOf(predicate), limit, routeModel = jobRouteModel)[0]
}

internal fun RackviaScreenState.buildFinishSummary(
    recordCount: Int,
    memoryProducts: List<Product>,
    mode: String,
    limit: Int,
    checkCancelled: () -> Unit
): RackviaFinishSummary {
    // The database is the source when recordCount is positive or a fresh count finds rows. With
    // neither, every figure below comes from memoryProducts and diagnostics stays null.
    val dbHasRows = recordCount > 0 || localDb.countProducts() > 0
    val diagnostics = if (dbHasRows) localDb.getDiagnostics() else null
    val hasAnyLocation = if (dbHasRows) {
        // A row has a location when its trimmed vieta is neither empty nor '0'; the memory branch
        // asks rackviaHasNoLocation for the same decision.
        localDb.countProductsWhere("TRIM(COALESCE(vieta, '')) NOT IN ('', '0')") > 0
    } else {
        memoryProducts.any { !rackviaHasNoLocation(it) }
    }
    // When no row has a location, a missing location is not an issue at all, so the count is
    // forced to 0. A 50-row job with no vieta values reports 0, not 50.
    val noLocationCount = when {
        !hasAnyLocation -> 0
        diagnostics != null -> diagnostics.noLocationCount
        else -> memoryProducts.count { rackviaHasNoLocation(it) }
    }
    // Same non-empty, non-'0' rule as above, applied to pradineVieta; the result decides how a
    // changed location is detected.
    val csvHasLocations = if (dbHasRows) {
        localDb.countProductsWhere("TRIM(COALESCE(pradineVieta, '')) NOT IN ('', '0')") > 0
    } else {
        memoryProducts.any { it.pradineVieta.trim().let { initial -> initial.isNotEmpty() && initial != "0" } }
    }

    // Rows with any verification, putaway or location issue.
    val mismatchSql = buildString {
        // The clauses are ORed, so a row with several issues is counted once. The Kotlin predicate
        // in the memory branch must mirror this SQL. A row with suskaiciuota 3, gauta 5 and an
        // empty vieta counts as 1.
        append("suskaiciuota != gauta")
        // The putaway mismatch is an issue only in DĖLIOJIMAS mode.
        if (mode == "DĖLIOJIMAS") append(" OR padeta != suskaiciuota")
        // The empty-location clause is added only when the job has any location, matching the
        // noLocationCount rule above.
        if (hasAnyLocation) append(" OR TRIM(COALESCE(vieta, '')) = '' OR TRIM(vieta) = '0'")
        append(" OR ").append(rackviaLocationChangedSql(csvHasLocations))
    }
    val mismatchCount = if (dbHasRows) {
        localDb.countProductsWhere(mismatchSql)
    } else {
        memoryProducts.count {
            it.suskaiciuota != it.gauta ||
                (mode == "DĖLIOJIMAS" && it.padeta != it.suskaiciuota) ||
                rackviaNoLocationIssue(it, hasAnyLocation) ||
                rackviaLocationChanged(it, csvHasLocations)
        }
    }

    // Order matters because the groups are read back by index: 0 suskaiciuota below gauta, 1 above
    // gauta, 2 no location, 3 changed location, 4 not put away, 5 too much put away. Adding or
    // moving a predicate means updating the indexes in the summary below.
    val issuePredicates = listOf(
        { product: Product -> product.suskaiciuota < product.gauta },
        { product: Product -> product.suskaiciuota > product.gauta },
        { product: Product -> rackviaNoLocationIssue(product, hasAnyLocation) },
        { product: Product -> rackviaLocationChanged(product, csvHasLocations) },
        { product: Product -> mode == "DĖLIOJIMAS" && product.suskaiciuota > product.padeta },
        { product: Product -> mode == "DĖLIOJIMAS" && product.padeta > product.suskaiciuota }
    )
    // One pass tests all six predicates on each row, with each group capped at limit.
    // checkCancelled is handed to the helper for the scan.
    val issueGroups = if (dbHasRows) {
        rackviaRouteIssuesOnePass({ consumer -> localDb.forEachProduct { consumer(it.toProduct()) } }, issuePredicates, limit, checkCancelled, jobRouteModel)
    } else {
        rackviaRouteIssuesOnePass({ consumer -> memoryProducts.forEach(consumer) }, issuePredicates, limit, checkCancelled, jobRouteModel)
    }

    // The totals are uncapped counts, while the product lists are capped by limit, so a list may
    // be shorter than its total.
    return RackviaFinishSummary(
        diagnostics = diagnostics,
        changedLocationTotal = if (dbHasRows) localDb.countProductsWhere(rackviaLocationChangedSql(csvHasLocations)) else memoryProducts.count { rackviaLocationChanged(it, csvHasLocations) },
        uniqueMismatchTotal = mismatchCount,
        noLocationTotal = noLocationCount,
        jobHasLocations = hasAnyLocation,
        missingProducts = issueGroups[0],
        extraProducts = issueGroups[1],
        noLocationProducts = issueGroups[2],
        changedLocationProducts = issueGroups[3],
        notPutAwayProducts = issueGroups[4],
        tooMuchPutAwayProducts = issueGroups[5]
    )
}

/**
 * Spaces become underscores and every character outside ASCII letters, digits, underscore and
 * hyphen is dropped. "ab c.d" becomes "ab_cd", and text with only non-ASCII letters ends empty and
 * falls back to "Darbuotojas".
 */
internal fun RackviaScreenState.safeFilePart(text: String): String {
    val clean = text.trim().replace(" ", "_").replace(Regex("[^A-Za-z0-9_\\-]"), "")
    return clean.ifBlank { "Darbuotojas" }
}

internal fun RackviaScreenState.csvValue(text: String): String = rackviaCsvValue(text)

internal fun RackviaScreenState.excelTextValue(text: String): String = rackviaExcelTextValue(text)


/**
 * Separators and line breaks become spaces so a value cannot split a column or row: "A;B\n"
 * becomes "A B" after trimming.
 */
internal fun rackviaCsvValue(text: String): String {
    return text.replace(";", " ").replace("\t", " ")
        .replace("\n", " ").replace("\r", " ")
        .trim()
}

/**
 * Wraps the value as an Excel text formula ="..." with inner quotes doubled, so a spreadsheet
 * keeps it as text, for example leading zeros in 00123. A blank value gives an empty cell rather
 * than ="".
 */
internal fun rackviaExcelTextValue(text: String): String {
    val clean = rackviaCsvValue(text)
    if (clean.isBlank()) return ""
    return "=\"" + clean.replace("\"", "\"\"") + "\""
}

/**
 * Compares the counted quantity with gauta; equal quantities give null, meaning no verification
 * issue.
 */
internal fun rackviaVerificationStatus(product: Product): String? = when {
    product.suskaiciuota < product.gauta -> "TRŪKSTA"
    product.suskaiciuota > product.gauta -> "PER DAUG"
    else -> null
}

internal fun RackviaScreenState.exportStatusForProduct(product: Product, exportMode: String, jobHasLocations: Boolean, csvHadLocations: Boolean = false): String {
    return rackviaExportStatus(product, exportMode, jobHasLocations, csvHadLocations)
}

/**
 * Same location rule as in buildFinishSummary, but the source is chosen by dbHasProducts() and the
 * live products list.
 */
internal fun RackviaScreenState.csvHadLocations(): Boolean =
    if (dbHasProducts()) {
        localDb.countProductsWhere("TRIM(COALESCE(pradineVieta, '')) NOT IN ('', '0')") > 0
    } else {
        products.any { val value = it.pradineVieta.trim(); value.isNotEmpty() && value != "0" }
    }

internal fun rackviaExportStatus(product: Product, exportMode: String, jobHasLocations: Boolean, csvHadLocations: Boolean = false): String {
    // Extra-found rows return before any mode logic, so they never get quantity or location
    // details.
    if (product.extraFound) return "PAPILDOMAI RASTA"

    // DĖLIOJIMAS treats a row with both suskaiciuota and padeta at 0 as OK and otherwise defers to
    // rackviaPutawayStatus. INVENTORIZACIJA only asks whether anything was counted. Every other
    // mode compares suskaiciuota with gauta.
    val operationStatus = when (exportMode) {
        "DĖLIOJIMAS" -> if (product.suskaiciuota != 0L || product.padeta != 0L) rackviaPutawayStatus(product.suskaiciuota, product.padeta) else "OK"
        "INVENTORIZACIJA" -> if (product.suskaiciuota > 0) "RASTA" else "NERASTA"
        else -> when {
            product.suskaiciuota < product.gauta -> "TRŪKSTA"
            product.suskaiciuota > product.gauta -> "PER DAUG"
            else -> "OK"
        }
    }

    // Only these two modes collect details; INVENTORIZACIJA and unknown modes return
    // operationStatus unchanged.
    if (exportMode == "SUTIKRINIMAS" || exportMode == "DĖLIOJIMAS") {
        val details = mutableListOf<String>()
        // Verification is added separately only in DĖLIOJIMAS, because in SUTIKRINIMAS
        // operationStatus already is TRŪKSTA or PER DAUG.
        val verification = if (exportMode == "DĖLIOJIMAS") rackviaVerificationStatus(product) else null
        if (verification != null) details += verification
        // A lone PADĖTA is reported by the empty-details fallback below.
        if (operationStatus != "OK" && !(operationStatus == "PADĖTA" && verification == null)) details += operationStatus
        if (rackviaLocationChanged(product, csvHadLocations)) details += "ZONA PAKEISTA"
        if (rackviaNoLocationIssue(product, jobHasLocations)) details += "VIETA NEPRISKIRTA"
        // Details are joined with "; ". In SUTIKRINIMAS, suskaiciuota 4, gauta 5 and a changed
        // location give "TRŪKSTA; ZONA PAKEISTA". With no detail the result is "OK", or "PADĖTA"
        // in DĖLIOJIMAS.
        return if (details.isEmpty()) if (exportMode == "DĖLIOJIMAS") "PADĖTA" else "OK"
        else details.joinToString("; ")
    }
    return operationStatus
}

/**
 * kiekis goes into suskaiciuota with gauta and padeta at 0 and an empty pradineVieta. extraFound
 * true makes the export status "PAPILDOMAI RASTA".
 */
internal fun DbExtraFound.toExportProduct(): Product = Product(
    barkodas = barkodas,
    prekesNr = prekesNr,
    gauta = 0L,
    vieta = vieta,
    suskaiciuota = kiekis,
    padeta = 0L,
    pradineVieta = "",
    extraFound = true
)

internal fun RackviaScreenState.tsvRowFor(product: Product, exportMode: String, hasLocations: Boolean, withPlacementMethod: Boolean = false, csvHadLocations: Boolean = false): String = rackviaTsvRow(product, exportMode, hasLocations, withPlacementMethod, csvHadLocations)

/**
 * The placement column is appended only when withPlacementMethod is set; callers pass the same
 * flag to rackviaExportHeaderEn so header and rows have equal column counts.
 */
internal fun rackviaTsvRow(product: Product, exportMode: String, hasLocations: Boolean, withPlacementMethod: Boolean = false, csvHadLocations: Boolean = false): String {
    val base = rackviaTsvRowBase(product, exportMode, hasLocations, csvHadLocations)
    return if (withPlacementMethod) base + "\t" + rackviaPlacementMethodEn(product) else base
}

private fun rackviaTsvRowBase(product: Product, exportMode: String, hasLocations: Boolean, csvHadLocations: Boolean): String {
    // Both branches emit nine columns in the same order. Extra rows leave gauta, padeta, the
    // original location and the changed flag empty, and their status call omits csvHadLocations,
    // since the extraFound check returns first anyway.
    if (product.extraFound) {
        return listOf(
            rackviaExcelTextValue(product.barkodas),
            rackviaExcelTextValue(product.prekesNr),
            "",
            rackviaCsvValue(product.vieta),
            rackviaFormatQuantityData(product.suskaiciuota),
            "",
            rackviaExportStatusEn(rackviaExportStatus(product, exportMode, hasLocations)),
            "",
            ""
        ).joinToString("\t")
    }
    // With a changed location and a blank pradineVieta, the original-location column is written as
    // "0", so a YES flag in the last column never sits beside an empty cell.
    return listOf(
        rackviaExcelTextValue(product.barkodas),
        rackviaExcelTextValue(product.prekesNr),
        rackviaFormatQuantityData(product.gauta),
        rackviaCsvValue(product.vieta),
        rackviaFormatQuantityData(product.suskaiciuota),
        rackviaFormatQuantityData(product.padeta),
        rackviaExportStatusEn(rackviaExportStatus(product, exportMode, hasLocations, csvHadLocations)),
        rackviaCsvValue(if (rackviaLocationChanged(product, csvHadLocations) && product.pradineVieta.isBlank()) "0" else product.pradineVieta),
        if (rackviaLocationChanged(product, csvHadLocations)) "YES" else ""
    ).joinToString("\t")
}


/**
 * Returns true only when the worker thread was started. The outcome arrives later on the UI thread
 * through onComplete as success, uri, file name, content hash and data row count.
 */
internal fun RackviaScreenState.exportWorkCsv(onComplete: ((Boolean, String?, String?, String?, Int) -> Unit)? = null): Boolean {
    if (isBusy) { status = "Palaukite, vyksta kitas veiksmas"; return false }
    // An active session block stops the export with its own status text and without error
    // feedback.
    sessionAccessBlock?.let { status = rackviaSessionBlockText(it); return false }
    val folderUriString = outputFolderUri
    if (folderUriString.isNullOrBlank()) {
        status = "Pirma pasirink išsaugojimo aplanką"
        playErrorFeedback(context)
        return false
    }
    // The output folder must differ from the import folder; an unset import folder passes this
    // check.
    if (!selectedFolderUri.isNullOrBlank() && folderUriString == selectedFolderUri) {
        status = "Išsaugojimo aplankas turi būti kitas nei importavimo aplankas"
        playErrorFeedback(context)
        return false
    }
    if (!csvImported || (!dbHasProducts() && products.isEmpty())) {
        status = "Nėra ką eksportuoti"
        playErrorFeedback(context)
        return false
    }

    // The worker reads only values captured here on the UI thread, never the live state fields.
    val snapshot = products.toList()
    val mode = workMode
    val employee = employeeName
    val sessionId = rackviaSessionId
    // pendingExport is the file recorded earlier for this session and output folder, if any.
    val pendingExport = rackviaPendingExportFor(prefs, sessionId, folderUriString)
    // If the extra store cannot be read, the in-memory extraFound list is exported instead.
    val currentExtraFound = try { extraStore.list() } catch (e: Exception) { extraFound.toList() }
    // Expected rows are the database count, or the snapshot size when the database is empty, plus
    // the extras: 1200 database rows and 3 extras expect 1203 data rows.
    val dbExpectedRows = if (localDb.countProducts() > 0) localDb.countProducts() else snapshot.size
    val expectedDataRows = dbExpectedRows + currentExtraFound.size
    val hasAnyLocation = jobHasAnyLocation()
    val hasAnyOriginalLocation = csvHadLocations()
    val wmsTracked = jobPlacementTracked
    isBusy = true
    busyText = "Eksportuojama TSV..."
    status = "Eksportuojama TSV..."

    Thread {
        var success = false
        var message = ""
        var createdDocument: androidx.documentfile.provider.DocumentFile? = null
        var verifiedFileName: String? = null
        var verifiedContentHash: String? = null
        var verifiedDataRows = 0
        try {
            val folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, Uri.parse(folderUriString))
            if (folder == null || !folder.isDirectory) {
                message = "Išsaugojimo aplankas nerastas"
            } else {
                // The file name is mode prefix, local timestamp and the sanitized employee name
                // when one is set.
                val date = java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
                val modePrefix = rackviaExportFilePrefixEn(mode)
                val newName = if (employee.isBlank()) {
                    "${modePrefix}_${date}.tsv"
                } else {
                    "${modePrefix}_${date}_${safeFilePart(employee)}.tsv"
                }
                // Reuse the pending file of this session when it still exists.
                val reusedDocument = pendingExport?.let {
                    // runCatching lets a stale or unreadable pending uri fall back to creating a
                    // new file instead of failing the export.
                    runCatching {
                        androidx.documentfile.provider.DocumentFile.fromSingleUri(context, Uri.parse(it.uri))
                            ?.takeIf { existing -> existing.exists() && existing.isFile }
                    }.getOrNull()
                }
                val document = reusedDocument ?: folder.createFile("text/tab-separated-values", newName)

                // Set before writing so the failure path can delete it; this also covers a reused
                // pending file.
                createdDocument = document
                if (document == null) {
                    message = "Nepavyko sukurti TSV failo"
                } else {
                    // The pending record is saved before any bytes are written, so a later export
                    // of this session finds and reuses this file if it still exists.
                    if (sessionId.isNotBlank()) {
                        val pendingName = (if (reusedDocument != null) pendingExport?.name else document.name)
                            ?.takeIf { it.isNotBlank() }
                            ?: newName
                        rackviaSavePendingExport(
                            prefs,
                            RackviaPendingExport(sessionId, folderUriString, document.uri.toString(), pendingName)
                        )
                    }
                    // Mode "wt" truncates, so a reused file is overwritten rather than appended
                    // to.
                    val originalOutput = context.contentResolver.openOutputStream(document.uri, "wt") ?: run {
                        message = "Nepavyko atidaryti TSV failo rašymui"
                        null
                    }
                    if (originalOutput != null) {
                        // The digest sees the raw bytes, including the byte order mark, exactly as
                        // written to the provider.
                        val digest = java.security.MessageDigest.getInstance("SHA-256")
                        val outputStream = java.security.DigestOutputStream(originalOutput, digest)
                        var actualDataRows = 0
                        var lastProgressRow = 0

                        // Counts each written row and posts a progress text every 2000 rows, at
                        // 2000, 4000 and so on.
                        fun RackviaScreenState.writeExportRow(writer: java.io.BufferedWriter, product: Product) {
                            writer.append(
                                tsvRowFor(product, mode, hasAnyLocation, wmsTracked, hasAnyOriginalLocation)
                            ).append('\n')
                            actualDataRows++
                            if (actualDataRows - lastProgressRow >= 2000) {
                                lastProgressRow = actualDataRows
                                val progressText = "Eksportuojama TSV... $actualDataRows eilučių"
                                uiHandler.post {
                                    busyText = progressText
                                    status = progressText
                                }
                            }
                        }

                        // use closes the writer, flushing every byte through the digest before the
                        // hash below is taken.
                        outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                            writer.write("\uFEFF")
                            // The header column count follows wmsTracked, the same flag passed for
                            // each row.
                            writer.append(rackviaExportHeaderEn(wmsTracked)).append('\n')
                            // The source is chosen again on the worker thread, while the expected
                            // count came from the UI thread.
                            if (dbHasProducts()) {
                                localDb.forEachProduct { product ->
                                    writeExportRow(writer, product.toProduct())
                                }
                            } else {
                                snapshot.forEach { product -> writeExportRow(writer, product) }
                            }
                            // Extra-found rows follow the product rows.
                            currentExtraFound.forEach { extra ->
                                writeExportRow(writer, extra.toExportProduct())
                            }
                        }
                        // A successful status is valid only when the actual
                        // writer row count matches the database expectation.
                        if (actualDataRows != expectedDataRows) {
                            throw java.io.IOException(
                                "TSV eilučių skaičius neatitinka duomenų bazės: ${actualDataRows} / ${expectedDataRows}"
                            )
                        }
                        // Taken after the writer closed, so the hash covers all flushed bytes.
                        verifiedContentHash = rackviaDigestHex(digest.digest())

                        // Do not mark an export stage as successful until the
                        // exact bytes visible in SAF can be read back and their
                        // SHA-256 matches the bytes produced above.
                        val verificationDigest = java.security.MessageDigest.getInstance("SHA-256")
                        // The file is read back through the content resolver, so what is checked
                        // is what the provider stored.
                        val verificationInput = context.contentResolver.openInputStream(document.uri) ?: run {
                            throw java.io.IOException("Sukurto TSV negalima atidaryti patikrai")
                        }
                        var verifiedFileLines = 0
                        java.io.BufferedReader(
                            java.io.InputStreamReader(
                                java.security.DigestInputStream(verificationInput, verificationDigest),
                                Charsets.UTF_8
                            )
                        ).use { reader ->
                            while (reader.readLine() != null) verifiedFileLines++
                        }
                        // readLine counts the header plus every data row, and the BOM adds no
                        // line: 1203 data rows must read back as 1204 lines.
                        val verifiedHash = rackviaDigestHex(verificationDigest.digest())
                        if (verifiedHash != verifiedContentHash || verifiedFileLines != actualDataRows + 1) {
                            throw java.io.IOException("TSV turinio patikra nepavyko ($verifiedFileLines eilučių, tikėtasi ${actualDataRows + 1})")
                        }

                        // The row count is reported only after both checks pass.
                        verifiedDataRows = actualDataRows
                        // The provider's name is preferred, then the pending name for a reused
                        // file, then the generated name.
                        verifiedFileName = document.name?.takeIf { it.isNotBlank() }
                            ?: (if (reusedDocument != null) pendingExport?.name else null)
                            ?: newName
                        success = true
                        message = "Išsaugota ir patikrinta: $verifiedFileName"
                    }
                }
            }
        } catch (e: Exception) {
            // Every failure, including the row-count and hash checks thrown above, ends here and
            // is logged under EXPORT.
            message = "TSV išsaugojimo klaida: ${e.message ?: "nežinoma"}"
            RackviaDiagnosticsLog.recordException(context, "EXPORT", e)
        }
        if (!success) {
            // Remove the partial TSV of a failed save or verification.
            val deleted = runCatching { createdDocument?.delete() == true }.getOrDefault(false)
            // The pending record is cleared only when the delete succeeded, so a file that still
            // exists stays recorded for reuse.
            if (deleted) rackviaClearPendingExport(prefs)
        }
        val finalSuccess = success
        val finalMessage = message
        // Uri, name and hash are reported only on success; the row count stays 0 unless
        // verification passed.
        val finalUri = if (finalSuccess) createdDocument?.uri?.toString() else null
        val finalFileName = if (finalSuccess) verifiedFileName else null
        val finalContentHash = if (finalSuccess) verifiedContentHash else null
        val finalDataRows = verifiedDataRows
        uiHandler.post {
            isBusy = false
            busyText = ""
            status = finalMessage
            if (finalSuccess) playSuccessFeedback(context) else playErrorFeedback(context)
            // onComplete runs after isBusy is cleared, inside the same post.
            onComplete?.invoke(finalSuccess, finalUri, finalFileName, finalContentHash, finalDataRows)
        }
    }.start()
    return true
}

/**
 * Keeps the stage text in memory and in prefs together with the session id, so the last stage can
 * be shown after a restart; apply writes asynchronously.
 */
private fun RackviaScreenState.recordExportStage(text: String) {
    lastExportStage = text
    lastExportStageSessionId = rackviaSessionId
    prefs.edit()
        .putString("rackviaLastExportStage", text)
        .putString("rackviaLastExportStageSessionId", rackviaSessionId)
        .apply()
}

internal fun RackviaScreenState.finishAndCloseSession(startNewRequested: Boolean) {
    // Ignore the request while another job is running.
    if (isBusy) return
    // A blocked session stops the finish before any state is changed.
    refreshSessionAccess()?.let {
        status = rackviaSessionBlockText(it)
        playErrorFeedback(context)
        return
    }
    // The work screen is closed before the export starts; restoredSessionChoicePending stays true
    // until the archive step succeeds.
    finishExportError = ""
    showStartNewConfirmDialog = false
    showFinishDialog = false
    startNewAfterSave = false
    scanStarted = false
    scannerVisible = false
    workScreenOpened = false
    restoredSessionChoicePending = true
    status = "Pradedamas rezultatų eksportas..."
    recordExportStage("1/4: Prašoma pradėti eksportą")
    // Session details are captured now because the callback runs later, after state may have moved
    // on.
    val sessionId = rackviaSessionId
    val sessionSourceName = rackviaSessionSourceName
    val sessionStartedAt = rackviaSessionStartedAt
    val employeeAtFinish = employeeName
    val modeAtFinish = workMode
    // Database-backed sessions are streamed from the local database
    // instead of being copied into a list.
    val dbBackedSession = localDb.countProducts() > 0
    val archiveWmsTracked = jobPlacementTracked

    // The callback runs on the UI thread, posted by exportWorkCsv.
    val started = exportWorkCsv { success, exportedUri, exportedName, exportedHash, exportedRows ->
        if (success && !exportedUri.isNullOrBlank() && !exportedName.isNullOrBlank() && !exportedHash.isNullOrBlank()) {
            // The in-memory snapshot is taken when the callback runs, not when the export started.
            val archiveSnapshot = if (dbBackedSession) emptyList() else products.toList()
            val archiveExtrasSnapshot = try { extraStore.list() } catch (e: Exception) { extraFound.toList() }
            recordExportStage("2/4: TSV patikrintas; archyvuojama visa sesija")
            // Archive I/O runs off the UI thread.
            isBusy = true
            busyText = "Archyvuojami rezultatai..."
            Thread {
                var errorText: String? = null
                try {
                    // productCount is the verified TSV data row count, which includes extra-found
                    // rows.
                    val completedSession = RackviaArchivedSession(
                        id = sessionId,
                        employee = employeeAtFinish,
                        mode = modeAtFinish,
                        sourceFile = sessionSourceName,
                        startedAt = sessionStartedAt,
                        finishedAt = System.currentTimeMillis(),
                        exportName = exportedName,
                        exportUri = exportedUri,
                        exportSha256 = exportedHash,
                        productCount = exportedRows
                    )
                    // saveComplete receives a row writer; each product row and extra row is
                    // stamped with the placementTracked value captured at finish.
                    archiveStore.saveComplete(completedSession) { writeRow ->
                        if (dbBackedSession) {
                            localDb.forEachProduct { product ->
                                writeRow(product.toProduct().copy(placementTracked = archiveWmsTracked))
                            }
                        } else {
                            archiveSnapshot.forEach { product ->
                                writeRow(product.copy(placementTracked = archiveWmsTracked))
                            }
                        }
                        archiveExtrasSnapshot.forEach { extra ->
                            writeRow(extra.toExportProduct().copy(placementTracked = archiveWmsTracked))
                        }
                    }
                    // The database session state is written only after the archive save returned
                    // without an exception.
                    localDb.writeSessionState("COMPLETED")
                } catch (e: Exception) {
                    errorText = "Archyvavimas arba sesijos uždarymas nepavyko: ${e.message ?: "nežinoma klaida"}"
                    RackviaDiagnosticsLog.recordException(context, "ARCHIVE", e)
                }

                uiHandler.post {
                    isBusy = false
                    busyText = ""
                    // On failure the session is not marked completed; the error is kept as
                    // finishExportError and recorded as a stage.
                    if (errorText != null) {
                        finishExportError = errorText ?: ""
                        recordExportStage("KLAIDA: $finishExportError")
                        status = finishExportError
                        return@post
                    }

                    // The COMPLETED state is stored both in memory and in prefs.
                    sessionState = "COMPLETED"
                    prefs.edit().putString("sessionState", "COMPLETED").apply()
                    rackviaClearPendingExport(prefs)
                    reloadJobZoneConfig()
                    // Both screen flags follow startNewRequested.
                    completedScreenAcknowledged = startNewRequested
                    importScreenOpened = startNewRequested
                    restoredSessionChoicePending = false
                    showFinishDialog = false
                    showStartNewConfirmDialog = false
                    workScreenOpened = false
                    scanStarted = false
                    scannerVisible = false
                    finishExportError = ""
                    showArchivePreview = false
                    recordExportStage("4/4: TSV, pilnas archyvas ir sesijos uždarymas patvirtinti")
                    status = if (startNewRequested) {
                        "Darbas išsaugotas. Importuokite naują failą."
                    } else {
                        "Darbas išsaugotas ir archyvuotas."
                    }
                }
            }.start()
        } else {
            // On failure, status already holds exportWorkCsv's message, posted just before this
            // callback.
            finishExportError = status.ifBlank { "Rezultatų failas nesukurtas arba nepatikrintas" }
            recordExportStage("KLAIDA: $finishExportError")
        }
    }
    if (!started) {
        // exportWorkCsv returned false, so its guard already set status; the fallback text covers
        // an empty status.
        finishExportError = status.ifBlank { "Eksporto nepavyko pradėti" }
        recordExportStage("KLAIDA prieš eksportą: $finishExportError")
    }
}

/**
 * Rebuilds a TSV from an archived session into the output folder under a new name and verifies it
 * the same way as exportWorkCsv; it does not change the session state.
 */
internal fun RackviaScreenState.reexportArchivedSession(sessionId: String) {
    // A busy request is ignored without any message.
    if (isBusy) return
    val folderUriString = outputFolderUri
    // The output folder must be set and differ from the import folder.
    if (folderUriString.isNullOrBlank() || folderUriString == selectedFolderUri) {
        archiveReexportInfo = "Pasirinkite atskirą rezultatų išsaugojimo aplanką."
        return
    }

    isBusy = true
    archiveReexportInfo = "Atkuriamas TSV iš archyvo..."
    busyText = "Atkuriamas TSV iš archyvo..."
    Thread {
        var createdDocument: androidx.documentfile.provider.DocumentFile? = null
        var exportName = ""
        var errorText: String? = null
        try {
            val archived = archiveStore.readSession(sessionId)
                ?: throw java.io.IOException("Archyve tokio darbo nėra")
            val archivedHasAnyLocation = archiveStore.hasAnyLocation(sessionId)
            val archivedHasAnyOriginalLocation = archiveStore.hasAnyOriginalLocation(sessionId)
            // Only SUTIKRINIMAS and DĖLIOJIMAS archives can be re-exported.
            if (archived.mode !in setOf("SUTIKRINIMAS", "DĖLIOJIMAS")) {
                throw java.io.IOException("Nepalaikomas ankstesnio darbo režimas: ${archived.mode}")
            }
            val folder = DocumentFile.fromTreeUri(context, Uri.parse(folderUriString))
            if (folder == null || !folder.isDirectory) throw java.io.IOException("Rezultatų aplankas nepasiekiamas")
            val date = java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
            val modePrefix = rackviaExportFilePrefixEn(archived.mode)
            // Eight UUID characters keep names unique when several restores run in the same
            // second.
            exportName = "${modePrefix}_restored_${date}_${safeFilePart(archived.employee)}_${java.util.UUID.randomUUID().toString().take(8)}.tsv"
            val document = folder.createFile("text/tab-separated-values", exportName)
                ?: throw java.io.IOException("Nepavyko sukurti TSV")
            createdDocument = document
            val rawOutput = context.contentResolver.openOutputStream(document.uri, "wt")
                ?: throw java.io.IOException("Nepavyko atidaryti TSV rašymui")
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            var writtenRows = 0
            java.io.BufferedWriter(
                java.io.OutputStreamWriter(java.security.DigestOutputStream(rawOutput, digest), Charsets.UTF_8)
            ).use { writer ->
                // Export the archive in pages of 200 rows instead of loading
                // all products into memory.
                writer.write("\uFEFF")
                // The placement column is decided by the first archived row; an empty archive
                // gives false.
                val archivedWmsTracked = archiveStore.productsPage(sessionId, 0, 1).firstOrNull()?.placementTracked == true
                writer.append(rackviaExportHeaderEn(archivedWmsTracked)).append('\n')
                var scanOffset = 0
                // Pages of 200 rows, advanced by the actual page size: 450 rows are read at
                // offsets 0, 200 and 400, the last page holding 50. An empty page before
                // productCount is reached is an error.
                while (scanOffset < archived.productCount) {
                    val page = archiveStore.productsPage(sessionId, scanOffset, 200)
                    if (page.isEmpty()) throw java.io.IOException("Trūksta archyvo eilučių nuo ${scanOffset + 1}")
                    page.forEach { product ->
                        writer.append(tsvRowFor(product, archived.mode, archivedHasAnyLocation, archivedWmsTracked, archivedHasAnyOriginalLocation)).append('\n')
                        writtenRows++
                    }
                    scanOffset += page.size
                }
            }
            // The written count must equal the archived productCount.
            if (writtenRows != archived.productCount) throw java.io.IOException("Neteisingas eilučių skaičius")
            val writtenHash = rackviaDigestHex(digest.digest())
            val verificationDigest = java.security.MessageDigest.getInstance("SHA-256")
            val rawInput = context.contentResolver.openInputStream(document.uri)
                ?: throw java.io.IOException("Nepavyko perskaityti sukurto TSV")
            var verificationRows = 0
            java.io.BufferedReader(
                java.io.InputStreamReader(java.security.DigestInputStream(rawInput, verificationDigest), Charsets.UTF_8)
            ).use { reader ->
                while (reader.readLine() != null) verificationRows++
            }
            // The read-back must match the written hash and have one header line plus writtenRows
            // lines.
            if (rackviaDigestHex(verificationDigest.digest()) != writtenHash || verificationRows != writtenRows + 1) {
                throw java.io.IOException("Atkurto TSV turinio patikra nepavyko")
            }
            // The provider's name is reported when it has one.
            exportName = document.name ?: exportName
        } catch (e: Exception) {
            errorText = "Pakartotinis eksportas nepavyko: ${e.message ?: "nežinoma"}"
            // The partial file is deleted on any failure; no pending record is kept for
            // re-exports.
            runCatching { if (createdDocument != null) createdDocument.delete() }
        }
        // The message is applied to both archiveReexportInfo and status on the UI thread.
        val finalMessage = errorText ?: "Išsaugota ir patikrinta: $exportName"
        uiHandler.post {
            isBusy = false
            busyText = ""
            archiveReexportInfo = finalMessage
            status = finalMessage
            if (errorText == null) playSuccessFeedback(context) else playErrorFeedback(context)
        }
    }.start()
}
