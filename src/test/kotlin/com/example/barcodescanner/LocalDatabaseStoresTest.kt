/*
 * Checks two things against the real work database file in the Robolectric app context: the
 * upgrade of a version 6 database to hundredths, and how RackviaExtraFoundStore merges and deletes
 * extra-found rows. Each upgrade test first writes a raw version 6 file at the path LocalDatabase
 * opens. Opening LocalDatabase afterwards runs the upgrade. The store test builds its job through
 * the staged-import calls in order: begin, append, then commit.
 */
package com.example.barcodescanner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A version 6 work database (quantities in thousandths) holding one product and one undo row. */
    private fun version6Database(gauta: Long, suskaiciuota: Long) {
        // openOrCreateDatabase does not create missing folders, so the databases directory is made
        // first.
        val file = context.getDatabasePath("barcode_work.db").apply { parentFile?.mkdirs() }
        // use closes this handle before LocalDatabase opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT, barkodas TEXT NOT NULL, " +
                    "prekesNr TEXT NOT NULL, gauta INTEGER NOT NULL DEFAULT 0, vieta TEXT NOT NULL DEFAULT '', " +
                    "suskaiciuota INTEGER NOT NULL DEFAULT 0, padeta INTEGER NOT NULL DEFAULT 0, " +
                    "pavadinimas TEXT NOT NULL DEFAULT '', kaina TEXT NOT NULL DEFAULT '', " +
                    "likutisSandelyje TEXT NOT NULL DEFAULT '', darboRezimas TEXT NOT NULL DEFAULT 'SUTIKRINIMAS', " +
                    "kainosKlaida INTEGER NOT NULL DEFAULT 0, grazinimasPraleista INTEGER NOT NULL DEFAULT 0, " +
                    "pradineVieta TEXT NOT NULL DEFAULT '', locationSortKey TEXT NOT NULL DEFAULT '')"
            )
            // The undo row lets the tests check that undo quantities are converted along with
            // product quantities.
            db.execSQL(
                "CREATE TABLE undo_actions (id INTEGER PRIMARY KEY AUTOINCREMENT, productId INTEGER NOT NULL, " +
                    "oldSuskaiciuota INTEGER NOT NULL, newSuskaiciuota INTEGER NOT NULL, oldPadeta INTEGER NOT NULL, " +
                    "newPadeta INTEGER NOT NULL, oldVieta TEXT NOT NULL DEFAULT '', newVieta TEXT NOT NULL DEFAULT '', " +
                    "createdBarcodeMap TEXT NOT NULL DEFAULT '', actionText TEXT NOT NULL DEFAULT '', " +
                    "createdAt INTEGER NOT NULL, batch_key TEXT NOT NULL DEFAULT '')"
            )
            // Part of the version 6 schema; it stays empty in these tests.
            db.execSQL("CREATE TABLE barcode_map (barkodas TEXT PRIMARY KEY, prekesNr TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            db.execSQL(
                "INSERT INTO products (barkodas, prekesNr, gauta, suskaiciuota) VALUES ('111', 'P-1', ?, ?)",
                arrayOf<Any>(gauta, suskaiciuota),
            )
            // productId 1 is the product just inserted, the first id AUTOINCREMENT gives.
            db.execSQL(
                "INSERT INTO undo_actions (productId, oldSuskaiciuota, newSuskaiciuota, oldPadeta, newPadeta, createdAt) " +
                    "VALUES (1, 0, ?, 0, 0, 1)",
                arrayOf<Any>(suskaiciuota),
            )
            // Stamping version 6 makes LocalDatabase treat the file as old and upgrade it on first
            // open.
            db.version = 6
        }
    }

    @Test
    fun upgradeToHundredthsConvertsExactThousandths() {
        version6Database(gauta = 2500, suskaiciuota = 1250)
        LocalDatabase(context).use { db ->
            val product = db.getAllProducts().single()
            // Each value is divided by ten: 2500 becomes 250 and 1250 becomes 125, with nothing
            // lost.
            assertEquals(250L to 125L, product.gauta to product.suskaiciuota)
            // The undo row's 1250 is converted the same way, to 125.
            assertEquals(125L, db.getLastUndoAction()!!.newSuskaiciuota)
        }
    }

    @Test
    fun upgradeRefusesQuantitiesThatWouldRoundAndChangesNothing() {
        // 1255 thousandths would be 125.5 hundredths, which cannot be stored exactly.
        version6Database(gauta = 2500, suskaiciuota = 1255)
        LocalDatabase(context).use { db ->
            assertThrows(IllegalStateException::class.java) { db.writableDatabase }
        }
        // A raw read-only open shows version 6 and the original 2500/1255, so the failed upgrade
        // wrote nothing.
        SQLiteDatabase.openDatabase(context.getDatabasePath("barcode_work.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(6, db.version)
            db.rawQuery("SELECT gauta, suskaiciuota FROM products", null).use {
                it.moveToFirst()
                assertEquals(2500L to 1255L, it.getLong(0) to it.getLong(1))
            }
        }
    }

    @Test
    fun extraFoundRowsMergeOnSameItemAndLocationAndDropOnlyTheMapsTheyMade() {
        LocalDatabase(context).use { localDb ->
            localDb.beginStagedImport()
            localDb.appendStagedProducts(listOf(DbProduct(barkodas = "0001", prekesNr = "P-1", gauta = 100)))
            localDb.commitStagedImport("s-1", 1L, "darbas.csv", "SUTIKRINIMAS", false)
            val store = RackviaExtraFoundStore(localDb)

            // The first register creates a new row, and its map lists only barcode 111.
            val first = store.register("111", "X-9", "a-1", 200, "X-9", "Papildomai rasta")
            assertEquals(listOf("111"), first.touchedBarcodes)
            // " x-9 " and "A-1 " still match X-9 at a-1, so this merges into the first row: 200 +
            // 150 = 350.
            val same = store.register("222", " x-9 ", "A-1 ", 150, null, "Papildomai rasta")
            assertEquals(Triple(first.rowId, true, 350L), Triple(same.rowId, same.merged, same.total))
            // Location B-2 differs, so this gets its own row.
            val elsewhere = store.register("111", "X-9", "B-2", 100, null, "Papildomai rasta")
            assertEquals(false, elsewhere.merged)
            // Editing the B-2 row to a-1 folds it into the first row: 350 + 100 = 450. One row is
            // left.
            val moved = store.edit(elsewhere.rowId, "111", "X-9", "a-1", 100, null, "Pataisyta")
            assertEquals(Triple(first.rowId, true, 450L), Triple(moved.rowId, moved.merged, moved.total))
            assertEquals(1, store.count())

            // The merged row made the map for 111 and nothing else uses 111: deleting it drops the map.
            assertEquals("111", store.delete(first.rowId, "Ištrinta").mapRemoved)
            assertNull(localDb.getBarcodeMap("111"))
            // A barcode that the job's own list holds keeps its map.
            val listed = store.register("0001", "X-8", "C-3", 100, "X-8", "Papildomai rasta")
            val kept = store.delete(listed.rowId, "Ištrinta")
            assertEquals("0001" to null, kept.mapKeptUsed to kept.mapRemoved)
            assertEquals("X-8", localDb.getBarcodeMap("0001"))
            assertTrue(store.list().isEmpty())
        }
    }
}
