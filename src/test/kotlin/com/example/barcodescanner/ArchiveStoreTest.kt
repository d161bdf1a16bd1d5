/*
 * Robolectric tests for RackviaArchiveStore, backed by the app's database and reached through the
 * application context. Each test gets its own store, which is closed in @After. session builds an
 * archived-session record whose row count the store checks against the rows the writeRow callback
 * actually delivers. rows holds a tracked row with placement figures and an extra-found row, so a
 * round trip compares every field through data-class equality.
 */
package com.example.barcodescanner

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveStoreTest {
    /**
     * JUnit makes a new test-class instance for every test, so each test opens a fresh store.
     */
    private val store = RackviaArchiveStore(ApplicationProvider.getApplicationContext())

    @After
    fun closeStore() = store.close()

    private fun session(id: String, rows: Int, mode: String = "SUTIKRINIMAS", startedAt: Long = 1_000L) =
        RackviaArchivedSession(id, "Ona", mode, "darbas.csv", startedAt, 2_000L, "out.tsv", "content://out", "ab12", rows)

    private val rows = listOf(
        Product(dbId = 7, barkodas = "0012", prekesNr = "P-1", gauta = 250, vieta = "", suskaiciuota = 125, pradineVieta = "", placementTracked = true, padeta = 100, padetaAuto = 40),
        Product(barkodas = "99", prekesNr = "X", gauta = 0, vieta = "A-1-1", suskaiciuota = 300, extraFound = true),
    )

    @Test
    fun archivedJobReadsBackWithItsRows() {
        store.saveComplete(session("job-1", 2)) { writeRow -> rows.forEach(writeRow) }

        assertEquals(session("job-1", 2), store.readSession("job-1"))
        // productsPage takes an offset and a limit: offset 0 returns both rows and offset 1
        // returns only the second, in the order they were written.
        assertEquals(rows, store.productsPage("job-1", 0, 200))
        assertEquals(rows.drop(1), store.productsPage("job-1", 1, 200))
        // The only location belongs to an extra-found row, which the job's own location checks skip.
        assertFalse(store.hasAnyLocation("job-1"))
        assertFalse(store.hasAnyOriginalLocation("job-1"))
        assertNull(store.readInventoryJson("job-1"))
    }

    @Test
    fun saveIsRefusedWholeOnRowCountMismatchOrForeignJob() {
        assertThrows(IOException::class.java) {
            // The session declares 3 rows but only 2 are written, so the save throws. The next
            // assertion shows no session is left behind.
            store.saveComplete(session("job-2", 3)) { writeRow -> rows.forEach(writeRow) }
        }
        assertNull(store.readSession("job-2"))

        store.saveComplete(session("job-3", 1)) { writeRow -> writeRow(rows[0]) }
        assertThrows(IOException::class.java) {
            // A second save under job-3 with a different startedAt is refused. The first save's
            // single row stays as it was.
            store.saveComplete(session("job-3", 2, startedAt = 5L)) { writeRow -> rows.forEach(writeRow) }
        }
        assertEquals(listOf(rows[0]), store.productsPage("job-3", 0, 10))
    }

    @Test
    fun inventoryJsonLongerThanOnePartReadsBackWhole() {
        // The padding alone fills two parts, and the wrapper text pushes the JSON past that, so it
        // must be split over at least three parts and joined back in order.
        val json = "{\"rows\":\"" + "x".repeat(RACKVIA_INV_ARCHIVE_PART * 2) + "\"}"
        store.saveInventory(session("inv-1", 5, mode = RACKVIA_INV_ARCHIVE_MODE), json)
        assertEquals(json, store.readInventoryJson("inv-1"))
        // An inventory archive carries no product rows, and productsPage gives an empty list for
        // it rather than failing.
        assertTrue(store.productsPage("inv-1", 0, 10).isEmpty())
    }
}
