/*
 * Builds an export bundle for one inventory job from the store and renders it three ways: a
 * 20-column TSV table in Lithuanian or English, filterable result rows for the screen, and a JSON
 * archive that reads back into the same bundle. exportData gathers the job's lines, snapshot,
 * moves, corrections and extras into InvExportData, then writes the open-action list into its
 * meta. For the table, rackviaInvTsvRows builds the rows, the list overload of rackviaInvTsvText
 * joins them, and rackviaWriteInventoryTsv writes the file and checks it by reading it back.
 * rackviaInvExportToJson and rackviaInvExportFromJson must stay in step, since each short key one
 * writes is the key the other reads. The cell helpers rackviaInvTsvCode and rackviaInvTsvText keep
 * tabs, line breaks and leading formula characters from breaking the table.
 */
package com.example.barcodescanner

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/* ════════════════════════════════════════════════════════════════════
   INVENTORIZACIJOS IŠVEDIMAS (TSV lentelė ir JSON archyvas)
   ════════════════════════════════════════════════════════════════════ */

fun RackviaInventoryStore.exportData(
  jobId: String,
  interim: Boolean,
  now: Long): InvExportData {
  // An unknown job id stops the export with InvStoreException before any other query runs, so
  // every later query can assume the job exists.
  val info = jobInfo(jobId) ?: throw InvStoreException("Darbas nerastas")
  // importMeta is a plain string map, and each key missing from it becomes an empty string in the
  // meta below, never null.
  val meta = importMeta(jobId)
  // moveTimes is keyed by move id and holds a pair of times per move, which is looked up for each
  // move when the move list is built below.
  val moveMeta = moveTimes(jobId)
  // Each stored line comes with a pair whose two values fill the last two InvExportLine fields,
  // which the JSON code writes as raw and positionId.
  val exportLines = lines(jobId).map { (line, pair) ->
    InvExportLine(line.rowNo, line.barcode, line.itemNo, line.expected,
      line.location, pair.first, pair.second)
  }
  val snapshot = snapshot(jobId)
  // openActions is left at its default here because it can only be worked out from the finished
  // bundle, which is done at the return.
  val exportMeta = InvExportMeta(
    jobId = info.jobId,
    sourceFile = info.sourceFile,
    sourceSha256 = info.sourceSha256,
    sourceKind = meta["source_kind"] ?: "",
    startedAt = info.startedAt,
    finishedAt = info.finishedAt,
    finishedBy = info.finishedBy,
    interim = interim,
    exportedAt = now,
    routeLabel = meta["route_label"] ?: "",
    routeSha = meta["route_sha"] ?: "",
    routeJson = meta["route_json"] ?: "",
    sourceHeader = meta["source_header"] ?: "",
    columnMap = meta["column_map"] ?: "",
    charsetName = meta["charset_name"] ?: "",
    fractional = info.fractional,
    importedRows = info.importedRows,
    skippedCount = info.skippedCount)
  val base = InvExportData(
    meta = exportMeta,
    lines = exportLines,
    skipped = skippedRows(jobId),
    snapshot = snapshot,
    locations = locations(jobId),
    moves = moveRows(jobId).map { move ->
      val times = moveMeta[move.moveId]
      // A move with no entry in moveTimes gets createdAt 0 and a null confirmedAt, and the JSON
      // writer then leaves out its confirmation time.
      InvExportMove(move.moveId, move.itemKey, move.itemNo, move.fromLocation,
        move.fromKey, move.positionId, move.toLocation, move.qty,
        move.confirmed, times?.first ?: 0L, times?.second)
    },
    reconciliations = reconciliations(jobId),
    corrections = corrections(jobId),
    extras = extras(jobId).map { extra ->
      InvExportExtra(extra.itemNo, extra.itemKey, extra.location,
        extra.locationKey, extra.qty, extra.barcodes)
    })
  // Open actions are computed from the assembled bundle, because they need its lines, moves,
  // corrections and results, and copy then swaps in only the meta.
  return base.copy(meta = base.meta.copy(openActions = rackviaInvOpenActions(base)))
}

/** Laukiančių veiksmų suvestinė. */
fun rackviaInvOpenActionsOf(data: InvExportData): InvOpenActions {
  val results = data.results
  // Positions with a location are reduced to one per location key, so a location holding three
  // positions counts once; positions at A, A, A and B give two entries.
  val accountable = data.snapshot.positions
    .filter { it.hasLocation }
    .distinctBy { it.locationKey }
  val locationStates = data.snapshot.locationStates
  val pendingMoves = data.moves.filterNot { it.confirmed }
  val openCorrections = data.corrections.filter { it.open }
  // A location with no entry in locationStates counts as NEPATIKRINTA, so a location that was
  // never opened is listed as not checked.
  val notChecked = accountable
    .filter { (locationStates[it.locationKey] ?: InvLocationState.NEPATIKRINTA) == InvLocationState.NEPATIKRINTA }
    .map { it.location }
  // Unfinished locations are read from data.locations, not from the snapshot's state map used just
  // above.
  val unfinishedLocations = data.locations
    .filter { it.state == InvLocationState.SKAICIUOJAMA }
    .map { it.location }
  val unallocatedTotal = results.summary.unallocatedQty
  // skuGap counts positions that have no CSV location and still have no actual quantity, while the
  // next line only asks whether any position lacks a location.
  val skuGap = results.positions.count { !it.position.hasLocation && it.actual == null }
  val hasDistributionWork = results.positions.any { !it.position.hasLocation }
  // The arguments are positional, so their order must follow the InvOpenActions constructor:
  // pending-move sums come before open-correction figures.
  return InvOpenActions(notChecked, unfinishedLocations, unallocatedTotal,
    pendingMoves.sumOf { it.qty }, pendingMoves.size, openCorrections.size,
    openCorrections.sumOf { it.qty }, skuGap, data.snapshot.generalCountFinished, hasDistributionWork)
}

/** Laukiantys veiksmai, išsaugomi archyvo meta. */
fun rackviaInvOpenActions(data: InvExportData): List<String> = rackviaInvOpenActionsOf(data).lines()

/** Rezultatų suvestinės skaičiai. */
fun rackviaInvResultCounts(data: InvExportData): InvResultCounts {
  val results = data.results
  val primaries = results.positions.map { it.primary }
  // This is the same location set as in rackviaInvOpenActionsOf, one entry per location key, so
  // both summaries count locations the same way.
  val accountable = data.snapshot.positions
    .filter { it.hasLocation }
    .distinctBy { it.locationKey }
  val locationStates = data.snapshot.locationStates
  // Arguments are positional. The five primary counts (OK, TRUKSTA, PERTEKLIUS, NEPATIKRINTA,
  // null) cover every case, so they add up to the position total. The last three location counts
  // also add up to the accountable size, because a missing state counts as NEPATIKRINTA.
  return InvResultCounts(
    results.positions.size,
    primaries.count { it == InvPrimaryResult.OK },
    primaries.count { it == InvPrimaryResult.TRUKSTA },
    primaries.count { it == InvPrimaryResult.PERTEKLIUS },
    primaries.count { it == InvPrimaryResult.NEPATIKRINTA },
    primaries.count { it == null },
    results.extras.size,
    results.foundElsewhere.size,
    data.moves.count { !it.confirmed },
    data.moves.count { it.confirmed },
    results.summary.unallocatedQty,
    results.positions.count { !it.position.hasLocation },
    results.positions.count { it.position.expected == null },
    data.corrections.count { it.open },
    accountable.size,
    accountable.count { locationStates[it.locationKey] == InvLocationState.UZBAIGTA },
    accountable.count { locationStates[it.locationKey] == InvLocationState.SKAICIUOJAMA },
    accountable.count {
      (locationStates[it.locationKey] ?: InvLocationState.NEPATIKRINTA) == InvLocationState.NEPATIKRINTA
    })
}

/**
 * Quantities are stored as whole hundredths. For example, 1250 becomes 12.50, is stripped to 12.5
 * and is printed as "12,5" in LT. For 1000, stripping gives 1E+1, which toPlainString prints as
 * "10". A null value gives an empty cell.
 */
fun rackviaInvTsvQty(value: Long?, lang: InvTsvLang): String {
  if (value == null) return ""
  val decimal = BigDecimal.valueOf(value, 2).stripTrailingZeros()
  val text = decimal.toPlainString()
  return if (lang == InvTsvLang.LT) text.replace('.', ',') else text
}

/**
 * Unlike optLong, which would return 0, this gives null both for a missing key and for an explicit
 * JSON null, so optional times and quantities stay absent.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
  if (has(key) && !isNull(key)) getLong(key) else null

/**
 * The table is read with getValue when reasons are printed in English, so any new InvIssue
 * constant needs an entry here or an English export throws.
 */
val INV_ISSUE_EN: Map<InvIssue, String> = mapOf(
  InvIssue.TRUKSTA to "SHORT",
  InvIssue.PERTEKLIUS to "EXCESS",
  InvIssue.PAPILDOMAI_RASTA to "EXTRA FOUND",
  InvIssue.RASTA_KITOJE_VIETOJE to "FOUND AT ANOTHER LOCATION",
  InvIssue.CSV_VIETA_NENURODYTA to "CSV LOCATION NOT SPECIFIED",
  InvIssue.CSV_KIEKIS_NEZINOMAS to "CSV QUANTITY UNKNOWN",
  InvIssue.VIETA_NERA_CSV_SARASE to "LOCATION NOT IN CSV LIST",
  InvIssue.LAUKIA_PASKIRTIES_VIETOS to "AWAITING DESTINATION",
  InvIssue.LAUKIA_PERKELIMO to "AWAITING MOVE",
  InvIssue.REIKIA_KOREKCIJOS to "NEEDS CORRECTION",
  InvIssue.NEPATIKRINTA to "NOT CHECKED")

/**
 * Read with getValue for English output, so every InvPrimaryResult constant must be listed; a null
 * result never reaches this map.
 */
val INV_PRIMARY_EN: Map<InvPrimaryResult, String> = mapOf(
  InvPrimaryResult.OK to "OK",
  InvPrimaryResult.TRUKSTA to "SHORT",
  InvPrimaryResult.PERTEKLIUS to "EXCESS",
  InvPrimaryResult.NEPATIKRINTA to "NOT CHECKED")

/** TSV antraštė lietuviškai. */
val INV_TSV_HEADER_LT: List<String> = listOf(
  "Įrašo tipas", "CSV eilutė", "Barkodas", "Prekės Nr.",
  "CSV vieta", "CSV kiekis", "Faktinė vieta", "Patvirtintas faktinis kiekis",
  "Skirtumas", "Preliminarus skirtumas", "Rezultatas", "Priežastys",
  "Įrašo kiekis", "Perkelta (patvirtinta)", "Laukia perkėlimo",
  "Nepaskirstyta", "Paskirties vieta", "Laukia korekcijos", "Pastaba",
  "Darbo būsena")

/**
 * The order and count of these columns must match INV_TSV_HEADER_LT and the cell order built by
 * tsvRow, which is 20 in each.
 */
val INV_TSV_HEADER_EN: List<String> = listOf(
  "Record type", "CSV row", "Barcode", "Item No.",
  "CSV location", "CSV quantity", "Actual location", "Confirmed actual quantity",
  "Difference", "Provisional difference", "Result", "Reasons",
  "Record quantity", "Moved (confirmed)", "Awaiting move",
  "Unallocated", "Destination location", "Awaiting correction", "Note",
  "Job status")

/** Korekcijos būsena TSV stulpeliui. */
fun rackviaInvCorrectionStatus(r: RackviaInventoryStore.CorrectionRow, lang: InvTsvLang): String {
  // An open correction is reported as open whatever its resolution. Any resolution other than
  // APPLIED or RECOUNTED, including a blank one, falls through to NEBEAKTUALI.
  val lt = when {
    r.open -> "REIKIA KOREKCIJOS"
    r.resolution == "APPLIED" -> "PAKOREGUOTA"
    r.resolution == "RECOUNTED" -> "PERSKAIČIUOTA"
    else -> "NEBEAKTUALI"
  }
  if (lang == InvTsvLang.LT) return lt
  // The English text is chosen by matching the Lithuanian literals above, so changing one of them
  // without changing its match here would turn its English status into SUPERSEDED.
  return when (lt) {
    "REIKIA KOREKCIJOS" -> "NEEDS CORRECTION"
    "PAKOREGUOTA" -> "CORRECTED"
    "PERSKAIČIUOTA" -> "RECOUNTED"
    else -> "SUPERSEDED"
  }
}

/** Ar pasirinktas failas atitinka mūsų pačių atkuriamo rezultatų įrašo antraštę. */
fun rackviaInvIsInventoryResultsHeader(firstRowCells: List<String>): Boolean {
  // The writer puts a byte-order mark before the text, so when a written file is read back its
  // first cell begins with it; removing it lets that cell match the header name.
  val header = firstRowCells.map { it.trim().removePrefix("\uFEFF").trim() }
  // A row with fewer than 10 cells is rejected at once, so a short header cannot match just by
  // being a prefix.
  if (header.size < 10) return false
  // Only the overlap is compared. A 12-cell row must equal the first 12 names, and a 25-cell row
  // has its first 20 cells compared with all 20 names, so extra trailing cells are ignored. Either
  // language's header is accepted.
  return header.take(INV_TSV_HEADER_LT.size) == INV_TSV_HEADER_LT.take(header.size.coerceAtMost(INV_TSV_HEADER_LT.size)) ||
    header.take(INV_TSV_HEADER_EN.size) == INV_TSV_HEADER_EN.take(header.size.coerceAtMost(INV_TSV_HEADER_EN.size))
}

/**
 * TSV eilutės: antraštė, CSV ir praleistos eilutės pagal eilės numerį, rasta kitur su
 * perkėlimais, likę perkėlimai, papildomai rasta, korekcijos ir suderinimai.
 */
fun rackviaInvTsvRows(data: InvExportData, lang: InvTsvLang): List<List<String>> {
  val en = lang == InvTsvLang.EN
  val hd = if (en) INV_TSV_HEADER_EN else INV_TSV_HEADER_LT
  // The job status is the same for every row and goes into the last cell of each one.
  val job = if (data.meta.interim) (if (en) "NOT FINISHED" else "NEUŽBAIGTA")
    else (if (en) "FINISHED" else "UŽBAIGTA")
  val results = data.results
  // Results are looked up by position id so each CSV line can find the group it belongs to.
  val resultByPosition = results.positions.associateBy { it.position.positionId }
  // For each position, this collects the distinct non-blank locations where counts tied to that
  // position were recorded; counts with no position id are left out.
  val foundMap = data.snapshot.counts.filter { it.positionId != null }
    .groupBy { it.positionId!! }.mapValues { entry ->
      entry.value.map { it.actualLocation }.filter { it.isNotBlank() }.distinct()
    }
  // A position with a CSV location shows that location only once it has an actual quantity. A
  // position without one shows every location where it was counted. One location becomes a code
  // cell; several are joined as plain text, because one ="..." cell holds only one value.
  fun bar(result: InvPositionResult): String {
    val position = result.position
    val locations = if (position.hasLocation) (if (result.actual == null) emptyList() else listOf(position.location))
      else foundMap[position.positionId] ?: emptyList()
    return if (locations.size == 1) rackviaInvTsvCode(locations[0])
      else locations.joinToString(", ") { rackviaInvTsvText(it) }
  }

  // Pagrindinės grupės eilutėje trūkumas, perteklius ir nepatikrinta jau rodomi rezultato stulpelyje.
  fun issues(list: List<InvIssue>, grid: Boolean): String = list
    .filterNot {
      // grid is true only for CSV rows, where these three issues are already shown in the result
      // column and would otherwise be repeated in the reasons.
      grid && (it == InvIssue.TRUKSTA || it == InvIssue.PERTEKLIUS || it == InvIssue.NEPATIKRINTA)
    }
    .joinToString("; ") { if (en) INV_ISSUE_EN.getValue(it) else it.text }

  fun primary(result: InvPrimaryResult?): String = when {
    result == null -> ""
    en -> INV_PRIMARY_EN.getValue(result)
    else -> result.text
  }

  val rows = mutableListOf<List<String>>()
  rows += hd
  // CSV lines and skipped rows are merged and sorted by source row number so the table follows the
  // file's order. The sort is stable, so a line and a skipped row with the same number keep the
  // line first.
  val diagnostics = (data.lines.map { it.rowNo to (it as Any) } + data.skipped.map { it.rowNo to (it as Any) })
    .sortedBy { it.first }
  for ((_, record) in diagnostics) when (record) {
    is InvExportLine -> {
      val result = resultByPosition[record.positionId]
      val firstLine = result?.position?.rows?.firstOrNull()
      // Only the first CSV row of a group carries the result. For a group on rows 4 and 9, row 4
      // gets the full CSV row and row 9 becomes DUPLICATE with the note "Group result in CSV row
      // 4". A line whose position has no result is also DUPLICATE, with an empty note.
      if (result == null || firstLine == null || firstLine != record.rowNo) {
        val note = firstLine?.let {
          if (en) "Group result in CSV row $it" else "Grupės rezultatas – CSV eilutėje $it"
        } ?: ""
        rows += tsvRow(job, en, InvRecordType.DUPLICATE,
          rowNo = record.rowNo, barcode = rackviaInvTsvCode(record.barcode),
          itemNo = rackviaInvTsvCode(record.itemNo), csvLocation = rackviaInvTsvCode(record.location),
          csvQty = qty(lang, record.expected), note = note)
        continue
      }
      // The group note is added only when a position spans several CSV rows; an unknown group
      // quantity is printed as a word, not left blank.
      val groupLine = if (result.position.rows.size > 1) {
        val allLines = result.position.rows.joinToString(", ")
        val groupQty = result.position.expected?.let { qty(lang, it) } ?: (if (en) "unknown" else "nežinomas")
        if (en) "Group: CSV rows $allLines; group CSV quantity $groupQty"
        else "Grupė: CSV eilutės $allLines; grupės CSV kiekis $groupQty"
      } else ""
      // The moved, awaiting-move and awaiting-correction cells use qtyOrBlank, so zeros are left
      // empty while the CSV and confirmed quantities always show.
      rows += tsvRow(job, en, InvRecordType.CSV, rowNo = record.rowNo,
        barcode = rackviaInvTsvCode(record.barcode), itemNo = rackviaInvTsvCode(record.itemNo),
        csvLocation = rackviaInvTsvCode(record.location), csvQty = qty(lang, record.expected),
        actualLocation = bar(result),
        confirmedQty = qty(lang, result.actual),
        difference = signed(result.difference, lang),
        provisionalDifference = signed(result.provisionalDifference, lang),
        primaryResult = primary(result.primary),
        reasons = issues(result.issues, true),
        movedQty = qtyOrBlank(lang, result.confirmedInbound),
        awaitingMoveQty = qtyOrBlank(lang, result.pendingInbound),
        awaitingCorrectionQty = qtyOrBlank(lang, result.correctionQty), note = groupLine)
    }
    is InvSkippedRow -> rows += tsvRow(job, en,
      if (record.kind == InvSkipKind.RESULTS_EXTRA_FOUND) InvRecordType.SKIPPED_EXTRA else InvRecordType.REJECTED,
      rowNo = record.rowNo,
      note = record.reason + if (record.raw.isBlank()) "" else " | ${record.raw}")
  }

  // Every CSV location for each item key, used in the CSV location cell of found-elsewhere rows.
  val posByKey = data.snapshot.positions
    .filter { it.hasLocation }
    .groupBy { it.itemKey }
    .mapValues { entry -> entry.value.map { it.location } }
  // Each item key takes the barcode of its first CSV line in data.lines order; a found-elsewhere
  // item with no CSV line gets an empty barcode cell.
  val barcodeByKey = data.lines.groupBy { rackviaInvItemKey(it.itemNo) }
    .mapValues { it.value.first().barcode }
  // Holds the ids of moves already printed under a found-elsewhere row, so the pass after the loop
  // prints each remaining move exactly once.
  val movesByFound = mutableSetOf<Long>()
  for (result in results.foundElsewhere) {
    rows += tsvRow(job, en, InvRecordType.FOUND_ELSEWHERE,
      barcode = rackviaInvTsvCode(barcodeByKey[result.itemKey] ?: ""),
      itemNo = rackviaInvTsvCode(result.itemNo),
      csvLocation = posByKey[result.itemKey].orEmpty().let {
        if (it.size == 1) rackviaInvTsvCode(it[0]) else it.joinToString(", ") { location -> rackviaInvTsvText(location) }
      },
      actualLocation = rackviaInvTsvCode(result.actualLocation),
      reasons = issues(result.issues, false),
      recordQty = qty(lang, result.found), movedQty = qtyOrBlank(lang, result.confirmedOut),
      awaitingMoveQty = qtyOrBlank(lang, result.pendingOut), unallocatedQty = qtyOrBlank(lang, result.unallocated),
      awaitingCorrectionQty = qtyOrBlank(lang, result.correctionQty))
    // A move belongs to this found row when both its item key and its source location key match,
    // and it is printed right under the row.
    data.moves
      .filter { it.itemKey == result.itemKey && it.fromKey == result.actualLocationKey }
      .forEach { move ->
        movesByFound += move.moveId
        rows += moveRow(move, job, lang, en)
      }
    // Any quantity found but not yet given a destination adds an extra AWAITING_DESTINATION row
    // with the same amount in the record and unallocated cells.
    if (result.unallocated > 0) rows += tsvRow(job, en,
      InvRecordType.AWAITING_DESTINATION, itemNo = rackviaInvTsvCode(result.itemNo),
      actualLocation = rackviaInvTsvCode(result.actualLocation),
      recordQty = qty(lang, result.unallocated), unallocatedQty = qty(lang, result.unallocated))
  }
  data.moves.filter { it.moveId !in movesByFound }.forEach { move ->
    rows += moveRow(move, job, lang, en)
  }

  // If two extras share the same item key and location key, associate keeps the later one's
  // barcodes.
  val extraLocationsByKey = data.extras.associate {
    (it.itemKey to it.locationKey) to it.barcodes
  }
  for (result in results.extras) {
    // The key is rebuilt from the display location, so rackviaInvLocationKey must yield the same
    // key as the stored locationKey or the barcode cell comes out empty.
    val barcodes = extraLocationsByKey[result.itemKey to rackviaInvLocationKey(result.actualLocation)]
      .orEmpty()
    val barcodeText = barcodes.joinToString(", ")
    // A single barcode is written as a code cell; several barcodes are written as one plain-text
    // cell joined by commas.
    rows += tsvRow(job, en, InvRecordType.EXTRA_FOUND,
      barcode = if (barcodes.size == 1) rackviaInvTsvCode(barcodeText) else rackviaInvTsvText(barcodeText),
      itemNo = rackviaInvTsvCode(result.itemNo), actualLocation = rackviaInvTsvCode(result.actualLocation),
      confirmedQty = qty(lang, result.confirmedQty), reasons = issues(result.issues, false),
      awaitingCorrectionQty = qtyOrBlank(lang, result.correctionQty))
  }
  for (correction in data.corrections) {
    // Before and after quantities for both items are shown only for recounted corrections; for
    // other resolutions those values may be null.
    val changed = if (correction.resolution == "RECOUNTED") {
      val tail = "${correction.fromItemNo} ${qty(lang, correction.fromBefore)} → " +
        "${qty(lang, correction.fromAfter)}, ${correction.toItemNo} ${qty(lang, correction.toBefore)} → " +
        qty(lang, correction.toAfter)
      if (en) "; recounted: $tail" else "; perskaičiuota: $tail"
    } else ""
    // The free-text reason is shown only while the correction is open, and in English it goes
    // through rackviaTranslate first.
    val reason = if (correction.open && correction.reason.isNotBlank()) {
      "; " + correction.reason.let { if (en) rackviaTranslate(it, "en") else it }
    } else ""
    rows += tsvRow(job, en, InvRecordType.CORRECTION,
      barcode = rackviaInvTsvCode(correction.barcode), itemNo = rackviaInvTsvCode(correction.fromItemNo),
      actualLocation = rackviaInvTsvCode(correction.location),
      reasons = rackviaInvCorrectionStatus(correction, lang),
      recordQty = qty(lang, correction.qty),
      awaitingCorrectionQty = if (correction.open) qty(lang, correction.qty) else "",
      note = "${correction.fromItemNo} → ${correction.toItemNo}$changed$reason")
  }
  // Maps position id to item number for reconciliation rows; an id not in the snapshot gives an
  // empty item cell.
  val positionNo = data.snapshot.positions.associate { it.positionId to it.itemNo }
  for (rec in data.reconciliations) {
    val fromLocations = rec.fromLocations
    // fromLocations is a stored string, printed as it stands after "from".
    val detail = if (en) {
      "Counted at location ${qty(lang, rec.countedBefore)} → ${qty(lang, rec.countedAfter)}; moved ${qty(lang, rec.confirmedBefore)} + ${qty(lang, rec.confirmedNew)}; total ${qty(lang, rec.total)}; from $fromLocations"
    } else {
      "Vietoje skaičiuota ${qty(lang, rec.countedBefore)} → ${qty(lang, rec.countedAfter)}; perkelta ${qty(lang, rec.confirmedBefore)} + ${qty(lang, rec.confirmedNew)}; iš viso ${qty(lang, rec.total)}; iš $fromLocations"
    }
    rows += tsvRow(job, en, InvRecordType.RECONCILIATION,
      itemNo = rackviaInvTsvCode(positionNo[rec.positionId] ?: ""),
      actualLocation = rackviaInvTsvCode(rec.destination),
      recordQty = qty(lang, rec.total), note = detail)
  }
  return rows
}

/** Teksto langelis: tabuliacija ir eilučių lūžiai keičiami tarpu, formulės pradžia neutralizuojama tarpu. */
fun rackviaInvTsvText(text: String): String {
  // For example, "-5" becomes " -5", and "a\tb" becomes "a b", so neither a formula nor a cell
  // split reaches the spreadsheet.
  val clean = text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim()
  return if (clean.isNotEmpty() && clean[0] in "=+-@") " " + clean else clean
}

/** Kodo langelis: iki 250 simbolių rašomas kaip ="..." formulė, ilgesnis – kaip tekstas. */
fun rackviaInvTsvCode(text: String): String {
  // Control characters are replaced the same way as in text cells, and a value that is empty after
  // trimming gives an empty cell, never ="".
  val clean = text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim()
  if (clean.isEmpty()) return ""
  if (clean.length <= 250)
    // Inner quotes are doubled in the string formula, so a"b is written as ="a""b" and 00123 as
    // ="00123", which evaluates to that exact text.
    return """="${clean.replace("\"", "\"\"")}""""
  return rackviaInvTsvText(clean)
}

private fun qty(lang: InvTsvLang, value: Long?): String = rackviaInvTsvQty(value, lang)

/**
 * Positive differences get an explicit plus sign, so 150 prints as "+1,5" in LT. Zero prints as
 * "0", and negatives already carry their minus sign.
 */
private fun signed(value: Long?, lang: InvTsvLang): String = when {
  value == null -> ""
  value > 0 -> "+${rackviaInvTsvQty(value, lang)}"
  else -> rackviaInvTsvQty(value, lang)
}

/**
 * Takes a non-null amount and leaves zero blank, so move and correction columns show only amounts
 * that are really there.
 */
private fun qtyOrBlank(lang: InvTsvLang, value: Long): String = if (value == 0L) "" else qty(lang, value)

/**
 * Always yields 20 cells in header order: type, CSV row, barcode to note, then job status. Only
 * reasons and note are sanitised here; every other cell must come already formatted.
 */
private fun tsvRow(
  job: String, en: Boolean, type: InvRecordType, rowNo: Int? = null,
  barcode: String = "", itemNo: String = "", csvLocation: String = "", csvQty: String = "",
  actualLocation: String = "", confirmedQty: String = "", difference: String = "", provisionalDifference: String = "",
  primaryResult: String = "", reasons: String = "", recordQty: String = "",
  movedQty: String = "", awaitingMoveQty: String = "", unallocatedQty: String = "",
  destinationLocation: String = "", awaitingCorrectionQty: String = "", note: String = "") = listOf(
  if (en) type.en else type.lt, rowNo?.toString().orEmpty(), barcode, itemNo,
  csvLocation, csvQty, actualLocation, confirmedQty, difference, provisionalDifference, primaryResult,
  rackviaInvTsvText(reasons), recordQty, movedQty, awaitingMoveQty, unallocatedQty, destinationLocation,
  awaitingCorrectionQty, rackviaInvTsvText(note), job)

/**
 * The record quantity is always filled. The same amount goes into the moved column if the move is
 * confirmed, or into the awaiting-move column if not, never both.
 */
private fun moveRow(
  record: InvExportMove, job: String, lang: InvTsvLang, en: Boolean): List<String> {
  val type = if (record.confirmed) InvRecordType.MOVED else InvRecordType.AWAITING_MOVE
  return tsvRow(job, en, type,
    itemNo = rackviaInvTsvCode(record.itemNo), actualLocation = rackviaInvTsvCode(record.fromLocation),
    recordQty = qty(lang, record.qty),
    movedQty = if (record.confirmed) qty(lang, record.qty) else "",
    awaitingMoveQty = if (record.confirmed) "" else qty(lang, record.qty),
    destinationLocation = rackviaInvTsvCode(record.toLocation),
    note = if (en) "Move #${record.moveId}" else "Perkėlimas Nr. ${record.moveId}")
}

/** Eilutės sujungiamos tabuliacija, kiekviena baigiama „\n“. */
fun rackviaInvTsvText(rows: List<List<String>>): String = buildString {
  // Cells are joined exactly as given, so any cell containing a tab or newline would shift the
  // columns; the cell helpers are what prevent that.
  rows.forEach { row -> appendLine(row.joinToString("\t")) }
}

/**
 * dateText is inserted unchanged, so the caller must pass text that is valid in a file name.
 */
fun rackviaInvExportFileName(interim: Boolean, dateText: String): String =
  if (interim) "Inventory_INTERIM_$dateText.tsv" else "Inventory_$dateText.tsv"

/**
 * Įrašo TSV eilutes į naują failą rezultatų aplanke ir patikrina jį perskaitydamas iš naujo.
 * Grąžina failo pavadinimą, URI ir SHA-256; nepavykus dalinai įrašytas failas ištrinamas.
 */
fun rackviaWriteInventoryTsv(
  context: Context, folderUri: String, fileName: String, rows: List<List<String>>): Triple<String, String, String> {
  // The folder is a document tree URI, so all access goes through DocumentFile and the content
  // resolver, not through file paths.
  val folder = DocumentFile.fromTreeUri(context, Uri.parse(folderUri))
  if (folder == null || !folder.isDirectory) throw IOException("Rezultatų aplankas nepasiekiamas")
  // The document provider may change the requested name, which is why the name reported at the end
  // is read from the created document.
  val document = folder.createFile("text/tab-separated-values", fileName)
    ?: throw IOException("Nepavyko sukurti TSV")
  try {
    // The BOM lets spreadsheets read the file as UTF-8.
    val bytes = ("\uFEFF" + rackviaInvTsvText(rows)).toByteArray(Charsets.UTF_8)
    // Mode "wt" truncates the file, and use closes the stream before the read-back, so the check
    // sees the finished content.
    context.contentResolver.openOutputStream(document.uri, "wt")?.use { it.write(bytes) }
      ?: throw IOException("Nepavyko atidaryti TSV rašymui")
    // The hash covers the exact bytes written, byte-order mark included, and it is the value
    // returned to the caller.
    val sha = rackviaDigestHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    // Reading the file back and comparing hashes catches a provider that stored different bytes.
    // The mismatch is thrown, which deletes the file.
    val readBack = context.contentResolver.openInputStream(document.uri)?.use { it.readBytes() }
      ?: throw IOException("Nepavyko perskaityti sukurto TSV")
    if (rackviaDigestHex(MessageDigest.getInstance("SHA-256").digest(readBack)) != sha) {
      throw IOException("TSV turinio patikra nepavyko")
    }
    return Triple(document.name ?: fileName, document.uri.toString(), sha)
  } catch (e: Exception) {
    // A failed delete is swallowed so that the original error, not a cleanup error, reaches the
    // caller.
    runCatching { document.delete() }
    throw e
  }
}

/**
 * Rezultatų peržiūros eilutės: pozicijos, rasta kitur, papildomai rasta, perkėlimai, korekcijos
 * ir vietos. Kiekviena eilutė žino, kuriems filtrams ji priklauso.
 */
fun rackviaInvResultRows(data: InvExportData): List<InvResultRow> {
  // Badge colours shared by all the row kinds below; each kind picks its own colour from these
  // four.
  val red = Color(0xFFC62828)
  val amber = Color(0xFFB26A00)
  val green = Color(0xFF2E7D32)
  val muted = Color(0xFF536173)
  // A missing quantity shows as a dash, not as an empty string or zero.
  fun q(value: Long?): String = value?.let { rackviaFormatQuantity(it) } ?: "–"
  val results = data.results
  // Distinct barcodes per position, added to each position row's search text so a barcode search
  // finds its position.
  val barcodesByPosition = data.lines.groupBy { it.positionId }.mapValues { e -> e.value.map { it.barcode }.distinct() }
  val rows = mutableListOf<InvResultRow>()
  for (r in results.positions) {
    val p = r.position
    // Each position gets exactly one filter from its primary result, null giving UNDETERMINED. The
    // conditions below can add more, so one row can appear under several filters.
    val filters = mutableSetOf(when (r.primary) {
      InvPrimaryResult.OK -> InvResultFilter.OK
      InvPrimaryResult.TRUKSTA -> InvResultFilter.SHORT
      InvPrimaryResult.PERTEKLIUS -> InvResultFilter.EXCESS
      InvPrimaryResult.NEPATIKRINTA -> InvResultFilter.UNCHECKED
      null -> InvResultFilter.UNDETERMINED
    })
    if (!p.hasLocation) filters += InvResultFilter.NO_LOCATION
    if (p.expected == null) filters += InvResultFilter.UNKNOWN_QTY
    if (r.confirmedInbound > 0 || r.pendingInbound > 0) filters += InvResultFilter.MOVES
    if (r.correctionQty > 0) filters += InvResultFilter.CORRECTIONS
    val location = if (p.hasLocation) p.location else InvIssue.CSV_VIETA_NENURODYTA.text
    val barcodes = barcodesByPosition[p.positionId].orEmpty()
    // The letter prefixes P, F, E, M, C and L keep keys of different row kinds apart even when
    // their ids or item keys are the same.
    rows += InvResultRow(
      key = "P${p.positionId}",
      filters = filters,
      title = "${p.itemNo} – $location",
      badge = r.primary?.text ?: InvResultFilter.UNDETERMINED.label,
      badgeColor = when (r.primary) {
        // Only OK, TRUKSTA and NEPATIKRINTA have their own colours; PERTEKLIUS and an undetermined
        // result both fall to amber.
        InvPrimaryResult.OK -> green
        InvPrimaryResult.TRUKSTA -> red
        InvPrimaryResult.NEPATIKRINTA -> muted
        else -> amber
      },
      lines = listOfNotNull(
        "CSV kiekis: ${q(p.expected)}; faktinis: ${q(r.actual)}",
        r.difference?.let { "Skirtumas: ${q(it)}" },
        r.provisionalDifference?.let { "Preliminarus skirtumas: ${q(it)}" },
        if (r.confirmedInbound > 0) "Perkelta: ${q(r.confirmedInbound)}" else null,
        if (r.pendingInbound > 0) "Laukia perkėlimo: ${q(r.pendingInbound)}" else null,
        if (r.correctionQty > 0) "Laukia korekcijos: ${q(r.correctionQty)}" else null,
        r.issues.takeIf { it.isNotEmpty() }?.joinToString("; ") { it.text },
      ),
      search = (listOf(p.itemNo, p.location) + barcodes).joinToString(" ").lowercase(),
    )
  }
  for (r in results.foundElsewhere) {
    val filters = mutableSetOf(InvResultFilter.FOUND)
    if (r.unallocated > 0) filters += InvResultFilter.UNALLOCATED
    if (r.confirmedOut > 0 || r.pendingOut > 0) filters += InvResultFilter.MOVES
    if (r.correctionQty > 0) filters += InvResultFilter.CORRECTIONS
    // A found-elsewhere row is keyed by item and location key together, since one item can be
    // found at several locations.
    rows += InvResultRow(
      key = "F${r.itemKey}|${r.actualLocationKey}",
      filters = filters,
      title = "${r.itemNo} – ${r.actualLocation}",
      badge = InvRecordType.FOUND_ELSEWHERE.lt,
      badgeColor = amber,
      lines = listOfNotNull(
        "Rasta: ${q(r.found)}; perkelta: ${q(r.confirmedOut)}; laukia perkėlimo: ${q(r.pendingOut)}",
        if (r.unallocated > 0) "Nepaskirstyta: ${q(r.unallocated)}" else null,
        r.issues.takeIf { it.isNotEmpty() }?.joinToString("; ") { it.text },
      ),
      search = "${r.itemNo} ${r.actualLocation}".lowercase(),
    )
  }
  for (r in results.extras) {
    // Unlike the TSV extra rows, search barcodes here are collected from every extra of the item
    // at any location.
    val barcodes = data.extras.filter { it.itemKey == r.itemKey }.flatMap { it.barcodes }.distinct()
    rows += InvResultRow(
      key = "E${r.itemKey}|${rackviaInvLocationKey(r.actualLocation)}",
      filters = if (r.correctionQty > 0) setOf(InvResultFilter.EXTRA, InvResultFilter.CORRECTIONS)
        else setOf(InvResultFilter.EXTRA),
      title = "${r.itemNo} – ${r.actualLocation}",
      badge = InvRecordType.EXTRA_FOUND.lt,
      badgeColor = amber,
      lines = listOfNotNull(
        "Kiekis: ${q(r.confirmedQty)}",
        if (r.correctionQty > 0) "Laukia korekcijos: ${q(r.correctionQty)}" else null,
      ),
      search = (listOf(r.itemNo, r.actualLocation) + barcodes).joinToString(" ").lowercase(),
    )
  }
  // Every move gets its own row, whether or not it was already shown in the table under a
  // found-elsewhere record.
  for (m in data.moves) {
    rows += InvResultRow(
      key = "M${m.moveId}",
      filters = setOf(InvResultFilter.MOVES),
      title = "${m.itemNo}: ${m.fromLocation} → ${m.toLocation}",
      badge = if (m.confirmed) InvRecordType.MOVED.lt else InvRecordType.AWAITING_MOVE.lt,
      badgeColor = if (m.confirmed) green else amber,
      lines = listOf("Kiekis: ${q(m.qty)}", "Perkėlimas Nr. ${m.moveId}"),
      search = "${m.itemNo} ${m.fromLocation} ${m.toLocation}".lowercase(),
    )
  }
  for (c in data.corrections) {
    rows += InvResultRow(
      key = "C${c.correctionId}",
      filters = setOf(InvResultFilter.CORRECTIONS),
      title = "${c.fromItemNo} → ${c.toItemNo}",
      badge = rackviaInvCorrectionStatus(c, InvTsvLang.LT),
      badgeColor = if (c.open) red else muted,
      lines = listOfNotNull(
        "Barkodas: ${c.barcode}; vieta: ${c.location}; kiekis: ${q(c.qty)}",
        c.reason.takeIf { c.open && it.isNotBlank() },
      ),
      search = "${c.barcode} ${c.fromItemNo} ${c.toItemNo} ${c.location}".lowercase(),
    )
  }
  for (l in data.locations) {
    rows += InvResultRow(
      key = "L${l.locationKey}",
      filters = setOf(InvResultFilter.LOCATIONS),
      title = l.location,
      badge = when (l.state) {
        InvLocationState.NEPATIKRINTA -> "NEPATIKRINTA"
        InvLocationState.SKAICIUOJAMA -> "SKAIČIUOJAMA"
        InvLocationState.UZBAIGTA -> "UŽBAIGTA"
      },
      badgeColor = when (l.state) {
        InvLocationState.UZBAIGTA -> green
        InvLocationState.SKAICIUOJAMA -> amber
        InvLocationState.NEPATIKRINTA -> muted
      },
      lines = listOf(if (l.inCsv) "CSV vieta" else InvIssue.VIETA_NERA_CSV_SARASE.text),
      search = l.location.lowercase(),
    )
  }
  return rows
}

/* ─── JSON archyvas ─ */

fun rackviaInvExportToJson(d: InvExportData): JSONObject {
  val root = JSONObject()
  // The reader rejects any archive whose format tag is not exactly this string.
  root.put("format", "WAREVINTO_INVENTORY_ARCHIVE_1")
  root.put("meta", JSONObject().apply {
    val meta = d.meta
    put("jobId", meta.jobId); put("sourceFile", meta.sourceFile)
    put("sourceSha256", meta.sourceSha256); put("sourceKind", meta.sourceKind)
    put("startedAt", meta.startedAt)
    // finishedAt is left out when null, and the reader reads it with optLongOrNull, so a missing
    // key comes back as null.
    if (meta.finishedAt != null) put("finishedAt", meta.finishedAt)
    put("finishedBy", meta.finishedBy); put("interim", meta.interim)
    put("exportedAt", meta.exportedAt); put("routeLabel", meta.routeLabel)
    put("routeSha", meta.routeSha); put("routeJson", meta.routeJson)
    put("sourceHeader", meta.sourceHeader); put("columnMap", meta.columnMap)
    put("charsetName", meta.charsetName); put("fractional", meta.fractional)
    put("importedRows", meta.importedRows); put("skippedCount", meta.skippedCount)
    // openActions is saved as computed at export time; the reader takes it as stored and does not
    // recompute it.
    put("openActions", JSONArray(meta.openActions))
  })
  root.put("lines", JSONArray().apply {
    d.lines.forEach { l -> put(JSONObject().apply {
      // Single-letter keys keep the archive small; they must match the reader key for key.
      put("r", l.rowNo); put("b", l.barcode); put("i", l.itemNo)
      // An unknown expected quantity is left out, and the reader checks has and isNull before
      // calling getLong.
      if (l.expected != null) put("q", l.expected)
      put("l", l.location); put("raw", l.raw); put("p", l.positionId)
    })}
  })
  root.put("skipped", JSONArray().apply {
    d.skipped.forEach { l -> put(JSONObject().apply {
      put("r", l.rowNo); put("reason", l.reason); put("raw", l.raw)
      put("kind", l.kind.name)
    })}
  })
  val snap = d.snapshot
  root.put("positions", JSONArray().apply {
    snap.positions.forEach { p -> put(JSONObject().apply {
      put("id", p.positionId); put("k", p.itemKey); put("i", p.itemNo)
      put("l", p.location); put("lk", p.locationKey)
      if (p.expected != null) put("q", p.expected)
      put("rows", JSONArray(p.rows))
    })}
  })
  root.put("locationStates", JSONObject().apply {
    // States are written by enum name and read back with valueOf, so renaming a constant makes
    // older archives fail to load.
    snap.locationStates.forEach { (k, v) -> put(k, v.name) }
  })
  root.put("counts", JSONArray().apply {
    snap.counts.forEach { c -> put(JSONObject().apply {
      put("k", c.itemKey); put("i", c.itemNo); put("l", c.actualLocation)
      put("lk", c.actualLocationKey)
      if (c.positionId != null) put("p", c.positionId)
      put("q", c.qty); put("z", c.zeroFixed)
    })}
  })
  // These are the snapshot's short correction records, kept apart from the full correction rows
  // written later under "corrections".
  root.put("correctionRecs", JSONArray().apply {
    snap.corrections.forEach { c -> put(JSONObject().apply {
      put("f", c.fromItemKey); put("t", c.toItemKey); put("q", c.qty)
      put("o", c.open); if (c.fromPositionId != null) put("fp", c.fromPositionId)
      put("fl", c.fromLocationKey)
    })}
  })
  root.put("generalCountFinished", snap.generalCountFinished)
  root.put("locations", JSONArray().apply {
    d.locations.forEach { l -> put(JSONObject().apply {
      put("l", l.location); put("k", l.locationKey); put("s", l.state.name)
      put("c", l.inCsv)
    })}
  })
  // Moves are written only once; the reader rebuilds the snapshot's move records from this array.
  root.put("moves", JSONArray().apply {
    d.moves.forEach { m -> put(JSONObject().apply {
      put("id", m.moveId); put("k", m.itemKey); put("i", m.itemNo)
      put("fl", m.fromLocation); put("fk", m.fromKey)
      put("p", m.positionId); put("tl", m.toLocation)
      put("q", m.qty); put("c", m.confirmed); put("ca", m.createdAt)
      if (m.confirmedAt != null) put("cfa", m.confirmedAt)
    })}
  })
  root.put("reconciliations", JSONArray().apply {
    d.reconciliations.forEach { r -> put(JSONObject().apply {
      put("id", r.reconcileId); put("p", r.positionId); put("d", r.destination)
      put("from", r.fromLocations); put("moves", r.moveIds)
      // JSON keys are case-sensitive: "cA" here is a different key from "ca" and must match the
      // reader's "cA".
      put("cb", r.countedBefore); put("cA", r.countedAfter)
      put("mb", r.confirmedBefore); put("mn", r.confirmedNew)
      put("t", r.total)
      if (r.employeeId != null) put("e", r.employeeId)
      put("at", r.createdAt)
    })}
  })
  root.put("corrections", JSONArray().apply {
    d.corrections.forEach { c -> put(JSONObject().apply {
      put("id", c.correctionId); put("b", c.barcode); put("fk", c.fromItemKey)
      put("fi", c.fromItemNo); put("tk", c.toItemKey); put("ti", c.toItemNo)
      put("l", c.location); put("lk", c.locationKey); put("q", c.qty)
      put("o", c.open); put("res", c.resolution); put("reason", c.reason)
      if (c.fromCountId != null) put("fc", c.fromCountId)
      put("ca", c.createdAt)
      if (c.resolvedAt != null) put("ra", c.resolvedAt)
      // Each of the four before and after values is written only when present, which the exporter
      // only uses for recounted corrections.
      c.fromBefore?.let { put("fb", it) }
      c.fromAfter?.let { put("fa", it) }
      c.toBefore?.let { put("tb", it) }
      c.toAfter?.let { put("ta", it) }
    })}
  })
  root.put("extras", JSONArray().apply {
    d.extras.forEach { e -> put(JSONObject().apply {
      put("i", e.itemNo); put("k", e.itemKey); put("l", e.location)
      put("lk", e.locationKey); put("q", e.qty); put("b", JSONArray(e.barcodes))
    })}
  })
  return root
}

/** Atvirkštinis archyvo nuskaitymas. */
fun rackviaInvExportFromJson(j: JSONObject): InvExportData {
  // A missing or different format tag makes require throw IllegalArgumentException with the
  // message given before anything else is parsed.
  require(j.optString("format") == "WAREVINTO_INVENTORY_ARCHIVE_1") {
    "Nežinomas inventorizacijos archyvo formatas"
  }
  // A missing array gives an empty list, but an element that is not an object makes getJSONObject
  // throw.
  fun JSONObject.jsonArrayOf(name: String): List<JSONObject> {
    val arr = optJSONArray(name) ?: return emptyList()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
  }
  fun JSONArray?.jsonStringArray(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { getString(it) }
  }
  // Keys read with get methods must be present or a JSONException is thrown, while the optString
  // fields fall back to a default.
  val m = j.getJSONObject("meta")
  val meta = InvExportMeta(
    jobId = m.getString("jobId"), sourceFile = m.getString("sourceFile"),
    sourceSha256 = m.getString("sourceSha256"), sourceKind = m.optString("sourceKind"),
    startedAt = m.getLong("startedAt"),
    finishedAt = m.optLongOrNull("finishedAt"),
    finishedBy = m.optString("finishedBy"), interim = m.getBoolean("interim"),
    exportedAt = m.getLong("exportedAt"), routeLabel = m.optString("routeLabel"),
    routeSha = m.optString("routeSha"), routeJson = m.optString("routeJson"),
    sourceHeader = m.optString("sourceHeader"), columnMap = m.optString("columnMap"),
    charsetName = m.optString("charsetName"), fractional = m.getBoolean("fractional"),
    importedRows = m.getInt("importedRows"), skippedCount = m.getInt("skippedCount"),
    openActions = m.optJSONArray("openActions").jsonStringArray())
  val lines = j.jsonArrayOf("lines").map {
    InvExportLine(it.getInt("r"), it.getString("b"), it.getString("i"),
      if (it.has("q") && !it.isNull("q")) it.getLong("q") else null,
      it.getString("l"), it.getString("raw"), it.getLong("p"))
  }
  // An unknown kind name makes valueOf throw, so the whole archive fails to load, not just that
  // row.
  val skipped = j.jsonArrayOf("skipped").map {
    InvSkippedRow(it.getInt("r"), it.getString("reason"), it.optString("raw"),
      InvSkipKind.valueOf(it.getString("kind")))
  }
  val positions = j.jsonArrayOf("positions").map {
    InvPositionRec(it.getLong("id"), it.getString("k"), it.getString("i"),
      it.getString("l"), it.getString("lk"),
      if (it.has("q") && !it.isNull("q")) it.getLong("q") else null,
      it.getJSONArray("rows").let { a -> (0 until a.length()).map { i -> a.getInt(i) } })
  }
  val statesJson = j.getJSONObject("locationStates")
  val locationStates = statesJson.keys().asSequence()
    .associateWith { InvLocationState.valueOf(statesJson.getString(it)) }
  val counts = j.jsonArrayOf("counts").map {
    InvCountRec(it.getString("k"), it.getString("i"), it.getString("l"),
      it.getString("lk"),
      if (it.has("p") && !it.isNull("p")) it.getLong("p") else null,
      it.getLong("q"), it.getBoolean("z"))
  }
  val exportedMoves = j.jsonArrayOf("moves").map {
    InvExportMove(it.getLong("id"), it.getString("k"), it.getString("i"),
      it.getString("fl"), it.getString("fk"), it.getLong("p"),
      it.getString("tl"), it.getLong("q"), it.getBoolean("c"),
      it.getLong("ca"),
      if (it.has("cfa") && !it.isNull("cfa")) it.getLong("cfa") else null)
  }
  val correctionRecs = j.jsonArrayOf("correctionRecs").map {
    InvCorrectionRec(it.getString("f"), it.getString("t"), it.getLong("q"),
      it.getBoolean("o"),
      if (it.has("fp") && !it.isNull("fp")) it.getLong("fp") else null,
      it.optString("fl"))
  }
  // Snapshot move records are rebuilt from the exported moves, keeping only item key, source key,
  // position, quantity and confirmation.
  val snapshot = InvSnapshot(positions, locationStates, counts,
    exportedMoves.map { InvMoveRec(it.itemKey, it.fromKey, it.positionId, it.qty, it.confirmed) },
    correctionRecs, j.getBoolean("generalCountFinished"))
  val locations = j.jsonArrayOf("locations").map {
    InvLocationRec(it.getString("l"), it.getString("k"),
      InvLocationState.valueOf(it.getString("s")), it.getBoolean("c"))
  }
  val reconciliations = j.jsonArrayOf("reconciliations").map { r ->
    RackviaInventoryStore.ReconcileRecord(
      reconcileId = r.getLong("id"), positionId = r.getLong("p"),
      destination = r.getString("d"), fromLocations = r.getString("from"),
      moveIds = r.getString("moves"), countedBefore = r.getLong("cb"),
      countedAfter = r.getLong("cA"), confirmedBefore = r.getLong("mb"),
      confirmedNew = r.getLong("mn"), total = r.getLong("t"),
      employeeId = if (r.has("e")) r.getString("e") else null,
      createdAt = r.getLong("at"))
  }
  // createdAt is read with optLong, so a missing value becomes 0, while resolvedAt and the before
  // and after values come back as null.
  val corrections = j.jsonArrayOf("corrections").map { c ->
    RackviaInventoryStore.CorrectionRow(
      correctionId = c.getLong("id"), barcode = c.getString("b"),
      fromItemKey = c.getString("fk"), fromItemNo = c.getString("fi"),
      toItemKey = c.getString("tk"), toItemNo = c.getString("ti"),
      location = c.getString("l"), locationKey = c.getString("lk"),
      qty = c.getLong("q"), open = c.getBoolean("o"),
      resolution = c.optString("res"), reason = c.optString("reason"),
      fromCountId = c.optLongOrNull("fc"), createdAt = c.optLong("ca"),
      resolvedAt = c.optLongOrNull("ra"),
      fromBefore = c.optLongOrNull("fb"), fromAfter = c.optLongOrNull("fa"),
      toBefore = c.optLongOrNull("tb"), toAfter = c.optLongOrNull("ta"))
  }
  val extras = j.jsonArrayOf("extras").map { e ->
    InvExportExtra(e.getString("i"), e.getString("k"), e.getString("l"),
      e.getString("lk"), e.getLong("q"),
      e.getJSONArray("b").jsonStringArray())
  }
  // The meta, including openActions, is returned exactly as it was stored.
  return InvExportData(meta, lines, skipped, snapshot, locations, exportedMoves,
    reconciliations, corrections, extras)
}
