package com.example.barcodescanner

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import org.json.JSONObject

const val RACKVIA_INV_ARCHIVE_MODE = "INVENTORIZACIJA"
const val RACKVIA_INV_ARCHIVE_PART = 200_000

/**
 * Archive of finished jobs, in a database of its own so that clearing the work database never
 * touches it. A session row holds the metadata of one finished job; its rows are kept in
 * archive_products (one Product as JSON per row, in export order), and an inventory's result
 * data in archive_inventory, split into parts of [RACKVIA_INV_ARCHIVE_PART] characters so that
 * no single value outgrows a cursor window.
 */
class RackviaArchiveStore(context: Context) : SQLiteOpenHelper(
    context,
    "barcode_archive.db",
    null,
    1,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS archive_sessions (
                id TEXT PRIMARY KEY,
                employee TEXT NOT NULL,
                mode TEXT NOT NULL,
                sourceFile TEXT NOT NULL,
                startedAt INTEGER NOT NULL,
                finishedAt INTEGER NOT NULL,
                exportName TEXT NOT NULL,
                exportUri TEXT NOT NULL,
                exportSha256 TEXT NOT NULL,
                productCount INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS archive_products (
                sessionId TEXT NOT NULL,
                position INTEGER NOT NULL,
                extraFound INTEGER NOT NULL,
                vieta TEXT NOT NULL,
                pradineVieta TEXT NOT NULL,
                payload TEXT NOT NULL,
                PRIMARY KEY (sessionId, position)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS archive_inventory (
                sessionId TEXT NOT NULL,
                part INTEGER NOT NULL,
                chunk TEXT NOT NULL,
                PRIMARY KEY (sessionId, part)
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Archives a finished job: the session and every row [writeRows] hands to its writer, all in
     * one transaction. The number of rows must equal the session's productCount. Saving the same
     * job again (a finish that is repeated) replaces its earlier archive; a different job under
     * the same id is refused.
     */
    fun saveComplete(session: RackviaArchivedSession, writeRows: ((Product) -> Unit) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            replaceSession(db, session)
            var position = 0
            writeRows { product ->
                db.insertOrThrow(
                    "archive_products",
                    null,
                    ContentValues().apply {
                        put("sessionId", session.id)
                        put("position", position)
                        put("extraFound", if (product.extraFound) 1 else 0)
                        put("vieta", product.vieta)
                        put("pradineVieta", product.pradineVieta)
                        put("payload", rackviaProductJson(product))
                    },
                )
                position++
            }
            if (position != session.productCount) throw IOException("Archyvo eilučių skaičius nesutampa")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Archives a finished inventory: its session and its result data as JSON text. */
    fun saveInventory(session: RackviaArchivedSession, json: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            replaceSession(db, session)
            json.chunked(RACKVIA_INV_ARCHIVE_PART).forEachIndexed { part, text ->
                db.insertOrThrow(
                    "archive_inventory",
                    null,
                    ContentValues().apply {
                        put("sessionId", session.id)
                        put("part", part)
                        put("chunk", text)
                    },
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun replaceSession(db: SQLiteDatabase, session: RackviaArchivedSession) {
        readSession(session.id)?.let { old ->
            if (old.mode != session.mode || old.sourceFile != session.sourceFile || old.startedAt != session.startedAt) {
                throw IOException("Archyvo sesijos ID konfliktas: skiriasi pradinis darbas")
            }
        }
        val args = arrayOf(session.id)
        db.delete("archive_products", "sessionId = ?", args)
        db.delete("archive_inventory", "sessionId = ?", args)
        db.insertWithOnConflict(
            "archive_sessions",
            null,
            ContentValues().apply {
                put("id", session.id)
                put("employee", session.employee)
                put("mode", session.mode)
                put("sourceFile", session.sourceFile)
                put("startedAt", session.startedAt)
                put("finishedAt", session.finishedAt)
                put("exportName", session.exportName)
                put("exportUri", session.exportUri)
                put("exportSha256", session.exportSha256)
                put("productCount", session.productCount)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun readSession(id: String): RackviaArchivedSession? =
        readableDatabase.rawQuery(
            "SELECT id, employee, mode, sourceFile, startedAt, finishedAt, exportName, exportUri, " +
                "exportSha256, productCount FROM archive_sessions WHERE id = ?",
            arrayOf(id),
        ).use { c ->
            if (!c.moveToFirst()) return null
            RackviaArchivedSession(
                id = c.getString(0),
                employee = c.getString(1),
                mode = c.getString(2),
                sourceFile = c.getString(3),
                startedAt = c.getLong(4),
                finishedAt = c.getLong(5),
                exportName = c.getString(6),
                exportUri = c.getString(7),
                exportSha256 = c.getString(8),
                productCount = c.getInt(9),
            )
        }

    /** Whether any of the job's own rows (extra-found rows aside) has a location other than blank or "0". */
    fun hasAnyLocation(id: String): Boolean = anyOwnRow(id, "TRIM(vieta) NOT IN ('', '0')")

    /** Whether any of the job's own rows came from the file with a location other than blank or "0". */
    fun hasAnyOriginalLocation(id: String): Boolean = anyOwnRow(id, "TRIM(pradineVieta) NOT IN ('', '0')")

    private fun anyOwnRow(id: String, condition: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM archive_products WHERE sessionId = ? AND extraFound = 0 AND $condition LIMIT 1",
            arrayOf(id),
        ).use { it.moveToFirst() }

    /** Up to [limit] archived rows of the job from [offset], in the order they were written. */
    fun productsPage(id: String, offset: Int, limit: Int): List<Product> =
        readableDatabase.rawQuery(
            "SELECT payload FROM archive_products WHERE sessionId = ? ORDER BY position LIMIT ? OFFSET ?",
            arrayOf(id, limit.toString(), offset.toString()),
        ).use { c ->
            val page = ArrayList<Product>()
            while (c.moveToNext()) page += rackviaProductFromJson(c.getString(0))
            page
        }

    /**
     * Up to [limit] finished jobs from [offset], newest first, that [search] finds: in the
     * employee, mode, file names or day (rackviaArchiveMatches), or in the item number of one of
     * the job's rows (rackviaItemNumberMatches). A blank search finds every job.
     */
    fun sessionsPage(search: String, offset: Int, limit: Int): List<RackviaArchivedSession> {
        val needle = rackviaArchiveSearchNeedle(search)
        val itemQuery = search.trim().take(RACKVIA_ARCHIVE_SEARCH_MAX)
        val dayFormat = rackviaArchiveDayFormat()
        val page = ArrayList<RackviaArchivedSession>()
        var skipped = 0
        readableDatabase.rawQuery("SELECT id FROM archive_sessions ORDER BY finishedAt DESC, id", null).use { c ->
            while (page.size < limit && c.moveToNext()) {
                val session = readSession(c.getString(0)) ?: continue
                val day = rackviaArchiveDay(session.finishedAt, dayFormat)
                val matches = rackviaArchiveMatches(needle, session.employee, session.mode, session.sourceFile, session.exportName, day) ||
                    hasItemNumber(session.id, itemQuery)
                if (!matches) continue
                if (skipped < offset) skipped++ else page += session
            }
        }
        return page
    }

    private fun hasItemNumber(id: String, query: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT payload FROM archive_products WHERE sessionId = ?",
            arrayOf(id),
        ).use { c ->
            var found = false
            while (!found && c.moveToNext()) {
                found = rackviaItemNumberMatches(JSONObject(c.getString(0)).optString("prekesNr"), query)
            }
            found
        }

    /** The inventory result JSON archived for [id], or null when the session is no inventory or has none. */
    fun readInventoryJson(id: String): String? {
        if (readSession(id)?.mode != RACKVIA_INV_ARCHIVE_MODE) return null
        return readableDatabase.rawQuery(
            "SELECT chunk FROM archive_inventory WHERE sessionId = ? ORDER BY part",
            arrayOf(id),
        ).use { c ->
            if (c.count == 0) return null
            buildString { while (c.moveToNext()) append(c.getString(0)) }
        }
    }
}

internal fun rackviaProductJson(p: Product): String {
    val o = JSONObject()
    o.put("dbId", p.dbId)
    o.put("barkodas", p.barkodas)
    o.put("prekesNr", p.prekesNr)
    // The tag tells the reader to parse quantities with rackviaParseQuantity; without it they are
    // read as legacy integers.
    o.put("quantityFormat", "DECIMAL2")
    o.put("gauta", rackviaFormatQuantityCanonical(p.gauta))
    o.put("vieta", p.vieta)
    o.put("suskaiciuota", rackviaFormatQuantityCanonical(p.suskaiciuota))
    o.put("padeta", rackviaFormatQuantityCanonical(p.padeta))
    o.put("pradineVieta", p.pradineVieta)
    o.put("pavadinimas", p.pavadinimas)
    o.put("kaina", p.kaina)
    o.put("likutisSandelyje", p.likutisSandelyje)
    o.put("xPreke", p.xPreke)
    o.put("grazinimas", p.grazinimas)
    o.put("kainosKlaida", p.kainosKlaida)
    o.put("grazinimasPraleista", p.grazinimasPraleista)
    // Written only when true; the reader's optBoolean gives false when the key is absent.
    if (p.extraFound) o.put("extraFound", true)
    if (p.placementTracked) {
        o.put("placementTracked", true)
        // Stored auto amount is clamped to 0..padeta, with negative padeta treated as 0. Example:
        // padeta 5, padetaAuto 7 gives 5.
        o.put("padetaAuto", rackviaFormatQuantityCanonical(p.padetaAuto.coerceIn(0L, p.padeta.coerceAtLeast(0L))))
    }
    return o.toString()
}

/**
 * Throws IOException when a quantity does not parse for its format.
 */
internal fun rackviaProductFromJson(raw: String): Product {
    val o = JSONObject(raw)
    return Product(
        dbId = o.optLong("dbId"),
        barkodas = o.optString("barkodas"),
        prekesNr = o.optString("prekesNr"),
        gauta = o.archiveQty("gauta"),
        vieta = o.optString("vieta"),
        suskaiciuota = o.archiveQty("suskaiciuota"),
        padeta = o.archiveQty("padeta"),
        pradineVieta = o.optString("pradineVieta"),
        pavadinimas = o.optString("pavadinimas"),
        kaina = o.optString("kaina"),
        likutisSandelyje = o.optString("likutisSandelyje"),
        xPreke = o.optBoolean("xPreke"),
        grazinimas = o.optBoolean("grazinimas"),
        kainosKlaida = o.optBoolean("kainosKlaida"),
        grazinimasPraleista = o.optBoolean("grazinimasPraleista"),
        extraFound = o.optBoolean("extraFound"),
        padetaAuto = if (o.optBoolean("placementTracked") && o.has("padetaAuto")) o.archiveQty("padetaAuto") else 0L,
        placementTracked = o.optBoolean("placementTracked")
    )
}

// Archives from older versions store quantities in other formats.
private fun JSONObject.archiveQty(name: String): Long {
    // A missing or unknown format takes the legacy integer path, where a missing value reads as 0.
    return when (optString("quantityFormat")) {
        "DECIMAL2" -> rackviaParseOptionalQuantity(optString(name), fractionalAllowed = true)
            ?: throw IOException("Blogas archyvo kiekis: $name")
        "DECIMAL3" -> rackviaParseLegacyDecimal3(optString(name))
            ?: throw IOException("Seno archyvo kiekis negali būti parodytas 0,01 tikslumu: $name")
        else -> rackviaScaleLegacyQuantity(optLong(name))
    }
}

fun rackviaItemNumberMatches(prekesNr: String, query: String): Boolean {
    val nedel = query.trim()
    // A blank or whitespace-only query never matches. Otherwise this is a case-insensitive
    // substring test on the trimmed query.
    return nedel.isNotEmpty() && prekesNr.contains(nedel, ignoreCase = true)
}
