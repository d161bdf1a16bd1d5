/*
 * Keeps zone data in SQLite: a catalog of every zone seen, pinned default zones, per-session work
 * zones, and a change history whose rows start with synced_at 0 and are later flagged as uploaded.
 * Instance methods get the database through LocalDatabase, while companion functions take an open
 * SQLiteDatabase so callers can run them inside their own transaction. ensureSchema must run
 * before anything else, because every query here assumes the three zone tables exist. saveDefaults
 * writes SETTINGS history rows and snapshotJobIn writes JOB rows. unsynced then reads those rows,
 * and markSynced marks them as uploaded.
 */
package com.example.barcodescanner

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

/**
 * Lokalūs zonų duomenys: katalogas, prisegtos (numatytosios) zonos, pakeitimų istorija
 * ir jos sinchronizavimo žymėjimas.
 */
class RackviaAutoZoneStore(private val localDb: LocalDatabase) {
    /**
     * This is a getter, so each read calls writableDatabase again. Transactional methods copy it
     * once into a local d so that begin, commit and end all go through one reference.
     */
    private val db: SQLiteDatabase
        get() = localDb.writableDatabase

    /** Visos kada nors matytos zonos, surikiuotos. */
    fun catalog(): List<String> =
        db.moveToFirstList("SELECT zone FROM rackvia_zone_catalog") { it.getString(0) }
            .let(::rackviaSortZones)

    /** Prisegtos zonos, surikiuotos. */
    fun defaults(): List<String> =
        db.moveToFirstList("SELECT zone FROM rackvia_zone_defaults") { it.getString(0) }
            .let(::rackviaSortZones)

    /**
     * Viena transakcija užrašo naujas prisegtas zonas. Trina/įrašo tik skirtumą (per `rackviaZoneDiff`),
     * o SETTINGS istorijos įrašas kuriamas tik kai yra pakeitimų.
     */
    fun saveDefaults(newSelection: Collection<String>, now: Long = System.currentTimeMillis()): RackviaZoneDiff {
        val d = db
        d.beginTransaction()
        try {
            // The previous defaults are read inside the transaction, so the diff is computed
            // against the same state that the deletes and inserts then change.
            val prev = d.moveToFirstList("SELECT zone FROM rackvia_zone_defaults") { it.getString(0) }
            val diff = rackviaZoneDiff(prev, newSelection)
            // With an empty diff nothing is written and no SETTINGS row is added, but the
            // transaction still commits and the empty diff is returned.
            if (!diff.isEmpty) {
                diff.removed.forEach { zone -> d.delete("rackvia_zone_defaults", "zone = ?", arrayOf(zone)) }
                // insertOrThrow fails on the zone primary key if the zone is already stored. The
                // exception skips setTransactionSuccessful, so every change in this call is rolled
                // back.
                diff.added.forEach { zone ->
                    d.insertOrThrow("rackvia_zone_defaults", null, ContentValues().apply {
                        put("zone", zone)
                        put("created_at", now)
                    })
                }
                // The selected column stores the whole new selection, sorted, not only the
                // changes. job_id is empty for settings entries.
                insertHistoryIn(d, "SETTINGS", jobId = "", diff.added, diff.removed, rackviaSortZones(newSelection), now)
            }
            d.setTransactionSuccessful()
            return diff
        } finally {
            d.endTransaction()
        }
    }

    /** Įrašo į katalogą dar nematytas zonas; jau esamų nekeičia. */
    fun backfillCatalog(zones: Collection<String>, now: Long = System.currentTimeMillis()) {
        // Returns early so that empty input never opens a transaction.
        if (zones.isEmpty()) return
        val d = db
        d.beginTransaction()
        try {
            // distinct() only saves repeated lookups. A second copy of a zone would see the row
            // inserted just before it and be skipped anyway.
            zones.distinct().forEach { zone ->
                val exists =
                    d.rawQuery("SELECT 1 FROM rackvia_zone_catalog WHERE zone = ?", arrayOf(zone)).use { it.moveToFirst() }
                if (!exists) {
                    d.insertOrThrow("rackvia_zone_catalog", null, ContentValues().apply {
                        put("zone", zone)
                        put("first_seen_at", now)
                        put("last_seen_at", now)
                    })
                }
            }
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }

    /** Naujausi istorijos įrašai viršuje. */
    fun history(limit: Int = 200): List<RackviaZoneHistoryEntry> =
        db.moveToFirstList(
            "SELECT entry_id, created_at, kind, job_id, added, removed, selected, synced_at FROM rackvia_zone_history " +
                "ORDER BY created_at DESC, entry_id LIMIT $limit",
        ) {
            RackviaZoneHistoryEntry(
                entryId = it.getString(0),
                createdAt = it.getLong(1),
                kind = it.getString(2),
                jobId = it.getString(3),
                added = rackviaZonesFromJson(it.getString(4)),
                removed = rackviaZonesFromJson(it.getString(5)),
                selected = rackviaZonesFromJson(it.getString(6)),
                syncedAt = it.getLong(7),
            )
        }

    /** Dar nesinchronizuoti istorijos įrašai (synced_at = 0), seniausi pirmi. */
    fun unsynced(limit: Int = 50): List<RackviaZoneHistoryEntry> =
        db.moveToFirstList(
            "SELECT entry_id, created_at, kind, job_id, added, removed, selected, synced_at FROM rackvia_zone_history " +
                "WHERE synced_at = 0 ORDER BY created_at, entry_id LIMIT $limit",
        ) {
            RackviaZoneHistoryEntry(
                entryId = it.getString(0),
                createdAt = it.getLong(1),
                kind = it.getString(2),
                jobId = it.getString(3),
                added = rackviaZonesFromJson(it.getString(4)),
                removed = rackviaZonesFromJson(it.getString(5)),
                selected = rackviaZonesFromJson(it.getString(6)),
                syncedAt = 0L,
            )
        }

    /** Nesinchronizuotų istorijos įrašų skaičius. */
    fun unsyncedCount(): Int =
        db.rawQuery("SELECT COUNT(*) FROM rackvia_zone_history WHERE synced_at = 0", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /** Pažymi nurodytus, dar nesinchronizuotus įrašus sinchronizuotais. */
    fun markSynced(entryIds: Collection<String>, now: Long = System.currentTimeMillis()) {
        if (entryIds.isEmpty()) return
        val d = db
        d.beginTransaction()
        try {
            // Runs one UPDATE per id. The synced_at = 0 condition keeps the first sync time if an
            // id is marked twice, and unknown ids silently update nothing.
            entryIds.forEach { id ->
                d.update(
                    "rackvia_zone_history",
                    ContentValues().apply { put("synced_at", now) },
                    "entry_id = ? AND synced_at = 0",
                    arrayOf(id),
                )
            }
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }

    companion object {
        /**
         * Because of IF NOT EXISTS, repeated calls are harmless, but existing tables are never
         * altered to match these definitions.
         */
        fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS rackvia_zone_catalog (" +
                    "zone TEXT PRIMARY KEY, first_seen_at INTEGER NOT NULL, last_seen_at INTEGER NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS rackvia_zone_defaults (" +
                    "zone TEXT PRIMARY KEY, created_at INTEGER NOT NULL)",
            )
            // added, removed and selected hold JSON text written by rackviaZonesJson. A synced_at
            // of 0 marks a row as not yet uploaded.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS rackvia_zone_history (\n" +
                    "    entry_id TEXT PRIMARY KEY,\n" +
                    "    created_at INTEGER NOT NULL,\n" +
                    "    kind TEXT NOT NULL,\n" +
                    "    job_id TEXT NOT NULL DEFAULT '',\n" +
                    "    added TEXT NOT NULL,\n" +
                    "    removed TEXT NOT NULL,\n" +
                    "    selected TEXT NOT NULL DEFAULT '[]',\n" +
                    "    synced_at INTEGER NOT NULL DEFAULT 0\n" +
                    ")",
            )
            // This index serves the synced_at = 0 filter and the created_at ordering used by
            // unsynced().
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_zone_history_unsynced " +
                    "ON rackvia_zone_history(synced_at, created_at)",
            )
        }

        /**
         * Despite the name, the cursor starts before the first row and moveToNext walks every row.
         * use() closes the cursor even if read throws, and no bind arguments are passed.
         */
        private fun <T> SQLiteDatabase.moveToFirstList(sql: String, read: (Cursor) -> T): List<T> =
            rawQuery(sql, null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(read(cursor))
                }
            }

        /** Atnaujina matytų zonų last_seen_at, o naujas zonas įrašo į katalogą. */
        fun recordCatalogIn(d: SQLiteDatabase, zones: Collection<String>, now: Long) {
            // The update runs first, and a count of 0 means the zone is new. For example, with [A,
            // A, B] where only A is known, A's last_seen_at is set once and B is inserted with
            // both timestamps set to now.
            zones.distinct().forEach { zone ->
                val updated =
                    d.update(
                        "rackvia_zone_catalog",
                        ContentValues().apply { put("last_seen_at", now) },
                        "zone = ?",
                        arrayOf(zone),
                    )
                if (updated == 0) {
                    d.insertOrThrow("rackvia_zone_catalog", null, ContentValues().apply {
                        put("zone", zone)
                        put("first_seen_at", now)
                        put("last_seen_at", now)
                    })
                }
            }
        }

        fun insertHistoryIn(
            d: SQLiteDatabase,
            kind: String,
            jobId: String,
            added: List<String>,
            removed: List<String>,
            selected: List<String>,
            now: Long,
        ): String {
            // A random UUID serves as the primary key and is returned so the caller can refer to
            // the new row.
            val entryId = UUID.randomUUID().toString()
            d.insertOrThrow("rackvia_zone_history", null, ContentValues().apply {
                put("entry_id", entryId)
                put("created_at", now)
                put("kind", kind)
                put("job_id", jobId)
                put("added", rackviaZonesJson(added))
                put("removed", rackviaZonesJson(removed))
                put("selected", rackviaZonesJson(selected))
                // Every new entry starts unsynced, so unsynced() will pick it up.
                put("synced_at", 0L)
            })
            return entryId
        }

        /**
         * Įrašo katalogą, pakeičia darbo zonas, atnaujina session_meta zonų konfigūraciją ir rašo
         * JOB istorijos įrašą – tik kai yra pasirinktų zonų arba jos skiriasi nuo numatytųjų.
         */
        fun snapshotJobIn(
            d: SQLiteDatabase,
            sessionId: String,
            csvZones: Collection<String>,
            selected: Collection<String>,
            now: Long,
        ) {
            // A blank session id throws IllegalArgumentException before anything is written.
            require(sessionId.isNotBlank())
            // Selected zones that are absent from the CSV are dropped. For example, CSV [A, B]
            // with selection [B, Z] gives [B].
            val selectedSnapshot = selected.filter { it in csvZones }.let(::rackviaSortZones)
            // Every CSV zone is recorded in the catalog, not only the selected ones.
            recordCatalogIn(d, csvZones, now)
            val defaults =
                d.moveToFirstList("SELECT zone FROM rackvia_zone_defaults") { it.getString(0) }
            val preselected = rackviaPreselectedImportZones(csvZones, defaults)
            // Darbo zonos pakeičiamos naujomis; numatytosios zonos čia nekeičiamos.
            d.delete("rackvia_session_zones", "session_id = ?", arrayOf(sessionId))
            selectedSnapshot.forEach { zone ->
                d.insertOrThrow("rackvia_session_zones", null, ContentValues().apply {
                    put("session_id", sessionId)
                    put("zone", zone)
                    put("created_at", now)
                })
            }
            val updated =
                d.update(
                    "session_meta",
                    ContentValues().apply {
                        put("zone_config", "v141")
                        // Auto putaway is switched on only when at least one zone survived the CSV
                        // filter.
                        put("auto_putaway_enabled", if (selectedSnapshot.isNotEmpty()) 1 else 0)
                    },
                    "id = 1 AND session_id = ?",
                    arrayOf(sessionId),
                )
            // Throws IllegalStateException unless exactly one meta row has id 1 and this session.
            // Earlier writes are undone only if the caller wraps this call in a transaction.
            check(updated == 1) { "Naujas darbas nerastas – zonos neužfiksuotos" }
            // The diff is taken against the preselection for this import, not against the raw
            // defaults.
            val diff = rackviaZoneDiff(preselected, selectedSnapshot)
            // History is skipped only when nothing is selected and nothing differs. An empty
            // selection with a non-empty preselection still records its removals.
            if (selectedSnapshot.isEmpty() && diff.isEmpty) return
            insertHistoryIn(d, "JOB", sessionId, diff.added, diff.removed, selectedSnapshot, now)
        }
    }
}
