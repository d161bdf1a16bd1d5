package com.example.barcodescanner

import androidx.test.core.app.ApplicationProvider

/**
 * Test fixture: the app's LocalDatabase (which creates the inventory schema beside the shared
 * barcode_map table), read and written through the app's AndroidInvSql.
 */
class InventoryTestDb {
    val db = LocalDatabase(ApplicationProvider.getApplicationContext())
    val sql = AndroidInvSql { db.writableDatabase }
    val store = RackviaInventoryStore(sql)

    fun mappedItem(barcode: String): String? =
        sql.query("SELECT prekesNr FROM barcode_map WHERE barkodas = ?", barcode) { it.str(0) }.firstOrNull()

    /** Creates the job inside one transaction, the way RackviaInventoryStarter does once a permit is granted. */
    fun createJob(vararg lines: InvImportLine, jobId: String = "job-1"): InvJob =
        sql.tx { store.createJob(jobId, "stock.csv", "sha-1", true, lines.toList()) }
}

fun invLine(row: Int, barcode: String, itemNo: String, qty: Long?, location: String) =
    InvImportLine(InvSourceLine(row, barcode, itemNo, qty, location), "$barcode;$itemNo;${qty ?: ""};$location")
