/*
 * Stores a session's extra found rows in the extra_found table. register, edit and delete each run
 * inside a single transaction that also updates barcode_map and adds an undo_actions record. That
 * record's extraUndo column holds JSON snapshots of each touched row before and after the change,
 * plus every map change. undo first checks that the touched rows still match their recorded after
 * state. It then restores the before rows at their old ids, reverts map changes newest first, and
 * deletes the undo record. The session id comes from session_meta row 1, or from the fallback
 * supplier when none is recorded there.
 */
package com.example.barcodescanner

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * fallbackActiveSessionId is consulted only when session_meta has no non-blank session id. With
 * the default supplier, which returns null, writes fail unless session_meta names an ACTIVE
 * session.
 */
internal class RackviaExtraFoundStore(
    private val localDb: LocalDatabase,
    private val fallbackActiveSessionId: () -> String? = { null }
) {

    companion object {
        /**
         * The DDL in ensureSchema spells the table name literally, so renaming TABLE also means
         * editing that statement.
         */
        const val TABLE = "extra_found"

        /**
         * Both statements use IF NOT EXISTS, so calling this again is harmless, but an existing
         * table is never altered. The sessionId index serves the filter used by rows().
         */
        fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS extra_found (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    sessionId TEXT NOT NULL DEFAULT '',
    barkodas TEXT NOT NULL,
    prekesNr TEXT NOT NULL,
    vieta TEXT NOT NULL DEFAULT '',
    kiekis INTEGER NOT NULL,
    mapCreated INTEGER NOT NULL DEFAULT 0,
    createdAt INTEGER NOT NULL,
    updatedAt INTEGER NOT NULL
)""".trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_extra_found_session ON $TABLE (sessionId)")
        }
    }

    // Entries are appended in the order the changes happen. undo replays before in that order and
    // replays maps in reverse, so the order of puts matters.
    private class Snapshot {
        val before = JSONArray()
        val after = JSONArray()
        val maps = JSONArray()
    }

    // Reads only the row with id 1 and returns null when it is absent. NULL columns become empty
    // strings, which is why callers test isNotBlank rather than null.
    private fun metaSession(db: SQLiteDatabase): Pair<String, String>? =
        db.rawQuery(
            "SELECT state, session_id FROM session_meta WHERE id = 1",
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else Pair(cursor.getString(0) ?: "", cursor.getString(1) ?: "")
        }

    // Example: meta ("CLOSED", "s1") yields null and then an error, and the fallback is not tried.
    // With no meta row, or a blank session id, the fallback is used. The thrown
    // IllegalStateException rolls back the enclosing tx.
    private fun activeSessionId(db: SQLiteDatabase): String {
        val meta = metaSession(db)
        // A session recorded in session_meta is used only while it is ACTIVE; the fallback applies only when none is recorded.
        val sessionId = if (meta != null && meta.second.isNotBlank()) {
            meta.second.takeIf { meta.first == "ACTIVE" }
        } else {
            fallbackActiveSessionId()?.takeIf { it.isNotBlank() }
        }
        return sessionId ?: error("Aktyvus darbas nerastas – papildomų radinių keisti negalima")
    }

    // Unlike activeSessionId, this ignores the state column, so rows of a recorded non-ACTIVE
    // session are still returned. It reads outside any transaction and returns an empty list when
    // no session id can be found.
    fun list(): List<DbExtraFound> {
        val db = localDb.readableDatabase
        val sessionId = metaSession(db)?.takeIf { it.second.isNotBlank() }?.second
            ?: fallbackActiveSessionId().orEmpty()
        if (sessionId.isBlank()) return emptyList()
        return rows(db, sessionId)
    }

    // Loads every row just to count them.
    fun count(): Int = list().size

    // Rows come back in id order, which follows insertion order under AUTOINCREMENT. mapCreated is
    // true only when the stored value is exactly 1.
    private fun rows(db: SQLiteDatabase, sessionId: String): List<DbExtraFound> =
        db.rawQuery(
            "SELECT * FROM $TABLE WHERE sessionId = ? ORDER BY id",
            arrayOf(sessionId)
        ).use { cursor ->
            val list = mutableListOf<DbExtraFound>()
            while (cursor.moveToNext()) {
                list += DbExtraFound(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionId")),
                    barkodas = cursor.getString(cursor.getColumnIndexOrThrow("barkodas")),
                    prekesNr = cursor.getString(cursor.getColumnIndexOrThrow("prekesNr")),
                    vieta = cursor.getString(cursor.getColumnIndexOrThrow("vieta")),
                    kiekis = cursor.getLong(cursor.getColumnIndexOrThrow("kiekis")),
                    mapCreated = cursor.getInt(cursor.getColumnIndexOrThrow("mapCreated")) == 1,
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")),
                    updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt"))
                )
            }
            list
        }

    // Matches the barcode exactly, with no trimming, and returns null when no mapping exists.
    // Callers trim before calling.
    private fun mapOf(db: SQLiteDatabase, barcode: String): String? =
        db.rawQuery(
            "SELECT prekesNr FROM barcode_map WHERE barkodas = ? LIMIT 1",
            arrayOf(barcode)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    // A null or blank code deletes the mapping, which lets undo restore "no mapping" by passing a
    // null before value. Otherwise CONFLICT_REPLACE overwrites any conflicting row and stamps
    // createdAt with the current time.
    private fun setMap(db: SQLiteDatabase, barcode: String, code: String?) {
        if (code.isNullOrBlank()) {
            db.delete("barcode_map", "barkodas = ?", arrayOf(barcode))
        } else {
            db.insertWithOnConflict(
                "barcode_map",
                null,
                ContentValues().apply {
                    put("barkodas", barcode)
                    put("prekesNr", code)
                    put("createdAt", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    // True when the products table has at least one row with this barcode.
    private fun csvHasBarcode(db: SQLiteDatabase, barcode: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM products WHERE barkodas = ? LIMIT 1",
            arrayOf(barcode)
        ).use { cursor -> cursor.moveToFirst() }

    /**
     * Ar, pašalinus arba pakeitus radinį, jo sukurtą barkodo žemėlapį reikia trinti.
     * Returns Pair(žemėlapį trinti, žemėlapis paliekamas dėl kito radinio ar prekių sąrašo).
     */
    private fun mapRemoval(
        db: SQLiteDatabase,
        row: DbExtraFound,
        otherRowsAfterChange: List<DbExtraFound>
    ): Pair<Boolean, Boolean> {
        // Only a row that created the mapping itself may cause its removal.
        if (!row.mapCreated || row.barkodas.isBlank()) return false to false
        val current = mapOf(db, row.barkodas) ?: return false to false
        // If the mapping now points at a different item key than the row's prekesNr, something
        // else changed it, so it is left alone.
        if (rackviaItemKey(current) != rackviaItemKey(row.prekesNr)) return false to false
        // Example: rows A and B both use barcode X, and A is removed, so the result is (false,
        // true) and X's map stays, reported as protected.
        if (otherRowsAfterChange.any { it.barkodas == row.barkodas }) return false to true
        // A barcode known to the products table also keeps its map.
        if (csvHasBarcode(db, row.barkodas)) return false to true
        return true to false
    }

    // There are three modes. insertWithId, used by undo, rewrites the row at its recorded id and
    // replaces whatever is there. An id of 0 or less inserts and returns the new row id. Any other
    // id updates in place and must hit exactly one row, or an error aborts the transaction.
    private fun writeRow(db: SQLiteDatabase, row: DbExtraFound, insertWithId: Boolean): Long {
        val values = ContentValues().apply {
            if (insertWithId) put("id", row.id)
            put("sessionId", row.sessionId)
            put("barkodas", row.barkodas)
            put("prekesNr", row.prekesNr)
            put("vieta", row.vieta)
            put("kiekis", row.kiekis)
            put("mapCreated", if (row.mapCreated) 1 else 0)
            put("createdAt", row.createdAt)
            put("updatedAt", row.updatedAt)
        }
        if (insertWithId) {
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        if (row.id <= 0L) {
            return db.insertOrThrow(TABLE, null, values)
        }
        val changed = db.update(TABLE, values, "id = ?", arrayOf(row.id.toString()))
        if (changed != 1) error("Papildomas radinys nerastas")
        return row.id
    }

    // The id is written even for an absent row, and exists=false marks that absence. undo relies
    // on this to delete rows that did not exist before and to expect rows that should be missing.
    private fun rowJson(id: Long, row: DbExtraFound?): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("exists", row != null)
            row?.let {
                put("sessionId", it.sessionId)
                put("barkodas", it.barkodas)
                put("prekesNr", it.prekesNr)
                put("vieta", it.vieta)
                put("kiekis", it.kiekis)
                put("mapCreated", it.mapCreated)
                put("createdAt", it.createdAt)
                put("updatedAt", it.updatedAt)
            }
        }

    // A missing exists flag counts as false. When exists is true, every field except mapCreated
    // must be present, or getX throws JSONException.
    private fun rowFromJson(j: JSONObject): DbExtraFound? =
        if (!j.optBoolean("exists")) null else DbExtraFound(
            id = j.getLong("id"),
            sessionId = j.getString("sessionId"),
            barkodas = j.getString("barkodas"),
            prekesNr = j.getString("prekesNr"),
            vieta = j.getString("vieta"),
            kiekis = j.getLong("kiekis"),
            mapCreated = j.optBoolean("mapCreated"),
            createdAt = j.getLong("createdAt"),
            updatedAt = j.getLong("updatedAt")
        )

    // JSONObject.NULL keeps an absent mapping distinguishable after serialization, and undo reads
    // it back with isNull.
    private fun map(snapshot: Snapshot, barcode: String, before: String?, after: String?) {
        snapshot.maps.put(JSONObject().apply {
            put("barcode", barcode)
            put("before", before ?: JSONObject.NULL)
            put("after", after ?: JSONObject.NULL)
        })
    }

    /**
     * Išsaugo undo įrašą lentelėje undo_actions: papildomų radinių duomenys saugomi stulpelyje
     * extraUndo, kiti stulpeliai užpildomi nulinėmis ir tuščiomis reikšmėmis.
     */
    private fun saveUndo(db: SQLiteDatabase, snapshot: Snapshot, actionText: String) {
        // The payload carries the version key v, the ordered before and after row arrays, and the
        // map changes.
        val payload = JSONObject().apply {
            put("v", 1)
            put("before", snapshot.before)
            put("after", snapshot.after)
            put("maps", snapshot.maps)
        }.toString()
        // insertOrThrow makes a failed undo write abort the whole transaction, so no change is
        // kept without its undo record.
        db.insertOrThrow(
            "undo_actions",
            null,
            ContentValues().apply {
                put("productId", 0L)
                put("oldSuskaiciuota", 0L)
                put("newSuskaiciuota", 0L)
                put("oldPadeta", 0L)
                put("newPadeta", 0L)
                put("oldVieta", "")
                put("newVieta", "")
                put("createdBarcodeMap", "")
                put("actionText", actionText)
                put("createdAt", System.currentTimeMillis())
                put("batch_key", "")
                put("extraUndo", payload)
            }
        )
    }

    // requireSessionWritable runs before the transaction opens. If block throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every write, including any
    // undo record.
    private inline fun <T> tx(block: (SQLiteDatabase) -> T): T {
        localDb.requireSessionWritable()
        val db = localDb.writableDatabase
        db.beginTransaction()
        return try {
            val value = block(db)
            db.setTransactionSuccessful()
            value
        } finally {
            db.endTransaction()
        }
    }

    fun register(
        barcode: String,
        prekesNr: String,
        vieta: String,
        qty: Long,
        newMapCode: String?,
        actionText: String
    ): RackviaExtraWriteResult = tx { db ->
        val cleanBarcode = barcode.trim()
        // Inputs are trimmed before validation, so a whitespace-only barcode or prekesNr fails the
        // require with IllegalArgumentException.
        val cleanCode = prekesNr.trim()
        val cleanVieta = vieta.trim()
        require(cleanBarcode.isNotEmpty() && cleanCode.isNotEmpty()) {
            "Barkodas ir prekės numeris privalomi"
        }
        require(qty > 0L) { "Kiekis turi būti didesnis už 0" }

        val sessionId = activeSessionId(db)
        val rows = rows(db, sessionId)
        val now = System.currentTimeMillis()
        val snapshot = Snapshot()
        // When a merge target comes back, quantities are added into that row instead of creating a
        // new one.
        val target = rackviaExtraMergeTarget(rows, cleanCode, cleanVieta)
        val existingMap = mapOf(db, cleanBarcode)
        val mapCode = newMapCode?.trim()?.takeIf { it.isNotEmpty() }
        // Only a new mapping counts as created. Example: existing map "A" and new code "B"
        // rewrites the map, but creatingMap stays false, so later removals will not delete that
        // mapping.
        val creatingMap = mapCode != null && existingMap == null

        val result = if (target != null) {
            // Math.addExact throws ArithmeticException on overflow, rolling back. Example: target
            // kiekis 3 plus qty 2 gives total 5 with merged=true.
            val merged = target.copy(
                barkodas = target.barkodas.ifBlank { cleanBarcode },
                kiekis = Math.addExact(target.kiekis, qty),
                mapCreated = target.mapCreated ||
                    (creatingMap && target.barkodas == cleanBarcode),
                updatedAt = now
            )
            snapshot.before.put(rowJson(target.id, target))
            writeRow(db, merged, false)
            snapshot.after.put(rowJson(target.id, merged))
            RackviaExtraWriteResult(
                rowId = target.id,
                merged = true,
                total = merged.kiekis
            )
        } else {
            val row = DbExtraFound(
                id = 0L,
                sessionId = sessionId,
                barkodas = cleanBarcode,
                prekesNr = cleanCode,
                vieta = cleanVieta,
                kiekis = qty,
                mapCreated = creatingMap,
                createdAt = now,
                updatedAt = now
            )
            // The before entry is recorded as absent with the new id, so undo deletes the inserted
            // row.
            val id = writeRow(db, row, false)
            snapshot.before.put(rowJson(id, null))
            snapshot.after.put(rowJson(id, row.copy(id = id)))
            RackviaExtraWriteResult(rowId = id, merged = false, total = qty)
        }

        val changedMaps = mutableListOf<String>()
        // The map is written only when a code was given and it differs from the trimmed existing
        // value. Example: existing " A" with code "A" writes nothing and records no snapshot
        // entry.
        if (mapCode != null && existingMap?.trim() != mapCode) {
            setMap(db, cleanBarcode, mapCode)
            map(snapshot, cleanBarcode, existingMap, mapCode)
            changedMaps += cleanBarcode
        }
        saveUndo(db, snapshot, actionText)
        // touchedBarcodes lists only barcodes whose map actually changed.
        result.copy(touchedBarcodes = changedMaps)
    }

    fun edit(
        id: Long,
        barcode: String,
        prekesNr: String,
        vieta: String,
        qty: Long,
        newMapCode: String?,
        actionText: String
    ): RackviaExtraWriteResult = tx { db ->
        val cleanBarcode = barcode.trim()
        val cleanCode = prekesNr.trim()
        val cleanVieta = vieta.trim()
        require(cleanBarcode.isNotEmpty() && cleanCode.isNotEmpty()) {
            "Barkodas ir prekės numeris privalomi"
        }
        require(qty > 0L) { "Kiekis turi būti didesnis už 0" }

        // The row must belong to the active session, or the edit fails before anything is written.
        val rows = rows(db, activeSessionId(db))
        val original = rows.firstOrNull { it.id == id } ?: error("Papildomas radinys nerastas")
        val now = System.currentTimeMillis()
        val snapshot = Snapshot()
        val changedMaps = mutableListOf<String>()

        // 1) Barkodo pakeitimas: senas barkodas nebegali laikyti nukopijuoto žemėlapio.
        var removedBarcodeMap: String? = null
        var protectedBarcode: String? = null
        // The original is excluded so its own use of the old barcode cannot protect that barcode's
        // map.
        val rowsAfterEdit = rows.filterNot { it.id == original.id }
        // Map removal is considered only when the barcode changes.
        if (cleanBarcode != original.barkodas) {
            val (removeMap, protect) = mapRemoval(db, original, rowsAfterEdit)
            when {
                removeMap -> {
                    val old = mapOf(db, original.barkodas)
                    setMap(db, original.barkodas, null)
                    map(snapshot, original.barkodas, old, null)
                    changedMaps += original.barkodas
                    removedBarcodeMap = original.barkodas
                }
                protect -> protectedBarcode = original.barkodas
            }
        }

        // 2) Naujo žemėlapio kodo susiejimas su nauju barkodu.
        val existingMap = mapOf(db, cleanBarcode)
        val mapCode = newMapCode?.trim()?.takeIf { it.isNotEmpty() }
        val creatingMap = mapCode != null && existingMap == null
        // This map change is recorded after any removal in step 1. Because undo replays maps in
        // reverse, this change is reverted first.
        if (mapCode != null && existingMap?.trim() != mapCode) {
            setMap(db, cleanBarcode, mapCode)
            map(snapshot, cleanBarcode, existingMap, mapCode)
            changedMaps += cleanBarcode
        }
        // Keeping the barcode keeps the old flag. A new barcode is flagged only if this edit
        // created its map.
        val keepMapCreated = if (cleanBarcode == original.barkodas) {
            original.mapCreated
        } else {
            creatingMap
        }

        // 3) Sujungimas su kitu radiniu po redagavimo.
        val merge = rackviaExtraMergeTarget(rows, cleanCode, cleanVieta, original.id)
        val result = if (merge != null) {
            val merged = merge.copy(
                kiekis = Math.addExact(merge.kiekis, qty),
                mapCreated = merge.mapCreated ||
                    (keepMapCreated && merge.barkodas == cleanBarcode),
                updatedAt = now
            )
            // Both prior states are recorded, and the after entries mark the original as absent.
            // Undo therefore re-inserts the original at its id and restores the merge target's old
            // quantity.
            snapshot.before.put(rowJson(original.id, original))
            snapshot.before.put(rowJson(merge.id, merge))
            db.delete(TABLE, "id = ?", arrayOf(original.id.toString()))
            writeRow(db, merged, false)
            snapshot.after.put(rowJson(original.id, null))
            snapshot.after.put(rowJson(merge.id, merged))
            RackviaExtraWriteResult(
                rowId = merge.id,
                merged = true,
                total = merged.kiekis
            )
        } else {
            // Without a merge, the row is rewritten in place and kiekis is set to qty, not added.
            val updated = original.copy(
                barkodas = cleanBarcode,
                prekesNr = cleanCode,
                vieta = cleanVieta,
                kiekis = qty,
                mapCreated = keepMapCreated,
                updatedAt = now
            )
            snapshot.before.put(rowJson(original.id, original))
            writeRow(db, updated, false)
            snapshot.after.put(rowJson(original.id, updated))
            RackviaExtraWriteResult(
                rowId = original.id,
                merged = false,
                total = qty
            )
        }

        saveUndo(db, snapshot, actionText)
        result.copy(
            mapRemoved = removedBarcodeMap,
            mapKeptUsed = protectedBarcode,
            touchedBarcodes = changedMaps
        )
    }

    // Applies the same map-removal rule as edit, then deletes the row and records it as absent.
    fun delete(id: Long, actionText: String): RackviaExtraWriteResult = tx { db ->
        val rows = rows(db, activeSessionId(db))
        val original = rows.firstOrNull { it.id == id } ?: error("Papildomas radinys nerastas")
        val snapshot = Snapshot()
        val changedMaps = mutableListOf<String>()
        var removedBarcodeMap: String? = null
        var protectedBarcode: String? = null

        val rowsAfter = rows.filterNot { it.id == original.id }
        val (removeMap, protect) = mapRemoval(db, original, rowsAfter)
        when {
            removeMap -> {
                val old = mapOf(db, original.barkodas)
                setMap(db, original.barkodas, null)
                map(snapshot, original.barkodas, old, null)
                changedMaps += original.barkodas
                removedBarcodeMap = original.barkodas
            }
            protect -> protectedBarcode = original.barkodas
        }

        snapshot.before.put(rowJson(original.id, original))
        val deleted = db.delete(TABLE, "id = ?", arrayOf(original.id.toString()))
        // A delete count other than 1 aborts the transaction, undoing the map removal too.
        if (deleted != 1) error("Papildomas radinys nerastas")
        snapshot.after.put(rowJson(original.id, null))
        saveUndo(db, snapshot, actionText)
        RackviaExtraWriteResult(
            rowId = original.id,
            merged = false,
            total = 0L,
            mapRemoved = removedBarcodeMap,
            mapKeptUsed = protectedBarcode,
            touchedBarcodes = changedMaps
        )
    }

    // Returns the barcodes whose mapping was reverted.
    fun undo(action: DbUndoAction): List<String> = tx { db ->
        val payload = requireNotNull(action.extraUndo) { "Ne papildomo radinio veiksmas" }
        val j = JSONObject(payload)
        val before = j.getJSONArray("before")
        val after = j.getJSONArray("after")
        // Each after row is compared only on barkodas, prekesNr, vieta and kiekis, as strings. A
        // row recorded as absent passes only if it is still absent. Example: recorded kiekis 5 but
        // now 7 raises an error, the undo rolls back, and the record stays.
        for (i in 0 until after.length()) {
            val row = after.getJSONObject(i)
            val expectedRow = rowFromJson(row)
            val current = db.rawQuery(
                "SELECT barkodas, prekesNr, vieta, kiekis FROM $TABLE WHERE id = ?",
                arrayOf(after.getJSONObject(i).getLong("id").toString())
            ).use { cursor ->
                if (!cursor.moveToFirst()) null
                else listOf(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getLong(3).toString()
                )
            }
            val expected = expectedRow?.let {
                listOf(it.barkodas, it.prekesNr, it.vieta, it.kiekis.toString())
            }
            if (current != expected) error(
                "Papildomi radiniai po šio veiksmo pasikeitė – Undo atšauktas"
            )
        }

        // A row that was absent before is deleted by id. Any other row is rewritten at its
        // recorded id.
        for (i in 0 until before.length()) {
            val row = before.getJSONObject(i)
            val restored = rowFromJson(row)
            if (restored == null) {
                db.delete(TABLE, "id = ?", arrayOf(row.getLong("id").toString()))
            } else {
                writeRow(db, restored, true)
            }
        }
        val restoredMaps = mutableListOf<String>()
        val maps = j.getJSONArray("maps")
        // Changes are replayed newest first, so when a barcode appears twice its earliest before
        // value is applied last. A map is reverted only if it still equals the recorded after
        // value after trimming. Otherwise it is left and not reported.
        for (i in maps.length() - 1 downTo 0) {
            val m = maps.getJSONObject(i)
            val barcode = m.getString("barcode")
            val beforeMap = if (m.isNull("before")) null else m.getString("before")
            val afterMap = if (m.isNull("after")) null else m.getString("after")
            if (mapOf(db, barcode)?.trim() == afterMap?.trim()) {
                setMap(db, barcode, beforeMap)
                restoredMaps += barcode
            }
        }
        // The record is deleted in the same transaction. If exactly one row is not removed, the
        // error rolls back the whole restore.
        val deleted = db.delete(
            "undo_actions",
            "id = ?",
            arrayOf(action.id.toString())
        )
        if (deleted != 1) error("Undo įrašas nerastas")
        restoredMaps
    }
}
