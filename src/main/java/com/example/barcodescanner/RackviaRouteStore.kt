/*
 * Keeps downloaded route models in SQLite, keyed by the SHA-256 of their JSON, and keeps an
 * active-model pointer plus check results in the rackvia_meta key/value table. When a job starts,
 * it copies the active model into the single session_meta row. ensureSchema must run before the
 * other methods, because they all query these tables and the added session_meta columns. Companion
 * functions take the database as a parameter, while instance methods use localDb.writableDatabase.
 * Every read re-parses and re-hashes stored JSON, and jobRoute reads only the job copy, so later
 * activate or deactivate calls do not change a running job.
 */
package com.example.barcodescanner

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Maršruto modelių saugykla.
 *
 * Saugo atsisiųstus modelius pagal jų SHA-256 (`rackvia_route_models`), pažymi
 * aktyvų modelį (`rackvia_meta`) ir kiekvienam darbui užfiksuoja modelio JSON
 * kopiją `session_meta` lentelėje, kad vėlesnis modelio pakeitimas ar atjungimas
 * nekeistų jau pradėto darbo tvarkos.
 *
 * Prieš naudojant kiekvieną kartą JSON perparsuojamas, SHA vėl perskaičiuojamas
 * ir lyginamas su įrašytu – pažeista ar negaliojanti kopija nenaudojama.
 */
class RackviaRouteStore(private val localDb: LocalDatabase) {

    /**
     * The getter asks localDb for the writable database on each access; this class holds no
     * reference of its own.
     */
    private val db get() = localDb.writableDatabase

    companion object {
        const val KEY_ACTIVE_SHA = "route_active_sha"
        const val KEY_LAST_CHECK = "route_last_check_at"
        const val KEY_LAST_PROBLEM = "route_last_problem"

        /** Sukuria saugyklos lenteles ir, jei `session_meta` jau yra, prideda trūkstamus stulpelius. */
        fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS rackvia_route_models (\n    " +
                    "sha256 TEXT PRIMARY KEY,\n    " +
                    "model_id TEXT NOT NULL,\n    " +
                    "version INTEGER NOT NULL,\n    " +
                    "name TEXT NOT NULL,\n    " +
                    "json TEXT NOT NULL,\n    " +
                    "assignment_id TEXT NOT NULL DEFAULT '',\n    " +
                    "received_at INTEGER NOT NULL\n)",
            )
            // Holds the active SHA, the last check time and the last problem text, one row per
            // key.
            db.execSQL("CREATE TABLE IF NOT EXISTS rackvia_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            // session_meta is not created here, so the column migration runs only when that table
            // already exists; otherwise ALTER TABLE would fail.
            val hasSessionMeta = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='session_meta'",
                null,
            ).use { exists -> exists.moveToFirst() }
            if (hasSessionMeta) {
                val existing = mutableSetOf<String>()
                db.rawQuery("PRAGMA table_info(session_meta)", null).use { c ->
                    val nameIndex = c.getColumnIndexOrThrow("name")
                    while (c.moveToNext()) existing += c.getString(nameIndex)
                }
                for ((column, definition) in listOf(
                    "route_model_sha" to "TEXT NOT NULL DEFAULT ''",
                    "route_model_json" to "TEXT NOT NULL DEFAULT ''",
                    "route_model_label" to "TEXT NOT NULL DEFAULT ''",
                    "placement_tracked" to "INTEGER NOT NULL DEFAULT 0",
                )) {
                    // ALTER TABLE ADD COLUMN fails on a duplicate column, so this check makes
                    // repeated ensureSchema calls harmless. The defaults give existing rows empty
                    // strings and 0.
                    if (column !in existing) {
                        db.execSQL("ALTER TABLE session_meta ADD COLUMN $column $definition")
                    }
                }
            }
        }

        /**
         * Returns null for a missing key, which is different from the empty string that deactivate
         * stores.
         */
        private fun meta(d: SQLiteDatabase, key: String): String? =
            d.rawQuery(
                "SELECT value FROM rackvia_meta WHERE key = ?", arrayOf(key),
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

        private fun setMeta(d: SQLiteDatabase, key: String, value: String) {
            // CONFLICT_REPLACE on the key primary key makes this an upsert.
            d.insertWithOnConflict(
                "rackvia_meta", null,
                ContentValues().apply {
                    put("key", key)
                    put("value", value)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }

        /** Įrašytas SHA perskaičiuojamas ir lyginamas kiekvieną kartą; modelis grąžinamas tik galiojantis. */
        private fun storedBySha(d: SQLiteDatabase, sha: String): RackviaStoredRoute? =
            d.rawQuery(
                "SELECT json, assignment_id FROM rackvia_route_models WHERE sha256 = ?",
                arrayOf(sha),
            ).use { c ->
                if (!c.moveToFirst()) return null
                val json = c.getString(0)
                val result = WvRouteModelParser.parse(json)
                // A row whose JSON no longer hashes to its key, or no longer parses, is treated
                // the same as a missing row.
                if (wvSha256Hex(json) != sha || !result.ok) return null
                val model = result.model!!
                RackviaStoredRoute(sha, json, model, c.getString(1))
            }

        fun activeForNewJobIn(d: SQLiteDatabase, now: Long): RackviaStoredRoute? {
            // A blank pointer, as left by deactivate, means there is no active model.
            val sha = meta(d, KEY_ACTIVE_SHA)?.takeIf { it.isNotBlank() } ?: return null
            val stored = storedBySha(d, sha) ?: return null
            // Validity is judged against the local calendar date of now; a null problem means the
            // model is usable.
            return stored.takeIf { it.model.validityProblem(rackviaTodayIso(now)) == null }
        }

        /**
         * Užfiksuoja aktyvų galiojantį modelį nurodyto darbo `session_meta` eilutėje.
         * Jei tokio modelio nėra, įrašomos tuščios reikšmės. Jei darbo eilutė
         * nerandama, metama [IllegalStateException].
         */
        fun snapshotForJobIn(d: SQLiteDatabase, sessionId: String, now: Long): RackviaJobRoute {
            val sha = meta(d, KEY_ACTIVE_SHA)?.takeIf { it.isNotBlank() }
            val active = sha?.let { storedBySha(d, it) }
            // Negaliojantis modelis neįrašomas.
            val model = active?.takeIf { it.model.validityProblem(rackviaTodayIso(now)) == null }
            // The row matches only when row id 1 belongs to this session. placement_tracked
            // becomes 1 even when no model is copied.
            val updated = d.update(
                "session_meta",
                ContentValues().apply {
                    put("route_model_sha", model?.sha256 ?: "")
                    put("route_model_json", model?.json ?: "")
                    put("route_model_label", model?.label ?: "")
                    put("placement_tracked", 1)
                },
                "id = 1 AND session_id = ?",
                arrayOf(sessionId),
            )
            check(updated == 1) { "Naujas darbas nerastas – maršrutas neužfiksuotas" }
            return RackviaJobRoute(
                model?.sha256.orEmpty(),
                model?.label.orEmpty(),
                model?.model,
            )
        }
    }

    fun active(): RackviaStoredRoute? {
        val sha = meta(db, KEY_ACTIVE_SHA)?.takeIf { it.isNotBlank() } ?: return null
        return storedBySha(db, sha)
    }

    /**
     * Returns 0 both when no check was ever recorded and when the stored text is not a number.
     */
    fun lastCheckAt(): Long = meta(db, KEY_LAST_CHECK)?.toLongOrNull() ?: 0L

    fun lastProblem(): String = meta(db, KEY_LAST_PROBLEM).orEmpty()

    fun recordCheck(problem: String?, now: Long = System.currentTimeMillis()) {
        // The two keys are written separately, outside a transaction.
        setMeta(db, KEY_LAST_CHECK, now.toString())
        // A null problem is stored as "", so success and never-checked both read back as "".
        setMeta(db, KEY_LAST_PROBLEM, problem.orEmpty())
    }

    /**
     * Priima modelį, jei jo SHA-256 sutampa su laukiama verte (neatsižvelgiant į
     * raidžių dydį) ir JSON galioja. Modelio įrašas ir aktyvaus žymeklio
     * pakeitimas atliekami vienoje transakcijoje.
     */
    fun activate(
        json: String,
        expectedSha256: String,
        assignmentId: String,
        now: Long = System.currentTimeMillis(),
    ): RackviaRouteActivation {
        val sha = wvSha256Hex(json)
        // Only case is ignored, so an uppercase expected hex digest still matches the
        // lowercase-or-uppercase computed one.
        if (!sha.equals(expectedSha256, ignoreCase = true)) {
            return RackviaRouteActivation.Rejected("SHA-256 nesutampa (modelis pažeistas arba nepilnas)")
        }
        val result = WvRouteModelParser.parse(json)
        if (!result.ok) {
            // All parser errors are joined with "; " and cut to the first 500 characters.
            return RackviaRouteActivation.Rejected(result.errors.joinToString("; ").take(500))
        }
        val model = result.model!!
        val d = db
        d.beginTransaction()
        try {
            // The old pointer is read inside the transaction, so the changed flag compares against
            // the value being replaced.
            val previousSha = meta(d, KEY_ACTIVE_SHA)
            // Activating the same JSON again replaces its row, updating assignment_id and
            // received_at.
            d.insertWithOnConflict(
                "rackvia_route_models", null,
                ContentValues().apply {
                    put("sha256", sha)
                    put("model_id", model.id)
                    put("version", model.version)
                    put("name", model.name)
                    put("json", json)
                    put("assignment_id", assignmentId)
                    put("received_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            setMeta(d, KEY_ACTIVE_SHA, sha)
            d.setTransactionSuccessful()
            // The flag is true whenever the pointer differs, including when it was previously
            // absent or blank.
            return RackviaRouteActivation.Activated(
                RackviaStoredRoute(sha, json, model, assignmentId),
                previousSha != sha,
            )
        } finally {
            // If the insert or setMeta throws, ending without setTransactionSuccessful rolls back
            // both writes.
            d.endTransaction()
        }
    }

    /**
     * Atjungia aktyvų modelį; išsaugoti modelių įrašai lieka. Grąžina true,
     * jei aktyvus modelis buvo.
     */
    fun deactivate(): Boolean {
        val wasActive = !meta(db, KEY_ACTIVE_SHA).isNullOrBlank()
        // Clearing the pointer to "" makes a second call return false.
        if (wasActive) setMeta(db, KEY_ACTIVE_SHA, "")
        return wasActive
    }

    /**
     * Darbo maršrutas iš `session_meta` kopijos; modelis null, kai kopijos nėra
     * arba ji pažeista (tada naudojama standartinė tvarka).
     */
    fun jobRoute(): RackviaJobRoute {
        // Reads only the single row with id 1, the same row snapshotForJobIn updates.
        val snapshot = db.rawQuery(
            "SELECT route_model_sha, route_model_json, route_model_label " +
                "FROM session_meta WHERE id = 1",
            null,
        ).use { c ->
            if (!c.moveToFirst()) null
            else Triple(c.getString(0), c.getString(1), c.getString(2))
        } ?: return RackviaJobRoute("", "", null)
        // An empty copy means the job started without a valid model, so sha and label are dropped
        // too.
        if (snapshot.second.isBlank()) return RackviaJobRoute("", "", null)
        val result = WvRouteModelParser.parse(snapshot.second)
        // A damaged copy keeps its sha and label, marks the label, and returns no model, so
        // callers fall back to the standard order.
        if (!result.ok || wvSha256Hex(snapshot.second) != snapshot.first) {
            return RackviaJobRoute(
                snapshot.first,
                "${snapshot.third} – kopija pažeista, standartinė tvarka",
                null,
            )
        }
        return RackviaJobRoute(snapshot.first, snapshot.third, result.model)
    }

    /**
     * Returns false when the row is missing or the flag is anything but 1.
     */
    fun placementTracked(): Boolean = db.rawQuery(
        "SELECT placement_tracked FROM session_meta WHERE id = 1", null,
    ).use { c -> c.moveToFirst() && c.getInt(0) == 1 }
}

/**
 * Locale.ROOT keeps ASCII digits. The formatter uses the default time zone, so now = 0 gives
 * "1970-01-01" under UTC but "1969-12-31" in zones behind UTC.
 */
fun rackviaTodayIso(now: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(now))
