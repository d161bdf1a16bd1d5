/*
 * Keeps one work session in a single SQLite file through SQLiteOpenHelper: a products table, a
 * barcode_map table from barkodas to prekesNr, an undo_actions log and a single-row session_meta
 * record. Schema setup is idempotent and runs again from onCreate, onUpgrade and onOpen, so older
 * files gain missing tables and columns when opened. A new product set is loaded by calling
 * beginStagedImport, then appendStagedProducts, then commitStagedImport, which swaps the whole set
 * in one transaction. Count and putaway writes first check that the row still holds the values
 * they read, then log undo rows, optionally grouped by a shared batch_key; the restore methods
 * replay these rows in reverse. While sessionWriteLocked is set, every method that calls
 * requireSessionWritable throws.
 */
package com.example.barcodescanner

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.barcodescanner.license.LicenseSchema
import java.util.Locale

/**
 * The helper opens the file on the first readableDatabase or writableDatabase access, and both
 * getters are used below. A read-only open skips the schema work in onOpen.
 */
class LocalDatabase(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        private const val DATABASE_NAME = "barcode_work.db"

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. The
         * steps there are keyed on oldVersion below 3, 4, 5 and 7, so a file at version 6 runs
         * only the quantity rescale, through its branch that divides by 10.
         */
        private const val DATABASE_VERSION = 7
    }

    @Volatile
    var sessionWriteLocked: Boolean = false

    /**
     * Runs once, for a file that has no schema version yet. These table definitions lack
     * padeta_auto, previousBarcodeMap, extraUndo, oldPadetaAuto and newPadetaAuto;
     * ensureUndoBatchSchema adds them afterwards, so a fresh file ends with the same columns as a
     * migrated one. Quantities written into a fresh file are never rescaled, because
     * migrateQuantitiesToHundredths runs only from onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS products (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barkodas TEXT NOT NULL,
                prekesNr TEXT NOT NULL,
                gauta INTEGER NOT NULL DEFAULT 0,
                vieta TEXT NOT NULL DEFAULT '',
                suskaiciuota INTEGER NOT NULL DEFAULT 0,
                padeta INTEGER NOT NULL DEFAULT 0,
                pavadinimas TEXT NOT NULL DEFAULT '',
                kaina TEXT NOT NULL DEFAULT '',
                likutisSandelyje TEXT NOT NULL DEFAULT '',
                darboRezimas TEXT NOT NULL DEFAULT 'SUTIKRINIMAS',
                kainosKlaida INTEGER NOT NULL DEFAULT 0,
                grazinimasPraleista INTEGER NOT NULL DEFAULT 0,
                pradineVieta TEXT NOT NULL DEFAULT '',
                locationSortKey TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )

        // These three single-column indexes serve the equality lookups on barkodas and prekesNr in
        // the find methods, and filters on vieta.
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_barkodas
            ON products (barkodas)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_prekesNr
            ON products (prekesNr)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_vieta
            ON products (vieta)
            """.trimIndent()
        )

        // barkodas is the primary key, so each barcode maps to at most one prekesNr. Writes that
        // use CONFLICT_REPLACE overwrite that row, while insertOrThrow in
        // saveBarcodeMapsInTransaction fails on a barcode that is already stored.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS barcode_map (
                barkodas TEXT PRIMARY KEY,
                prekesNr TEXT NOT NULL,
                createdAt INTEGER NOT NULL
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_barcode_map_prekesNr
            ON barcode_map (prekesNr)
            """.trimIndent()
        )

        // Each row describes one product change. The old* columns hold the values a restore writes
        // back. The new* columns are compared with the product's current values, so a restore
        // fails if the product changed since. Rows that share a non-empty batch_key are restored
        // together.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS undo_actions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                productId INTEGER NOT NULL,
                oldSuskaiciuota INTEGER NOT NULL,
                newSuskaiciuota INTEGER NOT NULL,
                oldPadeta INTEGER NOT NULL,
                newPadeta INTEGER NOT NULL,
                oldVieta TEXT NOT NULL DEFAULT '',
                newVieta TEXT NOT NULL DEFAULT '',
                createdBarcodeMap TEXT NOT NULL DEFAULT '',
                actionText TEXT NOT NULL DEFAULT '',
                createdAt INTEGER NOT NULL,
                batch_key TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )

        // These calls come after the base tables exist, because createPerformanceIndexes indexes
        // undo_actions and ensureUndoBatchSchema alters both products and undo_actions.
        createPerformanceIndexes(db)
        ensureSessionMetaSchema(db)
        ensureUndoBatchSchema(db)
        rackviaEnsureV105Schema(db)
        LicenseSchema.ensureSchema(db)
        RackviaExtraFoundStore.ensureSchema(db)
        RackviaAutoZoneStore.ensureSchema(db)
        RackviaRouteStore.ensureSchema(db)
        rackviaEnsureInventorySchema(db)
    }

    /**
     * Runs on every open, after onCreate or onUpgrade. The ensure calls are repeated here so that
     * a file whose version already matches still gains the tables and columns they add. The
     * read-only guard avoids DDL on a connection that cannot write. One transaction covers all the
     * calls, so a failure in any of them undoes the others. ensureSessionMetaSchema and
     * createPerformanceIndexes are not repeated here.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (db.isReadOnly) return

        db.beginTransaction()
        try {
            rackviaEnsureV105Schema(db)
            LicenseSchema.ensureSchema(db)
            ensureUndoBatchSchema(db)
            RackviaExtraFoundStore.ensureSchema(db)
            RackviaAutoZoneStore.ensureSchema(db)
            RackviaRouteStore.ensureSchema(db)
            rackviaEnsureInventorySchema(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }


    /**
     * Each step runs when the stored version is below its threshold, so an upgrade from 2 to 7
     * runs all four steps in order. If a step throws, the helper's upgrade transaction rolls back,
     * the stored version stays unchanged, and the upgrade is tried again on the next open.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // The column is added before the backfill, because fillMissingLocationSortKeys selects the
        // rows whose locationSortKey still holds the '' default.
        if (oldVersion < 3) {
            addLocationSortKeyColumnIfMissing(db)
            fillMissingLocationSortKeys(db)
        }

        if (oldVersion < 4) {
            createPerformanceIndexes(db)
        }

        // session_meta does not exist in a file older than version 5. This step creates it with
        // the current column set.
        if (oldVersion < 5) {
            ensureSessionMetaSchema(db)
        }

        if (oldVersion < 7) {
            migrateQuantitiesToHundredths(
                db = db,
                fromVersion = oldVersion
            )
        }
    }

    /**
     * Rescales gauta, suskaiciuota and padeta in products (and in the staging table, if it
     * exists), plus the four quantity columns of undo_actions, in place. From version 6 or later,
     * values are divided by 10, so 2500 becomes 250. From earlier versions, values are multiplied
     * by 100, so 3 becomes 300. multiplier is used only in the second case and divisor only in the
     * first.
     */
    private fun migrateQuantitiesToHundredths(
        db: SQLiteDatabase,
        fromVersion: Int
    ) {
        val fromThousandths = fromVersion >= 6
        val multiplier = if (fromThousandths) 10L else 100L
        val divisor = if (fromThousandths) 10L else 1L
        val productColumns = listOf("gauta", "suskaiciuota", "padeta")
        val barcodeColumns =
            listOf("oldSuskaiciuota", "newSuskaiciuota", "oldPadeta", "newPadeta")

        // The staging table exists only if beginStagedImport has run on this file, so it is
        // rescaled only when sqlite_master lists it.
        val stageExists = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='products_import_stage'",
            null
        ).use { it.moveToFirst() }

        val productTables = buildList {
            add("products")
            if (stageExists) {
                add("products_import_stage")
            }
        }

        // Tūkstantųjų dalių kiekiai dalijami iš 10 tik tada, kai tai nepraranda tikslumo.
        if (fromThousandths) {
            // Every table is checked before any UPDATE runs, so the migration either rescales all
            // rows or throws with nothing changed. For example, a padeta of 2505 gives 2505 % 10 =
            // 5 and stops the upgrade, while 2500 passes.
            for (table in productTables) {
                val unsafeRows = db.rawQuery(
                    """
                    SELECT COUNT(*) FROM $table
                    WHERE ${productColumns.joinToString(" OR ") { column -> "($column % 10) != 0" }}
                    """.trimIndent(),
                    null
                ).use { cursor ->
                    cursor.moveToFirst() && cursor.getLong(0) > 0L
                }
                if (unsafeRows) {
                    throw IllegalStateException(
                        "DB $table yra senų kiekių su 3 skaitmenimis po kablelio. " +
                            "Migracija sustabdyta, kad nebūtų apvalinimo."
                    )
                }
            }

            // undo_actions gets the same remainder check. It also runs before any UPDATE, so a
            // failure here leaves the product tables unchanged.
            val unsafeUndo = db.rawQuery(
                """
                SELECT COUNT(*)
                FROM undo_actions
                WHERE ${barcodeColumns.joinToString(" OR ") { column -> "($column % 10) != 0" }}
                """.trimIndent(),
                null
            ).use { cursor ->
                cursor.moveToFirst() && cursor.getLong(0) > 0L
            }
            if (unsafeUndo) {
                throw IllegalStateException(
                    "DB Undo turi kiekių, kurių negalima tiksliai pakeisti į 0,01."
                )
            }
        }

        // The SET clause is built per column, for example "gauta = gauta * 100" or "gauta = gauta
        // / 10". The integer division is exact, because the checks above already rejected any
        // value with a remainder.
        for (table in productTables) {
            db.execSQL(
                "UPDATE $table SET " +
                    productColumns.joinToString(", ") { column ->
                        "$column = $column ${if (divisor == 1L) "* $multiplier" else "/ $divisor"}"
                    }
            )
        }

        db.execSQL(
            "UPDATE undo_actions SET " +
                barcodeColumns.joinToString(", ") { column ->
                    "$column = $column ${if (divisor == 1L) "* $multiplier" else "/ $divisor"}"
                }
        )

        // These run after the rescale, so a column they add, such as padeta_auto with its default
        // of 0, is never scaled.
        ensureSessionMetaSchema(db)
        ensureUndoBatchSchema(db)
    }

    private fun ensureUndoBatchSchema(db: SQLiteDatabase) {
        val columns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(undo_actions)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) columns += cursor.getString(nameIndex)
        }
        if (!columns.contains("batch_key")) {
            db.execSQL(
                "ALTER TABLE undo_actions ADD COLUMN batch_key TEXT NOT NULL DEFAULT ''"
            )
        }
        if (!columns.contains("previousBarcodeMap")) {
            db.execSQL("ALTER TABLE undo_actions ADD COLUMN previousBarcodeMap TEXT")
        }
        if (!columns.contains("extraUndo")) {
            db.execSQL("ALTER TABLE undo_actions ADD COLUMN extraUndo TEXT")
        }
        if (!columns.contains("oldPadetaAuto")) {
            db.execSQL("ALTER TABLE undo_actions ADD COLUMN oldPadetaAuto INTEGER")
        }
        if (!columns.contains("newPadetaAuto")) {
            db.execSQL("ALTER TABLE undo_actions ADD COLUMN newPadetaAuto INTEGER")
        }

        val productColumns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(products)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) productColumns += cursor.getString(nameIndex)
        }
        if (productColumns.isNotEmpty() && !productColumns.contains("padeta_auto")) {
            db.execSQL(
                "ALTER TABLE products ADD COLUMN padeta_auto INTEGER NOT NULL DEFAULT 0"
            )
        }
    }

    /**
     * Used after restoring an undo row that has no oldPadetaAuto. padeta_auto keeps its value but
     * is capped at the restored padeta, with a negative padeta treated as 0. For example,
     * padeta_auto 5 with a restored padeta of 3 gives 3, and a padeta of -2 gives 0.
     */
    private fun clampAutoAfterLegacyRestore(db: SQLiteDatabase, productId: Long) {
        db.execSQL(
            "UPDATE products SET padeta_auto = MIN(padeta_auto, MAX(padeta, 0)) WHERE id = ?",
            arrayOf<Any>(productId)
        )
    }

    /**
     * Writes change.newCode for change.barcode, replacing any existing row for that barkodas and
     * refreshing createdAt; a null change does nothing. Callers run this inside their own
     * transaction, so the mapping and the undo row commit together.
     */
    private fun applyMapChangeIn(db: SQLiteDatabase, change: RackviaMapChange?) {
        if (change == null) return
        db.insertWithOnConflict(
            "barcode_map",
            null,
            ContentValues().apply {
                put("barkodas", change.barcode)
                put("prekesNr", change.newCode)
                put("createdAt", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Reverses a mapping change recorded in an undo row. A blank barcode means the row recorded no
     * mapping, and nothing happens. A non-blank previous code is written back; otherwise the
     * mapping row is deleted. For example, barcode X moved from P1 to P2 goes back to P1, while a
     * new mapping for X with no previous code is removed.
     */
    private fun restoreMapIn(
        db: SQLiteDatabase,
        barcode: String,
        previous: String?
    ) {
        if (barcode.isBlank()) return
        if (!previous.isNullOrBlank()) {
            db.insertWithOnConflict(
                "barcode_map",
                null,
                ContentValues().apply {
                    put("barkodas", barcode)
                    put("prekesNr", previous)
                    put("createdAt", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } else {
            db.delete("barcode_map", "barkodas = ?", arrayOf(barcode))
        }
    }

    /**
     * Fills the two undo columns that restoreMapIn later reads. createdBarcodeMap takes
     * change.barcode, else legacyCreated, else ''. previousBarcodeMap is written as an explicit
     * NULL when there is no previous code, so an UPDATE of an existing undo row clears an old
     * value instead of keeping it.
     */
    private fun putMapChange(
        values: ContentValues,
        change: RackviaMapChange?,
        legacyCreated: String?
    ) {
        values.put("createdBarcodeMap", change?.barcode ?: legacyCreated ?: "")
        if (change?.previousCode != null) {
            values.put("previousBarcodeMap", change.previousCode)
        } else {
            values.putNull("previousBarcodeMap")
        }
    }

    private fun addLocationSortKeyColumnIfMissing(db: SQLiteDatabase) {
        val exists = db.rawQuery(
            "PRAGMA table_info(products)",
            null
        ).use { cursor ->
            var found = false

            while (cursor.moveToNext()) {
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))

                if (name == "locationSortKey") {
                    found = true
                    break
                }
            }

            found
        }

        if (!exists) {
            db.execSQL(
                """
                ALTER TABLE products
                ADD COLUMN locationSortKey TEXT NOT NULL DEFAULT ''
                """.trimIndent()
            )
        }
    }

    /**
     * Backfills keys one row at a time from vieta while the cursor is open. A row keeps the '' key
     * if its vieta reduces to nothing, as with "" or "-".
     */
    private fun fillMissingLocationSortKeys(db: SQLiteDatabase) {
        db.rawQuery(
            """
            SELECT id, vieta
            FROM products
            WHERE locationSortKey = ''
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                val vieta = cursor.getString(cursor.getColumnIndexOrThrow("vieta"))
                val key = makeLocationSortKey(vieta)

                val values = ContentValues().apply {
                    put("locationSortKey", key)
                }

                db.update(
                    "products",
                    values,
                    "id = ?",
                    arrayOf(id.toString())
                )
            }
        }
    }

    /**
     * Builds a key whose plain string order follows the numeric order of the numbers inside vieta.
     * The text is lowercased, the listed Lithuanian letters are folded to ASCII, and '.', ' ',
     * '-', '_' and '/' are removed. Each run of digits is then left-padded with zeros to 10
     * characters. For example, "A-12" becomes "a0000000012" and "A 9" becomes "a0000000009", so A
     * 9 sorts before A-12. Digit runs longer than 10 are left as they are.
     */
    private fun makeLocationSortKey(location: String): String {
        val cleaned = location
            .lowercase(Locale.ROOT)
            .replace("ą", "a")
            .replace("č", "c")
            .replace("ę", "e")
            .replace("ė", "e")
            .replace("į", "i")
            .replace("š", "s")
            .replace("ų", "u")
            .replace("ū", "u")
            .replace("ž", "z")
            .replace(".", "")
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("/", "")

        // The alternating \d+ and \D+ matches cover the whole cleaned string, so joining the
        // mapped parts loses no characters.
        val regex = Regex("""\d+|\D+""")

        return regex.findAll(cleaned)
            .map { part ->
                val value = part.value

                if (value.all { it.isDigit() }) {
                    value.padStart(10, '0')
                } else {
                    value
                }
            }
            .joinToString(separator = "")
    }

    /**
     * Every statement uses IF NOT EXISTS, so this can run from both onCreate and the version-4
     * upgrade step. In a composite index, column order matters: SQLite can use
     * idx_products_location_sort for an ORDER BY on locationSortKey then prekesNr, but not for a
     * lookup on prekesNr alone.
     */
    private fun createPerformanceIndexes(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_counts
            ON products (suskaiciuota, gauta, padeta)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_return_queue
            ON products (grazinimasPraleista, vieta, prekesNr)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_price_error
            ON products (kainosKlaida)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_location_original
            ON products (pradineVieta, vieta)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_location_sort
            ON products (locationSortKey, prekesNr)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_products_merge_key
            ON products (barkodas, prekesNr, vieta, darboRezimas)
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_undo_actions_last
            ON undo_actions (id)
            """.trimIndent()
        )
    }

    /**
     * Empties products, undo_actions and extra_found in one transaction, and keeps session_meta
     * and barcode_map. sessionWriteLocked is not checked. RackviaExtraFoundStore.ensureSchema runs
     * just before the extra_found delete, inside the same transaction.
     */
    fun clearProducts() {
        writableDatabase.apply {
            beginTransaction()

            try {
                delete("products", null, null)
                delete("undo_actions", null, null)
                RackviaExtraFoundStore.ensureSchema(this)
                delete("extra_found", null, null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    private fun ensureSessionMetaSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS session_meta (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                state TEXT NOT NULL,
                session_id TEXT NOT NULL DEFAULT '',
                started_at INTEGER NOT NULL DEFAULT 0,
                source_file TEXT NOT NULL DEFAULT '',
                employee_name TEXT NOT NULL DEFAULT '',
                work_mode TEXT NOT NULL DEFAULT 'SUTIKRINIMAS',
                fractional_quantities INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        val columns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(session_meta)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) columns += cursor.getString(nameIndex)
        }
        val definitions = listOf(
            "session_id" to "TEXT NOT NULL DEFAULT ''",
            "started_at" to "INTEGER NOT NULL DEFAULT 0",
            "source_file" to "TEXT NOT NULL DEFAULT ''",
            "employee_name" to "TEXT NOT NULL DEFAULT ''",
            "work_mode" to "TEXT NOT NULL DEFAULT 'SUTIKRINIMAS'",
            "fractional_quantities" to "INTEGER NOT NULL DEFAULT 0"
        )
        definitions.forEach { (column, definition) ->
            if (!columns.contains(column)) {
                db.execSQL("ALTER TABLE session_meta ADD COLUMN $column $definition")
            }
        }
    }

    /**
     * Returns null until the single row has been written. Columns are read by position in SELECT
     * order, so the column list and the indexes below must change together. fractionalQuantities
     * is true only when the stored value is 1.
     */
    fun readSessionMetadata(): DbSessionMetadata? {
        readableDatabase.rawQuery(
            """
            SELECT state, session_id, started_at, source_file, employee_name, work_mode, fractional_quantities
            FROM session_meta WHERE id = 1
            """.trimIndent(),
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return DbSessionMetadata(
                state = cursor.getString(0),
                sessionId = cursor.getString(1),
                startedAt = cursor.getLong(2),
                sourceFile = cursor.getString(3),
                employeeName = cursor.getString(4),
                workMode = cursor.getString(5),
                fractionalQuantities = cursor.getInt(6) == 1
            )
        }
    }

    fun readSessionState(): String? = readSessionMetadata()?.state

    /**
     * Updates the state of the single row, or inserts the row with id 1 when the update touched
     * nothing. The insert relies on the column defaults for every other field, and both steps
     * share one transaction.
     */
    fun writeSessionState(state: String) {
        requireSessionWritable()
        writableDatabase.apply {
            beginTransaction()
            try {
                val values = ContentValues().apply { put("state", state) }
                if (update("session_meta", values, "id = 1", null) == 0) {
                    values.put("id", 1)
                    insertOrThrow("session_meta", null, values)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Accepts only the two mode strings that commitStagedImport also accepts. It changes only a
     * row whose state is 'ACTIVE'; if no such row exists, check throws and nothing is written.
     */
    fun writeSessionMode(mode: String) {
        requireSessionWritable()
        require(mode == "SUTIKRINIMAS" || mode == "DĖLIOJIMAS") { "Nepalaikomas darbo režimas" }
        val updated = writableDatabase.update(
            "session_meta",
            ContentValues().apply { put("work_mode", mode) },
            "id = 1 AND state = 'ACTIVE'",
            null
        )
        check(updated == 1) { "Aktyvi sesija nerasta: režimas neišsaugotas" }
    }

    /**
     * Importuojamos prekės pirmiausia įrašomos į laikiną lentelę; pagrindinė
     * [products] lentelė liečiama tik per [commitStagedImport].
     */
    fun beginStagedImport() {
        writableDatabase.apply {
            beginTransaction()
            try {
                // CREATE TABLE ... AS SELECT ... WHERE 0 copies the current column names of
                // products without any rows. SQLite does not copy constraints or defaults this
                // way, which is why commitStagedImport checks the staged quantities for NULL
                // itself. An existing stage table is kept as it is.
                execSQL(
                    "CREATE TABLE IF NOT EXISTS products_import_stage AS " +
                        "SELECT * FROM products WHERE 0"
                )
                // Clears rows left over from an earlier import that was never committed.
                delete("products_import_stage", null, null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Can be called several times to add rows in chunks. Each call is its own transaction, so a
     * failing call adds none of its own rows but leaves earlier chunks staged. An empty list
     * returns without accessing the database.
     */
    fun appendStagedProducts(products: List<DbProduct>) {
        if (products.isEmpty()) return
        writableDatabase.apply {
            beginTransaction()
            try {
                // padeta_auto is removed before the insert, so the insert also works on a stage
                // table that lacks that column. commitStagedImport does not copy it either, so
                // imported products start at the column default of 0.
                products.forEach { product ->
                    val inserted = insertOrThrow(
                        "products_import_stage",
                        null,
                        toContentValues(product, includeId = false)
                            .apply { remove("padeta_auto") }
                    )
                    // insertOrThrow already throws on failure; this check only adds a message for
                    // a negative row id.
                    check(inserted >= 0L) { "Nepavyko įrašyti importuojamos prekės" }
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Senųjų duomenų ištrynimas, importo perkėlimas ir naujos sesijos įrašas
     * vyksta vienoje transakcijoje.
     */
    fun commitStagedImport(
        sessionId: String,
        startedAt: Long,
        sourceFile: String,
        workMode: String,
        fractionalQuantities: Boolean,
        inTransaction: (SQLiteDatabase) -> Unit = {}
    ) {
        // The argument checks run before the transaction, so an invalid call leaves both the
        // staged rows and the current products untouched.
        require(sessionId.isNotBlank()) { "Nenurodytas sesijos ID" }
        require(startedAt > 0L) { "Neteisingas sesijos pradžios laikas" }
        require(sourceFile.isNotBlank()) { "Nenurodytas importo failas" }
        require(workMode == "SUTIKRINIMAS" || workMode == "DĖLIOJIMAS") {
            "Nepalaikomas darbo režimas"
        }
        writableDatabase.apply {
            beginTransaction()
            try {
                // Every require and check from here on throws inside the transaction, so
                // endTransaction rolls back and the previous products, undo log and session row
                // remain. rackviaInventoryActive is queried on this same connection, inside the
                // transaction.
                val importedRows = rawQuery(
                    "SELECT COUNT(*) FROM products_import_stage",
                    null
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
                require(importedRows > 0L) { "Tuščias prekių importas neleidžiamas" }
                check(!rackviaInventoryActive(this)) {
                    "Telefone yra neužbaigta INVENTORIZACIJA. Naują darbą galima pradėti tik ją užbaigus."
                }
                // A staged row with gauta 0, or with padeta -1, counts as invalid. gauta must be
                // positive, while suskaiciuota and padeta may be 0.
                rawQuery(
                    """
                    SELECT COUNT(*) FROM products_import_stage
                    WHERE gauta IS NULL OR suskaiciuota IS NULL OR padeta IS NULL
                        OR gauta <= 0 OR suskaiciuota < 0 OR padeta < 0
                    """.trimIndent(),
                    null
                ).use { cursor ->
                    val invalidRows = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                    require(invalidRows == 0L) {
                        "Importe rasta neleistinų kiekių: $invalidRows"
                    }
                }
                // The old products, the undo log and extra_found are deleted only after every
                // check has passed.
                delete("products", null, null)
                delete("undo_actions", null, null)
                RackviaExtraFoundStore.ensureSchema(this)
                delete("extra_found", null, null)
                // ORDER BY rowid keeps the staged order, so the AUTOINCREMENT ids in products
                // follow the import order. id and padeta_auto are not copied: products assigns new
                // ids, and padeta_auto takes its default.
                execSQL(
                    """
                    INSERT INTO products (
                        barkodas, prekesNr, gauta, vieta, suskaiciuota, padeta,
                        pavadinimas, kaina, likutisSandelyje, darboRezimas,
                        kainosKlaida, grazinimasPraleista, pradineVieta, locationSortKey
                    )
                    SELECT
                        barkodas, prekesNr, gauta, vieta, suskaiciuota, padeta,
                        pavadinimas, kaina, likutisSandelyje, darboRezimas,
                        kainosKlaida, grazinimasPraleista, pradineVieta, locationSortKey
                    FROM products_import_stage ORDER BY rowid ASC
                    """.trimIndent()
                )
                // The stage table is emptied, not dropped, so a later beginStagedImport reuses it.
                delete("products_import_stage", null, null)
                // CONFLICT_REPLACE overwrites any earlier session row with id 1, setting state to
                // ACTIVE and resetting employee_name to ''.
                val inserted = insertWithOnConflict(
                    "session_meta",
                    null,
                    ContentValues().apply {
                        put("id", 1)
                        put("state", "ACTIVE")
                        put("session_id", sessionId)
                        put("started_at", startedAt)
                        put("source_file", sourceFile)
                        put("employee_name", "")
                        put("work_mode", workMode)
                        put("fractional_quantities", if (fractionalQuantities) 1 else 0)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                check(inserted > 0L) { "Nepavyko užfiksuoti naujos sesijos" }
                // The callback runs last, after the new session row exists. If it throws, the
                // whole import rolls back with it.
                inTransaction(this)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * internal visibility lets code elsewhere in the module apply the same lock check before its
     * own writes.
     */
    internal fun requireSessionWritable() {
        check(!sessionWriteLocked) { "Darbas užrakintas: reikalingas saugus atkūrimas" }
    }

    /**
     * Expects the stage table to exist, which beginStagedImport ensures. There is no transaction
     * and no lock check.
     */
    fun discardStagedImport() {
        writableDatabase.execSQL("DELETE FROM products_import_stage")
    }

    /**
     * Delegates to replaceProducts, so all existing products and the whole undo log are deleted
     * before the list is written.
     */
    fun insertProducts(products: List<DbProduct>) {
        replaceProducts(products)
    }

    /**
     * Passes returnSavedProducts = true, so the caller receives copies carrying the ids assigned
     * on insert.
     */
    fun replaceProducts(products: List<DbProduct>): List<DbProduct> = replaceProducts(products, returnSavedProducts = true)

    /**
     * Writes every column of product to the row with its id, without an undo row and without
     * checking the current values. Ids of 0 or below are ignored. toContentValues clamps
     * padeta_auto and rebuilds a blank locationSortKey from vieta.
     */
    fun updateProduct(product: DbProduct) {
        requireSessionWritable()
        if (product.id <= 0) return

        val db = writableDatabase

        db.update(
            "products",
            toContentValues(product, includeId = false),
            "id = ?",
            arrayOf(product.id.toString())
        )
    }

    /**
     * For every product whose suskaiciuota exceeds padeta and whose vieta passes isAutoLocation,
     * sets padeta to suskaiciuota and adds the difference to padeta_auto, with one undo row per
     * product. For example, suskaiciuota 500, padeta 200 and padetaAuto 50 give padeta 500 and
     * padeta_auto 50 + 300 = 350, clamped to 0..500. Returns the updated copies, or an empty list
     * when nothing qualified.
     */
    fun applyAutoPutawayInTransaction(
        undoTextForCount: (Int) -> String,
        isAutoLocation: (String) -> Boolean,
        beforeCommit: (SQLiteDatabase) -> Unit = {}
    ): List<DbProduct> {
        requireSessionWritable()
        val db = writableDatabase
        val changed = mutableListOf<DbProduct>()
        db.beginTransaction()
        try {
            val queuedProducts = mutableListOf<DbProduct>()
            // The candidates are collected and this cursor is closed before the update loop starts
            // writing, all inside the same transaction.
            db.rawQuery(
                "SELECT * FROM products WHERE suskaiciuota > padeta ORDER BY id",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val product = cursorToProduct(cursor)
                    if (isAutoLocation(product.vieta)) queuedProducts += product
                }
            }
            if (queuedProducts.isNotEmpty()) {
                // All rows of one run share batchKey, actionText and createdAt, so
                // restoreUndoBatch undoes the whole run at once.
                val batchKey = java.util.UUID.randomUUID().toString()
                val actionText = undoTextForCount(queuedProducts.size)
                val createdAt = System.currentTimeMillis()
                queuedProducts.forEach { product ->
                    val oldAuto = product.padetaAuto.coerceIn(0L, product.padeta)
                    val newAuto =
                        (oldAuto + (product.suskaiciuota - product.padeta))
                            .coerceIn(0L, product.suskaiciuota)
                    val values = ContentValues().apply {
                        put("padeta", product.suskaiciuota)
                        put("padeta_auto", newAuto)
                    }
                    // The WHERE clause repeats the values just read. If suskaiciuota or padeta
                    // changed in the meantime, updated is 0 and check throws, which rolls back
                    // every product already changed in this run.
                    val updated = db.update(
                        "products", values, "id = ? AND suskaiciuota = ? AND padeta = ?",
                        arrayOf(
                            product.id.toString(), product.suskaiciuota.toString(),
                            product.padeta.toString()
                        )
                    )
                    check(updated == 1) {
                        "Prekė ${product.prekesNr} pasikeitė padėjimo metu – pakeitimai atšaukti"
                    }
                    // oldSuskaiciuota equals newSuskaiciuota because only padeta changes.
                    // restoreUndoBatch later matches the product on newSuskaiciuota.
                    db.insertOrThrow(
                        "undo_actions", null,
                        ContentValues().apply {
                            put("productId", product.id)
                            put("oldSuskaiciuota", product.suskaiciuota)
                            put("newSuskaiciuota", product.suskaiciuota)
                            put("oldPadeta", product.padeta)
                            put("newPadeta", product.suskaiciuota)
                            put("oldPadetaAuto", oldAuto)
                            put("newPadetaAuto", newAuto)
                            put("oldVieta", product.vieta)
                            put("newVieta", product.vieta)
                            put("createdBarcodeMap", "")
                            put("actionText", actionText)
                            put("createdAt", createdAt)
                            put("batch_key", batchKey)
                        }
                    )
                    changed += product.copy(
                        padeta = product.suskaiciuota, padetaAuto = newAuto
                    )
                }
            }
            // beforeCommit runs even when no product qualified. If it throws, the putaway changes
            // roll back.
            beforeCommit(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return changed
    }

    /**
     * Loads every row into memory in id order. forEachProduct reads the same order without
     * building a list.
     */
    fun getAllProducts(): List<DbProduct> {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            ORDER BY id ASC
            """.trimIndent(),
            null
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    fun countProducts(): Int {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT COUNT(*)
            FROM products
            """.trimIndent(),
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }
        }
    }

    /**
     * whereClause is inserted into the SQL text as given and takes no bound arguments, so it must
     * be a complete condition on products columns, as in getDiagnostics.
     */
    fun countProductsWhere(whereClause: String): Int {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT COUNT(*)
            FROM products
            WHERE $whereClause
            """.trimIndent(),
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }
        }
    }


    fun countDuplicateBarcodeGroups(): Int {
        return countDuplicateGroups("barkodas")
    }

    fun countDuplicateProductGroups(): Int {
        return countDuplicateGroups("prekesNr")
    }

    /**
     * Runs ten separate queries outside any transaction, so a write between them can make the
     * counts disagree. noLocationCount treats a vieta of '0' the same as an empty one.
     * changedLocationCount compares trimmed, lowercased values: pradineVieta " A1 " with vieta
     * "a1" is not counted, "A1" with "B2" is, and a blank or '0' pradineVieta is never counted.
     */
    fun getDiagnostics(): DbDiagnostics {
        return DbDiagnostics(
            totalProducts = countProducts(),
            missingCount = countProductsWhere("suskaiciuota < gauta"),
            extraCount = countProductsWhere("suskaiciuota > gauta"),
            putawayMissingCount = countProductsWhere("suskaiciuota > padeta"),
            putawayExtraCount = countProductsWhere("padeta > suskaiciuota"),
            noLocationCount = countProductsWhere("TRIM(vieta) = '' OR TRIM(vieta) = '0'"),
            changedLocationCount = countProductsWhere(
                "TRIM(pradineVieta) != '' AND TRIM(pradineVieta) != '0' AND LOWER(TRIM(pradineVieta)) != LOWER(TRIM(vieta))"
            ),
            priceMismatchCount = countProductsWhere("kainosKlaida = 1"),
            duplicateBarcodeGroups = countDuplicateBarcodeGroups(),
            duplicateProductGroups = countDuplicateProductGroups()
        )
    }

    /**
     * The when maps only the two known names to literals, so nothing except those literals reaches
     * the SQL, and any other name returns 0. Groups are counted, not rows: barkodas values X, X,
     * X, Y, Y, Z give 2. Blank values are excluded, but grouping uses the raw value, so "X" and "X
     * " form separate groups.
     */
    private fun countDuplicateGroups(columnName: String): Int {
        val safeColumn = when (columnName) {
            "barkodas" -> "barkodas"
            "prekesNr" -> "prekesNr"
            else -> return 0
        }

        readableDatabase.rawQuery(
            """
            SELECT COUNT(*)
            FROM (
                SELECT $safeColumn
                FROM products
                WHERE TRIM($safeColumn) != ''
                GROUP BY $safeColumn
                HAVING COUNT(*) > 1
            )
            """.trimIndent(),
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }
        }
    }


    /**
     * Deletes all products and undo rows, then inserts the list, in one transaction; an exception
     * before setTransactionSuccessful leaves the old rows in place. Ids in the input are ignored
     * and new ones assigned. sessionWriteLocked is not checked. With returnSavedProducts false, no
     * copies are built and an empty list is returned.
     */
    fun replaceProducts(
        products: List<DbProduct>,
        returnSavedProducts: Boolean
    ): List<DbProduct> {
        val db = writableDatabase
        val savedProducts = if (returnSavedProducts) {
            mutableListOf<DbProduct>()
        } else {
            null
        }

        db.beginTransaction()

        try {
            db.delete("products", null, null)
            db.delete("undo_actions", null, null)

            for (product in products) {
                val insertedId = db.insert(
                    "products",
                    null,
                    toContentValues(
                        product,
                        includeId = false
                    )
                )

                savedProducts?.add(
                    product.copy(id = insertedId)
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return savedProducts ?: emptyList()
    }

    /**
     * whereClause and orderBy are pasted into the SQL text. Values belong in args, which bind the
     * ? placeholders of whereClause in order.
     */
    fun getProductsWhere(
        whereClause: String,
        args: Array<String> = emptyArray(),
        orderBy: String = "id ASC"
    ): List<DbProduct> {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            WHERE $whereClause
            ORDER BY $orderBy
            """.trimIndent(),
            args
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    /**
     * Reads only id, barkodas, prekesNr and vieta, for rows whose suskaiciuota exceeds padeta, in
     * id order. NULL text values reach action as ''. action runs while the cursor is still open.
     */
    fun forEachPutawayCandidate(
        action: (Long, String, String, String) -> Unit
    ) {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT id, barkodas, prekesNr, vieta
            FROM products
            WHERE suskaiciuota > padeta
            ORDER BY id ASC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val barkodas = cursor.getString(1) ?: ""
                val prekesNr = cursor.getString(2) ?: ""
                val vieta = cursor.getString(3) ?: ""

                action(
                    id,
                    barkodas,
                    prekesNr,
                    vieta
                )
            }
        }
    }

    /**
     * Uses the same order and mapping as getAllProducts, but hands each product to action while
     * the cursor is open instead of collecting a list.
     */
    fun forEachProduct(action: (DbProduct) -> Unit) {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            ORDER BY id ASC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val product = cursorToProduct(cursor)

                action(product)
            }
        }
    }

    /**
     * Exact, case-sensitive match. Several products can share one barkodas, which is why a list is
     * returned.
     */
    fun findProductsByBarcode(barkodas: String): List<DbProduct> {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            WHERE barkodas = ?
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(barkodas)
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    /**
     * part is trimmed and wrapped in % for a substring match. A % or _ inside part still acts as a
     * LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters. For example, part " 12
     * " matches prekesNr "A12B".
     */
    fun findProductsByPrekesNrPartLimited(
        part: String,
        limit: Int
    ): List<DbProduct> {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            WHERE prekesNr LIKE ?
            ORDER BY id ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                "%${part.trim()}%",
                limit.toString()
            )
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    /**
     * Exact comparison: nothing is trimmed, and case matters under the default collation.
     */
    fun findProductsByPrekesNrExact(prekesNr: String): List<DbProduct> {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            WHERE prekesNr = ?
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(prekesNr)
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    /**
     * Rasti įrašai su TIKSLIU tos pačios prekės kodu, nepriklausomai nuo
     * raidžių dydžio ir tarpų kraštuose.
     */
    fun findProductsByPrekesNrSameCode(prekesNr: String): List<DbProduct> {
        val db = readableDatabase

        // NOCASE folds only ASCII letters. The argument is trimmed in Kotlin and the column with
        // TRIM, so " ab12 " matches a stored "AB12 ".
        db.rawQuery(
            """
            SELECT * FROM products
            WHERE TRIM(prekesNr) = ? COLLATE NOCASE
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(prekesNr.trim())
        ).use { cursor ->
            return cursorToProducts(cursor)
        }
    }

    /**
     * Visi multi-product skenavimo keitimai įrašomi vienoje transakcijoje su bendru
     * batch_key; nepavykus bet kuriam, visi pakeitimai atšaukiami.
     */
    fun saveCountBatch(
        changes: List<Pair<DbProduct, DbProduct>>,
        actionText: String,
        createdBarcodeMap: String? = null,
        mapChange: RackviaMapChange? = null
    ) {
        requireSessionWritable()
        // An empty list throws before the database is touched. Each pair must keep the same
        // positive id, and suskaiciuota may only stay the same or grow.
        require(changes.isNotEmpty())
        val db = writableDatabase
        val batchKey = java.util.UUID.randomUUID().toString()
        db.beginTransaction()
        try {
            changes.forEachIndexed { index, (oldProduct, newProduct) ->
                require(oldProduct.id > 0 && newProduct.id == oldProduct.id)
                require(newProduct.suskaiciuota >= 0 && newProduct.suskaiciuota >= oldProduct.suskaiciuota)
                // padeta and padeta_auto are taken from newProduct as given, with autoPart
                // clamping padeta_auto into 0..padeta. vieta is written to the undo row but not to
                // products.
                val values = ContentValues().apply {
                    put("suskaiciuota", newProduct.suskaiciuota)
                    put("padeta", newProduct.padeta)
                    put("padeta_auto", autoPart(newProduct))
                }
                // Only suskaiciuota is compared, so a change to padeta alone does not stop the
                // batch. A changed count makes check throw, which rolls back every pair already
                // written.
                val updated = db.update(
                    "products", values,
                    "id = ? AND suskaiciuota = ?",
                    arrayOf(oldProduct.id.toString(), oldProduct.suskaiciuota.toString())
                )
                check(updated == 1) { "Prekė pasikeitė skenavimo metu – pakeitimai atšaukti" }
                db.insertOrThrow(
                    "undo_actions", null,
                    ContentValues().apply {
                        put("productId", oldProduct.id)
                        put("oldSuskaiciuota", oldProduct.suskaiciuota)
                        put("newSuskaiciuota", newProduct.suskaiciuota)
                        put("oldPadeta", oldProduct.padeta)
                        put("newPadeta", newProduct.padeta)
                        put("oldPadetaAuto", autoPart(oldProduct))
                        put("newPadetaAuto", autoPart(newProduct))
                        put("oldVieta", oldProduct.vieta)
                        put("newVieta", newProduct.vieta)
                        // Only the last undo row carries the mapping columns. The others get '',
                        // so restoreMapIn skips them and the mapping is reversed once for the
                        // whole batch.
                        if (index == changes.lastIndex) {
                            putMapChange(this, mapChange, createdBarcodeMap)
                        } else {
                            put("createdBarcodeMap", "")
                        }
                        put("actionText", actionText)
                        put("createdAt", System.currentTimeMillis())
                        put("batch_key", batchKey)
                    }
                )
            }
            // The mapping is written after all product rows, still inside the same transaction.
            applyMapChangeIn(db, mapChange)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Atkuria visą multi-product skenavimo batch pagal bendrą batch_key vienoje
     * transakcijoje. Įrašai be batch_key atkuriami po vieną.
     */
    fun restoreUndoBatch(action: DbUndoAction): List<DbProduct> {
        requireSessionWritable()
        require(action.extraUndo == null) {
            "Papildomo radinio veiksmas atkuriamas atskirai"
        }
        // batch_key is read from the stored row by id, not taken from action, and both reads
        // happen before the transaction opens. A blank key falls back to restoreUndoAction for
        // that single row.
        val db = writableDatabase
        val batchKey = db.rawQuery(
            "SELECT batch_key FROM undo_actions WHERE id = ?", arrayOf(action.id.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
        if (batchKey.isBlank()) return listOfNotNull(restoreUndoAction(action))
        val actions = mutableListOf<DbUndoAction>()
        // Newest-first order matters when one product appears more than once in a batch. For
        // counts 2→3 then 3→4, the row expecting 4 must restore the count to 3 before the row
        // expecting 3 can restore it to 2.
        db.rawQuery(
            "SELECT * FROM undo_actions WHERE batch_key = ? ORDER BY id DESC", arrayOf(batchKey)
        ).use { cursor -> while (cursor.moveToNext()) actions += cursorToUndoAction(cursor) }
        // Fails only if the row found above was deleted between the two reads.
        require(actions.isNotEmpty())
        db.beginTransaction()
        try {
            actions.forEach { undo ->
                val values = ContentValues().apply {
                    put("suskaiciuota", undo.oldSuskaiciuota)
                    put("padeta", undo.oldPadeta)
                    undo.oldPadetaAuto?.let { put("padeta_auto", it) }
                    put("vieta", undo.oldVieta)
                    // locationSortKey is rebuilt from oldVieta rather than read from the undo row.
                    put("locationSortKey", makeLocationSortKey(undo.oldVieta))
                }
                // The product must still hold the count this action produced. Otherwise check
                // throws and the whole batch rolls back, including rows already restored.
                val updated = db.update(
                    "products", values,
                    "id = ? AND suskaiciuota = ?",
                    arrayOf(undo.productId.toString(), undo.newSuskaiciuota.toString())
                )
                check(updated == 1) { "Duomenys po paskutinio skenavimo keitėsi – Undo atšauktas" }
                // Įrašai be oldPadetaAuto: automatinė dalis apribojama atkurtu padėtu kiekiu.
                if (undo.oldPadetaAuto == null) clampAutoAfterLegacyRestore(db, undo.productId)
            }
            // Mappings are reversed after all product rows are restored. Only rows with a
            // non-blank createdBarcodeMap change barcode_map.
            actions.forEach { restoreMapIn(db, it.createdBarcodeMap, it.previousBarcodeMap) }
            db.delete("undo_actions", "batch_key = ?", arrayOf(batchKey))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Products are re-read after commit. An id that no longer exists is dropped, and a product
        // restored by several rows appears once per row.
        return actions.mapNotNull { getProductById(it.productId) }
    }

    /**
     * A single write outside any transaction: an existing mapping for barkodas is replaced and its
     * createdAt refreshed. No undo row is written, and sessionWriteLocked is not checked.
     */
    fun saveBarcodeMap(
        barkodas: String,
        prekesNr: String
    ) {
        val values = ContentValues().apply {
            put("barkodas", barkodas)
            put("prekesNr", prekesNr)
            put("createdAt", System.currentTimeMillis())
        }

        writableDatabase.insertWithOnConflict(
            "barcode_map",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Visi barcode_map įrašai įrašomi vienoje transakcijoje; nepavykus bent vienam,
     * neįrašomas nė vienas.
     */
    fun saveBarcodeMapsInTransaction(entries: List<Pair<String, String>>): Int {
        if (entries.isEmpty()) return 0
        val db = writableDatabase
        val createdAt = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // Unlike saveBarcodeMap, insertOrThrow fails on a barkodas that is already stored or
            // repeated within entries, and that failure rolls back the whole list. All entries
            // share one createdAt.
            entries.forEach { (barkodas, prekesNr) ->
                db.insertOrThrow(
                    "barcode_map", null,
                    ContentValues().apply {
                        put("barkodas", barkodas)
                        put("prekesNr", prekesNr)
                        put("createdAt", createdAt)
                    }
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Returns the input size, which equals the number of rows written whenever the method
        // returns normally.
        return entries.size
    }

    /**
     * Counts mappings whose barkodas or prekesNr begins with '='.
     */
    fun countSuspiciousBarcodeMaps(): Int {
        readableDatabase.rawQuery(
            """
            SELECT COUNT(*)
            FROM barcode_map
            WHERE barkodas LIKE '=%' OR prekesNr LIKE '=%'
            """.trimIndent(),
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }
        }
    }

    /**
     * Sorted by prekesNr and then barkodas, so all barcodes of one code sit next to each other.
     */
    fun getAllBarcodeMaps(): List<DbBarcodeMap> {
        val result = mutableListOf<DbBarcodeMap>()

        readableDatabase.rawQuery(
            """
            SELECT barkodas, prekesNr, createdAt
            FROM barcode_map
            ORDER BY prekesNr ASC, barkodas ASC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    DbBarcodeMap(
                        barkodas = cursor.getString(cursor.getColumnIndexOrThrow("barkodas")),
                        prekesNr = cursor.getString(cursor.getColumnIndexOrThrow("prekesNr")),
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
                    )
                )
            }
        }

        return result
    }

    /**
     * Returns the mapped prekesNr, or null if there is none. barkodas is the primary key, so at
     * most one row can match.
     */
    fun getBarcodeMap(barkodas: String): String? {
        readableDatabase.rawQuery(
            """
            SELECT prekesNr
            FROM barcode_map
            WHERE barkodas = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(barkodas)
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow("prekesNr"))
            } else {
                null
            }
        }
    }

    /**
     * Removes the mapping without writing an undo row. A barkodas that is not stored is a no-op.
     */
    fun deleteBarcodeMap(barkodas: String) {
        writableDatabase.delete(
            "barcode_map",
            "barkodas = ?",
            arrayOf(barkodas)
        )
    }

    /**
     * Logs a change the caller has already applied to products. Only the undo row and the optional
     * mapping change are written here, together in one transaction. The row gets the default ''
     * batch_key, so restoreUndoBatch restores it on its own. Ids of 0 or below are ignored.
     */
    fun saveUndoAction(
        oldProduct: DbProduct,
        newProduct: DbProduct,
        createdBarcodeMap: String?,
        actionText: String,
        mapChange: RackviaMapChange? = null
    ) {
        requireSessionWritable()
        if (oldProduct.id <= 0) return

        val values = ContentValues().apply {
            put("productId", oldProduct.id)
            put("oldSuskaiciuota", oldProduct.suskaiciuota)
            put("newSuskaiciuota", newProduct.suskaiciuota)
            put("oldPadeta", oldProduct.padeta)
            put("newPadeta", newProduct.padeta)
            put("oldPadetaAuto", autoPart(oldProduct))
            put("newPadetaAuto", autoPart(newProduct))
            put("oldVieta", oldProduct.vieta)
            put("newVieta", newProduct.vieta)
            putMapChange(this, mapChange, createdBarcodeMap)
            put("actionText", actionText)
            put("createdAt", System.currentTimeMillis())
        }

        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insertOrThrow("undo_actions", null, values)
            applyMapChangeIn(db, mapChange)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Atnaujina prekę ir jos Undo įrašą: esamas įrašas [undoId] atnaujinamas,
     * o jo neradus sukuriamas naujas.
     */
    fun updateProductWithUndo(
        oldProduct: DbProduct,
        newProduct: DbProduct,
        undoId: Long,
        createdBarcodeMap: String?,
        actionText: String,
        mapChange: RackviaMapChange? = null
    ): Long {
        // Writes newProduct in full, then updates or inserts its undo row in the same transaction,
        // and returns that row's id.
        requireSessionWritable()
        require(oldProduct.id > 0 && newProduct.id == oldProduct.id)
        val db = writableDatabase
        db.beginTransaction()
        try {
            val updatedRows = db.update(
                "products",
                toContentValues(newProduct, includeId = false),
                "id = ?",
                arrayOf(newProduct.id.toString())
            )
            // If the product row is missing, nothing is written: the empty transaction commits and
            // undoId is returned unchanged.
            if (updatedRows != 1) {
                db.setTransactionSuccessful()
                return undoId
            }
            val values = ContentValues().apply {
                put("productId", oldProduct.id)
                put("oldSuskaiciuota", oldProduct.suskaiciuota)
                put("newSuskaiciuota", newProduct.suskaiciuota)
                put("oldPadeta", oldProduct.padeta)
                put("newPadeta", newProduct.padeta)
                put("oldPadetaAuto", autoPart(oldProduct))
                put("newPadetaAuto", autoPart(newProduct))
                put("oldVieta", oldProduct.vieta)
                put("newVieta", newProduct.vieta)
                put("actionText", actionText)
                put("createdAt", System.currentTimeMillis())
                // When none of these conditions holds, the map columns are left out, so updating
                // an existing undo row keeps the mapping it already recorded. batch_key is never
                // set here: an updated row keeps its own value, and a new row gets ''.
                if (mapChange != null || undoId <= 0 || createdBarcodeMap != null) {
                    putMapChange(this, mapChange, createdBarcodeMap)
                }
            }
            var updatedUndo = 0
            // Matching on productId keeps undoId from overwriting another product's row. For
            // example, if row 42 belongs to product 7 and oldProduct.id is 7, row 42 is
            // overwritten and 42 is returned. If row 42 belongs to product 8, the update matches
            // nothing and the id of a newly inserted row is returned.
            if (undoId > 0) {
                updatedUndo = db.update(
                    "undo_actions", values,
                    "id = ? AND productId = ?",
                    arrayOf(undoId.toString(), oldProduct.id.toString())
                )
            }
            // Naujam įrašui kodo priskyrimo laukai būtini.
            if (updatedUndo != 1 && !values.containsKey("createdBarcodeMap")) {
                // Reaching this line means mapChange and createdBarcodeMap were both null, so ''
                // and NULL are written.
                putMapChange(values, null, createdBarcodeMap)
            }
            val finalUndoId = if (updatedUndo == 1) {
                undoId
            } else {
                db.insertOrThrow("undo_actions", null, values)
            }
            applyMapChangeIn(db, mapChange)
            db.setTransactionSuccessful()
            return finalUndoId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Overwrites createdBarcodeMap (null becomes '') and actionText of one row, leaving
     * previousBarcodeMap as it was. An unknown undoId changes nothing.
     */
    fun updateUndoMeta(
        undoId: Long,
        createdBarcodeMap: String?,
        actionText: String
    ) {
        requireSessionWritable()
        val db = writableDatabase
        val values = ContentValues().apply {
            put("createdBarcodeMap", createdBarcodeMap ?: "")
            put("actionText", actionText)
        }
        db.update(
            "undo_actions",
            values,
            "id = ?",
            arrayOf(undoId.toString())
        )
    }

    /**
     * Changes only actionText. An unknown undoId changes nothing.
     */
    fun updateUndoText(
        undoId: Long,
        actionText: String
    ) {
        requireSessionWritable()
        val db = writableDatabase
        val values = ContentValues().apply {
            put("actionText", actionText)
        }
        db.update(
            "undo_actions",
            values,
            "id = ?",
            arrayOf(undoId.toString())
        )
    }

    /**
     * Drops the newest undo row and reverses only its mapping; product quantities are not
     * restored. An empty log, or a newest row with extraUndo set, leaves everything unchanged and
     * returns null. Otherwise the method returns the barcode whose mapping was reversed, or null
     * when the row recorded none.
     */
    fun deleteLastUndoActionRestoringMap(): String? {
        requireSessionWritable()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The elvis branch marks the transaction, which has only read, as successful before
            // returning; finally still ends it.
            val action = db.rawQuery(
                "SELECT * FROM undo_actions ORDER BY id DESC LIMIT 1",
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursorToUndoAction(cursor) else null
            } ?: return null.also { db.setTransactionSuccessful() }
            if (action.extraUndo != null) {
                db.setTransactionSuccessful()
                return null
            }
            restoreMapIn(db, action.createdBarcodeMap, action.previousBarcodeMap)
            db.delete("undo_actions", "id = ?", arrayOf(action.id.toString()))
            db.setTransactionSuccessful()
            return action.createdBarcodeMap.takeIf { it.isNotBlank() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The highest id is the newest row, because AUTOINCREMENT ids never go back.
     */
    fun getLastUndoAction(): DbUndoAction? {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM undo_actions
            ORDER BY id DESC
            LIMIT 1
            """.trimIndent(),
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursorToUndoAction(cursor)
            } else {
                null
            }
        }
    }


    /**
     * Writes each product in full by id, skipping ids of 0 or below, then clears the whole undo
     * log in the same transaction, so no earlier entry can be restored against the rewritten rows.
     * A product whose id matches no row changes nothing.
     */
    fun remapProductsInTransaction(rows: List<DbProduct>) {
        requireSessionWritable()
        val db = writableDatabase
        db.beginTransaction()
        try {
            rows.forEach { product ->
                if (product.id > 0) {
                    db.update(
                        "products", toContentValues(product, includeId = false), "id = ?",
                        arrayOf(product.id.toString())
                    )
                }
            }
            db.delete("undo_actions", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the newest row without touching products or barcode_map and without checking
     * extraUndo. The read and the delete are separate statements, with no transaction around them.
     */
    fun deleteLastUndoAction() {
        requireSessionWritable()
        val action = getLastUndoAction() ?: return

        writableDatabase.delete(
            "undo_actions",
            "id = ?",
            arrayOf(action.id.toString())
        )
    }

    /**
     * Returns null when no row has this id.
     */
    fun getProductById(id: Long): DbProduct? {
        val db = readableDatabase

        db.rawQuery(
            """
            SELECT *
            FROM products
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(id.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursorToProduct(cursor)
            } else {
                null
            }
        }
    }

    /**
     * Restores one undo row without comparing the product's current count and without its own lock
     * check; restoreUndoBatch calls requireSessionWritable before using it. The product update,
     * the mapping reversal, the clamp for rows lacking oldPadetaAuto and the deletion of the undo
     * row commit together, and the product is re-read afterwards.
     */
    fun restoreUndoAction(action: DbUndoAction): DbProduct? {
        val values = ContentValues().apply {
            put("suskaiciuota", action.oldSuskaiciuota)
            put("padeta", action.oldPadeta)
            action.oldPadetaAuto?.let { put("padeta_auto", it) }
            put("vieta", action.oldVieta)
            put("locationSortKey", makeLocationSortKey(action.oldVieta))
        }

        val db = writableDatabase
        db.beginTransaction()
        try {
            // The update result is not checked. If the product is gone, the mapping is still
            // reversed and the undo row still deleted.
            db.update(
                "products",
                values,
                "id = ?",
                arrayOf(action.productId.toString())
            )
            restoreMapIn(db, action.createdBarcodeMap, action.previousBarcodeMap)
            if (action.oldPadetaAuto == null) clampAutoAfterLegacyRestore(db, action.productId)
            db.delete(
                "undo_actions",
                "id = ?",
                arrayOf(action.id.toString())
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return getProductById(action.productId)
    }

    /**
     * Every caller in this class passes includeId = false, so ids always come from the database. A
     * non-blank locationSortKey on product is kept even if vieta has changed; only a blank one is
     * rebuilt from vieta.
     */
    private fun toContentValues(
        product: DbProduct,
        includeId: Boolean
    ): ContentValues {
        return ContentValues().apply {
            if (includeId && product.id > 0) {
                put("id", product.id)
            }

            put("barkodas", product.barkodas)
            put("prekesNr", product.prekesNr)
            put("gauta", product.gauta)
            put("vieta", product.vieta)
            put("suskaiciuota", product.suskaiciuota)
            put("padeta", product.padeta)
            put("pavadinimas", product.pavadinimas)
            put("kaina", product.kaina)
            put("likutisSandelyje", product.likutisSandelyje)
            put("darboRezimas", product.darboRezimas)
            put("kainosKlaida", if (product.kainosKlaida) 1 else 0)
            put("grazinimasPraleista", if (product.grazinimasPraleista) 1 else 0)
            put("pradineVieta", product.pradineVieta)

            val sortKey = product.locationSortKey

            val finalSortKey = if (sortKey.isNotBlank()) {
                sortKey
            } else {
                makeLocationSortKey(product.vieta)
            }

            put("locationSortKey", finalSortKey)
            put("padeta_auto", autoPart(product))
        }
    }

    /**
     * Clamps padetaAuto into 0..padeta, treating a negative padeta as 0. padetaAuto 7 with padeta
     * 4 gives 4, padetaAuto -1 gives 0, and padeta -3 gives the range 0..0 and so 0.
     */
    private fun autoPart(product: DbProduct): Long =
        product.padetaAuto.coerceIn(0, product.padeta.coerceAtLeast(0))

    /**
     * Reads from the cursor's current position to its end. Callers pass fresh cursors, which start
     * before the first row.
     */
    private fun cursorToProducts(cursor: Cursor): List<DbProduct> {
        val result = mutableListOf<DbProduct>()

        while (cursor.moveToNext()) {
            result.add(cursorToProduct(cursor))
        }

        return result
    }

    /**
     * Needs the full products column set, as produced by SELECT *; a missing required column makes
     * getColumnIndexOrThrow throw IllegalArgumentException. locationSortKey and padeta_auto are
     * optional and fall back to '' and 0 when absent.
     */
    private fun cursorToProduct(cursor: Cursor): DbProduct {
        return DbProduct(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
            barkodas = cursor.getString(cursor.getColumnIndexOrThrow("barkodas")),
            prekesNr = cursor.getString(cursor.getColumnIndexOrThrow("prekesNr")),
            gauta = cursor.getLong(cursor.getColumnIndexOrThrow("gauta")),
            vieta = cursor.getString(cursor.getColumnIndexOrThrow("vieta")),
            suskaiciuota = cursor.getLong(cursor.getColumnIndexOrThrow("suskaiciuota")),
            padeta = cursor.getLong(cursor.getColumnIndexOrThrow("padeta")),
            pavadinimas = cursor.getString(cursor.getColumnIndexOrThrow("pavadinimas")),
            kaina = cursor.getString(cursor.getColumnIndexOrThrow("kaina")),
            likutisSandelyje = cursor.getString(cursor.getColumnIndexOrThrow("likutisSandelyje")),
            darboRezimas = cursor.getString(cursor.getColumnIndexOrThrow("darboRezimas")),
            kainosKlaida = cursor.getInt(cursor.getColumnIndexOrThrow("kainosKlaida")) == 1,
            grazinimasPraleista = cursor.getInt(cursor.getColumnIndexOrThrow("grazinimasPraleista")) == 1,
            pradineVieta = cursor.getString(cursor.getColumnIndexOrThrow("pradineVieta")),
            locationSortKey = run {
                val index = cursor.getColumnIndex("locationSortKey")
                if (index >= 0) cursor.getString(index) else ""
            },
            padetaAuto = run {
                val index = cursor.getColumnIndex("padeta_auto")
                if (index >= 0) cursor.getLong(index) else 0L
            }
        )
    }

    /**
     * Each of the four nullable columns maps to null both when the column is absent and when it
     * holds NULL. A null oldPadetaAuto is what makes both restore paths call
     * clampAutoAfterLegacyRestore. A non-null extraUndo is what restoreUndoBatch and
     * deleteLastUndoActionRestoringMap refuse to process.
     */
    private fun cursorToUndoAction(cursor: Cursor): DbUndoAction {
        return DbUndoAction(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
            productId = cursor.getLong(cursor.getColumnIndexOrThrow("productId")),
            oldSuskaiciuota = cursor.getLong(cursor.getColumnIndexOrThrow("oldSuskaiciuota")),
            newSuskaiciuota = cursor.getLong(cursor.getColumnIndexOrThrow("newSuskaiciuota")),
            oldPadeta = cursor.getLong(cursor.getColumnIndexOrThrow("oldPadeta")),
            newPadeta = cursor.getLong(cursor.getColumnIndexOrThrow("newPadeta")),
            oldVieta = cursor.getString(cursor.getColumnIndexOrThrow("oldVieta")),
            newVieta = cursor.getString(cursor.getColumnIndexOrThrow("newVieta")),
            createdBarcodeMap = cursor.getString(cursor.getColumnIndexOrThrow("createdBarcodeMap")),
            actionText = cursor.getString(cursor.getColumnIndexOrThrow("actionText")),
            createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")),
            previousBarcodeMap =
                cursor.getColumnIndex("previousBarcodeMap").takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { cursor.getString(it) },
            extraUndo =
                cursor.getColumnIndex("extraUndo").takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { cursor.getString(it) },
            oldPadetaAuto =
                cursor.getColumnIndex("oldPadetaAuto").takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let(cursor::getLong),
            newPadetaAuto =
                cursor.getColumnIndex("newPadetaAuto").takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let(cursor::getLong)
        )
    }
}
