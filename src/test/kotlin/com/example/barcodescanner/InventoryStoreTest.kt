/*
 * Checks RackviaInventoryStarter's refusals and the store's finishing stages against a real
 * database. The starter is given a review built by hand and an InvJobPermits object whose
 * callbacks fail or throw when they must not be reached. Each test therefore proves both the
 * outcome and which permit steps were skipped. The finishing test walks beginFinish, cancelFinish,
 * reopenLocation and completeFinish in order and checks what each stage allows or refuses.
 */
package com.example.barcodescanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryStoreTest {
    private val t = InventoryTestDb()
    private val store = t.store

    @After
    fun closeDb() = t.db.close()

    /**
     * A review with one valid row and no invalid rows or conflicts, so nothing in its content
     * should stop a start.
     */
    private fun review() = InvImportReview(
        sourceFile = "stock.csv", sha256 = "abc", charsetName = "UTF-8", delimiter = ";", hasHeader = false,
        header = "", mapping = InvColumnMapping(0, 1, 2, 3), mappingProblem = null, totalRows = 1,
        valid = listOf(invLine(1, "111", "A1", 200, "A-01")), invalid = emptyList(),
        csvBarcodeConflicts = emptyList(), barcodeMapConflicts = emptyList(),
    )

    /**
     * The starter checks for active work through an InvWorkGuard on the same database, where the
     * second test's job already exists.
     */
    private fun starter(permits: InvJobPermits) =
        RackviaInventoryStarter(t.sql, store, InvWorkGuard(t.sql), permits)

    @Test
    fun startWithoutPermitIsRefusedAndCreatesNothing() {
        // Denies at prepare, and every later permit step fails the test, so a denied start must
        // not record, commit or fail a permit.
        val refusing = object : InvJobPermits {
            override fun prepare(jobId: String, sourceSha256: String): InvPermit = InvPermit.Denied("Licencija negalioja")
            override fun recordInTransaction(permit: InvPermit.Granted) = fail("no permit to record")
            override fun committed(permit: InvPermit.Granted) = fail("no permit to commit")
            override fun failed(permit: InvPermit.Granted, error: String) = fail("no permit to fail")
        }
        // The refusal carries the denial message unchanged.
        val result = starter(refusing).start(review(), "ABC", skipConfirmed = false)
        assertEquals(InvStartRefusal.LICENSE_DENIED, (result as InvStartResult.Refused).reason)
        assertEquals("Licencija negalioja", result.message)
        assertNull(store.activeJob())
        // No row was written to inv_jobs.
        assertNull(t.sql.query("SELECT job_id FROM inv_jobs") { it.str(0) }.firstOrNull())
    }

    @Test
    fun activeInventoryIsRefusedBeforeAnyPermitIsAsked() {
        t.createJob(invLine(1, "111", "A1", 200, "A-01"))
        // prepare throws if reached, proving that the active job is refused before any permit is
        // asked for.
        val unused = object : InvJobPermits {
            override fun prepare(jobId: String, sourceSha256: String): InvPermit = throw AssertionError("asked for a permit")
            override fun recordInTransaction(permit: InvPermit.Granted) = Unit
            override fun committed(permit: InvPermit.Granted) = Unit
            override fun failed(permit: InvPermit.Granted, error: String) = Unit
        }
        val result = starter(unused).start(review(), "abc", skipConfirmed = false)
        assertEquals(InvStartRefusal.ACTIVE_WORK, (result as InvStartResult.Refused).reason)
    }

    @Test
    fun finishStagesRefuseChangesUntilCancelledAndCompleteOnce() {
        val job = t.createJob(invLine(1, "111", "A1", 200, "A-01"), invLine(2, "222", "B2", 100, "A-01"))
        store.switchLocation(job.jobId, "A-01")
        // A-01 is left open with A1 counted 100 and B2 not counted.
        store.addCount(job.jobId, "111", "A1", 100, store.positionsOfItem(job.jobId, "A1").single().first, "A-01")
        // An open location must be confirmed before finishing starts.
        assertThrows(InvStoreException::class.java) { store.beginFinish(job.jobId, false, "Ona") }
        assertFalse(store.activeJob()!!.finishing)

        // Once confirmed, beginning to finish completes A-01, and a completed location cannot be
        // reopened while finishing.
        assertTrue(store.beginFinish(job.jobId, true, "Ona").finishing)
        assertEquals(InvLocationState.UZBAIGTA, store.locationState(job.jobId, rackviaInvLocationKey("A-01")))
        assertThrows(InvStoreException::class.java) { store.reopenLocation(job.jobId, "A-01") }

        // Cancelling lifts that block, so A-01 can be reopened.
        store.cancelFinish(job.jobId)
        assertFalse(store.activeJob()!!.finishing)
        store.reopenLocation(job.jobId, "A-01")

        store.beginFinish(job.jobId, true, "Ona")
        // The second completeFinish leaves the first export's name and the completed state as they
        // were.
        store.completeFinish(job.jobId, "Inventory_1.tsv", "content://out/1", "f00d")
        store.completeFinish(job.jobId, "other.tsv", "content://out/2", "beef")
        val info = store.jobInfo(job.jobId)!!
        assertEquals("COMPLETED", info.state)
        assertEquals("Inventory_1.tsv", info.exportName)
        assertEquals("Ona", info.finishedBy)
        assertNull(store.activeJob())
        // Uncounted B2 was closed with an automatic zero when the location was completed.
        assertEquals(0L, store.countedQty(job.jobId, store.positionsOfItem(job.jobId, "B2").single().first, rackviaInvLocationKey("A-01")))
    }
}
