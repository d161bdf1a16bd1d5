package com.example.barcodescanner

import android.database.sqlite.SQLiteDatabase

/**
 * Test fixture: an in-memory SQLite database with the inventory schema and the app's shared
 * barcode_map table (as LocalDatabase creates it), read and written through the app's AndroidInvSql.
 */
class InventoryTestDb {
    val db: SQLiteDatabase = SQLiteDatabase.create(null)
    val sql = AndroidInvSql { db }
    val store = RackviaInventoryStore(sql)

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS barcode_map (barkodas TEXT PRIMARY KEY, prekesNr TEXT NOT NULL, createdAt INTEGER NOT NULL)")
        store.ensureSchema()
    }

    fun mappedItem(barcode: String): String? =
        sql.query("SELECT prekesNr FROM barcode_map WHERE barkodas = ?", barcode) { it.str(0) }.firstOrNull()

    /** Creates the job inside one transaction, the way RackviaInventoryStarter does once a permit is granted. */
    fun createJob(vararg lines: InvImportLine, jobId: String = "job-1"): InvJob =
        sql.tx { store.createJob(jobId, "stock.csv", "sha-1", true, lines.toList()) }
}

fun invLine(row: Int, barcode: String, itemNo: String, qty: Long?, location: String) =
    InvImportLine(InvSourceLine(row, barcode, itemNo, qty, location), "$barcode;$itemNo;${qty ?: ""};$location")
