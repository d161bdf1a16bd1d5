package com.example.barcodescanner

// This file holds part 2 of 16 of the RackviaInventoryStore class. It covers job creation with its
// validation and inserts, the lines, skipped rows and import metadata queries, the snapshot and
// results queries, and the location state lookup and switch. Members used here but declared in
// other parts of the class:
//   private fun one(sqlText: String, vararg args: Any?): Long?
//   private fun lastId(): Long
//   fun activeJob(): InvJob?
//   private fun requireActive(jobId: String): InvJob
class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long,
) {

    // ===== Importas =====

    /** Patikrina importą ir sukuria naują aktyvų darbą su eilutėmis, pozicijomis ir vietomis. */
    fun createJob(
        jobId: String,
        sourceFile: String,
        sourceSha256: String,
        fractional: Boolean,
        lines: List<InvImportLine>,
        skipped: List<InvSkippedRow> = emptyList(),
        routeSha: String = "",
        routeJson: String = "",
        routeLabel: String = "",
        sourceHeader: String = "",
        columnMap: String = "",
        charsetName: String = "",
        sourceKind: String = "CSV",
    ): InvJob = sql.tx {
        if (jobId.isBlank()) throw InvStoreException("Nenurodytas darbo ID")
        if (lines.isEmpty()) throw InvStoreException("Tuščias inventorizacijos importas neleidžiamas")
        // Only one unfinished job may exist at a time.
        if (activeJob() != null) {
            throw InvStoreException("Jau yra neužbaigta inventorizacija – naują galima pradėti tik ją užbaigus")
        }
        // Row numbers must be unique, because positionByRow below is keyed by row number and a
        // duplicate would overwrite another row's position.
        if (lines.map { it.line.rowNo }.toSet().size != lines.size) {
            throw InvStoreException("Pasikartojantys eilučių numeriai")
        }
        // A row number may be either imported or skipped, never both.
        if (skipped.any { row -> lines.any { it.line.rowNo == row.rowNo } }) {
            throw InvStoreException("Eilutė negali būti ir importuota, ir praleista")
        }
        if (skipped.map { it.rowNo }.toSet().size != skipped.size) {
            throw InvStoreException("Pasikartojantys praleistų eilučių numeriai")
        }
        for (line in lines) {
            if (line.line.barcode.isBlank() || line.line.itemNo.isBlank()) {
                throw InvStoreException("Eilutė ${line.line.rowNo}: privalomi barkodas ir prekės numeris")
            }
        }
        for (line in lines) {
            // Quantities are in hundredths, so without fractions 300 (3.00) passes and 250 (2.50)
            // is rejected. A null expected quantity is never checked.
            val expected = line.line.expected
            // Kiekiai saugomi šimtosiomis, todėl sveikas kiekis dalijasi iš 100
            if (expected != null && !fractional && expected % 100L != 0L) {
                throw InvStoreException("Eilutė ${line.line.rowNo}: trupmeninis kiekis, bet darbas be trupmenų")
            }
        }
        // Rows are sorted by row number first, so the grouping sees them in file order whatever
        // order the caller passed.
        val drafts = rackviaInvGroupPositions(lines.sortedBy { it.line.rowNo }.map { it.line })
        sql.exec(
            """INSERT INTO inv_jobs (job_id, state, source_file, source_sha256, started_at, fractional,
                   route_sha, route_json, route_label, imported_rows, skipped_count, source_header, column_map, charset_name)
               VALUES (?, 'ACTIVE', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, sourceFile, sourceSha256, clock(), if (fractional) 1 else 0, routeSha, routeJson,
            routeLabel, lines.size, skipped.size, sourceHeader, columnMap, charsetName,
        )
        sql.exec("UPDATE inv_jobs SET source_kind = ? WHERE job_id = ?", sourceKind, jobId)
        for (row in skipped) {
            sql.exec(
                "INSERT INTO inv_skipped_rows (job_id, row_no, reason, raw, kind) VALUES (?, ?, ?, ?, ?)",
                jobId, row.rowNo, row.reason, row.raw, row.kind.name,
            )
        }
        val positionByRow = HashMap<Int, Long>()
        for (draft in drafts) {
            sql.exec(
                """INSERT INTO inv_positions (job_id, item_key, item_no, location, location_key, expected, first_row)
                   VALUES (?, ?, ?, ?, ?, ?, ?)""",
                jobId, draft.itemKey, draft.itemNo, draft.location, draft.locationKey, draft.expected,
                draft.rows.first(),
            )
            // The new position's ID has to be read right after its insert, before the next insert
            // changes it. Every row of the draft maps to this ID.
            val positionId = lastId()
            for (rowNo in draft.rows) {
                positionByRow[rowNo] = positionId
            }
        }
        // getValue throws if some line's row number was not covered by any draft.
        for (line in lines) {
            sql.exec(
                "INSERT INTO inv_lines (job_id, row_no, barcode, item_no, expected, location, raw, position_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                jobId, line.line.rowNo, line.line.barcode, line.line.itemNo, line.line.expected,
                line.line.location, line.raw, positionByRow.getValue(line.line.rowNo),
            )
        }
        // Several positions can share one location, so only one location row is inserted per key.
        // Positions without a location get none. Every imported location starts unchecked.
        for (draft in drafts.filter { it.hasLocation }.distinctBy { it.locationKey }) {
            sql.exec(
                "INSERT INTO inv_locations (job_id, location_key, location, state, in_csv) VALUES (?, ?, ?, 'NEPATIKRINTA', 1)",
                jobId, draft.locationKey, draft.location,
            )
        }
        // The job is re-read through requireActive, so the caller gets the stored active record.
        requireActive(jobId)
    }

    // ===== Įrašų skaitymas =====

    fun lines(jobId: String): List<Pair<InvSourceLine, Pair<String, Long>>> = sql.query(
        """SELECT row_no, barcode, item_no, expected, location, raw, position_id FROM inv_lines
            WHERE job_id = ? ORDER BY row_no""",
        jobId,
    ) {
        InvSourceLine(
            it.long(0)!!.toInt(), it.str(1)!!, it.str(2)!!, it.long(3), it.str(4)!!,
        ) to (it.str(5)!! to it.long(6)!!)
    }

    fun skippedRows(jobId: String): List<InvSkippedRow> = sql.query(
        "SELECT row_no, reason, raw, kind FROM inv_skipped_rows WHERE job_id = ? ORDER BY row_no", jobId,
    ) { InvSkippedRow(it.long(0)!!.toInt(), it.str(1)!!, it.str(2)!!, InvSkipKind.valueOf(it.str(3)!!)) }

    /** Darbe išsaugota importo struktūros schema. */
    fun importMeta(jobId: String): Map<String, String> = sql.query(
        """SELECT source_header, column_map, charset_name, route_sha, route_json, route_label,
                  source_kind FROM inv_jobs WHERE job_id = ?""",
        jobId,
    ) {
        mapOf(
            "source_header" to it.str(0)!!, "column_map" to it.str(1)!!,
            "charset_name" to it.str(2)!!, "route_sha" to it.str(3)!!,
            "route_json" to it.str(4)!!, "route_label" to it.str(5)!!,
            "source_kind" to it.str(6)!!,
        )
    }.firstOrNull() ?: emptyMap()

    /** Surenka visą darbo būseną iš duomenų bazės. */
    fun snapshot(jobId: String): InvSnapshot {
        // Each position's row list is in row-number order. A position with no lines gets an empty
        // list.
        val linesByPosition = sql.query(
            "SELECT position_id, row_no FROM inv_lines WHERE job_id = ? ORDER BY row_no", jobId,
        ) { it.long(0)!! to it.long(1)!!.toInt() }
            .groupBy({ it.first }, { it.second })
        val positions = sql.query(
            """SELECT position_id, item_key, item_no, location, location_key, expected
                 FROM inv_positions WHERE job_id = ? ORDER BY first_row""", jobId,
        ) {
            InvPositionRec(
                it.long(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.str(4)!!,
                it.long(5), linesByPosition[it.long(0)!!] ?: emptyList(),
            )
        }
        val locations = sql.query(
            "SELECT location_key, state FROM inv_locations WHERE job_id = ?", jobId,
        ) { it.str(0)!! to InvLocationState.valueOf(it.str(1)!!) }.toMap()
        val counts = sql.query(
            """SELECT item_key, item_no, actual_location, actual_location_key, position_id,
                      qty, zero_fixed FROM inv_counts WHERE job_id = ? ORDER BY count_id""", jobId,
        ) {
            // Only a stored value of exactly 1 counts as zero-fixed.
            InvCountRec(
                it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.long(4),
                it.long(5)!!, it.long(6) == 1L,
            )
        }
        val moves = sql.query(
            """SELECT item_key, from_location_key, position_id, qty, confirmed
                 FROM inv_moves WHERE job_id = ? ORDER BY move_id""", jobId,
        ) {
            InvMoveRec(
                it.str(0)!!, it.str(1)!!, it.long(2)!!, it.long(3)!!, it.long(4) == 1L,
            )
        }
        // The LEFT JOIN keeps corrections that have no matching count in this job. For those,
        // position is null and the location falls back to the correction's own key, or to "" when
        // that is null as well.
        val corrections = sql.query(
            """SELECT r.from_item_key, r.to_item_key, r.qty, r.open, c.position_id,
                      IFNULL(c.actual_location_key, r.location_key)
                 FROM inv_corrections r LEFT JOIN inv_counts c ON c.count_id = r.from_count_id
                                                              AND c.job_id = r.job_id
                WHERE r.job_id = ? ORDER BY r.correction_id""", jobId,
        ) {
            InvCorrectionRec(
                it.str(0)!!, it.str(1)!!, it.long(2)!!, it.long(3) == 1L, it.long(4),
                it.str(5) ?: "",
            )
        }
        // A missing job or any value other than 1 means the general count is not finished.
        val general = one(
            "SELECT general_count_finished FROM inv_jobs WHERE job_id = ?", jobId,
        ) == 1L
        return InvSnapshot(positions, locations, counts, moves, corrections, general)
    }

    fun results(jobId: String): InvResults = rackviaInvComputeResults(snapshot(jobId))

    // ===== Vietos būsena =====

    fun locationState(jobId: String, locationKey: String): InvLocationState? = sql.query(
        "SELECT state FROM inv_locations WHERE job_id = ? AND location_key = ?",
        jobId, locationKey,
    ) { InvLocationState.valueOf(it.str(0)!!) }.firstOrNull()

    fun switchLocation(jobId: String, location: String): Unit = sql.tx {
        requireActive(jobId)
        // The location is normalised to its key, and a blank key is rejected before the lookup.
        val key = rackviaInvLocationKey(location)
        if (key.isBlank()) throw InvStoreException("Nenurodyta vieta")
        // Only locations stored for this job can be switched to. Unknown ones are rejected.
        val state = locationState(jobId, key)
            ?: throw InvStoreException("Vietos „$location“ NĖRA šios inventorizacijos atskaitomybėje")
        val now = clock()
        // CHECKED and NEPATIKRINTA both reopen as CURRENT with a fresh opened_at. An already
        // CURRENT location keeps its opened_at and only gets last_used_at updated. No other
        // location's state is changed here.
        when (state) {
            InvLocationState.CHECKED -> sql.exec(
                "UPDATE inv_locations SET state = 'CURRENT', opened_at = ?, last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, now, jobId, key,
            )
            InvLocationState.CURRENT -> sql.exec(
                "UPDATE inv_locations SET last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, jobId, key,
            )
            InvLocationState.NEPATIKRINTA -> sql.exec(
                "UPDATE inv_locations SET state = 'CURRENT', opened_at = ?, last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, now, jobId, key,
            )
        }
    }

}
