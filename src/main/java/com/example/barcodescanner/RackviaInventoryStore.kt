/*
 * Keeps the persistent state of inventory-count jobs in SQL tables. Imported rows are grouped into
 * planned positions. The tables also hold per-location progress, counted quantities, moves between
 * locations, barcode corrections and reconciliations. The inv_jobs_one_active index allows at most
 * one ACTIVE job, and most writing methods run inside sql.tx after requireActive confirms that job
 * is not finishing. They then validate against current rows and write, and several repeat bound
 * checks such as requireAllocationWithinFound after the write. Each scan or quantity change is
 * journalled in inv_actions with its before state so undoLast can revert the newest one.
 * Reconcile, barcode and correction flows compare fingerprint strings built from current rows so
 * that work computed on stale data is refused. ensureSchema creates the job tables and columns the
 * other methods read, so it has to run first.
 */
package com.example.barcodescanner

/**
 * Every timestamp this store writes comes from clock: started_at, created_at, confirmed_at,
 * completed_at, decided_at, resolved_at and finish times. A test can pass a fixed function to get
 * repeatable rows.
 */
class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long = { System.currentTimeMillis() }) {

    // ensureSchema applies SCHEMA in order, and each statement uses IF NOT EXISTS so it can run on
    // every start. The partial unique index inv_jobs_one_active allows at most one row with state
    // ACTIVE. inv_counts_key indexes IFNULL(position_id, -1) because a UNIQUE constraint treats
    // NULLs as distinct. Mapping NULL to -1 keeps a single position-less row per job, item key and
    // actual location key, which countRow with a null position relies on.
    companion object {
        /**
         * Same values the inv_jobs state CHECK accepts; the SQL in this class writes these
         * literals inline rather than through the constants.
         */
        const val JOB_ACTIVE = "ACTIVE"
        const val JOB_COMPLETED = "COMPLETED"
        /**
         * The two values the work_state CHECK allows and setWorkState accepts. workState returns
         * the counting value when no job row exists.
         */
        const val WORK_COUNTING = "SKAICIAVIMAS"
        const val WORK_MOVING = "PERKELIMAS"

        // ── Schema ────────────────────────────────────────────────────────────

        val SCHEMA: List<String> = listOf(
            """CREATE TABLE IF NOT EXISTS inv_jobs (
                job_id TEXT PRIMARY KEY,
                state TEXT NOT NULL CHECK (state IN ('ACTIVE', 'COMPLETED')),
                source_file TEXT NOT NULL,
                source_sha256 TEXT NOT NULL,
                started_at INTEGER NOT NULL,
                finished_at INTEGER,
                fractional INTEGER NOT NULL CHECK (fractional IN (0, 1)),
                general_count_finished INTEGER NOT NULL DEFAULT 0 CHECK (general_count_finished IN (0, 1)),
                active_location TEXT NOT NULL DEFAULT '',
                work_state TEXT NOT NULL DEFAULT 'SKAICIAVIMAS' CHECK (work_state IN ('SKAICIAVIMAS', 'PERKELIMAS')),
                route_sha TEXT NOT NULL DEFAULT '',
                route_json TEXT NOT NULL DEFAULT '',
                route_label TEXT NOT NULL DEFAULT '',
                imported_rows INTEGER NOT NULL,
                skipped_count INTEGER NOT NULL DEFAULT 0,
                -- I-2: importo metaduomenys (originalios antraštės, stulpelių priskyrimas, koduotė) – būsimam eksportui.
                source_header TEXT NOT NULL DEFAULT '',
                column_map TEXT NOT NULL DEFAULT '',
                charset_name TEXT NOT NULL DEFAULT ''
            )""",
            """CREATE TABLE IF NOT EXISTS inv_skipped_rows (
                job_id TEXT NOT NULL,
                row_no INTEGER NOT NULL,
                reason TEXT NOT NULL,
                raw TEXT NOT NULL,
                kind TEXT NOT NULL DEFAULT 'INVALID' CHECK (kind IN ('INVALID', 'RESULTS_EXTRA_FOUND')),
                PRIMARY KEY (job_id, row_no)
            )""",
            "CREATE UNIQUE INDEX IF NOT EXISTS inv_jobs_one_active ON inv_jobs(state) WHERE state = 'ACTIVE'",
            """CREATE TABLE IF NOT EXISTS inv_positions (
                position_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                item_key TEXT NOT NULL CHECK (item_key <> ''),
                item_no TEXT NOT NULL,
                location TEXT NOT NULL,
                location_key TEXT NOT NULL,
                expected INTEGER CHECK (expected IS NULL OR expected >= 0),
                first_row INTEGER NOT NULL,
                UNIQUE (job_id, item_key, location_key)
            )""",
            """CREATE TABLE IF NOT EXISTS inv_lines (
                job_id TEXT NOT NULL,
                row_no INTEGER NOT NULL,
                barcode TEXT NOT NULL,
                item_no TEXT NOT NULL,
                expected INTEGER CHECK (expected IS NULL OR expected >= 0),
                location TEXT NOT NULL,
                raw TEXT NOT NULL,
                position_id INTEGER NOT NULL,
                PRIMARY KEY (job_id, row_no)
            )""",
            """CREATE TABLE IF NOT EXISTS inv_locations (
                job_id TEXT NOT NULL,
                location_key TEXT NOT NULL CHECK (location_key <> ''),
                location TEXT NOT NULL,
                state TEXT NOT NULL CHECK (state IN ('NEPATIKRINTA', 'SKAICIUOJAMA', 'UZBAIGTA')),
                in_csv INTEGER NOT NULL CHECK (in_csv IN (0, 1)),
                completed_at INTEGER,
                PRIMARY KEY (job_id, location_key)
            )""",
            """CREATE TABLE IF NOT EXISTS inv_counts (
                count_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                item_key TEXT NOT NULL CHECK (item_key <> ''),
                item_no TEXT NOT NULL,
                actual_location TEXT NOT NULL,
                actual_location_key TEXT NOT NULL,
                position_id INTEGER,
                qty INTEGER NOT NULL CHECK (qty >= 0),
                zero_fixed INTEGER NOT NULL DEFAULT 0 CHECK (zero_fixed IN (0, 1))
            )""",
            "CREATE UNIQUE INDEX IF NOT EXISTS inv_counts_key ON inv_counts(job_id, item_key, actual_location_key, IFNULL(position_id, -1))",
            """CREATE TABLE IF NOT EXISTS inv_moves (
                move_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                item_key TEXT NOT NULL,
                from_location_key TEXT NOT NULL,
                position_id INTEGER NOT NULL,
                qty INTEGER NOT NULL CHECK (qty > 0),
                confirmed INTEGER NOT NULL DEFAULT 0 CHECK (confirmed IN (0, 1)),
                created_at INTEGER NOT NULL,
                confirmed_at INTEGER
            )""",
            """CREATE TABLE IF NOT EXISTS inv_corrections (
                correction_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                barcode TEXT NOT NULL,
                from_item_key TEXT NOT NULL,
                to_item_key TEXT NOT NULL,
                location_key TEXT NOT NULL,
                qty INTEGER NOT NULL CHECK (qty > 0),
                open INTEGER NOT NULL DEFAULT 1 CHECK (open IN (0, 1)),
                created_at INTEGER NOT NULL,
                resolved_at INTEGER
            )""",
            """CREATE TABLE IF NOT EXISTS inv_actions (
                action_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                kind TEXT NOT NULL CHECK (kind IN ('COUNT', 'CORRECT')),
                barcode TEXT NOT NULL DEFAULT '',
                item_key TEXT NOT NULL,
                location_key TEXT NOT NULL,
                position_id INTEGER,
                count_id INTEGER NOT NULL,
                qty_delta INTEGER NOT NULL,
                before_qty INTEGER,
                before_zero INTEGER NOT NULL DEFAULT 0
            )""",
            "CREATE INDEX IF NOT EXISTS inv_actions_job ON inv_actions(job_id, action_id)",
            "CREATE INDEX IF NOT EXISTS inv_lines_barcode ON inv_lines(job_id, barcode)",
            "CREATE INDEX IF NOT EXISTS inv_positions_location ON inv_positions(job_id, location_key)",
            "CREATE INDEX IF NOT EXISTS inv_positions_item ON inv_positions(job_id, item_key)",
            "CREATE INDEX IF NOT EXISTS inv_counts_location ON inv_counts(job_id, actual_location_key)",
            "CREATE INDEX IF NOT EXISTS inv_moves_from ON inv_moves(job_id, item_key, from_location_key)",
            "CREATE INDEX IF NOT EXISTS inv_moves_position ON inv_moves(job_id, position_id)",
            """CREATE TABLE IF NOT EXISTS inv_reconciliations (
                reconcile_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                item_key TEXT NOT NULL,
                position_id INTEGER NOT NULL,
                destination_location TEXT NOT NULL,
                destination_key TEXT NOT NULL,
                from_locations TEXT NOT NULL,
                move_ids TEXT NOT NULL,
                count_id INTEGER,
                counted_before INTEGER NOT NULL,
                counted_after INTEGER NOT NULL CHECK (counted_after >= 0),
                confirmed_before INTEGER NOT NULL,
                confirmed_new INTEGER NOT NULL CHECK (confirmed_new > 0),
                total_entered INTEGER NOT NULL CHECK (total_entered >= 0),
                last_action_id INTEGER NOT NULL,
                employee_id TEXT,
                created_at INTEGER NOT NULL
            )""",
            "CREATE INDEX IF NOT EXISTS inv_reconciliations_position ON inv_reconciliations(job_id, position_id)",
            """CREATE TABLE IF NOT EXISTS inv_barcode_decisions (
                job_id TEXT NOT NULL,
                barcode TEXT NOT NULL,
                kind TEXT NOT NULL CHECK (kind IN ('ITEM', 'CSV_CHOICE')),
                item_key TEXT NOT NULL,
                item_no TEXT NOT NULL,
                employee_id TEXT,
                decided_at INTEGER NOT NULL,
                PRIMARY KEY (job_id, barcode)
            )""",
            "CREATE INDEX IF NOT EXISTS inv_corrections_job ON inv_corrections(job_id, open)",
        )
    }

    // The other methods read tables and columns that exist only after this runs. Running it again
    // is harmless: the CREATE statements are IF NOT EXISTS, and ensureColumn looks each column up
    // before altering.
    fun ensureSchema() {
        // SCHEMA runs first so every ALTER TABLE below targets an existing table. SQLite requires
        // a DEFAULT when adding a NOT NULL column, so each NOT NULL column appended here carries
        // one and existing rows receive that value.
        sql.tx { for (statement in SCHEMA) sql.exec(statement)
            // Stulpeliai, kurių gali trūkti anksčiau sukurtose lentelėse.
            ensureColumn("inv_jobs", "source_kind", "TEXT NOT NULL DEFAULT 'CSV'")
            // kind is already in the CREATE TABLE text, so on a freshly created table this call
            // finds the column and does nothing.
            ensureColumn("inv_skipped_rows", "kind", "TEXT NOT NULL DEFAULT 'INVALID'")
            // move_id, move_qty and move_created link a COUNT action to the pending move that
            // addFoundElsewhere created or topped up. undoLast reads move_qty to take exactly that
            // share back off the move.
            ensureColumn("inv_actions", "move_id", "INTEGER")
            ensureColumn("inv_actions", "move_qty", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn("inv_actions", "move_created", "INTEGER NOT NULL DEFAULT 0")
            // moved_in stays NULL except on actions written by recountTotal, where it records the
            // confirmed inbound quantity at that moment. undoLast compares it with the current
            // confirmedInto.
            ensureColumn("inv_actions", "moved_in", "INTEGER")
            // These correction columns are written by applyBarcodeResolution, applyCorrection and
            // resolveByRecount. They hold item numbers, the source and target count rows,
            // action-id markers and before/after quantities.
            ensureColumn("inv_corrections", "from_item_no", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_corrections", "to_item_no", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_corrections", "location", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_corrections", "from_count_id", "INTEGER")
            ensureColumn("inv_corrections", "to_count_id", "INTEGER")
            ensureColumn("inv_corrections", "last_action_id", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn("inv_corrections", "scan_action_id", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn("inv_corrections", "reason", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_corrections", "resolution", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_corrections", "employee_id", "TEXT")
            ensureColumn("inv_corrections", "from_before", "INTEGER")
            ensureColumn("inv_corrections", "from_after", "INTEGER")
            ensureColumn("inv_corrections", "to_before", "INTEGER")
            ensureColumn("inv_corrections", "to_after", "INTEGER")
            // Finish bookkeeping. beginFinish sets finish_stage, finish_started_at and
            // finished_by. recordFinishError and cancelFinish touch finish_error, and
            // completeFinish writes the export fields.
            ensureColumn("inv_jobs", "finish_stage", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "finish_started_at", "INTEGER")
            ensureColumn("inv_jobs", "finished_by", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_name", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_uri", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_sha256", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "finish_error", "TEXT NOT NULL DEFAULT ''")
    }
    }
    // Adds a column only when the table does not list it yet. table, column and definition are
    // spliced into the SQL text; ensureSchema calls this only with fixed strings.
    private fun ensureColumn(table: String, column: String, definition: String) {
        val exists = sql.query("PRAGMA table_info($table)") { it.str(1)!! }.contains(column)
        if (!exists) sql.exec("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    // Reads column 0 of the first result row as Long and returns null when the query yields no
    // rows. Aggregates wrapped in IFNULL(..., 0) or COUNT always produce one row, which is why
    // callers use it for sums and counts.
    private fun one(sqlText: String, vararg args: Any?): Long? =
        sql.query(sqlText, *args) { it.long(0) }.firstOrNull()

    // last_insert_rowid is per connection, so this must run directly after the INSERT whose id is
    // wanted, before any other insert. Every caller here places it right after its INSERT.
    private fun lastId(): Long = one("SELECT last_insert_rowid()")!!

    // ── Job lifecycle ────────────────────────────────────────────────────

    fun activeJob(): InvJob? =
        sql.query(
            """SELECT job_id, state, source_file, source_sha256, started_at, fractional, general_count_finished,
                  active_location, route_label, imported_rows, finish_stage FROM inv_jobs WHERE state = 'ACTIVE'""",
        ) {
            // At most one row can match because of inv_jobs_one_active, and firstOrNull gives null
            // when no job is active. finish_stage is read with orEmpty, so a NULL stage reads as
            // empty.
            InvJob(
                jobId = it.str(0)!!,
                state = it.str(1)!!,
                sourceFile = it.str(2)!!,
                sourceSha256 = it.str(3)!!,
                startedAt = it.long(4)!!,
                fractional = it.long(5) == 1L,
                generalCountFinished = it.long(6) == 1L,
                activeLocation = it.str(7)!!,
                routeLabel = it.str(8)!!,
                importedRows = it.long(9)!!.toInt(),
                finishStage = it.str(10).orEmpty(),
            )
        }.firstOrNull()

    fun jobInfo(jobId: String): InvJobInfo? = sql.query(
        """SELECT job_id, state, source_file, source_sha256, started_at, finished_at, finish_stage, finished_by, export_name, export_uri,
                  export_sha256, finish_error, fractional, general_count_finished, active_location, imported_rows, skipped_count
           FROM inv_jobs WHERE job_id = ?""", jobId,
    ) {
        // Unlike activeJob, this reads a job in any state. Arguments are positional, so their
        // order must follow the SELECT list. finished_at (index 5) stays nullable for jobs that
        // are not completed.
        InvJobInfo(
            it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.long(4)!!, it.long(5),
            it.str(6).orEmpty(), it.str(7).orEmpty(), it.str(8).orEmpty(), it.str(9).orEmpty(),
            it.str(10).orEmpty(), it.str(11).orEmpty(), it.long(12) == 1L, it.long(13) == 1L,
            it.str(14).orEmpty(), it.long(15)!!.toInt(), it.long(16)!!.toInt(),
        )
    }.firstOrNull()

    // Gate for mutating calls. It throws unless jobId names the active job and that job is not
    // finishing. It returns the job so callers can use its fractional flag and activeLocation.
    private fun requireActive(jobId: String): InvJob {
        val job = activeJob()
        if (job == null || job.jobId != jobId) throw InvStoreException("Aktyvus inventorizacijos darbas nerastas")
        // Pradėtas užbaigimas draudžia tolesnius pakeitimus; grįžti į darbą galima per [cancelFinish].
        if (job.finishing) throw InvStoreException(
            "Inventorizacija užbaigiama – pakeitimai nebegalimi. Užbaikite arba grįžkite į darbą.",
        )
        return job
    }

    // ── Užbaigimas ──────────────────────────────────────────────────────────

    /**
     * Pradeda inventorizacijos užbaigimą: jei aktyvi vieta dar skaičiuojama, ją užbaigia
     * (tik gavus patvirtinimą), ir pažymi darbą kaip užbaigiamą, įrašydamas užbaigimo autorių.
     *
     * @throws InvStoreException jei aktyvi vieta dar skaičiuojama, o užbaigimas nepatvirtintas
     */
    fun beginFinish(jobId: String, completeActiveLocation: Boolean, employee: String?): InvJob {
        // The checks, the optional completion of the active location and the finish_stage write
        // all run inside one sql.tx block.
        val result = sql.tx {
            var job = activeJob()
            if (job == null || job.jobId != jobId) throw InvStoreException("Aktyvus inventorizacijos darbas nerastas")
            // A call while already finishing skips every write and only returns the job. A
            // repeated finish therefore neither asks for confirmation again nor overwrites
            // finished_by.
            if (!job.finishing) {
                val key = rackviaInvLocationKey(job.activeLocation)
                // Only an active location whose row is in SKAICIUOJAMA blocks finishing. An empty
                // activeLocation, or a location in any other state, goes straight to marking the
                // job.
                if (key.isNotEmpty() && locationState(jobId, key) == InvLocationState.SKAICIUOJAMA) {
                    if (!completeActiveLocation) throw InvStoreException(
                        "Aktyvi vieta dar neužbaigta – užbaigimą reikia patvirtinti",
                    )
                    // completeLocationIn zero-fills the location's uncounted positions and, since
                    // this is the active location, clears active_location.
                    completeLocationIn(jobId, key)
                }
                // Clears any earlier finish_error so a new attempt starts clean. The state =
                // 'ACTIVE' guard leaves a completed job untouched.
                sql.exec(
                    "UPDATE inv_jobs SET finish_stage = 'FINISHING', finish_started_at = ?, finished_by = ?, finish_error = '' WHERE job_id = ? AND state = 'ACTIVE'",
                    clock(), employee.orEmpty(), jobId,
                )
            }
            // Re-read after the UPDATE so the returned InvJob carries the new finishStage rather
            // than the value read at the start.
            job = activeJob()!!
            job
        }
        return result
    }

    /** Įrašo paskutinę užbaigimo klaidą aktyviam darbui. */
    fun recordFinishError(jobId: String, error: String): Unit = sql.tx {
        // No requireActive here: that check rejects finishing jobs, and this has to work precisely
        // while finishing. Only an ACTIVE row is updated; for any other job nothing changes and
        // nothing is thrown.
        sql.exec("UPDATE inv_jobs SET finish_error = ? WHERE job_id = ? AND state = 'ACTIVE'", error, jobId)
    }

    /**
     * Atšaukia užbaigimą: išvalo užbaigimo etapą ir klaidą, darbas lieka aktyvus.
     */
    fun cancelFinish(jobId: String): Unit = sql.tx {
        // Also skips requireActive for the same reason. Emptying finish_stage is what lets
        // requireActive accept changes again. Has no effect on a completed job.
        sql.exec("UPDATE inv_jobs SET finish_stage = '', finish_error = '' WHERE job_id = ? AND state = 'ACTIVE'", jobId)
    }

    /**
     * Pažymi užbaigiamą darbą kaip COMPLETED ir išsaugo eksporto duomenis.
     * Jei darbas jau užbaigtas, nieko nekeičia.
     */
    fun completeFinish(jobId: String, exportName: String, exportUri: String, exportSha256: String): Unit = sql.tx {
        // jobInfo reads a job in any state. requireActive would reject the finishing job this
        // method exists to complete.
        val info = jobInfo(jobId) ?: throw InvStoreException("Darbas nerastas")
        // A second call after success returns without touching the stored export fields.
        if (info.state == "COMPLETED") return@tx
        // A job that never went through beginFinish has an empty finish_stage and is refused here.
        if (info.finishStage.isEmpty()) throw InvStoreException("Darbas neužbaigiamas")
        // Marks the job COMPLETED, sets finish_stage to DONE and clears active_location. activeJob
        // then returns null, which frees the single ACTIVE slot for createJob.
        sql.exec(
            """UPDATE inv_jobs SET state = 'COMPLETED', finished_at = ?, finish_stage = 'DONE', finish_error = '', export_name = ?, export_uri = ?,
                   export_sha256 = ?, active_location = '' WHERE job_id = ? AND state = 'ACTIVE'""",
            clock(), exportName, exportUri, exportSha256, jobId,
        )
    }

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
        // Every check below throws before the first INSERT statement, so a rejected import writes
        // no job rows.
        if (jobId.isBlank()) throw InvStoreException("Nenurodytas darbo ID")
        if (lines.isEmpty()) throw InvStoreException("Tuščias inventorizacijos importas neleidžiamas")
        // Only one ACTIVE job may exist, and the inv_jobs_one_active index enforces the same rule.
        // A job in its finishing stage still counts as active here.
        if (activeJob() != null) {
            throw InvStoreException("Jau yra neužbaigta inventorizacija – naują galima pradėti tik ją užbaigus")
        }
        // Row numbers key inv_lines and positionByRow. Two lines with one rowNo would collide on
        // the (job_id, row_no) primary key and overwrite each other in the map.
        if (lines.map { it.line.rowNo }.toSet().size != lines.size) {
            throw InvStoreException("Pasikartojantys eilučių numeriai")
        }
        // A row number may be imported or skipped, never both. Both tables are keyed by (job_id,
        // row_no), so an overlap would store one source row twice.
        if (skipped.any { row -> lines.any { it.line.rowNo == row.rowNo } }) {
            throw InvStoreException("Eilutė negali būti ir importuota, ir praleista")
        }
        // Duplicate skipped row numbers would violate the inv_skipped_rows primary key on insert.
        if (skipped.map { it.rowNo }.toSet().size != skipped.size) {
            throw InvStoreException("Pasikartojantys praleistų eilučių numeriai")
        }
        for (line in lines) {
            // A blank barcode or item number is rejected per row, and the message names that row's
            // number.
            if (line.line.barcode.isBlank() || line.line.itemNo.isBlank()) {
                throw InvStoreException("Eilutė ${line.line.rowNo}: privalomi barkodas ir prekės numeris")
            }
        }
        // Expected quantities are scaled integers. For a job without fractions, any expected value
        // that is not a multiple of RACKVIA_QUANTITY_SCALE is refused. A null expected always
        // passes.
        for (line in lines) {
            val expected = line.line.expected
            // Kiekiai saugomi šimtosiomis, todėl sveikas kiekis dalijasi iš 100
            if (expected != null && !fractional && expected % RACKVIA_QUANTITY_SCALE != 0L) {
                throw InvStoreException("Eilutė ${line.line.rowNo}: trupmeninis kiekis, bet darbas be trupmenų")
            }
        }
        // Grouping receives lines in row-number order. draft.rows.first() below is stored as
        // first_row, and snapshot, searchCsvItems, correctionTargetPositions and other readers
        // order positions by it.
        val drafts = rackviaInvGroupPositions(lines.sortedBy { it.line.rowNo }.map { it.line })
        // imported_rows and skipped_count come from the list sizes. fractional is written as 1 or
        // 0 to satisfy the column CHECK.
        sql.exec(
            """INSERT INTO inv_jobs (job_id, state, source_file, source_sha256, started_at, fractional,
                   route_sha, route_json, route_label, imported_rows, skipped_count, source_header, column_map, charset_name)
               VALUES (?, 'ACTIVE', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, sourceFile, sourceSha256, clock(), if (fractional) 1 else 0, routeSha, routeJson,
            routeLabel, lines.size, skipped.size, sourceHeader, columnMap, charsetName,
        )
        // source_kind is absent from the CREATE TABLE text and exists only through ensureColumn,
        // so it is written by a separate UPDATE after the insert.
        sql.exec("UPDATE inv_jobs SET source_kind = ? WHERE job_id = ?", sourceKind, jobId)
        // row.kind.name is stored as text and must be a value the kind CHECK allows. skippedRows
        // turns it back with valueOf.
        for (row in skipped) {
            sql.exec(
                "INSERT INTO inv_skipped_rows (job_id, row_no, reason, raw, kind) VALUES (?, ?, ?, ?, ?)",
                jobId, row.rowNo, row.reason, row.raw, row.kind.name,
            )
        }
        // Maps every source row number to the id of the position its draft produced, so each
        // inv_lines row can carry position_id.
        val positionByRow = HashMap<Int, Long>()
        for (draft in drafts) {
            sql.exec(
                """INSERT INTO inv_positions (job_id, item_key, item_no, location, location_key, expected, first_row)
                   VALUES (?, ?, ?, ?, ?, ?, ?)""",
                jobId, draft.itemKey, draft.itemNo, draft.location, draft.locationKey, draft.expected,
                draft.rows.first(),
            )
            // Read immediately after the position INSERT, before the next insert changes
            // last_insert_rowid.
            val positionId = lastId()
            for (rowNo in draft.rows) {
                positionByRow[rowNo] = positionId
            }
        }
        // If a line's row number is in no draft's rows, getValue throws rather than inserting a
        // line without a position.
        for (line in lines) {
            sql.exec(
                "INSERT INTO inv_lines (job_id, row_no, barcode, item_no, expected, location, raw, position_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                jobId, line.line.rowNo, line.line.barcode, line.line.itemNo, line.line.expected,
                line.line.location, line.raw, positionByRow.getValue(line.line.rowNo),
            )
        }
        // Only drafts that have a location create location rows: one per distinct key, in
        // NEPATIKRINTA, with in_csv = 1. Locations first met while counting are added later by
        // switchLocation with in_csv = 0.
        for (draft in drafts.filter { it.hasLocation }.distinctBy { it.locationKey }) {
            sql.exec(
                "INSERT INTO inv_locations (job_id, location_key, location, state, in_csv) VALUES (?, ?, ?, 'NEPATIKRINTA', 1)",
                jobId, draft.locationKey, draft.location,
            )
        }
        // Reads the new job back through requireActive and returns it as the result of the sql.tx
        // block.
        requireActive(jobId)
    }

    // ===== Įrašų skaitymas =====

    fun lines(jobId: String): List<Pair<InvSourceLine, Pair<String, Long>>> = sql.query(
        """SELECT row_no, barcode, item_no, expected, location, raw, position_id FROM inv_lines
            WHERE job_id = ? ORDER BY row_no""",
        jobId,
    ) {
        // Each line is paired with (raw text, position id). The InvSourceLine receives row number,
        // barcode, item number, nullable expected and location in that order.
        InvSourceLine(
            it.long(0)!!.toInt(), it.str(1)!!, it.str(2)!!, it.long(3), it.str(4)!!,
        ) to (it.str(5)!! to it.long(6)!!)
    }

    // Rows come back in row-number order. valueOf throws on a kind text that is not an InvSkipKind
    // name.
    fun skippedRows(jobId: String): List<InvSkippedRow> = sql.query(
        "SELECT row_no, reason, raw, kind FROM inv_skipped_rows WHERE job_id = ? ORDER BY row_no", jobId,
    ) { InvSkippedRow(it.long(0)!!.toInt(), it.str(1)!!, it.str(2)!!, InvSkipKind.valueOf(it.str(3)!!)) }

    /** Darbe išsaugota importo struktūros schema. */
    fun importMeta(jobId: String): Map<String, String> = sql.query(
        """SELECT source_header, column_map, charset_name, route_sha, route_json, route_label,
                  source_kind FROM inv_jobs WHERE job_id = ?""",
        jobId,
    ) {
        // Returns the seven stored import fields under their column names, or an empty map when
        // the job row does not exist.
        mapOf(
            "source_header" to it.str(0)!!, "column_map" to it.str(1)!!,
            "charset_name" to it.str(2)!!, "route_sha" to it.str(3)!!,
            "route_json" to it.str(4)!!, "route_label" to it.str(5)!!,
            "source_kind" to it.str(6)!!,
        )
    }.firstOrNull() ?: emptyMap()

    /** Surenka visą darbo būseną iš duomenų bazės. */
    fun snapshot(jobId: String): InvSnapshot {
        // Builds position id → row numbers first so each InvPositionRec can carry its source rows.
        // The rows keep row-number order within each group.
        val linesByPosition = sql.query(
            "SELECT position_id, row_no FROM inv_lines WHERE job_id = ? ORDER BY row_no", jobId,
        ) { it.long(0)!! to it.long(1)!!.toInt() }
            .groupBy({ it.first }, { it.second })
        // Positions come in first_row order, the order of their earliest imported row. A position
        // with no lines gets an empty list.
        val positions = sql.query(
            """SELECT position_id, item_key, item_no, location, location_key, expected
                 FROM inv_positions WHERE job_id = ? ORDER BY first_row""", jobId,
        ) {
            InvPositionRec(
                it.long(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.str(4)!!,
                it.long(5), linesByPosition[it.long(0)!!] ?: emptyList(),
            )
        }
        // Maps location key → state. Keys missing from the map have no inv_locations row.
        val locations = sql.query(
            "SELECT location_key, state FROM inv_locations WHERE job_id = ?", jobId,
        ) { it.str(0)!! to InvLocationState.valueOf(it.str(1)!!) }.toMap()
        // Counts are read in count_id order. position_id stays nullable, and null marks
        // found-elsewhere and extra counts.
        val counts = sql.query(
            """SELECT item_key, item_no, actual_location, actual_location_key, position_id,
                      qty, zero_fixed FROM inv_counts WHERE job_id = ? ORDER BY count_id""", jobId,
        ) {
            InvCountRec(
                it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.long(4),
                it.long(5)!!, it.long(6) == 1L,
            )
        }
        // Pending and confirmed moves are both read; the confirmed flag tells them apart for the
        // result computation.
        val moves = sql.query(
            """SELECT item_key, from_location_key, position_id, qty, confirmed
                 FROM inv_moves WHERE job_id = ? ORDER BY move_id""", jobId,
        ) {
            InvMoveRec(
                it.str(0)!!, it.str(1)!!, it.long(2)!!, it.long(3)!!, it.long(4) == 1L,
            )
        }
        // The LEFT JOIN takes the location from the count the correction draws from. When
        // from_count_id is NULL or that count is gone, the correction's own location_key is used
        // and position_id comes back NULL.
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
        // general_count_finished counts as true only when the stored value is exactly 1. A missing
        // job row gives false.
        val general = one(
            "SELECT general_count_finished FROM inv_jobs WHERE job_id = ?", jobId,
        ) == 1L
        return InvSnapshot(positions, locations, counts, moves, corrections, general)
    }

    // Every call rebuilds the snapshot and recomputes the results; nothing is cached.
    fun results(jobId: String): InvResults = rackviaInvComputeResults(snapshot(jobId))

    // ===== Vietos būsena =====

    fun locationState(jobId: String, locationKey: String): InvLocationState? = sql.query(
        "SELECT state FROM inv_locations WHERE job_id = ? AND location_key = ?",
        jobId, locationKey,
    ) { InvLocationState.valueOf(it.str(0)!!) }.firstOrNull()


    // Opens a location for counting and makes it the job's active location. A different active
    // location still in SKAICIUOJAMA is completed first, so this path never leaves two locations
    // open.
    fun switchLocation(jobId: String, location: String) = sql.tx {
        val job = requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        // A location whose key comes out empty is refused before any row is looked up.
        if (key.isEmpty()) throw InvStoreException("Nenurodyta vieta")
        val state = locationState(jobId, key)
        // A completed location cannot be entered here; reopenLocation is the path that turns
        // UZBAIGTA back into SKAICIUOJAMA.
        if (state == InvLocationState.UZBAIGTA)
            throw InvStoreException("Ši vieta jau inventorizuota – atidarykite ją koregavimui")
        // Jau atidaryta kita vieta baigiama, įeinant į naują.
        val activeKey = rackviaInvLocationKey(job.activeLocation)
        // Selecting the location that is already active skips this branch, so choosing it again
        // does not close it.
        if (activeKey.isNotEmpty() && activeKey != key &&
            locationState(jobId, activeKey) == InvLocationState.SKAICIUOJAMA
        ) completeLocationIn(jobId, activeKey)
        // A location not in the import gets its row now with in_csv = 0. progress, hasCsvLocations
        // and isCsvLocation filter on in_csv = 1, so it stays out of those figures.
        if (state == null) {
            sql.exec(
                "INSERT INTO inv_locations (job_id, location_key, location, state, in_csv) " +
                    "VALUES (?, ?, ?, 'SKAICIUOJAMA', 0)",
                jobId, key, location.trim(),
            )
        } else {
            // Covers NEPATIKRINTA and re-entering a location already in SKAICIUOJAMA; UZBAIGTA was
            // rejected above.
            sql.exec(
                "UPDATE inv_locations SET state = 'SKAICIUOJAMA' " +
                    "WHERE job_id = ? AND location_key = ?",
                jobId, key,
            )
        }
        // The trimmed display text is stored. Readers compare it through rackviaInvLocationKey,
        // not as raw text.
        sql.exec("UPDATE inv_jobs SET active_location = ? WHERE job_id = ?", location.trim(), jobId)
    }

    /**
     * Užbaigia vietą: neskaičiuotoms jos pozicijoms įrašomos eilutės su
     * kiekiu 0 (zero_fixed = 1), o jei ji buvo aktyvi – aktyvi vieta
     * išvaloma.
     */
    private fun completeLocationIn(jobId: String, key: String) {
        // Selects positions planned at this location that have no inv_counts row for their
        // position id anywhere. Each one then gets a qty 0 row with zero_fixed = 1 at this
        // location.
        val owed = sql.query(
            """
            SELECT p.position_id, p.item_key, p.item_no, p.location FROM inv_positions p
            WHERE p.job_id = ? AND p.location_key = ?
              AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)
            """.trimIndent(),
            jobId, key,
        ) { r -> listOf(r.long(0)!!.toString(), r.str(1)!!, r.str(2)!!, r.str(3)!!) }
        // Each row is a four-string list destructured through component1..component4. The position
        // id travels as text and is turned back with toLong.
        for ((pos, itemKey, itemNo, loc) in owed) {
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, 0, 1)",
                jobId, itemKey, itemNo, loc, key, pos.toLong(),
            )
        }
        // completed_at is stamped with clock(); reopenLocation sets it back to NULL.
        sql.exec(
            "UPDATE inv_locations SET state = 'UZBAIGTA', completed_at = ? " +
                "WHERE job_id = ? AND location_key = ?",
            clock(), jobId, key,
        )
        // The active location is read from the job row, not taken from a caller's InvJob. It is
        // emptied only when it is the location just completed; otherwise it is left as is.
        val active = sql.query("SELECT active_location FROM inv_jobs WHERE job_id = ?", jobId) {
            it.str(0).orEmpty()
        }.firstOrNull().orEmpty()
        if (active.isNotEmpty() && rackviaInvLocationKey(active) == key)
            sql.exec("UPDATE inv_jobs SET active_location = '' WHERE job_id = ?", jobId)
    }

    // Only a location currently in SKAICIUOJAMA can be completed; NEPATIKRINTA, UZBAIGTA and
    // unknown keys are refused.
    fun completeLocation(jobId: String, location: String) = sql.tx {
        requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        if (locationState(jobId, key) != InvLocationState.SKAICIUOJAMA)
            throw InvStoreException("Vieta neskaičiuojama – užbaigti nėra ko")
        completeLocationIn(jobId, key)
    }

    /** Atidaro užbaigtą vietą koregavimui. */
    fun reopenLocation(jobId: String, location: String) = sql.tx {
        // Only UZBAIGTA can be reopened. The location's existing count rows, including zero_fixed
        // zero rows, stay as they were.
        val job = requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        if (locationState(jobId, key) != InvLocationState.UZBAIGTA)
            throw InvStoreException("Vieta neužbaigta")
        val activeKey = rackviaInvLocationKey(job.activeLocation)
        // Prieš atidarant užbaigtą vietą baigiama kita atidaryta vieta.
        if (activeKey.isNotEmpty() && activeKey != key &&
            locationState(jobId, activeKey) == InvLocationState.SKAICIUOJAMA
        ) completeLocationIn(jobId, activeKey)
        // completed_at is cleared so the next completeLocationIn stamps a fresh time.
        sql.exec(
            "UPDATE inv_locations SET state = 'SKAICIUOJAMA', completed_at = NULL " +
                "WHERE job_id = ? AND location_key = ?",
            jobId, key,
        )
        sql.exec("UPDATE inv_jobs SET active_location = ? WHERE job_id = ?", location.trim(), jobId)
    }

    /**
     * Baigia bendrą skaičiavimą: neskaičiuotoms pozicijoms be vietos
     * įrašomos eilutės su kiekiu 0 (zero_fixed = 1).
     */
    fun finishGeneralCount(jobId: String) = sql.tx {
        requireActive(jobId)
        // Positions planned without a location (empty location_key) that lack any count row get a
        // qty 0, zero_fixed = 1 row with an empty actual location. This mirrors completeLocationIn
        // for a single location.
        val owed = sql.query(
            """
            SELECT p.position_id, p.item_key, p.item_no FROM inv_positions p
            WHERE p.job_id = ? AND p.location_key = ''
              AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)
            """.trimIndent(),
            jobId,
        ) { r -> Triple(r.long(0)!!, r.str(1)!!, r.str(2)!!) }
        for ((pos, key, itemNo) in owed)
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, '', '', ?, 0, 1)",
                jobId, key, itemNo, pos,
            )
        // The flag is set even when no position was owed. A later call only zero-fills positions
        // that are still uncounted.
        sql.exec(
            "UPDATE inv_jobs SET general_count_finished = 1 WHERE job_id = ?",
            jobId,
        )
    }

    // Returns null both for an unknown id and for an id that belongs to another job.
    private fun position(jobId: String, positionId: Long): PositionRow? = sql.query(
        "SELECT item_key, location_key, location, expected FROM inv_positions " +
            "WHERE job_id = ? AND position_id = ?",
        jobId, positionId,
    ) { r -> PositionRow(r.str(0)!!, r.str(1)!!, r.str(2)!!, r.long(3)) }.firstOrNull()

    private fun countRow(
        jobId: String,
        itemKey: String,
        locKey: String,
        positionId: Long?,
    ): CountRow? {
        val countQuery: String
        val args: Array<Any?>
        // SQL equality never matches NULL, so a null positionId needs IS NULL; the two branches
        // differ only in that test. The inv_counts_key index allows at most one matching row in
        // either case.
        if (positionId == null) {
            countQuery = "SELECT count_id, qty, zero_fixed FROM inv_counts WHERE job_id = ? AND item_key = ? " +
                "AND actual_location_key = ? AND position_id IS NULL"
            args = arrayOf(jobId, itemKey, locKey)
        } else {
            countQuery = "SELECT count_id, qty, zero_fixed FROM inv_counts WHERE job_id = ? AND item_key = ? " +
                "AND actual_location_key = ? AND position_id = ?"
            args = arrayOf(jobId, itemKey, locKey, positionId)
        }
        return sql.query(countQuery, *args) { r ->
            CountRow(r.long(0)!!, r.long(1)!!, r.long(2)!!)
        }.firstOrNull()
    }

    /** Šios prekės kiekis nurodytoje faktinėje vietoje (null – nerasta). */
    fun foundQty(jobId: String, itemNo: String, locationKey: String): Long? =
        countRow(jobId, rackviaInvItemKey(itemNo), locationKey, null)?.qty

    /**
     * Patvirtinto ir dar nepatvirtinto perkėlimo kiekiai iš vienos
     * vietos.
     */
    fun allocatedFrom(jobId: String, itemNo: String, fromLocationKey: String): Pair<Long, Long> {
        // Sums every move of the item out of one actual location. Example: moves of 4 confirmed
        // and 3 and 2 pending give (4, 5); no moves give (0, 0).
        val rows = sql.query(
            "SELECT qty, confirmed FROM inv_moves WHERE job_id = ? AND item_key = ? AND from_location_key = ?",
            jobId, rackviaInvItemKey(itemNo), fromLocationKey,
        ) { r -> Pair(r.long(0)!!, r.long(1) == 1L) }
        val confirmed = rows.filter { it.second }.sumOf { it.first }
        val pending = rows.filter { !it.second }.sumOf { it.first }
        return Pair(confirmed, pending)
    }

    /**
     * Tikrina, kad perkėlimams paskirtas kiekis neviršytų rasto kiekio,
     * o korekcijos laikomas kiekis nebūtų paskirtas perkėlimui.
     */
    private fun requireAllocationWithinFound(jobId: String, itemKey: String, locKey: String) {
        // Re-checks a found-elsewhere row after writes: the position-less count at locKey bounds
        // all moves out of that location. A missing row counts as found 0, so any remaining
        // allocation then fails.
        val row = countRow(jobId, itemKey, locKey, null)
        val found = row?.qty ?: 0L
        val (confirmed, pending) = allocatedFrom(jobId, itemKey, locKey)
        val allocated = confirmed + pending
        if (allocated > found)
            throw InvStoreException(
                "Šio kiekio dalis jau paskirta perkėlimui (${rackviaFormatQuantity(allocated)}). " +
                    "Pirmiausia atšaukite paskyrimą; patvirtinto perkėlimo atšaukti negalima.",
            )
        // locked is what open corrections want to take from this count. Example: found 10,
        // allocated 7, locked 4. The first test passes because 7 ≤ 10, but 7 > 10 − 4 = 6 fails
        // here.
        val locked = row?.let { openCorrectionQtyFrom(jobId, it.countId) } ?: 0L
        if (locked > 0 && allocated > found - locked)
            throw InvStoreException(rackviaInvCorrectionHoldsText(locked))
    }

    /** Korekcijos prašomas (laukiantis) kiekis šiai krūvai (0, jei jokio). */
    fun heldByCorrection(jobId: String, itemNo: String, locationKey: String): Long =
        countRow(jobId, rackviaInvItemKey(itemNo), locationKey, null)?.let { openCorrectionQtyFrom(jobId, it.countId) } ?: 0L

    /**
     * Prideda suskaičiuotą kiekį prie esamos eilutės arba sukuria naują
     * ir įrašo COUNT veiksmą.
     */
    private fun addCountIn(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        positionId: Long?,
        actualLocation: String,
    ): Long {
        // addCount, addFoundElsewhere and addExtra call this inside their own sql.tx block. It
        // returns the id of the inv_actions row, not the count id.
        val job = requireActive(jobId)
        // The quantity rule, including the fractional one, is left to rackviaInvValidQuantity with
        // the job's flag.
        if (!rackviaInvValidQuantity(qty, job.fractional))
            throw InvStoreException("Netinkamas kiekis")
        val itemKey = rackviaInvItemKey(itemNo)
        if (itemKey.isEmpty()) throw InvStoreException("Nenurodytas prekės numeris")
        val locKey = rackviaInvLocationKey(actualLocation)
        // These checks apply only to counting a planned position. A null positionId means a
        // found-elsewhere or extra count, which skips them.
        if (positionId != null) {
            val position = position(jobId, positionId)
                ?: throw InvStoreException("Pozicija nerasta šiame darbe")
            if (position.itemKey != itemKey)
                throw InvStoreException("Pozicija priklauso kitai prekei")
            // A position with a planned location must be counted there. A position without one may
            // be counted anywhere, including with an empty locKey.
            if (position.locationKey.isNotEmpty() && position.locationKey != locKey)
                throw InvStoreException("Prekė skaičiuojama ne savo CSV vietoje")
            // moveBlock reports pending moves into the item's position here, or found units of the
            // item not yet allocated. Either one blocks a direct count.
            if (locKey.isNotEmpty() && moveBlock(jobId, itemKey, locKey) != null)
                throw InvStoreException(
                    "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, " +
                        "šios prekės šioje vietoje skaičiuoti ar koreguoti negalima",
                )
            // After confirmed moves in, a plain scan would mix counted and moved units.
            // recountTotal is the method that sets such a position's quantity while allowing for
            // confirmed moves in.
            if (confirmedInto(jobId, positionId) > 0 ||
                locKey.isNotEmpty() && movedIntoItemAt(jobId, itemKey, locKey) > 0
            ) throw InvStoreException(
                "Į šią vietą jau patvirtintai perkelta šios prekės – " +
                    "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ",
            )
        }
        // Any count with a location requires that location to be the job's active one and in
        // SKAICIUOJAMA. An empty locKey (general count) skips both checks.
        if (locKey.isNotEmpty()) {
            if (rackviaInvLocationKey(job.activeLocation) != locKey)
                throw InvStoreException("Vieta neaktyvi – pirmiausia pasirinkite vietą")
            if (locationState(jobId, locKey) != InvLocationState.SKAICIUOJAMA)
                throw InvStoreException("Vieta neatidaryta skaičiavimui")
        }
        // Looks up the row for this exact (item, location, position) triple. The first scan
        // inserts it and later scans add to it.
        val row = countRow(jobId, itemKey, locKey, positionId)
        val countId: Long
        if (row == null) {
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, 0)",
                jobId, itemKey, itemNo.trim(), actualLocation.trim(), locKey, positionId, qty,
            )
            countId = lastId()
        } else {
            // The sum is checked against the allowed limit before the UPDATE, because the addition
            // itself happens in SQL.
            if (rackviaWouldOverflowQuantity(row.qty, qty))
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            // A scan added to an automatic zero row clears zero_fixed, turning it into a real
            // count.
            sql.exec(
                "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                qty, row.countId,
            )
            countId = row.countId
        }
        // before_qty is NULL when this scan created the row, which tells undoLast to delete the
        // row rather than restore a value. before_zero keeps the old zero_fixed flag. Example: a
        // row at 3 scanned with 2 becomes 5, and the action stores delta 2 and before 3.
        sql.exec(
            "INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, count_id, qty_delta, before_qty, before_zero) " +
                "VALUES (?, ?, 'COUNT', ?, ?, ?, ?, ?, ?, ?, ?)",
            jobId, clock(), barcode.trim(), itemKey, locKey, positionId, countId, qty, row?.qty,
            row?.zeroFixed ?: 0L,
        )
        // Read right after the action INSERT, so this is the action id.
        return lastId()
    }

    /** Įprastas skenavimas. */
    fun addCount(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        positionId: Long?,
        actualLocation: String,
    ): Long = sql.tx { addCountIn(jobId, barcode, itemNo, qty, positionId, actualLocation) }


    // ---- rastos kitur ----

    /**
     * Registruoja prekę, rastą ne savo CSV vietoje. Nurodžius paskirties poziciją
     * iškart sukuriamas (arba papildomas) laukiantis perkėlimas į ją.
     */
    fun addFoundElsewhere(
        jobId: String, barcode: String, itemNo: String, qty: Long, actualLocation: String,
        destinationPositionId: Long?
    ): Long = sql.tx {
        // Both keys are computed first; the item and location checks follow here, and the
        // active-job check happens inside addCountIn.
        val itemKey = rackviaInvItemKey(itemNo)
        val actualKey = rackviaInvLocationKey(actualLocation)
        val rows = positionRows(jobId, itemKey)
        if (rows.isEmpty()) throw InvStoreException("Prekės nėra inventorizacijos sąraše")
        if (actualKey.isEmpty()) throw InvStoreException("Nenurodyta faktinė vieta")
        // Units found at one of the item's own planned locations are a normal count there, not a
        // found-elsewhere one.
        if (rows.any { it.second == actualKey }) {
            throw InvStoreException("Prekė yra savo CSV vietoje – registruoti kaip rastos kitur negalima")
        }
        // A null position makes this the single position-less row for the item at actualKey, the
        // row that allocation and moves draw from later.
        val id = addCountIn(jobId, barcode, itemNo, qty, positionId = null, actualLocation = actualLocation)
        if (destinationPositionId != null) {
            // Perkėlimas susiejamas su ką tik įrašytu veiksmu.
            val (moveId, created) = addPendingMoveIn(jobId, itemKey, actualKey, destinationPositionId, qty)
            // move_qty records this scan's share of the move. undoLast subtracts exactly that
            // share, or deletes the move when the share equals its whole quantity.
            sql.exec(
                "UPDATE inv_actions SET move_id = ?, move_qty = ?, move_created = ? WHERE action_id = ?",
                moveId, qty, if (created) 1L else 0L, id
            )
            // Perkėlimai negali viršyti faktinėje vietoje rasto kiekio.
            requireAllocationWithinFound(jobId, itemKey, actualKey)
        }
        // Returns the COUNT action id produced by addCountIn.
        id
    }

    /**
     * Sukuria laukiantį perkėlimą į poziciją arba prideda kiekį prie jau esančio
     * nepatvirtinto perkėlimo iš tos pačios faktinės vietos. Grąžina (move_id, ar sukurtas naujas).
     */
    private fun addPendingMoveIn(jobId: String, itemKey: String, fromKey: String, positionId: Long, qty: Long): Pair<Long, Boolean> {
        // The destination must belong to this job and item, have a planned location, and differ
        // from the location where the units were found.
        val p = position(jobId, positionId)
            ?: throw InvStoreException("Paskirties pozicija nerasta")
        if (p.itemKey != itemKey) throw InvStoreException("Paskirties pozicija priklauso kitai prekei")
        if (p.locationKey.isEmpty()) throw InvStoreException("Paskirties pozicija be CSV vietos – perkelti negalima")
        if (p.locationKey == fromKey) throw InvStoreException("Paskirties vieta sutampa su radimo vieta")
        if (qty <= 0) throw InvStoreException("Netinkamas kiekis")
        // If the destination was counted after the oldest still-unallocated found units, that
        // count may already include them. The move is then refused with a message naming both
        // places.
        if (destinationCountedAfterFound(jobId, itemKey, fromKey, p.locationKey)) {
            throw InvStoreException(rackviaInvAmbiguousMoveText(p.location, foundLocationName(jobId, itemKey, fromKey)))
        }
        // Merging happens only into an unconfirmed move with the same item, source and destination
        // position. Confirmed moves are never changed, so a new pending row appears beside them
        // instead.
        val pending = sql.query(
            "SELECT move_id, qty FROM inv_moves WHERE job_id = ? AND item_key = ? AND from_location_key = ? " +
                "AND position_id = ? AND confirmed = 0",
            arrayOf<Any?>(jobId, itemKey, fromKey, positionId)
        ) { it.long(0)!! to it.long(1)!! }.firstOrNull()
        if (pending != null) {
            // The existing pending quantity plus the addition is checked before the UPDATE,
            // because the sum is done in SQL.
            if (rackviaWouldOverflowQuantity(pending.second, qty)) {
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            }
            sql.exec("UPDATE inv_moves SET qty = qty + ? WHERE move_id = ?", qty, pending.first)
            return pending.first to false
        }
        sql.exec(
            "INSERT INTO inv_moves (job_id, item_key, from_location_key, position_id, qty, confirmed, " +
                "created_at) VALUES (?, ?, ?, ?, ?, 0, ?)",
            jobId, itemKey, fromKey, positionId, qty, clock()
        )
        // A new move returns its id with true and the merge branch returns false;
        // addFoundElsewhere stores that flag as move_created.
        return lastId() to true
    }

    /**
     * Paskirsto vietoje rastą kiekį į kelias paskirties pozicijas vienoje transakcijoje.
     * Nulinės dalys praleidžiamos; grąžina sukurtų ar papildytų perkėlimų id.
     */
    fun allocate(
        jobId: String,
        itemNo: String,
        fromLocation: String,
        parts: List<Pair<Long, Long>>,
    ): List<Long> = sql.tx {
        // parts are (destination position id, quantity) pairs, and all validation comes before the
        // first move write.
        val job = requireActive(jobId)
        val itemKey = rackviaInvItemKey(itemNo)
        val fromKey = rackviaInvLocationKey(fromLocation)
        // Zero parts are allowed and skipped, but a list that is empty or all zeros is refused.
        if (parts.isEmpty() || parts.all { it.second == 0L }) throw InvStoreException("Nenurodytas paskirstomas kiekis")
        // Each destination may appear once, so two parts cannot silently merge into one move.
        if (parts.map { it.first }.toSet().size != parts.size) {
            throw InvStoreException("Ta pati paskirties vieta nurodyta kelis kartus")
        }
        // Negative parts are refused, and positive ones must pass the job's quantity rule.
        parts.forEach { (_, qty) ->
            if (qty < 0 || (qty > 0 && !rackviaInvValidQuantity(qty, job.fractional))) {
                throw InvStoreException("Netinkamas kiekis")
            }
        }
        // Only a found-elsewhere (position-less) count at fromKey can be allocated from.
        val found = countRow(jobId, itemKey, fromKey, null)
            ?: throw InvStoreException("Šioje vietoje prekė kaip rasta kitur neregistruota")
        val (confirmedOut, pendingOut) = allocatedFrom(jobId, itemKey, fromKey)
        // free is what remains unassigned. Example: found 10, confirmed out 2, pending out 3 leave
        // free 5. Parts 3 and 3 (6) are refused, while 3 and 2 pass.
        val free = found.qty - confirmedOut - pendingOut
        val requested = parts.sumOf { it.second }
        if (requested > free) {
            throw InvStoreException("Paskirstoma daugiau (${rackviaFormatQuantity(requested)}) " +
                "nei galima (${rackviaFormatQuantity(free)})")
        }
        // Returns move ids in part order. A part merged into an existing pending move returns that
        // move's id.
        val ids = parts.filter { it.second > 0 }.map { (positionId, qty) ->
            addPendingMoveIn(jobId, itemKey, fromKey, positionId, qty).first
        }
        // The bound is checked again after the writes, this time also counting quantity held by
        // open corrections on the found row.
        requireAllocationWithinFound(jobId, itemKey, fromKey)
        ids
    }

    /** Atšaukia dar nepatvirtintą perkėlimą ir atsieja jį nuo veiksmų. */
    fun unassignMove(jobId: String, moveId: Long): Unit {
        // Only a pending move of this job can be removed; a confirmed move raises an error.
        sql.tx {
            requireActive(jobId)
            val confirmed = sql.query(
                "SELECT confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?", arrayOf<Any?>(jobId, moveId)
            ) { it.long(0) == 1L }.firstOrNull() ?: throw InvStoreException("Perkėlimas nerastas")
            if (confirmed) throw InvStoreException("Perkėlimas jau patvirtintas – jo atšaukti negalima")
            // Actions that referenced the move are unlinked first, with move_qty 0, so a later
            // undoLast of them no longer tries to shrink or delete it.
            sql.exec("UPDATE inv_actions SET move_id = NULL, move_qty = 0, move_created = 0 " +
                "WHERE job_id = ? AND move_id = ?", jobId, moveId)
            // The confirmed = 0 guard repeats the check above inside the DELETE itself.
            sql.exec("DELETE FROM inv_moves WHERE job_id = ? AND move_id = ? AND confirmed = 0",
                jobId, moveId)
        }
    }

    /** Patvirtina perkėlimą nuskenavus faktinę paskirties vietą. */
    fun confirmMove(jobId: String, moveId: Long, scannedLocation: String): MoveConfirm = sql.tx {
        // Confirms a pending move when the destination is scanned. Outcomes a user can act on come
        // back as MoveConfirm variants; missing rows, bad quantities and over-allocation throw.
        requireActive(jobId)
        class MoveRow(
            val itemKey: String, val fromKey: String, val positionId: Long,
            val qty: Long, val confirmed: Boolean
        )
        val move = sql.query(
            "SELECT item_key, from_location_key, position_id, qty, confirmed FROM inv_moves " +
                "WHERE job_id = ? AND move_id = ?", arrayOf<Any?>(jobId, moveId)
        ) {
            MoveRow(it.str(0)!!, it.str(1)!!, it.long(2)!!, it.long(3)!!, it.long(4) == 1L)
        }.firstOrNull() ?: throw InvStoreException("Perkėlimas nerastas")
        val dest = position(jobId, move.positionId)
            ?: throw InvStoreException("Paskirties pozicija nerasta")
        // Checked before the scan, so confirming twice reports AlreadyConfirmed rather than a
        // wrong destination.
        if (move.confirmed) return@tx MoveConfirm.AlreadyConfirmed(dest.location)
        if (move.qty <= 0) throw InvStoreException("Netinkamas perkėlimo kiekis")
        val scanned = rackviaInvLocationKey(scannedLocation)
        // Keys are compared after rackviaInvLocationKey, and an empty scan is always a wrong
        // destination.
        if (scanned.isEmpty() || scanned != dest.locationKey) {
            return@tx MoveConfirm.WrongDestination(dest.location, scannedLocation.trim())
        }
        // A destination without a location row counts as NEPATIKRINTA. Only UZBAIGTA accepts a
        // confirmation; any other state is returned with the state.
        val state = locationState(jobId, dest.locationKey) ?: InvLocationState.NEPATIKRINTA
        if (state != InvLocationState.UZBAIGTA) {
            return@tx MoveConfirm.DestinationNotCounted(dest.location, state)
        }
        // When the destination was counted after the found units, a plain confirmation could count
        // them twice. The Ambiguous result is the case reconcileMove handles, since it refuses
        // moves that are not ambiguous.
        if (destinationCountedAfterFound(jobId, move.itemKey, move.fromKey, dest.locationKey)) {
            return@tx MoveConfirm.Ambiguous(dest.location, foundLocationName(jobId, move.itemKey, move.fromKey))
        }
        // The source bound is checked before writing, so an over-allocated source is refused
        // without confirming anything.
        requireAllocationWithinFound(jobId, move.itemKey, move.fromKey)
        // before is the position's placedAt value read before the UPDATE. Confirmed reports before
        // and before + qty: 5 placed and a move of 3 give 5 → 8.
        val before = placedAt(jobId, move.positionId)
        // ── patvirtinta ───────────────────────────────────────────────────────
        sql.exec("UPDATE inv_moves SET confirmed = 1, confirmed_at = ? WHERE job_id = ? AND move_id = ? " +
            "AND confirmed = 0", clock(), jobId, moveId)
        MoveConfirm.Confirmed(dest.location, before, before + move.qty, move.qty)
    }

    /** Faktinis tik šios pozicijos kiekis: skenavimai + patvirtinti perkėlimai į ją. */
    fun placedAt(jobId: String, positionId: Long): Long {
        // Adds every count tied to the position, at any actual location, to all confirmed moves
        // into it; pending moves are left out. Example: scans 6 plus confirmed moves 3 give 9.
        val scans = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND position_id = ?",
            jobId, positionId) ?: 0L
        val moves = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
                "AND confirmed = 1", jobId, positionId) ?: 0L
        return scans + moves
    }

    /**
     * Paskirties pozicijos kiekio dalys: skenavimai, patvirtinti perkėlimai į ją ir
     * dar nepatvirtinti perkėlimai į ją.
     */
    fun destinationTotals(jobId: String, positionId: Long): Triple<Long, Long, Long> = Triple(
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND position_id = ?",
            jobId, positionId) ?: 0L,
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
            "AND confirmed = 1", jobId, positionId) ?: 0L,
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
            "AND confirmed = 0", jobId, positionId) ?: 0L
    )

    // ---- koregavimas ----

    /**
     * Nustato naują suskaičiuotą kiekį ir įrašo CORRECT veiksmą; grąžina veiksmo id.
     */
    fun correctCount(
        jobId: String, itemNo: String, positionId: Long?, actualLocation: String, newQty: Long
    ): Long = sql.tx {
        // Sets the absolute quantity of an existing count row. Unlike addCountIn, it does not need
        // the location to be active, only not UZBAIGTA.
        val job = requireActive(jobId)
        // Zero is accepted here so a correction can empty a count. Any quantity must be a multiple
        // of RACKVIA_QUANTITY_SCALE unless the job allows fractions.
        if (newQty < 0 || (!job.fractional && newQty % RACKVIA_QUANTITY_SCALE != 0L)) {
            throw InvStoreException("Netinkamas kiekis")
        }
        val itemKey = rackviaInvItemKey(itemNo)
        val locKey = rackviaInvLocationKey(actualLocation)
        if (locKey.isNotEmpty() && locationState(jobId, locKey) == InvLocationState.UZBAIGTA) {
            throw InvStoreException(
                "Ši vieta jau inventorizuota – atidarykite ją koregavimui")
        }
        // The move block applies only to planned positions at a real location. Found-elsewhere
        // rows (null positionId) are bounded afterwards by requireAllocationWithinFound.
        if (positionId != null && locKey.isNotEmpty() &&
            moveBlock(jobId, itemKey, locKey) != null
        ) {
            throw InvStoreException("Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar " +
                "kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima")
        }
        // Any confirmed move into this position forbids a direct correction.
        if (positionId != null && confirmedInto(jobId, positionId) > 0) {
            throw InvStoreException("Į šią vietą jau patvirtintai perkelta šios prekės – " +
                "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ")
        }
        // Corrections never create rows; the exact (item, location, position) row must already
        // exist.
        val row = countRow(jobId, itemKey, locKey, positionId)
            ?: throw InvStoreException("Koreguojamas kiekis nerastas")
        val openCorrection = openCorrectionQtyFrom(jobId, row.countId)
        // Open barcode corrections reserve part of this row, and the new quantity must still cover
        // them. Example: 4 held means a new quantity of 3 is refused.
        if (newQty < openCorrection) {
            throw InvStoreException(rackviaInvCorrectionHoldsText(openCorrection))
        }
        // Kai į prekės vietą jau perkelta, kiekio didinti korekcija negalima.
        if (positionId != null && locKey.isNotEmpty() &&
            movedIntoItemAt(jobId, itemKey, locKey) > 0 && newQty > row.qty) {
            throw InvStoreException("Į šią vietą jau patvirtintai perkelta šios prekės – " +
                "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ")
        }
        // Clears zero_fixed, so correcting to 0 leaves an explicit count rather than an automatic
        // zero.
        sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?",
            newQty, row.countId)
        // Logged as CORRECT with an empty barcode. qty_delta is new minus old, so 7 → 4 stores −3
        // with before 7, and undoLast uses these to restore.
        sql.exec(
            "INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, " +
                "count_id, qty_delta, before_qty, before_zero)\n               " +
                "VALUES (?, ?, 'CORRECT', '', ?, ?, ?, ?, ?, ?, ?)",
            jobId, clock(), itemKey, locKey, positionId, row.countId,
            newQty - row.qty, row.qty, row.zeroFixed
        )
        // The action id is taken before the allocation check below, which only reads.
        val id = lastId()
        // „Rasta kitur“ įrašui: paskirstymas negali viršyti naujo kiekio.
        if (positionId == null) requireAllocationWithinFound(jobId, itemKey, locKey)
        id
    }



    // Returns (position id, location key) for every position of the item; an empty key marks a
    // position without a planned location.
    private fun positionRows(jobId: String, itemKey: String): List<Pair<Long, String>> = sql.query(
        "SELECT position_id, location_key FROM inv_positions WHERE job_id = ? AND item_key = ?",
        arrayOf<Any?>(jobId, itemKey)
    ) { it.long(0)!! to it.str(1)!! }

    /** Atšaukia paskutinį užduoties veiksmą; grąžina false, jei veiksmų nėra. */
    fun undoLast(jobId: String): Boolean = sql.tx {
        // Only the job's newest action can be reverted. Each check below refuses when a later
        // change would be lost or left inconsistent by the revert.
        requireActive(jobId)
        class LastAction(
            val id: Long,
            val countId: Long,
            val delta: Long,
            val before: Long?,
            val beforeZero: Long,
            val moveId: Long?,
            val moveQty: Long,
            val moveCreated: Boolean,
            val movedIn: Long?,
            val barcode: String,
        )
        class CountState(val qty: Long, val itemKey: String, val locKey: String, val positionId: Long?)
        // action_id comes from AUTOINCREMENT, so the highest id is the newest action. With no
        // actions the method returns false instead of throwing.
        val action = sql.query(
            "SELECT action_id, count_id, qty_delta, before_qty, before_zero, move_id," +
            " move_qty, move_created, moved_in, barcode FROM inv_actions" +
            " WHERE job_id = ? ORDER BY action_id DESC LIMIT 1", arrayOf<Any?>(jobId)
        ) {
            LastAction(
                it.long(0)!!, it.long(1)!!, it.long(2)!!, it.long(3), it.long(4)!!, it.long(5),
                it.long(6)!!, it.long(7) == 1L, it.long(8), it.str(9) ?: ""
            )
        }.firstOrNull() ?: return@tx false
        val id = action.id; val countId = action.countId; val delta = action.delta
        val before = action.before; val beforeZero = action.beforeZero; val moveId = action.moveId
        val moveQty = action.moveQty
        val movedIn = action.movedIn; val barcode = action.barcode
        // The count row must still exist; an action whose row has since been deleted cannot be
        // reverted.
        val count = sql.query(
            "SELECT qty, item_key, actual_location_key, position_id FROM inv_counts" +
            " WHERE count_id = ? AND job_id = ?", arrayOf<Any?>(countId, jobId)
        ) {
            CountState(it.long(0)!!, it.str(1)!!, it.str(2)!!, it.long(3))
        }.firstOrNull() ?: throw InvStoreException("Atšaukiamas kiekis nerastas")
        // Pozicija po šio veiksmo jau suderinta su perkėlimu.
        count.positionId?.let { pos ->
            val reMax = one(
                "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_reconciliations" +
                " WHERE job_id = ? AND position_id = ?", jobId, pos
            ) ?: -1L
            // Reconciliations store the highest action id that existed before they wrote. A value
            // ≥ this action's id means the reconcile already built on it; action 40 against
            // last_action_id 40 is refused.
            if (reMax >= id) throw InvStoreException(
                "Šis kiekis suderintas su perkėlimu – ankstesnio veiksmo atšaukti negalima")
        }
        // Kiekis po šio veiksmo jau pakeistas pritaikyta ar perskaičiuota korekcija.
        val correctionAfter = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_corrections WHERE job_id = ?" +
            " AND resolution IN ('APPLIED', 'RECOUNTED')" +
            " AND (from_count_id = ? OR to_count_id = ?)",
            jobId, countId, countId
        ) ?: -1L
        // The same rule applies to applied or recounted corrections touching this count, through
        // their last_action_id.
        if (correctionAfter >= id) throw InvStoreException(
            "Šis kiekis pakoreguotas barkodo korekcija – ankstesnio veiksmo atšaukti negalima")
        // The row must still hold exactly what this action left: before (0 when the action created
        // the row) plus delta. Example: before 3 and delta 2 require 5; if something has since set
        // it to 4, undo is refused.
        if (count.qty != (before ?: 0L) + delta) throw InvStoreException(
            "Kiekis po veiksmo pakeistas – atšaukti negalima")
        // openFrom is what open corrections take from this count. Undo is allowed with openFrom >
        // 0 only when none of them carries this action's barcode and the restored quantity still
        // covers them. Example: openFrom 3 with before 5 passes; before 2, or a matching barcode,
        // fails.
        val openFrom = openCorrectionQtyFrom(jobId, countId)
        val hasCycleHold = barcode.isNotEmpty() && (one(
            "SELECT COUNT(*) FROM inv_corrections WHERE job_id = ? AND open = 1" +
                " AND from_count_id = ? AND barcode = ?",
            jobId, countId, barcode
        ) ?: 0L) > 0L
        // Atviros korekcijos kiekis turi likti po atšaukimo.
        if (openFrom > 0L && !(!hasCycleHold && (before ?: 0L) >= openFrom))
            throw InvStoreException(rackviaInvCorrectionHoldsText(openFrom))
        // Same move block as for counting, because undo changes the count at that location.
        if (count.positionId != null) {
            if (count.locKey.isNotEmpty() &&
                moveBlock(jobId, count.itemKey, count.locKey) != null) throw InvStoreException(
                "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima")
        }
        // Į vietą patvirtintas kiekis turi sutapti su užfiksuotu veiksmo metu.
        if (count.positionId != null) {
            // movedIn is set only on recountTotal actions. For a plain scan (movedIn null) no
            // confirmed moves may have arrived since. For a recount the confirmed total must equal
            // what the recount saw.
            val confirmed = confirmedInto(jobId, count.positionId)
            if ((movedIn == null && confirmed > 0L) ||
                (movedIn != null && movedIn != confirmed)
            ) throw InvStoreException(
                "Po šio veiksmo į vietą patvirtintas perkėlimas – atšaukti negalima")
        }
        // Only actions still linked to a move with a share touch inv_moves. addFoundElsewhere sets
        // that link and unassignMove clears it. A move that no longer exists is skipped.
        if (moveId != null && moveQty > 0L) {
            val mv = sql.query(
                "SELECT qty, confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?",
                arrayOf<Any?>(jobId, moveId)
            ) { Pair(it.long(0)!!, it.long(1) == 1L) }.firstOrNull()
            if (mv != null) {
                if (mv.second) throw InvStoreException(
                    "Šio kiekio perkėlimas jau patvirtintas – atšaukti negalima")
                // A move smaller than this action's share was reduced afterwards, so undo is
                // refused. An equal share deletes the move and a smaller share is subtracted from
                // it.
                if (mv.first < moveQty) throw InvStoreException(
                    "Paskyrimas po veiksmo pakeistas – atšaukti negalima")
                if (mv.first == moveQty)
                    sql.exec(
                        "DELETE FROM inv_moves WHERE move_id = ? AND confirmed = 0", moveId)
                else
                    sql.exec(
                        "UPDATE inv_moves SET qty = qty - ? WHERE move_id = ? AND confirmed = 0",
                        moveQty, moveId)
            }
        }
        // before NULL means the action created the row, so undo removes it. Otherwise quantity and
        // zero_fixed return to their earlier values.
        if (before == null) sql.exec("DELETE FROM inv_counts WHERE count_id = ?", countId)
        else sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = ? WHERE count_id = ?",
            before, beforeZero, countId)
        // Removing the action makes the previous one the newest, so repeated calls walk back one
        // action at a time.
        sql.exec("DELETE FROM inv_actions WHERE action_id = ?", id)
        // A lowered found-elsewhere row must still cover the moves out of it.
        if (count.positionId == null)
            requireAllocationWithinFound(jobId, count.itemKey, count.locKey)
        true
    }

    // ---- perkėlimai -------------------------------------------------------------------

    fun confirmedInto(jobId: String, positionId: Long): Long {
        // Sum of confirmed moves whose destination is this position, 0 when there are none.
        return one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ?" +
            " AND confirmed = 1", jobId, positionId
        ) ?: 0L
    }

    /**
     * Nebaigto prekės perkėlimo į vietą blokas: nepatvirtinti perkėlimai į poziciją ir
     * nepaskirstyti kitur rasti kiekiai; null, jei tokių nėra.
     */
    fun moveBlock(jobId: String, itemNo: String, locationKey: String): MoveBlock? {
        // An empty key (general count) is never blocked.
        if (locationKey.isEmpty()) return null
        val itemKey = rackviaInvItemKey(itemNo)
        // Without a planned position of the item at this location there is nothing to block. When
        // several positions match, the first one returned is used.
        val position = sql.query(
            "SELECT position_id, item_no, location FROM inv_positions WHERE job_id = ?" +
            " AND item_key = ? AND location_key = ?", arrayOf<Any?>(jobId, itemKey, locationKey)
        ) {
            Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!)
        }.firstOrNull() ?: return null
        val pending = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ?" +
            " AND confirmed = 0", jobId, position.first
        ) ?: 0L
        // Unallocated found units of the item at any location in the job also block this location.
        val from = foundElsewhereRows(jobId).filter {
            it.itemKey == itemKey && it.unallocated > 0L
        }
        // Returns null when nothing is pending into the position and no unallocated units exist.
        // Otherwise the block reports both amounts and where the unallocated units lie.
        if (pending == 0L && from.isEmpty()) return null
        return MoveBlock(
            position.second,
            position.third,
            pending,
            from.sumOf { it.unallocated },
            from.map { it.location }
        )
    }

    // Display name of the location where the item was found elsewhere, taken from the
    // position-less count. A missing or blank name falls back to the key.
    private fun foundLocationName(jobId: String, itemKey: String, fromKey: String): String {
        return sql.query(
            "SELECT actual_location FROM inv_counts WHERE job_id = ? AND item_key = ?" +
            " AND actual_location_key = ? AND position_id IS NULL",
            arrayOf<Any?>(jobId, itemKey, fromKey)
        ) { it.str(0) ?: "" }.firstOrNull()?.let { s -> if (s.isBlank()) null else s }
            ?: fromKey
    }

    /**
     * Ar paskirties vietoje skaičiuota ar koreguota po seniausio dar nepaskirstyto rasto kiekio.
     * Jei rasto kiekio istorija nesutampa su jo kiekiu, grąžina true.
     */
    private fun destinationCountedAfterFound(
        jobId: String, itemKey: String, fromKey: String, destKey: String
    ): Boolean {
        // Newest action on the item at the destination made for a planned position, or 0 when
        // there is none.
        val lastDestinationAction = one(
            "SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ? AND item_key = ?" +
                " AND location_key = ? AND position_id IS NOT NULL",
            jobId, itemKey, destKey
        ) ?: 0L
        // Latest reconciliation marker for the item at the destination, or −1 when there is none.
        val lastPvmActionRef = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_reconciliations WHERE job_id = ?" +
                " AND item_key = ? AND destination_key = ?",
            jobId, itemKey, destKey
        ) ?: -1L
        // Latest applied correction into the item, or recount touching it, at the destination; −1
        // when none.
        val lastNoPositionResult = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_corrections WHERE job_id = ?" +
                " AND location_key = ? AND ((resolution = 'APPLIED' AND to_item_key = ?) OR" +
                " (resolution = 'RECOUNTED' AND (to_item_key = ? OR from_item_key = ?)))",
            jobId, destKey, itemKey, itemKey, itemKey
        ) ?: -1L
        // With none of the three there is no destination activity to compare, so the answer is
        // false.
        if (lastDestinationAction == 0L && lastPvmActionRef < 0L && lastNoPositionResult < 0L)
            return false
        // Without a found-elsewhere row there are no found units to compare against.
        val current = countRow(jobId, itemKey, fromKey, null) ?: return false
        // Collects the found row's history as (sort key, delta, reference). Its own actions sort
        // by action id with that id as reference. Applied corrections sort just after the last
        // action they saw (+0.5), carry their scan action as reference, and have a negative delta
        // when they took units out.
        val events = sql.query(
            "SELECT action_id, qty_delta FROM inv_actions WHERE job_id = ? AND count_id = ?",
            arrayOf<Any?>(jobId, current.countId)
        ) { Triple(it.long(0)!!.toDouble(), it.long(1)!!, it.long(0)!!) } +
            sql.query(
                "SELECT last_action_id, qty, scan_action_id, from_count_id, to_count_id FROM inv_corrections" +
                " WHERE job_id = ? AND resolution = 'APPLIED' AND (from_count_id = ? OR to_count_id = ?)",
                arrayOf<Any?>(jobId, current.countId, current.countId)
            ) {
                val delta = if (it.long(3) == current.countId) -it.long(1)!! else it.long(1)!!
                Triple(it.long(0)!! + 0.5, delta, it.long(2)!!)
            }
        val residual = mutableListOf<LongArray>() // likę teigiami kiekiai su jų veiksmų refais
        // Replays the history in order. Additions are kept sorted by reference, and removals
        // consume the newest additions first.
        for ((_, delta, ref) in events.sortedBy { it.first }) {
            if (delta > 0L) {
                // Inserts before the first entry with a larger reference, keeping residual
                // ascending even when a correction carries an older scan action.
                val at = residual.indexOfFirst { it[0] > ref }.takeIf { it >= 0 } ?: residual.size
                residual.add(at, longArrayOf(ref, delta))
            } else {
                // Example: additions at actions 10 (+5) and 14 (+3), then −2. The −2 comes from
                // entry 14, leaving [10:5, 14:1].
                var need = -delta
                while (need > 0 && residual.isNotEmpty()) {
                    val tail = residual.last()
                    val took = minOf(need, tail[1])
                    tail[1] -= took
                    need -= took
                    if (tail[1] == 0L) residual.removeAt(residual.size - 1)
                }
            }
        }
        // If the replay does not reproduce the stored quantity, the units' origin is unknown and
        // the answer is true. With [10:5, 14:1] the found row must hold 6.
        if (residual.sumOf { it[1] } != current.qty) return true
        // Paskirstymas sunaudoja seniausius rastus kiekius.
        var consume = allocatedFrom(jobId, itemKey, fromKey).first
        while (consume > 0L && residual.isNotEmpty()) {
            val head = residual.first()
            val took = minOf(consume, head[1])
            head[1] -= took
            consume -= took
            if (head[1] == 0L) residual.removeAt(0)
        }
        // When allocation has used up every remaining unit, the answer is false. Otherwise the
        // oldest remaining reference is compared: a destination action after it, or a marker at or
        // after it, gives true. With oldest 14, a destination action 15 gives true.
        val oldestFound = residual.firstOrNull()?.get(0) ?: return false
        return lastDestinationAction > oldestFound || (lastPvmActionRef >= 0L && lastPvmActionRef >= oldestFound) ||
            (lastNoPositionResult >= 0L && lastNoPositionResult >= oldestFound)
    }

    /** Ar rasto kiekio paskirstymas į paskirties poziciją nevienareikšmis. */
    fun allocationAmbiguous(
        jobId: String, itemNo: String, fromLocation: String, destinationPositionId: Long
    ): Boolean {
        // An unknown destination counts as not ambiguous. Otherwise this is the same test
        // addPendingMoveIn uses to refuse a move.
        val dest = position(jobId, destinationPositionId) ?: return false
        return destinationCountedAfterFound(
            jobId, rackviaInvItemKey(itemNo), rackviaInvLocationKey(fromLocation), dest.locationKey)
    }

    /**
     * Builds the reconciliation view for one inventory position, including a fingerprint
     * of the counted, moved and found quantities used to detect stale state on reconcile.
     */
    fun reconcileState(jobId: String, positionId: Long): ReconcileState? {
        // Returns null for an unknown position or one without a planned location;
        // reconcileMoveInTransaction turns that into an error.
        val row = position(jobId, positionId) ?: return null
        if (row.locationKey.isEmpty()) return null
        // PositionRow does not carry item_no, hence this second read; single() requires exactly
        // one row.
        val itemNo = sql.query(
            "SELECT item_no FROM inv_positions WHERE job_id = ? AND position_id = ?",
            arrayOf<Any?>(jobId, positionId)
        ) { it.str(0)!! }.single()
        // counted is only this position's own count at its location, 0 when uncounted.
        val counted = countRow(jobId, row.itemKey, row.locationKey, positionId)?.qty ?: 0L
        // other is the item's quantity at this location in position-less rows or rows of other
        // positions; reconcile refuses while it is positive.
        val other = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND item_key = ? AND actual_location_key = ? AND (position_id IS NULL OR position_id <> ?)",
            jobId, row.itemKey, row.locationKey, positionId
        ) ?: 0L
        // Pending moves into this position, each with its own ambiguity flag computed from its
        // source location.
        val pending = moveRows(jobId)
            .filter { it.positionId == positionId && !it.confirmed }
            .map {
                PendingBatch(
                    it.moveId, it.fromLocation, it.fromKey, it.qty,
                    destinationCountedAfterFound(jobId, row.itemKey, it.fromKey, row.locationKey)
                )
            }
        val found = foundElsewhereRows(jobId).filter { it.itemKey == row.itemKey }
        val state = locationState(jobId, row.locationKey) ?: InvLocationState.NEPATIKRINTA
        // Lists counted, confirmed in, other, location state, pending move ids with quantities,
        // and every found-elsewhere row of the item. For example
        // c=5;m=0;o=0;s=UZBAIGTA;p=7:3;f=A:4:0:3 changes as soon as move 7 grows. The ambiguity
        // flags are not part of it.
        val fingerprint = listOf(
            "c=$counted",
            "m=${confirmedInto(jobId, positionId)}",
            "o=$other",
            "s=$state",
            "p=" + pending.joinToString(",") { "${it.moveId}:${it.qty}" },
            "f=" + found.joinToString(",") { "${it.locationKey}:${it.found}:${it.confirmedOut}:${it.pendingOut}" }
        ).joinToString(";")
        // Unconfirmed moves of the same item that belong to other positions.
        val sameItemMoves = moveRows(jobId)
            .filter { it.itemKey == row.itemKey && !it.confirmed && it.positionId != positionId }
            .map { it.toLocation to it.qty }
        // pendingElsewhere is filled from sameItemMoves, the item's pending moves to other
        // positions, which make reconcile refuse.
        return ReconcileState(
            positionId, itemNo, row.itemKey, row.location, row.locationKey, state, row.expected,
            counted, confirmedInto(jobId, positionId), other, pending,
            found.filter { it.unallocated > 0L }.map { it.location to it.unallocated },
            fingerprint, sameItemMoves
        )
    }

    /**
     * Suderina į paskirties poziciją perkeltas partijas ir kitur rastus kiekius su įvestu bendru kiekiu.
     *
     * [fingerprint] turi sutapti su dabartine suderinimo būsena.
     */
    fun reconcileMove(
        jobId: String,
        destinationPositionId: Long,
        scannedDestination: String,
        totalQty: Long,
        confirmedMoveIds: List<Long>,
        newParts: List<Pair<String, Long>>,
        fingerprint: String,
        employeeId: String?,
    ): ReconcileResult = sql.tx { reconcileMoveInTransaction(jobId, destinationPositionId, fingerprint, scannedDestination, confirmedMoveIds, newParts, totalQty, employeeId) }

    // Called only from reconcileMove inside its sql.tx block. All checks come before the writes,
    // and the checks that depend on written rows run again after them.
    private fun reconcileMoveInTransaction(
        jobId: String,
        positionId: Long,
        fingerprint: String,
        destination: String,
        moveIds: List<Long>,
        foundAllocations: List<Pair<String, Long>>,
        quantity: Long,
        employeeId: String?,
    ): ReconcileResult {
        val job = requireActive(jobId)
        val state = reconcileState(jobId, positionId)
            ?: throw InvStoreException("Paskirties pozicija be CSV vietos – suderinti negalima")
        // Any change since the caller read reconcileState makes the fingerprint differ.
        if (state.fingerprint != fingerprint) throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        if (state.locationState != InvLocationState.UZBAIGTA)
            throw InvStoreException("Paskirties vieta turi būti suskaičiuota ir užbaigta")
        val destKey = rackviaInvLocationKey(destination)
        // The scanned destination must match the position's location; the error reuses the
        // wrong-destination move text.
        if (destKey.isEmpty() || destKey != state.locationKey)
            throw InvStoreException(rackviaInvMoveText(InvMoveOutcome.WrongDestination(state.location, destination.trim())))
        if (moveIds.isEmpty() && foundAllocations.isEmpty())
            throw InvStoreException("Nepasirinkta nė viena partija")
        if (moveIds.toSet().size != moveIds.size)
            throw InvStoreException("Ta pati partija pasirinkta kelis kartus")
        // 1) pasirinktos partijos turi būti tarp į šią vietą laukiančių
        val pendingById = state.pending.associateBy { it.moveId }
        // Each selected id must be a pending move into this position in the state just read.
        moveIds.forEach {
            pendingById[it] ?: throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        }
        // visos į šią vietą laukiančios šios prekės partijos turi būti pažymėtos
        if (state.pending.any { it.moveId !in moveIds })
            throw InvStoreException("Į šią vietą laukia ir kitų šios prekės partijų – pažymėkite visas fiziškai perkeltas partijas; nepažymėtos kelia dvigubo skaičiavimo riziką")
        // 2) neturi būti šios prekės perkėlimų, laukiančių kitose vietose
        if (state.pendingElsewhere.isNotEmpty())
            throw InvStoreException(
                "Šios prekės laukia perkėlimų į kitas vietas – pirmiausia juos fiziškai perkelkite ir patvirtinkite arba atšaukite paskyrimą (kitoms vietoms skirti vienetai negali būti įskaičiuoti į šios vietos bendrą kiekį)"
            )
        // 3) kitur rasti kiekiai sumuojami pagal radimo vietą ir tikrinami su nepaskirstytu kiekiu
        foundAllocations.forEach {
            // Found parts are validated one by one before being summed per location.
            if (!rackviaInvValidQuantity(it.second, job.fractional))
                throw InvStoreException("Netinkamas kiekis")
        }
        // foundAllocations are (location text, quantity) pairs. Parts whose text gives the same
        // key are summed, so (A, 2) and (A, 1) become A → 3.
        val perSource = foundAllocations.groupBy { rackviaInvLocationKey(it.first) }
            .mapValues { (_, list) -> list.sumOf { it.second } }
        // foundAgg maps each found location of the item to its unallocated quantity.
        val foundAgg = foundElsewhereRows(jobId)
            .filter { it.itemKey == state.itemKey }
            .associate { it.locationKey to it.unallocated }
        // Each source must be a known found location, differ from the destination, and give no
        // more than its unallocated quantity.
        for ((key, qty) in perSource) {
            if (key == state.locationKey) throw InvStoreException("Paskirties vieta sutampa su radimo vieta")
            val available = foundAgg[key]
                ?: throw InvStoreException("Šioje vietoje prekė kaip rasta kitur neregistruota")
            if (qty > available) throw InvStoreException(
                "Paskirstoma daugiau (${rackviaFormatQuantity(qty)}) nei galima (${rackviaFormatQuantity(available)})"
            )
        }
        // Every unallocated unit of this item must be used in this reconcile. Example: A has 4 and
        // B has 2 unallocated; parts giving A 4 leave 2 at B, so the reconcile is refused.
        val unallocated = foundAgg.entries.sumOf { (key, available) ->
            (available - (perSource[key] ?: 0L)).coerceAtLeast(0L)
        }
        if (unallocated > 0)
            throw InvStoreException("Liktų nepaskirstyto šios prekės kiekio – pirmiausia jį paskirstykite")
        // 4) šioje vietoje neturi būti kiekio, priskirto pozicijai be CSV vietos
        if (state.otherHere > 0)
            throw InvStoreException(
                "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
            )
        // suderinti galima tik kai bent viena partija dviprasmiška ARBA
        // paskirties vieta suskaičiuota po radimo; kitaip perkėlimas
        // patvirtinamas įprastai
        val ambiguous = moveIds.any { pendingById[it]!!.ambiguous }
            || perSource.keys.any { destinationCountedAfterFound(jobId, state.itemKey, it, state.locationKey) }
        if (!ambiguous)
            throw InvStoreException("Perkėlimas nėra dviprasmiškas – patvirtinkite jį įprastai")
        // 5) įvestas bendras kiekis negali būti mažesnis už patvirtintus ir naujai įnešamus vienetus
        if (quantity < 0 || (!job.fractional && quantity % RACKVIA_QUANTITY_SCALE != 0L))
            throw InvStoreException("Netinkamas kiekis")
        // Example: confirmed in before 2, selected pending 3, found parts 4 give entered 7 and
        // confirmedAfter 9. A total of 12 leaves countedAfter 3 for the position's own count; a
        // total below 9 is refused.
        val pendingQty = moveIds.sumOf { pendingById[it]!!.qty }
        val entered = pendingQty + perSource.values.sum()
        val confirmedBefore = state.confirmedIn
        val confirmedAfter = confirmedBefore + entered
        if (quantity < confirmedAfter)
            throw InvStoreException(rackviaInvReconcileTooLowText(quantity, confirmedAfter))
        val countedAfter = quantity - confirmedAfter
        // The highest action id before any write is stored as last_action_id; undoLast and
        // destinationCountedAfterFound compare later actions against it.
        val lastActionIdBefore = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
        // ─ visos sąlygos patikrintos – rašymas ─
        val now = clock()
        // pasirinktos laukiančios partijos patvirtinamos
        for (id in moveIds) {
            // The confirmed = 0 guard plus the re-read below ensure every selected move was still
            // pending when this call confirmed it.
            sql.exec(
                "UPDATE inv_moves SET confirmed = 1, confirmed_at = ? WHERE job_id = ? AND move_id = ? AND confirmed = 0",
                now, jobId, id,
            )
            val checked = one("SELECT confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?", jobId, id)
            if (checked != 1L) throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        }
        // kitur rasti kiekiai įrašomi kaip patvirtinti perkėlimai
        val insertedMoveIds = perSource.map { (key, qty) ->
            sql.exec(
                "INSERT INTO inv_moves (job_id, item_key, from_location_key, position_id, qty, confirmed, created_at, confirmed_at) VALUES (?, ?, ?, ?, ?, 1, ?, ?)",
                jobId, state.itemKey, key, positionId, qty, now, now,
            )
            // Found units go straight in as confirmed moves from their source key, with created_at
            // and confirmed_at both set to now. Their ids join move_ids in the record.
            lastId()
        }
        // paskirties pozicijos suskaičiuotas kiekis pakeičiamas likučiu
        val existing = countRow(jobId, state.itemKey, state.locationKey, positionId)
        val countId: Long
        // The position's own count is replaced by countedAfter, or created when the position had
        // none.
        if (existing == null) {
            sql.exec(
                """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                        VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                jobId, state.itemKey, state.itemNo, state.location, state.locationKey, positionId, countedAfter,
            )
            countId = lastId()
        } else {
            // atviros korekcijos iš šio skaičiavimo įrašo negali viršyti
            // naujo suskaičiuoto kiekio
            val open = openCorrectionQtyFrom(jobId, existing.countId)
            // Open corrections drawing from this count must still fit the new quantity.
            if (open > countedAfter)
                throw InvStoreException(rackviaInvCorrectionHoldsText(open))
            sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", countedAfter, existing.countId)
            countId = existing.countId
        }
        // paskirstymai neturi viršyti rasto kiekio
        for (key in (moveIds.map { pendingById[it]!!.fromKey } + perSource.keys).distinct()) {
            // Every source touched, pending or found, must still cover all moves out of it after
            // these writes.
            requireAllocationWithinFound(jobId, state.itemKey, key)
        }
        // Final consistency check: with the figures above, 3 plus a confirmed total of 9 must
        // equal 12.
        if (countedAfter + confirmedInto(jobId, positionId) != quantity)
            throw InvStoreException("Suderinimo lygybė nesutampa – niekas nepakeista")
        // from_locations is stored as name:qty pairs joined by ';', and move_ids as the selected
        // plus inserted ids joined by ','.
        val fromLocations = moveIds.map { pendingById[it]!!.let { p -> p.fromLocation to p.qty } } +
            perSource.map { (key, qty) -> foundLocationName(jobId, state.itemKey, key) to qty }
        sql.exec(
            """INSERT INTO inv_reconciliations (job_id, item_key, position_id, destination_location, destination_key, from_locations, move_ids,
                   count_id, counted_before, counted_after, confirmed_before, confirmed_new, total_entered, last_action_id, employee_id, created_at)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, state.itemKey, positionId, state.location, state.locationKey,
            fromLocations.joinToString(";") { "${it.first}:${it.second}" },
            (moveIds + insertedMoveIds).joinToString(","),
            countId, state.counted, countedAfter, confirmedBefore, entered, quantity,
            lastActionIdBefore, employeeId, now,
        )
        // Returns the new reconciliation id with the before and after figures.
        return ReconcileResult(lastId(), state.counted, countedAfter, confirmedBefore, entered, quantity)
    }

    // All reconciliation records of the job in creation order; from_locations and move_ids stay in
    // their stored text form.
    fun reconciliations(jobId: String): List<ReconcileRecord> = sql.query(
        """SELECT reconcile_id, position_id, destination_location, from_locations, move_ids, counted_before, counted_after,
                  confirmed_before, confirmed_new, total_entered, employee_id, created_at FROM inv_reconciliations WHERE job_id = ? ORDER BY reconcile_id""",
        jobId,
    ) { r -> ReconcileRecord(r.long(0)!!, r.long(1)!!, r.str(2)!!, r.str(3)!!, r.str(4)!!, r.long(5)!!, r.long(6)!!, r.long(7)!!, r.long(8)!!, r.long(9)!!, r.str(10), r.long(11)!!) }

    // Sum of open corrections taking units from this count, 0 when there are none.
    private fun openCorrectionQtyFrom(jobId: String, countId: Long): Long =
        one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND open = 1 AND from_count_id = ?",
            jobId, countId,
        ) ?: 0L

    // --- paieška ------------------------------------------------------------------

    fun barcodeMapValue(barcode: String): String? =
        sql.query("SELECT prekesNr FROM barcode_map WHERE barkodas = ? LIMIT 1", barcode) { it.str(0) }
            .firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    // At most one decision exists per job and barcode (the primary key); the barcode is matched
    // exactly as given, without trimming.
    fun barcodeDecision(jobId: String, barcode: String): BarcodeDecision? =
        sql.query(
            "SELECT barcode, kind, item_key, item_no FROM inv_barcode_decisions WHERE job_id = ? AND barcode = ?",
            jobId, barcode,
        ) { BarcodeDecision(it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!) }.firstOrNull()

    /**
     * Barkodo grupės pagal priskaitymą (count_id): priskaityti kiekiai ir pritaikytos pataisos į jį,
     * atėmus pritaikytas pataisas iš jo ir, jei [subtractOpen], atviras korekcijas. Grąžinamos tik
     * teigiamo kiekio grupės.
     */
    fun barcodeGroups(jobId: String, barcode: String, subtractOpen: Boolean = false): List<BarcodeGroup> {
        // The count rows a barcode reached: those its COUNT actions added to, plus those its
        // applied corrections moved units into.
        val countIds = (sql.query(
            "SELECT DISTINCT count_id FROM inv_actions WHERE job_id = ? AND kind = 'COUNT' AND barcode = ?",
            arrayOf(jobId, barcode)
        ) { it.long(0)!! } + sql.query(
            "SELECT DISTINCT to_count_id FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                    "AND resolution = 'APPLIED' AND to_count_id IS NOT NULL",
            arrayOf(jobId, barcode)
        ) { it.long(0)!! }).distinct()
        val groups = ArrayList<BarcodeGroup>()
        for (countId in countIds) {
            // A count row deleted since then is skipped.
            val position = sql.query(
                "SELECT item_key, item_no, actual_location, actual_location_key, position_id " +
                        "FROM inv_counts WHERE job_id = ? AND count_id = ?",
                arrayOf(jobId, countId)
            ) { r ->
                listOf(r.str(0)!!, r.str(1)!!, r.str(2)!!, r.str(3)!!) to r.long(4)
            }.firstOrNull() ?: continue
            // Only COUNT actions with this barcode into this row are summed, so other barcodes'
            // scans and CORRECT actions on the row are not counted for it.
            val counted = one(
                "SELECT IFNULL(SUM(qty_delta), 0) FROM inv_actions WHERE job_id = ? AND count_id = ? " +
                        "AND kind = 'COUNT' AND barcode = ?",
                jobId, countId, barcode
            ) ?: 0L
            val applied = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                        "AND resolution = 'APPLIED' AND to_count_id = ?",
                jobId, barcode, countId
            ) ?: 0L
            val taken = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                        "AND resolution = 'APPLIED' AND from_count_id = ?",
                jobId, barcode, countId
            ) ?: 0L
            val open = if (subtractOpen) {
                one(
                    "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                            "AND open = 1 AND from_count_id = ?",
                    jobId, barcode, countId
                ) ?: 0L
            } else 0L
            val firstAction = one(
                "SELECT IFNULL(MIN(action_id), 0) FROM inv_actions WHERE job_id = ? AND count_id = ? " +
                        "AND kind = 'COUNT' AND barcode = ?",
                jobId, countId, barcode
            ) ?: 0L
            // qty is counted plus applied in, minus applied out, minus open when asked. Example: 5
            // scanned, 2 in, 3 out and 1 open give 3 with subtractOpen and 4 without.
            groups.add(
                BarcodeGroup(
                    countId, position.first[0], position.first[1], position.first[2], position.first[3],
                    position.second, counted + applied - taken - open, firstAction
                )
            )
        }
        // Rows reached only through corrections have firstActionId 0 and sort first. Groups at
        // zero or below are dropped.
        return groups.filter { it.qty > 0 }.sortedBy { it.firstActionId }
    }

    /** Barkodo susiejimo, sprendimo, grupių ir korekcijų būsenos antspaudas: [applyBarcodeResolution]
     *  vykdoma tik jam nepasikeitus nuo peržiūros. */
    fun barcodeFingerprint(jobId: String, barcode: String): String {
        // Captures the barcode_map value, the job decision, the groups (without subtracting open
        // corrections) and every correction of the barcode with its open flag and quantity. Any
        // change in these alters the string.
        val decision = barcodeDecision(jobId, barcode)
        val groups = barcodeGroups(jobId, barcode)
        val corrections = sql.query(
            "SELECT correction_id, open, qty FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                    "ORDER BY correction_id",
            arrayOf(jobId, barcode)
        ) { r -> "${r.long(0)}:${r.long(1)}:${r.long(2)}" }
        return "map=${barcodeMapValue(barcode)};dec=${decision?.let { "${it.kind}:${it.itemKey}" }};" +
                "g=${groups.joinToString(",") { "${it.countId}:${it.itemKey}:${it.qty}" }};" +
                "r=${corrections.joinToString(",")}"
    }

    /**
     * Barkodo sprendimo pritaikymas vienoje [InvSql.tx] operacijoje: patikrinamas antspaudas,
     * prireikus atnaujinamas barkodo→prekės susiejimas ([mapAfter], null = palikti kaip yra; įrašomas
     * tik jei keičiasi prekė), įrašomas arba išvalomas sprendimas ([decisionKind]: "ITEM",
     * "CSV_CHOICE" arba null), atviros korekcijos pažymimos SUPERSEDED, o ne CSV_CHOICE atveju
     * kitų prekių grupėms sukuriamos atviros korekcijos į pasirinktą prekę.
     */
    fun applyBarcodeResolution(
        jobId: String,
        barcode: String,
        targetItemNo: String,
        mapAfter: String?,
        decisionKind: String?,
        expectedFingerprint: String,
        employeeId: String?
    ): MappingResult = sql.tx {
        // All checks precede the first write. The fingerprint is built from the trimmed barcode,
        // so expectedFingerprint must also come from the trimmed value.
        requireActive(jobId)
        val bc = barcode.trim()
        if (bc.isEmpty()) throw InvStoreException("Nenurodytas barkodas")
        val targetKey = rackviaInvItemKey(targetItemNo)
        if (targetKey.isEmpty()) throw InvStoreException("Nenurodytas prekės numeris")
        // Būsena pasikeitė po peržiūros — atmetama
        if (barcodeFingerprint(jobId, bc) != expectedFingerprint) {
            throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
        }
        // Susiejimas turi sutapti su pasirinkimu; sprendimo rūšis turi galioti
        if (mapAfter != null && rackviaInvItemKey(mapAfter) != targetKey) {
            throw InvStoreException("Netinkamas susiejimas")
        }
        if (decisionKind != null && decisionKind != "ITEM" &&
            decisionKind != "CSV_CHOICE"
        ) {
            throw InvStoreException("Netinkamas sprendimas")
        }
        val now = clock()
        val currentMapped = barcodeMapValue(bc)
        val mappingTouched = mapAfter != null &&
                (currentMapped == null || rackviaInvItemKey(currentMapped) != targetKey)
        // barcode_map is written only when a mapping is requested and the current one is missing
        // or points to another item. Confirming the existing mapping leaves that row alone.
        if (mappingTouched) {
            sql.exec(
                "INSERT OR REPLACE INTO barcode_map (barkodas, prekesNr, createdAt) VALUES (?, ?, ?)",
                bc, mapAfter!!.trim(), now
            )
        }
        // Sprendimas: išvalomas arba įrašomas
        if (decisionKind == null) {
            // A null decisionKind removes any stored decision for this barcode in this job.
            sql.exec("DELETE FROM inv_barcode_decisions WHERE job_id = ? AND barcode = ?", jobId, bc)
        } else {
            // INSERT OR REPLACE overwrites an earlier decision because (job_id, barcode) is the
            // primary key.
            sql.exec(
                "INSERT OR REPLACE INTO inv_barcode_decisions " +
                        "(job_id, barcode, kind, item_key, item_no, employee_id, decided_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)",
                jobId, bc, decisionKind, targetKey, targetItemNo.trim(), employeeId, now
            )
        }
        // Atviri šio barkodo atvejai tampa SUPERSEDED
        sql.exec(
            "UPDATE inv_corrections SET open = 0, resolution = 'SUPERSEDED', resolved_at = ? " +
                    "WHERE job_id = ? AND barcode = ? AND open = 1",
            now, jobId, bc
        )
        // Open corrections are superseded before new ones are inserted. In the reverse order the
        // UPDATE would also close the corrections just created.
        val createdIds = if (decisionKind == "CSV_CHOICE") {
            emptyList<Long>()
        } else {
            // Kitų prekių grupės perkeliamos į pasirinktą prekę naujomis atviromis korekcijomis
            val lastActionId = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            // Each group of another item gets an open correction for its full net quantity toward
            // the target item, keyed by its count row. last_action_id is the newest action now,
            // and scan_action_id is the group's first scan, which destinationCountedAfterFound
            // uses to place the units in time.
            barcodeGroups(jobId, bc).filter { it.itemKey != targetKey }.map { g ->
                sql.exec(
                    "INSERT INTO inv_corrections (job_id, barcode, from_item_key, to_item_key, " +
                            "location_key, qty, open, created_at, from_item_no, to_item_no, location, " +
                            "from_count_id, last_action_id, scan_action_id, employee_id) " +
                            "VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?)",
                    jobId, bc, g.itemKey, targetKey, g.locationKey, g.qty, now,
                    g.itemNo, targetItemNo.trim(), g.location, g.countId, lastActionId,
                    g.firstActionId, employeeId
                )
                lastId()
            }
        }
        // createdIds is empty for CSV_CHOICE; mapChanged tells whether barcode_map was written.
        MappingResult(createdIds, mappingTouched)
    }

    // --- Skaityti srautą -----------------------------------------------------------------------

    fun corrections(jobId: String, openOnly: Boolean = false): List<CorrectionRow> =
        sql.query(
            "SELECT correction_id, barcode, from_item_key, from_item_no, to_item_key, to_item_no, " +
                    "       location, location_key, qty, open, resolution, reason, from_count_id, " +
                    "       created_at, resolved_at, from_before, from_after, to_before, to_after " +
                    "FROM inv_corrections WHERE job_id = ? ${if (openOnly) "AND open = 1" else ""} " +
                    "ORDER BY correction_id",
            arrayOf(jobId)
        ) { r ->
            CorrectionRow(
                correctionId = r.long(0)!!, barcode = r.str(1)!!,
                fromItemKey = r.str(2)!!, fromItemNo = r.str(3).orEmpty().ifBlank { r.str(2)!! },
                toItemKey = r.str(4)!!, toItemNo = r.str(5).orEmpty().ifBlank { r.str(4)!! },
                location = r.str(6).orEmpty().ifBlank { r.str(7)!! }, locationKey = r.str(7)!!,
                qty = r.long(8)!!, open = r.long(9) == 1L, resolution = r.str(10).orEmpty(),
                reason = r.str(11).orEmpty(), fromCountId = r.long(12), createdAt = r.long(13) ?: 0,
                resolvedAt = r.long(14), fromBefore = r.long(15), fromAfter = r.long(16),
                toBefore = r.long(17), toAfter = r.long(18)
            )
        }

    // Ordered by key; valueOf throws on a state text outside InvLocationState.
    fun locations(jobId: String): List<InvLocationRec> =
        sql.query(
            "SELECT location, location_key, state, in_csv FROM inv_locations WHERE job_id = ? " +
                    "ORDER BY location_key", arrayOf(jobId)
        ) { r ->
            InvLocationRec(r.str(0)!!, r.str(1)!!, InvLocationState.valueOf(r.str(2)!!), r.long(3) == 1L)
        }

    // Maps move id → (created_at, confirmed_at), where confirmed_at is null while the move is
    // pending.
    fun moveTimes(jobId: String): Map<Long, Pair<Long, Long?>> =
        sql.query(
            "SELECT move_id, created_at, confirmed_at FROM inv_moves WHERE job_id = ?", arrayOf(jobId)
        ) { r -> r.long(0)!! to (r.long(1)!! to r.long(2)) }.toMap()

    // --- Korekcijos spręsti ----------------------------------------------------------------------

    /**
     * Korekcijos būsenos antspaudas: atvirumas, kiekis, šaltinio priskaitymo kiekis ir tikslinės
     * prekės priskaitymai toje vietoje. Nerastai korekcijai — "none".
     */
    fun correctionFingerprint(jobId: String, correctionId: Long): String {
        // Reads the correction through corrections(jobId), so an id from another job is not found
        // and the result is the fixed string.
        val c = corrections(jobId).firstOrNull { it.correctionId == correctionId } ?: return "none"
        // fromQty is null when there is no source count id or that row no longer exists.
        val fromQty = c.fromCountId?.let {
            one("SELECT qty FROM inv_counts WHERE job_id = ? AND count_id = ?", jobId, it)
        }
        // Every row of the target item at the correction's location is included, whatever its
        // position.
        val targets = sql.query(
            "SELECT count_id, qty FROM inv_counts WHERE job_id = ? AND item_key = ? AND " +
                    "actual_location_key = ? ORDER BY count_id", arrayOf(jobId, c.toItemKey, c.locationKey)
        ) { "${it.long(0)}:${it.long(1)}" }
        return "o=${c.open};q=${c.qty};f=$fromQty;t=${targets.joinToString(",")}"
    }

    /**
     * Tikslinės prekės pozicijos (id ir vieta), kurių vieta nežinoma arba sutampa su [locationKey].
     */
    fun correctionTargetPositions(jobId: String, toItemKey: String, locationKey: String): List<Pair<Long, String>> =
        sql.query(
            "SELECT position_id, location, location_key FROM inv_positions WHERE job_id = ? AND item_key = ? " +
                    "ORDER BY first_row", arrayOf(jobId, toItemKey)
        ) { Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!) }
            .filter { it.third.isEmpty() || (locationKey.isNotEmpty() && it.third == locationKey) }
            .map { it.first to it.second }

    /** Nustato atviros korekcijos priežastį. */
    fun setCorrectionReason(jobId: String, correctionId: Long, reason: String) {
        // Only open corrections take a reason, and there is no active-job check; a closed or
        // unknown id changes nothing. Applying or recounting later resets reason to ''.
        sql.tx {
            sql.exec(
                "UPDATE inv_corrections SET reason = ? WHERE job_id = ? AND correction_id = ? AND open = 1",
                reason, jobId, correctionId
            )
        }
    }

    /** Grąžina priežastį, kodėl korekcijos taikyti negalima, arba `null`, jei ją taikyti galima. */
    fun correctionProblem(jobId: String, r: CorrectionRow, targetPositionId: Long?): String? {
        // Checks run in a fixed order and the first problem's message is returned. applyCorrection
        // throws that message, and a caller can show it beforehand. A correction without a source
        // count cannot tell which units to move.
        val fromCountId = r.fromCountId
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        val (foundQty, positionId) = sql.query(
            "SELECT qty, position_id FROM inv_counts WHERE job_id = ? AND count_id = ?",
            jobId, fromCountId,
        ) { it.long(0)!! to it.long(1) }.firstOrNull()
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        // Kiekis, kuris jau buvo koreguotas ar perskaičiuotas, nebeleidžia atskirti vienetų.
        val corrected = one(
            "SELECT COUNT(*) FROM inv_actions WHERE job_id = ? AND count_id = ? AND kind = 'CORRECT'",
            jobId, fromCountId,
        )
        // Any CORRECT action on the source row means scanned and corrected units are mixed.
        if ((corrected ?: 0L) > 0L) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        val recounted = one(
            "SELECT COUNT(*) FROM inv_corrections WHERE job_id = ? AND resolution = 'RECOUNTED' AND (from_count_id = ? OR to_count_id = ?)",
            jobId, fromCountId, fromCountId,
        )
        if ((recounted ?: 0L) > 0L) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        // The source must still hold at least the correction quantity; 2 left against a correction
        // of 3 is refused.
        if (foundQty < r.qty) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        // A source tied to a position is refused if it was used in a reconciliation, received a
        // confirmed move, or is under a move block.
        if (positionId != null) {
            val reconciled = one(
                "SELECT COUNT(*) FROM inv_reconciliations WHERE job_id = ? AND position_id = ?",
                jobId, positionId,
            )
            if ((reconciled ?: 0L) > 0L) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            if (confirmedInto(jobId, positionId) > 0 || movedIntoItemAt(jobId, r.fromItemKey, r.locationKey) > 0) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            if (moveBlock(jobId, r.fromItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
        } else {
            // Kiekis be pozicijos: likutis po korekcijos turi padengti jau paskirstytą ir paskirtą kiekį.
            val (allocated, assigned) = allocatedFrom(jobId, r.fromItemKey, r.locationKey)
            // Example: found 10, confirmed out 5 and a correction of 6 give 5 > 4, so it is
            // refused. With confirmed 3 and pending 2, 3 ≤ 4 passes but 5 > 4 returns the
            // assignment message.
            if (allocated > foundQty - r.qty) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            if (allocated + assigned > foundQty - r.qty) {
                return "Dalis kiekio paskirta perkėlimui – pirmiausia atšaukite paskyrimą"
            }
        }
        // Without a chosen target position, the correction proceeds only when the target item has
        // no candidate position here and the location key is known.
        if (targetPositionId == null) {
            if (correctionTargetPositions(jobId, r.toItemKey, r.locationKey).isNotEmpty()) {
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            }
            if (r.locationKey.isEmpty()) return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
            if (moveBlock(jobId, r.toItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
        } else {
            // A chosen target must belong to the target item and either have no planned location
            // or be planned at the correction's location.
            val row = position(jobId, targetPositionId)
                ?: return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            if (row.itemKey != r.toItemKey || (row.locationKey.isNotEmpty() && row.locationKey != r.locationKey)) {
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            }
            if (moveBlock(jobId, r.toItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
            if (confirmedInto(jobId, targetPositionId) > 0 || movedIntoItemAt(jobId, r.toItemKey, r.locationKey) > 0) {
                return "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        }
        return null
    }

    fun applyCorrection(
        jobId: String,
        correctionId: Long,
        targetPositionId: Long?,
        expectedFingerprint: String,
        employeeId: String?,
    ) {
        // Everything is re-validated inside sql.tx before writing: open state, fingerprint, then
        // the same rules correctionProblem applies.
        sql.tx {
            requireActive(jobId)
            val c = corrections(jobId).firstOrNull { it.correctionId == correctionId }
                ?: throw InvStoreException("Korekcija nerasta")
            if (!c.open) throw InvStoreException("Korekcija jau išspręsta")
            if (correctionFingerprint(jobId, correctionId) != expectedFingerprint) {
                // Kažkas pasikeitė po to, kai korekciją matė operatorius.
                throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
            }
            correctionProblem(jobId, c, targetPositionId)?.let { throw InvStoreException(it) }

            // 1) Mažinam kiekį originalioje pozicijoje.
            val from = sql.query(
                "SELECT qty, position_id FROM inv_counts WHERE job_id = ? AND count_id = ?",
                jobId, c.fromCountId!!,
            ) { it.long(0)!! to it.long(1) }.single()
            // correctionProblem ensures the source holds at least c.qty, so newQty is zero or
            // more; 5 − 3 gives 2.
            val newQty = from.first - c.qty
            val fromPositionId = from.second
            // Ištuštėjusi pozicija uždarytoje vietoje lieka nuliniu įrašu, jei pozicija turi vietą.
            val wasClosed = locationState(jobId, c.locationKey) == InvLocationState.UZBAIGTA
            // A source row that drops to 0 in an UZBAIGTA location, for a position with a planned
            // location, is kept as qty 0 with zero_fixed = 1. Deleting it would leave that
            // position without a count row, and completeLocationIn fills such gaps only when a
            // location is completed.
            val posRowBefore = if (newQty == 0L && fromPositionId != null && wasClosed) position(jobId, fromPositionId) else null
            val emptyAfter = newQty == 0L && fromPositionId != null && wasClosed
            val drifted = posRowBefore != null && !posRowBefore.locationKey.isNullOrEmpty()

            if (newQty > 0) {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", newQty, c.fromCountId)
            } else if (emptyAfter && drifted) {
                sql.exec("UPDATE inv_counts SET qty = 0, zero_fixed = 1 WHERE count_id = ?", c.fromCountId)
            } else {
                // Position-less rows, positions without a location, and rows in a location that is
                // not UZBAIGTA are deleted when emptied.
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", c.fromCountId)
            }

            // 2) Pridedam kiekį teisingai prekei: prie esamo įrašo arba nauju įrašu.
            val existing = countRow(jobId, c.toItemKey, c.locationKey, targetPositionId)
            val newCountId: Long
            // The target row is looked up with the exact chosen position (null for a position-less
            // row), and the quantity is added to it when it exists.
            if (existing != null) {
                sql.exec(
                    "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                    c.qty, existing.countId,
                )
                newCountId = existing.countId
            } else {
                // A new row takes the stored location text when the location has a row, else the
                // correction's. The item number is the CSV spelling when the item is planned, else
                // the correction's.
                val storedLoc = sql.query(
                    "SELECT location FROM inv_locations WHERE job_id = ? AND location_key = ?",
                    jobId, c.locationKey,
                ) { it.str(0)!! }.firstOrNull() ?: c.location
                val itemNo = csvItemNo(jobId, c.toItemNo) ?: c.toItemNo
                sql.exec(
                    """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                        VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                    jobId, c.toItemKey, itemNo, storedLoc, c.locationKey, targetPositionId, c.qty,
                )
                newCountId = lastId()
            }
            // Korekcija uždaroma, įsimenant paskutinį darbo veiksmą.
            val maxAction = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            // Closing is guarded by open = 1. last_action_id records the newest action at this
            // moment, and employee_id keeps the earlier value when none is passed.
            sql.exec(
                """UPDATE inv_corrections SET open = 0, resolution = 'APPLIED', resolved_at = ?,
                           to_count_id = ?, last_action_id = ?, reason = '',
                           employee_id = IFNULL(?, employee_id) WHERE job_id = ? AND correction_id = ? AND open = 1""",
                clock(), newCountId, maxAction, employeeId, jobId, correctionId,
            )
            // Originalus kiekis be pozicijos: paskirstymas negali viršyti likusio rasto kiekio.
            if (fromPositionId == null) requireAllocationWithinFound(jobId, c.fromItemKey, c.locationKey)
        }
    }

    // Like countRow but by id, returning the fields recountProblem and resolveByRecount need.
    private fun countById(jobId: String, countId: Long): CountById? = sql.query(
        "SELECT count_id, item_key, actual_location_key, position_id, qty FROM inv_counts WHERE job_id = ? AND count_id = ?",
        jobId, countId,
    ) { CountById(it.long(0)!!, it.str(1)!!, it.str(2)!!, it.long(3), it.long(4)!!) }.firstOrNull()

    /** Patikra žingsniui „Perskaičiuoti visą kiekį“. `null` — žingsnis galimas. */
    fun recountProblem(jobId: String, r: CorrectionRow, targetPositionId: Long?): String? {
        // A recount sets the source and target quantities in one step, so no confirmed or pending
        // movement may touch either at this location.
        val from = r.fromCountId?.let { countById(jobId, it) }
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        // A planned source must have no confirmed move in and no reconciliation. A position-less
        // source must have no confirmed move out.
        if (from.positionId != null) {
            if (confirmedInto(jobId, from.positionId) > 0 ||
                (from.locationKey.isNotEmpty() && movedIntoItemAt(jobId, from.itemKey, from.locationKey) > 0)) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
            val reconciled = one(
                "SELECT COUNT(*) FROM inv_reconciliations WHERE job_id = ? AND position_id = ?",
                jobId, from.positionId,
            )
            if ((reconciled ?: 0L) > 0L) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        } else if (allocatedFrom(jobId, from.itemKey, from.locationKey).first > 0) {
            return "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
        }
        // Pending moves or unallocated found units of the source item here also block.
        moveBlock(jobId, from.itemKey, from.locationKey)?.let {
            return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
        }
        // Without a target position, the same candidate and known-location rules as
        // correctionProblem apply, plus no confirmed move out of the target item here.
        if (targetPositionId == null) {
            val idx = correctionTargetPositions(jobId, r.toItemKey, from.locationKey)
            if (idx.isNotEmpty()) return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            // Be vietos rakto negalima nei patikrinti, nei paskirstyti kiekio.
            if (from.locationKey.isEmpty()) return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
            if (allocatedFrom(jobId, r.toItemKey, from.locationKey).first > 0) {
                return "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
            }
        } else {
            val row = position(jobId, targetPositionId)
                ?: return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            if (row.itemKey != r.toItemKey || (row.locationKey.isNotEmpty() && row.locationKey != from.locationKey))
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            if (confirmedInto(jobId, targetPositionId) > 0 ||
                (from.locationKey.isNotEmpty() && movedIntoItemAt(jobId, r.toItemKey, from.locationKey) > 0)) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        }
        moveBlock(jobId, r.toItemKey, from.locationKey)?.let {
            return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
        }
        // Kiti abiejų prekių įrašai šioje vietoje neleidžia perskaičiuoti vienu žingsniu.
        val known = countRow(jobId, r.toItemKey, from.locationKey, targetPositionId)
        // Any other count of either item at this location, besides the source and target rows,
        // means the two entered totals would not cover everything there.
        val otherParts = sql.query(
            "SELECT count_id FROM inv_counts WHERE job_id = ? AND actual_location_key = ? AND (item_key = ? OR item_key = ?)",
            jobId, from.locationKey, r.fromItemKey, r.toItemKey,
        ) { it.long(0)!! }.filter { it != from.countId && (known == null || it != known.countId) }
        if (otherParts.isNotEmpty()) {
            return "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
        }
        return null
    }


    /** Atvirą korekciją išsprendžia perskaičiavimu: nustato šaltinio ir tikslo kiekius ir uždaro korekciją. */
    fun resolveByRecount(
        jobId: String,
        correctionId: Long,
        toPositionId: Long?,
        fromAfter: Long,
        toAfter: Long,
        fingerprint: String,
        employeeId: String?,
    ) {
        // fromAfter and toAfter are absolute new quantities, not deltas, and every check runs
        // before any write.
        sql.tx {
            val job = requireActive(jobId)
            var toCountId: Long? = null
            val row = corrections(jobId).firstOrNull { it.correctionId == correctionId }
                ?: throw InvStoreException("Korekcija nerasta")
            if (!row.open) throw InvStoreException("Korekcija jau išspręsta")
            if (correctionFingerprint(jobId, correctionId) != fingerprint)
                throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
            val problem = recountProblem(jobId, row, toPositionId)
            if (problem != null) throw InvStoreException(problem)
            // Both values must be non-negative, and whole for a job without fractions.
            for (q in listOf(fromAfter, toAfter)) {
                if (q < 0L || !job.fractional && q % RACKVIA_QUANTITY_SCALE != 0L) throw InvStoreException("Netinkamas kiekis")
            }
            // recountProblem has already shown that the source row exists.
            val from = countById(jobId, row.fromCountId!!)!!
            val locationKey = from.locationKey
            // fromHeld leaves out this correction, which is being closed. Other open corrections
            // on the source must fit within fromAfter.
            val fromHeld = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND open = 1 AND from_count_id = ? AND correction_id <> ?",
                jobId, from.countId, correctionId,
            ) ?: 0L
            if (fromAfter < fromHeld) throw InvStoreException(rackviaInvCorrectionHoldsText(fromHeld))
            val target = countRow(jobId, row.toItemKey, locationKey, toPositionId)
            val targetHeld = if (target != null) openCorrectionQtyFrom(jobId, target.countId) else 0L
            if (toAfter < targetHeld) throw InvStoreException(rackviaInvCorrectionHoldsText(targetHeld))
            // A position-less source that drops to 0 is deleted. A planned source keeps its row
            // even at 0, with zero_fixed 0.
            if (from.positionId == null && fromAfter == 0L) {
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", from.countId)
            } else {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", fromAfter, from.countId)
            }
            // The target follows the same rule: position-less at 0 is deleted, otherwise it is
            // updated or created when a quantity or position calls for it. With no target row,
            // toAfter 0 and no position, nothing is inserted and to_count_id stays NULL.
            if (target != null && toPositionId == null && toAfter == 0L) {
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", target.countId)
            } else if (target != null) {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", toAfter, target.countId)
                toCountId = target.countId
            } else if (toAfter > 0L || toPositionId != null) {
                val location = sql.query(
                    "SELECT location FROM inv_locations WHERE job_id = ? AND location_key = ?",
                    jobId, locationKey,
                ) { it.str(0)!! }.firstOrNull() ?: row.location
                val itemNo = csvItemNo(jobId, row.toItemNo) ?: row.toItemNo
                sql.exec(
                    """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                            VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                    jobId, row.toItemKey, itemNo, location, locationKey, toPositionId, toAfter,
                )
                toCountId = lastId()
            }
            // The newest action id marks when the recount happened; undoLast and
            // destinationCountedAfterFound compare against it.
            val lastActionId = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            // from_before and to_before keep the old quantities next to the new ones; to_before is
            // 0 when there was no target row.
            sql.exec(
                """UPDATE inv_corrections SET open = 0, resolution = 'RECOUNTED', resolved_at = ?, to_count_id = ?, last_action_id = ?, reason = '',
                   from_before = ?, from_after = ?, to_before = ?, to_after = ?, employee_id = IFNULL(?, employee_id)
               WHERE job_id = ? AND correction_id = ? AND open = 1""",
                clock(), toCountId, lastActionId, from.qty, fromAfter, target?.qty ?: 0L, toAfter, employeeId,
                jobId, correctionId,
            )
            // Position-less rows on either side must still cover their moves out.
            if (from.positionId == null) requireAllocationWithinFound(jobId, from.itemKey, locationKey)
            if (toPositionId == null) requireAllocationWithinFound(jobId, row.toItemKey, locationKey)
        }
    }

    fun addExtra(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        actualLocation: String,
    ): Long = sql.tx {
        // Records an item that has no CSV position, counted at the current location; every check
        // precedes the count.
        val itemKey = rackviaInvItemKey(itemNo)
        if (itemKey.isEmpty()) throw InvStoreException("Prekės numeris privalomas")
        if (rackviaInvLocationKey(actualLocation).isEmpty())
            throw InvStoreException("Faktinė vieta privaloma – pirmiausia pasirinkite vietą")
        // Prekė, jau esanti CSV – skaičiuojam įprastai, ne papildoma.
        if (positionRows(jobId, itemKey).isNotEmpty())
            throw InvStoreException("Prekė yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA")
        val trimmedBarcode = barcode.trim()
        // A blank barcode skips the conflict checks and is stored as ''. A non-empty one must not
        // point to another item in barcode_map or a job decision. Any CSV line with this barcode
        // blocks it, since the item itself has no CSV line.
        if (trimmedBarcode.isNotEmpty()) {
            // Тот же набарканный код уже живёт в CSV, импортированном штрихкоде или
            // раньше принятом фактическом решении другой prekės – блокируем до записи.
            val csvItems = itemsForBarcode(jobId, trimmedBarcode)
            if (csvItems.isNotEmpty())
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "CSV", csvItems.joinToString(", ")))
            val imported = barcodeMapValue(trimmedBarcode)
            if (imported != null && rackviaInvItemKey(imported) != itemKey)
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "BarcodeMap", imported))
            val decision = barcodeDecision(jobId, trimmedBarcode)
            if (decision != null && decision.itemKey != itemKey)
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "Sprendimas", decision.itemNo))
        }
        // With a null position, addCountIn checks the active location and quantity and returns the
        // action id.
        addCountIn(jobId, trimmedBarcode, itemNo, qty, null, actualLocation)
    }

    // Skaičiavimai be pozicijos, kurių prekės nėra CSV pozicijose.
    fun extras(jobId: String): List<ExtraRow> = sql.query(
        """SELECT c.count_id, c.item_no, c.item_key, c.actual_location, c.actual_location_key, c.qty FROM inv_counts c
           WHERE c.job_id = ? AND c.position_id IS NULL AND NOT EXISTS (SELECT 1 FROM inv_positions p WHERE p.job_id = c.job_id AND p.item_key = c.item_key)
           ORDER BY c.count_id""",
        jobId,
    ) { r ->
        listOf(r.long(0)!!.toString(), r.str(1)!!, r.str(2)!!, r.str(3)!!, r.str(4)!!) to r.long(5)!!
    }.map { (t, qty) ->
        val (cid, itemNo, itemKey, tuVieta, actualLoc) = t
        // Distinct non-empty barcodes of the actions into each count row, sorted. cid travelled as
        // text through the destructured list and is parsed back here.
        val bcs = sql.query(
            "SELECT DISTINCT barcode FROM inv_actions WHERE job_id = ? AND count_id = ? AND barcode <> '' ORDER BY barcode",
            jobId, cid.toLong(),
        ) { it.str(0)!! }
        ExtraRow(itemNo, itemKey, tuVieta, actualLoc, qty, bcs)
    }

    /** PAPILDOMAI RASTŲ prekių numeriai, skenuoti su [barcode], po vieną kiekvienam prekės raktui. */
    fun extraItemsForBarcode(jobId: String, barcode: String): List<String> =
        extras(jobId)
            .filter { barcode in it.barcodes }
            .map { it.itemNo }
            .distinctBy(::rackviaInvItemKey)

    /**
     * CSV prekių paieška pagal [rackviaInvItemKey] dalį, iki [limit] prekių; kiekvienai
     * grąžinamas prekės numeris ir jos CSV vietos.
     */
    fun searchCsvItems(jobId: String, query: String, limit: Int = 30): List<Pair<String, List<String>>> {
        // Matches item keys that contain the normalised query anywhere (SQLite instr), one row per
        // key with its smallest item_no spelling, at most limit keys in key order. Each result
        // then lists that item's locations in first_row order.
        val key = rackviaInvItemKey(query)
        if (key.isEmpty()) return emptyList()
        return sql.query(
            "SELECT item_key, MIN(item_no) FROM inv_positions WHERE job_id = ? AND instr(item_key, ?) > 0 GROUP BY item_key ORDER BY item_key LIMIT ?",
            jobId, key, limit,
        ) { it.str(0)!! to it.str(1)!! }.map { (itemKey, itemNo) ->
            itemNo to sql.query(
                "SELECT location FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row",
                jobId, itemKey,
            ) { it.str(0)!! }
        }
    }

    /** Patvirtintų perkėlimų į tos prekės pozicijas [locationKey] vietoje kiekio suma. */
    private fun movedIntoItemAt(jobId: String, itemKey: String, locationKey: String): Long =
        one(
            """SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m JOIN inv_positions p ON p.job_id = m.job_id AND p.position_id = m.position_id
           WHERE m.job_id = ? AND m.confirmed = 1 AND p.item_key = ? AND p.location_key = ?""",
            jobId, itemKey, locationKey,
        ) ?: 0

    /** CSV pozicijos perskaičiavimo duomenys; null, jei pozicijos nėra arba ji be CSV vietos. */
    fun recountState(jobId: String, positionId: Long): RecountState? {
        // Returns null for an unknown position. The destructuring separates four string fields
        // from the nullable expected.
        val (fields, expected) = sql.query(
            "SELECT item_key, item_no, location, location_key, expected FROM inv_positions WHERE job_id = ? AND position_id = ?",
            jobId, positionId,
        ) { listOf(it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!) to it.long(4) }.firstOrNull() ?: return null
        val (itemKey, itemNo, location, locationKey) = fields
        // A position without a planned location cannot be recounted this way.
        if (locationKey.isEmpty()) return null
        val counted = countRow(jobId, itemKey, locationKey, positionId)?.qty ?: 0L
        // otherHere is the item's quantity at this location in rows other than this position's
        // own; recountTotal refuses while it is positive.
        val otherHere = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND item_key = ? AND actual_location_key = ? AND (position_id IS NULL OR position_id <> ?)",
            jobId, itemKey, locationKey, positionId,
        ) ?: 0L
        return RecountState(positionId, itemNo, location, locationKey, expected, counted, confirmedInto(jobId, positionId), otherHere)
    }

    /**
     * Pozicijos tiesioginį kiekį nustato taip, kad su patvirtintais perkėlimais būtų
     * [newTotal]; grąžina įrašyto veiksmo id.
     */
    fun recountTotal(
        jobId: String,
        positionId: Long,
        newTotal: Long,
        expectedCounted: Long,
        expectedMovedIn: Long,
    ): Long = sql.tx {
        // expectedCounted and expectedMovedIn are the values the caller showed; a mismatch means
        // something changed in between.
        val job = requireActive(jobId)
        val state = recountState(jobId, positionId)
            ?: throw InvStoreException("Pozicija be CSV vietos – bendro kiekio perskaičiuoti negalima")
        // The position's location must be the active one and in SKAICIUOJAMA.
        if (rackviaInvLocationKey(job.activeLocation) != state.locationKey ||
            locationState(jobId, state.locationKey) != InvLocationState.SKAICIUOJAMA
        ) throw InvStoreException("Perskaičiuoti galima tik aktyvioje, skaičiuojamoje vietoje")
        if (newTotal < 0) throw InvStoreException("Netinkamas kiekis")
        if (!job.fractional && newTotal % RACKVIA_QUANTITY_SCALE != 0L) throw InvStoreException("Netinkamas kiekis")
        if (moveBlock(jobId, state.itemNo, state.locationKey) != null)
            throw InvStoreException(
                "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima",
            )
        // Kiekiai turi sutapti su tais, kurie buvo rodyti atidarius perskaičiavimą.
        if (state.counted != expectedCounted || state.movedIn != expectedMovedIn)
            throw InvStoreException("Kiekiai pasikeitė – atidarykite perskaičiavimą iš naujo")
        if (state.otherHere > 0)
            throw InvStoreException("Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai")
        if (newTotal < state.movedIn)
            throw InvStoreException("Įvestas bendras kiekis (${rackviaFormatQuantity(newTotal)}) mažesnis už jau patvirtintus perkėlimus į šią vietą (${rackviaFormatQuantity(state.movedIn)}). Kiekiai nepakeisti.")
        // The position's own count becomes the total minus confirmed moves in: a total of 10 with
        // 4 moved in stores 6.
        val target = newTotal - state.movedIn
        val itemKey = rackviaInvItemKey(state.itemNo)
        val existing = countRow(jobId, itemKey, state.locationKey, positionId)
        // Atvirų korekcijų iš šio skaičiavimo kiekis negali viršyti naujo kiekio.
        if (existing != null) {
            // Open corrections drawing from this count must fit the new value.
            val held = openCorrectionQtyFrom(jobId, existing.countId)
            if (held > target) throw InvStoreException(rackviaInvCorrectionHoldsText(held))
        }
        val countId = if (existing == null) {
            sql.exec(
                """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                   VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                jobId, itemKey, state.itemNo, state.location, state.locationKey, positionId, target,
            )
            lastId()
        } else {
            sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", target, existing.countId)
            existing.countId
        }
        // Logged as CORRECT with moved_in set, so undoLast can check that no confirmed move
        // arrived afterwards. before_qty is NULL when the row was created here.
        sql.exec(
            """INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, count_id, qty_delta, before_qty, before_zero, moved_in)
               VALUES (?, ?, 'CORRECT', '', ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, clock(), itemKey, state.locationKey, positionId, countId,
            target - (existing?.qty ?: 0L), existing?.qty, existing?.zeroFixed ?: 0L, state.movedIn,
        )
        lastId()
    }

    // ---- Skaitymas -----------------------------------------------------------

    /** Projekto darbo režimas; jei projektas nerastas — "SKAICIAVIMAS". */
    fun workState(jobId: String): String {
        // A job row with a NULL work_state returns ''; only a missing row gives the default.
        val v = sql.query("SELECT work_state FROM inv_jobs WHERE job_id = ?", jobId) { it.str(0) ?: "" }.firstOrNull()
        return v ?: "SKAICIAVIMAS"
    }

    /** Idempotentiškas režimo nustatymas. @throws InvStoreException kvietėjo klaida. */
    fun setWorkState(jobId: String, state: String) {
        // Only the two values the column CHECK allows pass, and writing the current value again
        // leaves the row unchanged.
        sql.tx {
            requireActive(jobId)
            if (state != "SKAICIAVIMAS" && state != "PERKELIMAS") throw InvStoreException("Nežinomas režimas")
            sql.exec("UPDATE inv_jobs SET work_state = ? WHERE job_id = ?", state, jobId)
        }
    }

    fun foundElsewhereRows(jobId: String): List<FoundRow> = sql.query(
        """SELECT c.item_key, c.item_no, c.actual_location, c.actual_location_key, c.qty,
                  (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = c.job_id AND m.item_key = c.item_key AND m.from_location_key = c.actual_location_key AND m.confirmed = 1),
                  (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = c.job_id AND m.item_key = c.item_key AND m.from_location_key = c.actual_location_key AND m.confirmed = 0)
           FROM inv_counts c
           WHERE c.job_id = ? AND c.position_id IS NULL
             AND EXISTS (SELECT 1 FROM inv_positions p WHERE p.job_id = c.job_id AND p.item_key = c.item_key)
           ORDER BY c.count_id""",
        jobId,
    ) {
        // Position-less counts of items that do have CSV positions, each with the confirmed and
        // pending moves out of its location. Counts of items without any position are extras and
        // are excluded.
        FoundRow(
            itemKey = it.str(0)!!,
            itemNo = it.str(1)!!,
            location = it.str(2)!!,
            locationKey = it.str(3)!!,
            found = it.long(4)!!,
            confirmedOut = it.long(5)!!,
            pendingOut = it.long(6)!!,
        )
    }

    fun moveRows(jobId: String): List<MoveRow> = sql.query(
        """SELECT m.move_id, m.item_key, p.item_no,
                  IFNULL((SELECT c.actual_location FROM inv_counts c WHERE c.job_id = m.job_id AND c.item_key = m.item_key
                          AND c.actual_location_key = m.from_location_key AND c.position_id IS NULL LIMIT 1), m.from_location_key),
                  m.from_location_key, m.position_id, p.location, p.location_key, m.qty, m.confirmed
           FROM inv_moves m JOIN inv_positions p ON p.job_id = m.job_id AND p.position_id = m.position_id
           WHERE m.job_id = ? ORDER BY m.move_id""",
        jobId,
    ) {
        // The JOIN to inv_positions supplies the destination location and item number. The source
        // name comes from the position-less count at the source key, or the key itself when that
        // row is gone.
        MoveRow(
            moveId = it.long(0)!!,
            itemKey = it.str(1)!!,
            itemNo = it.str(2)!!,
            fromLocation = it.str(3)!!,
            fromKey = it.str(4)!!,
            positionId = it.long(5)!!,
            toLocation = it.str(6)!!,
            toKey = it.str(7)!!,
            qty = it.long(8)!!,
            confirmed = it.long(9) == 1L,
        )
    }

    /** Pozicijos, kur šis gaminys turi lokaciją. */
    fun locatedPositions(jobId: String, itemNo: String): List<Triple<Long, String, Long?>> = sql.query(
        "SELECT position_id, location, expected FROM inv_positions WHERE job_id = ? AND item_key = ? AND location_key <> '' ORDER BY first_row",
        jobId, rackviaInvItemKey(itemNo),
    ) { Triple(it.long(0)!!, it.str(1)!!, it.long(2)) }

    /**
     * Pirmas gaminio barkodas iš kortelės (pagal eilutės numerį); jei pagal
     * gaminio kodą nerasta — ieškoma pagal gaminio raktą.
     */
    fun itemBarcode(jobId: String, itemNo: String): String =
        sql.query("SELECT barcode FROM inv_lines WHERE job_id = ? AND item_no = ? ORDER BY row_no LIMIT 1", jobId, itemNo) { it ->
            it.str(0) ?: ""
        }.firstOrNull() ?: (sql.query(
            "SELECT l.barcode FROM inv_lines l JOIN inv_positions p ON p.position_id = l.position_id WHERE l.job_id = ? AND p.item_key = ? ORDER BY l.row_no LIMIT 1",
            jobId, rackviaInvItemKey(itemNo),
        ) { it.str(0) ?: "" }.firstOrNull() ?: "")

    /** Maršrutas, išsaugotas DB. */
    fun routeJson(jobId: String): String = sql.query("SELECT route_json FROM inv_jobs WHERE job_id = ?", jobId) { it.str(0) ?: "" }.firstOrNull() ?: ""

    /**
     * Gaminiai (originaliais raidžių dydžiais), kuriems kortelės eilutėse
     * priklauso šis barkodas — po vieną pagal gaminio raktą.
     */
    fun itemsForBarcode(jobId: String, barcode: String): List<String> {
        // Trims the barcode and reads rows in row order. The first spelling for each item key is
        // kept, so two item numbers with the same rackviaInvItemKey yield only the earlier one.
        val rows = sql.query("SELECT item_no FROM inv_lines WHERE job_id = ? AND barcode = ? ORDER BY row_no", jobId, barcode.trim()) { it.str(0)!! }
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (v in rows) if (seen.add(rackviaInvItemKey(v))) out.add(v)
        return out
    }

    /** Gaminio kodas, kaip jis įrašytas pozicijose. */
    fun csvItemNo(jobId: String, itemNo: String): String? = sql.query(
        "SELECT item_no FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row LIMIT 1",
        jobId, rackviaInvItemKey(itemNo),
    ) { it.str(0)!! }.firstOrNull()

    /** Pozicijos: [positionId, lokacija, lokacijos raktas]. */
    fun positionsOfItem(jobId: String, itemNo: String): List<Triple<Long, String, String>> = sql.query(
        "SELECT position_id, location, location_key FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row",
        jobId, rackviaInvItemKey(itemNo),
    ) { Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!) }

    /**
     * Eilutės vienai lokacijai: planas ∪ be lokacijos planuotos, bet čia
     * suskaičiuotos pozicijos ∪ čia rastos kitur planuotos prekės ∪ papildomos
     * eilutės.
     */
    fun locationRows(jobId: String, locationKey: String): List<LocationRow> {
        // Planned positions at this location, each with its count (null when uncounted), its first
        // barcode, and its confirmed and pending moves in.
        val plan = sql.query(
            """SELECT p.position_id, p.item_no, p.expected, c.qty, c.zero_fixed,
                      (SELECT l.barcode FROM inv_lines l WHERE l.job_id = p.job_id AND l.position_id = p.position_id ORDER BY l.row_no LIMIT 1),
                      (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = p.job_id AND m.position_id = p.position_id AND m.confirmed = 1),
                      (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = p.job_id AND m.position_id = p.position_id AND m.confirmed = 0)
               FROM inv_positions p
               LEFT JOIN inv_counts c ON c.job_id = p.job_id AND c.position_id = p.position_id
               WHERE p.job_id = ? AND p.location_key = ? AND p.location_key <> ''
               ORDER BY p.first_row""",
            jobId, locationKey,
        ) {
            LocationRow(
                positionId = it.long(0)!!, itemNo = it.str(1)!!, barcode = it.str(5) ?: "",
                expected = it.long(2), counted = it.long(3), zeroFixed = it.long(4) == 1L,
                noCsvLocation = false, foundElsewhere = false, csvLocations = emptyList(),
                movedIn = it.long(6)!!, pendingIn = it.long(7)!!,
                allocatedOut = 0,
            )
        }
        // Tuščiam lokacijos raktui kitų eilučių nėra.
        val liveLocation = locationKey.isNotEmpty()
        // These are positions planned with no location but counted at this one. Their rows are
        // marked noCsvLocation = true and never carry move totals.
        val unplanned = if (liveLocation) sql.query(
            """SELECT p.position_id, p.item_no, p.expected, c.qty, c.zero_fixed,
                      (SELECT l.barcode FROM inv_lines l WHERE l.job_id = p.job_id AND l.position_id = p.position_id ORDER BY l.row_no LIMIT 1)
               FROM inv_counts c JOIN inv_positions p ON p.position_id = c.position_id AND p.job_id = c.job_id
               WHERE c.job_id = ? AND c.actual_location_key = ? AND p.location_key = ''
               ORDER BY p.first_row""",
            jobId, locationKey,
        ) {
            LocationRow(
                positionId = it.long(0)!!, itemNo = it.str(1)!!, barcode = it.str(5) ?: "",
                expected = it.long(2), counted = it.long(3), zeroFixed = it.long(4) == 1L,
                noCsvLocation = true, foundElsewhere = false, csvLocations = emptyList(),
                movedIn = 0, pendingIn = 0,
                allocatedOut = 0,
            )
        } else emptyList()
        // These are items counted here without a position but planned at other locations.
        // allocatedOut adds confirmed and pending moves out of here, so the count shows how much of
        // it is already being moved away. csvLocations lists where the item is planned.
        val foundHere = if (liveLocation) foundElsewhereRows(jobId).filter { it.locationKey == locationKey }.map { f ->
            LocationRow(
                positionId = null, itemNo = f.itemNo, barcode = itemBarcode(jobId, f.itemNo),
                expected = null, counted = f.found, zeroFixed = false, noCsvLocation = false,
                foundElsewhere = true, csvLocations = locatedPositions(jobId, f.itemNo).map { it.second },
                movedIn = 0, pendingIn = 0,
                allocatedOut = f.confirmedOut + f.pendingOut,
            )
        } else emptyList()
        // Papildomos eilutės, priskirtos šiai lokacijai.
        val addedHere = if (liveLocation) extras(jobId).filter { it.locationKey == locationKey }.map { e ->
            LocationRow(
                positionId = null, itemNo = e.itemNo, barcode = e.barcodes.firstOrNull() ?: "",
                expected = null, counted = e.qty, zeroFixed = false, noCsvLocation = false,
                foundElsewhere = false, csvLocations = emptyList(), movedIn = 0, pendingIn = 0,
                allocatedOut = 0, extra = true,
            )
        } else emptyList()
        // Groups come out in this order: planned, counted here without a planned location, found
        // elsewhere, extras.
        return plan + unplanned + foundHere + addedHere
    }

    /** Vieno projekto progresas. */
    fun progress(jobId: String): Progress = Progress(
        positions = one("SELECT COUNT(*) FROM inv_positions WHERE job_id = ?", jobId)!!.toInt(),
        countedPositions = one("SELECT COUNT(DISTINCT position_id) FROM inv_counts WHERE job_id = ? AND position_id IS NOT NULL", jobId)!!.toInt(),
        csvLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1", jobId)!!.toInt(),
        completedLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1 AND state = 'UZBAIGTA'", jobId)!!.toInt(),
        inProgressLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1 AND state = 'SKAICIUOJAMA'", jobId)!!.toInt(),
        noLocationPositions = one("SELECT COUNT(*) FROM inv_positions WHERE job_id = ? AND location_key = ''", jobId)!!.toInt(),
        noLocationUnscanned = one(
            "SELECT COUNT(*) FROM inv_positions p WHERE p.job_id = ? AND p.location_key = ''\n                AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)",
            jobId,
        )!!.toInt(),
    )

    // Only a count tied to this position at exactly this actual location key; null when there is
    // none.
    fun countedQty(jobId: String, positionId: Long, actualLocationKey: String): Long? = one(
        "SELECT qty FROM inv_counts WHERE job_id = ? AND position_id = ? AND actual_location_key = ?",
        jobId, positionId, actualLocationKey,
    )

    // Null both when the position is missing and when it has no expected quantity.
    fun positionExpected(jobId: String, positionId: Long): Long? = one("SELECT expected FROM inv_positions WHERE job_id = ? AND position_id = ?", jobId, positionId)

    /** Ar projektas turi lokacijų iš CSV? */
    fun hasCsvLocations(jobId: String): Boolean =
        (one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1", jobId) ?: 0L) > 0L

    /** Ar lokacija įtraukta į CSV aibę? */
    fun isCsvLocation(jobId: String, locationKey: String): Boolean =
        (one("SELECT in_csv FROM inv_locations WHERE job_id = ? AND location_key = ?", jobId, locationKey) ?: 0L) == 1L

    // ---- Veiksmų žurnalas --------------------------------------------------------

    /** Paskutinis veiksmo žurnalo įrašas. */
    fun lastAction(jobId: String): LastAction? = sql.query(
        """SELECT a.item_key, a.location_key, a.qty_delta, a.kind, IFNULL(c.item_no, a.item_key)
           FROM inv_actions a LEFT JOIN inv_counts c ON c.count_id = a.count_id
           WHERE a.job_id = ? ORDER BY a.action_id DESC LIMIT 1""",
        jobId,
    ) {
        // The LEFT JOIN falls back to the item key when the action's count row no longer exists;
        // delta is signed.
        LastAction(
            itemNo = it.str(4)!!, locationKey = it.str(1)!!,
            delta = it.long(2)!!, kind = it.str(3)!!,
        )
    }.firstOrNull()

    /**
     * (itemKey, locationKey) -> Σ qty_delta: kiek suskaičiuota skenuojant šį barkodą.
     */
    fun countedViaBarcode(jobId: String, barcode: String): Map<Pair<String, String>, Long> = sql.query(
        "SELECT item_key, location_key, SUM(qty_delta) FROM inv_actions WHERE job_id = ? AND barcode = ? AND kind = 'COUNT' GROUP BY item_key, location_key",
        jobId, barcode.trim(),
    ) { (it.str(0)!! to it.str(1)!!) to it.long(2)!! }.toMap()

    // Mirrors one row of inv_barcode_decisions; the table CHECK limits kind to ITEM or CSV_CHOICE.
    data class BarcodeDecision(
        val barcode: String,
        val kind: String,
        val itemKey: String,
        val itemNo: String
    )

    // qty is the barcode's net units in one count row as computed by barcodeGroups. firstActionId
    // is 0 when only corrections brought units there.
    data class BarcodeGroup(
        val countId: Long,
        val itemKey: String,
        val itemNo: String,
        val location: String,
        val locationKey: String,
        val positionId: Long?,
        val qty: Long,
        val firstActionId: Long
    )

    // Built by corrections(jobId), where blank item numbers and location fall back to their keys.
    // fromBefore through toAfter are filled only by resolveByRecount, and resolution stays empty
    // while the correction is open.
    data class CorrectionRow(
        val correctionId: Long,
        val barcode: String,
        val fromItemKey: String,
        val fromItemNo: String,
        val toItemKey: String,
        val toItemNo: String,
        val location: String,
        val locationKey: String,
        val qty: Long,
        val open: Boolean,
        val resolution: String,
        val reason: String,
        val fromCountId: Long?,
        val createdAt: Long = 0L,
        val resolvedAt: Long? = null,
        val fromBefore: Long? = null,
        val fromAfter: Long? = null,
        val toBefore: Long? = null,
        val toAfter: Long? = null
    )

    // positionId null marks a found-elsewhere or extra row.
    private data class CountById(
        val countId: Long,
        val itemKey: String,
        val locationKey: String,
        val positionId: Long?,
        val qty: Long
    )

    // zeroFixed stays the raw 0/1 Long because it is written back into before_zero.
    private data class CountRow(val countId: Long, val qty: Long, val zeroFixed: Long)

    // kind is COUNT or CORRECT, and delta is negative for corrections that lowered a quantity.
    data class LastAction(
        val itemNo: String,
        val locationKey: String,
        val delta: Long,
        val kind: String
    )

    // One found-elsewhere count row. confirmedOut and pendingOut sum the moves out of its
    // location.
    data class FoundRow(
        val itemKey: String,
        val itemNo: String,
        val location: String,
        val locationKey: String,
        val found: Long,
        val confirmedOut: Long,
        val pendingOut: Long
    ) {
        // Example: found 10, confirmed out 4 and pending out 3 leave 3.
        val unallocated: Long get() = found - confirmedOut - pendingOut
    }

    // barcodes are the distinct non-empty barcodes scanned into this count, sorted.
    data class ExtraRow(
        val itemNo: String,
        val itemKey: String,
        val location: String,
        val locationKey: String,
        val qty: Long,
        val barcodes: List<String>
    )

    // One row of locationRows. The flags tell the group: noCsvLocation, foundElsewhere or extra,
    // none of them for a planned position. counted null means not yet counted.
    data class LocationRow(
        val positionId: Long?,
        val itemNo: String,
        val barcode: String,
        val expected: Long?,
        val counted: Long?,
        val zeroFixed: Boolean,
        val noCsvLocation: Boolean,
        val foundElsewhere: Boolean = false,
        val csvLocations: List<String> = emptyList(),
        val movedIn: Long = 0,
        val pendingIn: Long = 0,
        val allocatedOut: Long = 0,
        val extra: Boolean = false
    )

    // correctionIds are the open corrections applyBarcodeResolution created, and mapChanged tells
    // whether barcode_map was written.
    data class MappingResult(
        val correctionIds: List<Long>,
        val mapChanged: Boolean
    )

    // pendingIn is what waits to move into the position. unallocated and unallocatedAt describe
    // found units of the item, at any location, not yet assigned.
    data class MoveBlock(
        val itemNo: String,
        val location: String,
        val pendingIn: Long,
        val unallocated: Long,
        val unallocatedAt: List<String>
    )

    // Result of confirmMove; only Confirmed means inv_moves changed.
    sealed class MoveConfirm {
        /**
         * before and after are placedAt values around the confirmation, with after = before + qty.
         */
        data class Confirmed(
            val location: String,
            val before: Long,
            val after: Long,
            val qty: Long
        ) : MoveConfirm()

        data class AlreadyConfirmed(val location: String) : MoveConfirm()
        /**
         * expected is the destination's display location, and scanned is the trimmed scan text.
         */
        data class WrongDestination(val expected: String, val scanned: String) : MoveConfirm()

        /**
         * state is the destination's state at that moment, NEPATIKRINTA when it has no location
         * row.
         */
        data class DestinationNotCounted(val location: String, val state: InvLocationState) : MoveConfirm()

        /**
         * from is the display name of the found location.
         */
        data class Ambiguous(val location: String, val from: String) : MoveConfirm()
    }

    // fromLocation is a display name, falling back to the key; toLocation and toKey come from the
    // destination position.
    data class MoveRow(
        val moveId: Long,
        val itemKey: String,
        val itemNo: String,
        val fromLocation: String,
        val fromKey: String,
        val positionId: Long,
        val toLocation: String,
        val toKey: String,
        val qty: Long,
        val confirmed: Boolean
    )

    // ambiguous is destinationCountedAfterFound for this batch's source, evaluated when
    // reconcileState was built.
    data class PendingBatch(
        val moveId: Long,
        val fromLocation: String,
        val fromKey: String,
        val qty: Long,
        val ambiguous: Boolean
    )

    // Internal view of a position; locationKey is empty for a position without a planned location.
    private data class PositionRow(
        val itemKey: String,
        val locationKey: String,
        val location: String,
        val expected: Long?
    )

    // Figures from progress; the location counts cover only in_csv = 1 locations.
    data class Progress(
        val positions: Int,
        val countedPositions: Int,
        val csvLocations: Int,
        val completedLocations: Int,
        val inProgressLocations: Int,
        val noLocationPositions: Int,
        val noLocationUnscanned: Int
    )

    // fromLocations and moveIds are the ';'- and ','-joined texts stored by
    // reconcileMoveInTransaction.
    data class ReconcileRecord(
        val reconcileId: Long,
        val positionId: Long,
        val destination: String,
        val fromLocations: String,
        val moveIds: String,
        val countedBefore: Long,
        val countedAfter: Long,
        val confirmedBefore: Long,
        val confirmedNew: Long,
        val total: Long,
        val employeeId: String?,
        val createdAt: Long
    )



    // confirmedNew is the entered quantity, selected pending plus found parts. total equals
    // countedAfter + confirmedBefore + confirmedNew.
    data class ReconcileResult(val reconcileId: Long, val countedBefore: Long, val countedAfter: Long,
                               val confirmedBefore: Long, val confirmedNew: Long, val total: Long)

    /** Everything a reconcile screen needs for one position at one location, in one snapshot.
     *  currentTotal = counted + confirmedIn. */
    data class ReconcileState(val positionId: Long, val itemNo: String, val itemKey: String, val location: String, val locationKey: String,
                              val locationState: InvLocationState,
                              val expected: Long?, val counted: Long, val confirmedIn: Long, val otherHere: Long,
                              val pending: List<PendingBatch>,
                              val unallocated: List<Pair<String, Long>>,
                              val fingerprint: String,
                              val pendingElsewhere: List<Pair<String, Long>> = emptyList()) {
        // Example: counted 3 and confirmedIn 9 give 12.
        val currentTotal: Long get() = counted + confirmedIn
    }

    /** Snapshot for the recount flow.
     *  total = counted + movedIn. */
    data class RecountState(val positionId: Long, val itemNo: String, val location: String, val locationKey: String,
                            val expected: Long?, val counted: Long, val movedIn: Long, val otherHere: Long) {
        val total: Long get() = counted + movedIn
    }
}

// Fixed Lithuanian error and confirmation texts used by the inventory flows.

const val INV_CORRECTION_UNTRACEABLE = "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
const val INV_CORRECTION_MOVED = "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
const val INV_RECOUNT_REQUIRED = "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
const val INV_RECOUNT_OTHER_PARTS = "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
const val INV_CORRECTION_RECOUNT_FOUND_MOVED = "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
const val INV_CORRECTION_RECOUNT_MOVED = "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
const val INV_CORRECTION_CHOOSE_POSITION = "Pasirinkite teisingos prekės poziciją šioje vietoje"
const val INV_CORRECTION_MIXED = "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
const val INV_CORRECTION_DONE = "Korekcija jau išspręsta"
const val INV_RECONCILE_STALE = "Duomenys pasikeitė – pradėkite suderinimą iš naujo"
const val INV_RECONCILE_UNALLOCATED_LEFT = "Liktų nepaskirstyto šios prekės kiekio – pirmiausia jį paskirstykite"
const val INV_RECOUNT_STALE = "Kiekiai pasikeitė – atidarykite perskaičiavimą iš naujo"
const val INV_MOVE_BLOCKED = "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
const val INV_CORRECTION_ALLOCATED = "Dalis kiekio paskirta perkėlimui – pirmiausia atšaukite paskyrimą"
const val INV_RECONCILE_PENDING_ELSEWHERE = "Šios prekės laukia perkėlimų į kitas vietas – pirmiausia juos fiziškai perkelkite ir patvirtinkite arba atšaukite paskyrimą (kitoms vietoms skirti vienetai negali būti įskaičiuoti į šios vietos bendrą kiekį)"
const val INV_RECONCILE_DESTINATION_NOT_DONE = "Paskirties vieta turi būti suskaičiuota ir užbaigta"
const val INV_RECONCILE_OTHER_PENDING = "Į šią vietą laukia ir kitų šios prekės partijų – pažymėkite visas fiziškai perkeltas partijas; nepažymėtos kelia dvigubo skaičiavimo riziką"
const val INV_RECONCILE_NOT_AMBIGUOUS = "Perkėlimas nėra dviprasmiškas – patvirtinkite jį įprastai"
const val INV_RECONCILED_NO_UNDO = "Šis kiekis suderintas su perkėlimu – ankstesnio veiksmo atšaukti negalima"
const val INV_CORRECTED_NO_UNDO = "Šis kiekis pakoreguotas barkodo korekcija – ankstesnio veiksmo atšaukti negalima"
const val INV_FINISH_ACTIVE_LOCATION = "Aktyvi vieta dar neužbaigta – užbaigimą reikia patvirtinti"
const val INV_JOB_FINISHING = "Inventorizacija užbaigiama – pakeitimai nebegalimi. Užbaikite arba grįžkite į darbą."
const val INV_MAPPING_STALE = "Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo"
const val INV_EXTRA_ITEM_REQUIRED = "Prekės numeris privalomas"
const val INV_EXTRA_IN_CSV = "Prekė yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA"
const val INV_EXTRA_LOCATION_REQUIRED = "Faktinė vieta privaloma – pirmiausia pasirinkite vietą"

/**
 * Built wherever open corrections reserve more than a new quantity allows; the held amount is
 * formatted by rackviaFormatQuantity.
 */
fun rackviaInvCorrectionHoldsText(qty: Long): String =
    "Šio kiekio dalis (${rackviaFormatQuantity(qty)}) laukia korekcijos – pirmiausia ją išspręskite"

/**
 * source names where the conflicting owner came from; addExtra passes CSV, BarcodeMap or
 * Sprendimas.
 */
fun rackviaInvExtraBarcodeConflictText(barcode: String, source: String, itemNo: String): String =
    "BARKODO SUSIEJIMO KONFLIKTAS: barkodas $barcode ($source) priklauso prekei $itemNo. " +
        "Išsaugokite be barkodo arba sutvarkykite susiejimą."

/**
 * Takes the entered total and the confirmed total the reconcile would reach, both formatted by
 * rackviaFormatQuantity.
 */
fun rackviaInvReconcileTooLowText(total: Long, confirmedAfter: Long): String =
    "SUDERINIMAS NEGALIMAS: bendras kiekis (${rackviaFormatQuantity(total)}) mažesnis už " +
        "patvirtintus perkėlimus po suderinimo (${rackviaFormatQuantity(confirmedAfter)}). Niekas nepakeista."

/**
 * destination is the position's location text, and from is the found location name from
 * foundLocationName.
 */
fun rackviaInvAmbiguousMoveText(destination: String, from: String): String =
    "DVIPRASMIŠKAS PERKĖLIMAS: vietoje $destination prekė suskaičiuota po to, kai buvo " +
        "rasta $from – perkeliami vienetai jau gali būti įskaičiuoti. Reikalingas " +
        "rankinis patikrinimas; niekas nepakeista."
