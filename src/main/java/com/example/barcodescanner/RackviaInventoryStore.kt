package com.example.barcodescanner

/**
 * Timestamps come from the injected clock, in milliseconds by default. A fixed clock makes
 * started, finished and finish-begun times predictable.
 */
class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        /**
         * Must match the literals in the inv_jobs state CHECK. Any other value makes the write
         * fail.
         */
        const val JOB_ACTIVE = "ACTIVE"
        const val JOB_COMPLETED = "COMPLETED"
        /**
         * Stored as data and checked by the work_state CHECK and DEFAULT, so these strings must
         * stay exactly as spelled there.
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

    // Must run before any query. activeJob and jobInfo read finish_stage and other columns that
    // exist only once ensureColumn has added them.
    fun ensureSchema() {
        // CREATE ... IF NOT EXISTS never alters a table that already exists, so columns added
        // later go through ensureColumn. Running everything in one transaction means a failed step
        // leaves the schema as it was.
        sql.tx { for (statement in SCHEMA) sql.exec(statement)
            // Stulpeliai, kurių gali trūkti anksčiau sukurtose lentelėse.
            ensureColumn("inv_jobs", "source_kind", "TEXT NOT NULL DEFAULT 'CSV'")
            // inv_skipped_rows now declares kind itself. This call only matters for tables created
            // before that column existed.
            ensureColumn("inv_skipped_rows", "kind", "TEXT NOT NULL DEFAULT 'INVALID'")
            ensureColumn("inv_actions", "move_id", "INTEGER")
            ensureColumn("inv_actions", "move_qty", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn("inv_actions", "move_created", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn("inv_actions", "moved_in", "INTEGER")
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
            // The finish columns are not in the CREATE TABLE text, so even a brand-new database
            // gets them only from these calls.
            ensureColumn("inv_jobs", "finish_stage", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "finish_started_at", "INTEGER")
            ensureColumn("inv_jobs", "finished_by", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_name", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_uri", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "export_sha256", "TEXT NOT NULL DEFAULT ''")
            ensureColumn("inv_jobs", "finish_error", "TEXT NOT NULL DEFAULT ''")
    }
    }
    // Table and column are pasted into the SQL text rather than bound. Only fixed names are passed
    // here.
    private fun ensureColumn(table: String, column: String, definition: String) {
        val exists = sql.query("PRAGMA table_info($table)") { it.str(1)!! }.contains(column)
        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so every NOT
        // NULL definition here carries a DEFAULT.
        if (!exists) sql.exec("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    // Returns the first column of the first row, or null when there are no rows or that value is
    // NULL.
    private fun one(sqlText: String, vararg args: Any?): Long? =
        sql.query(sqlText, *args) { it.long(0) }.firstOrNull()

    // last_insert_rowid is per connection, so call this straight after the INSERT on the same
    // connection.
    private fun lastId(): Long = one("SELECT last_insert_rowid()")!!

    // ── Job lifecycle ────────────────────────────────────────────────────

    fun activeJob(): InvJob? =
        sql.query(
            """SELECT job_id, state, source_file, source_sha256, started_at, fractional, general_count_finished,
                  active_location, route_label, imported_rows, finish_stage FROM inv_jobs WHERE state = 'ACTIVE'""",
        ) {
            // At most one row can match because the partial unique index inv_jobs_one_active
            // allows one ACTIVE job. The 0/1 columns, held to those values by their CHECKs, become
            // booleans.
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
        // Values are passed by position and must follow the SELECT order and the InvJobInfo
        // parameter order. finished_at stays nullable because it is NULL until completion.
        InvJobInfo(
            it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!, it.long(4)!!, it.long(5),
            it.str(6).orEmpty(), it.str(7).orEmpty(), it.str(8).orEmpty(), it.str(9).orEmpty(),
            it.str(10).orEmpty(), it.str(11).orEmpty(), it.long(12) == 1L, it.long(13) == 1L,
            it.str(14).orEmpty(), it.long(15)!!.toInt(), it.long(16)!!.toInt(),
        )
    }.firstOrNull()

    private fun requireActive(jobId: String): InvJob {
        val job = activeJob()
        // Fails both when no job is active and when another job is the active one.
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
        // Completing the active location and marking the job as finishing share one transaction. A
        // throw in either step leaves both unchanged.
        val result = sql.tx {
            var job = activeJob()
            if (job == null || job.jobId != jobId) throw InvStoreException("Aktyvus inventorizacijos darbas nerastas")
            // A repeated call on a job that is already finishing writes nothing and returns the
            // current job. The original finish_started_at and finished_by are kept.
            if (!job.finishing) {
                // An empty active location gives an empty key, so the location check is skipped.
                val key = rackviaInvLocationKey(job.activeLocation)
                if (key.isNotEmpty() && locationState(jobId, key) == InvLocationState.SKAICIUOJAMA) {
                    // Without confirmation the call throws before anything is written.
                    if (!completeActiveLocation) throw InvStoreException(
                        "Aktyvi vieta dar neužbaigta – užbaigimą reikia patvirtinti",
                    )
                    // The location is closed before finish_stage is set. Once the stage is set,
                    // requireActive rejects further changes.
                    completeLocationIn(jobId, key)
                }
                // A null employee is stored as an empty string. Any error from an earlier attempt
                // is cleared.
                sql.exec(
                    "UPDATE inv_jobs SET finish_stage = 'FINISHING', finish_started_at = ?, finished_by = ?, finish_error = '' WHERE job_id = ? AND state = 'ACTIVE'",
                    clock(), employee.orEmpty(), jobId,
                )
            }
            // Reread so the returned job reflects the new finish stage. The !! holds because the
            // job was active earlier in this same transaction.
            job = activeJob()!!
            job
        }
        return result
    }

    /** Įrašo paskutinę užbaigimo klaidą aktyviam darbui. */
    fun recordFinishError(jobId: String, error: String): Unit = sql.tx {
        // Only an active job is updated. For a completed or unknown job this silently changes
        // nothing.
        sql.exec("UPDATE inv_jobs SET finish_error = ? WHERE job_id = ? AND state = 'ACTIVE'", error, jobId)
    }

    /**
     * Atšaukia užbaigimą: išvalo užbaigimo etapą ir klaidą, darbas lieka aktyvus.
     */
    fun cancelFinish(jobId: String): Unit = sql.tx {
        // Clearing finish_stage lets requireActive accept changes again. finish_started_at and
        // finished_by are left as they were.
        sql.exec("UPDATE inv_jobs SET finish_stage = '', finish_error = '' WHERE job_id = ? AND state = 'ACTIVE'", jobId)
    }

    /**
     * Pažymi užbaigiamą darbą kaip COMPLETED ir išsaugo eksporto duomenis.
     * Jei darbas jau užbaigtas, nieko nekeičia.
     */
    fun completeFinish(jobId: String, exportName: String, exportUri: String, exportSha256: String): Unit = sql.tx {
        val info = jobInfo(jobId) ?: throw InvStoreException("Darbas nerastas")
        // A repeat call after success returns without error and keeps the export data from the
        // first call.
        if (info.state == "COMPLETED") return@tx
        // Only a job that beginFinish has moved into finishing can be completed.
        if (info.finishStage.isEmpty()) throw InvStoreException("Darbas neužbaigiamas")
        // active_location is cleared and finish_stage becomes DONE. The state = 'ACTIVE' guard
        // keeps a completed row from being rewritten.
        sql.exec(
            """UPDATE inv_jobs SET state = 'COMPLETED', finished_at = ?, finish_stage = 'DONE', finish_error = '', export_name = ?, export_uri = ?,
                   export_sha256 = ?, active_location = '' WHERE job_id = ? AND state = 'ACTIVE'""",
            clock(), exportName, exportUri, exportSha256, jobId,
        )
    }

}
