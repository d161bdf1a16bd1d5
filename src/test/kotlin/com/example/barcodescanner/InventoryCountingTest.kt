package com.example.barcodescanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryCountingTest {
    private val t = InventoryTestDb()
    private val store = t.store

    @After
    fun closeDb() = t.db.close()
    /**
     * A1 and B2 are at A-01, C3 and D4 at B-01, and D4 again at C-01. Barcode 444 therefore has
     * two CSV places, and a found-elsewhere quantity for it cannot be assigned on its own.
     */
    private val job = t.createJob(
        invLine(2, "111", "A1", 200, "A-01"),
        invLine(3, "222", "B2", 100, "A-01"),
        invLine(4, "333", "C3", 500, "B-01"),
        invLine(5, "444", "D4", 300, "B-01"),
        invLine(6, "444", "D4", 200, "C-01"),
    )
    /**
     * The lambda is the counter's barcode lookup; because it reads barcode_map each time,
     * applyMapping in the last test changes how 111 resolves.
     */
    private val counter = RackviaInventoryCounter(store, job.jobId) { t.mappedItem(it) }

    /**
     * Position id of the item's CSV line at that location; single throws unless exactly one pair
     * from positionsOfItem has that location.
     */
    private fun position(itemNo: String, location: String) =
        store.positionsOfItem(job.jobId, itemNo).single { it.second == location }.first

    /**
     * Counted quantity under the location's key, or null when nothing was ever recorded there,
     * which the undo test relies on.
     */
    private fun counted(itemNo: String, location: String) =
        store.countedQty(job.jobId, position(itemNo, location), rackviaInvLocationKey(location))

    @Test
    fun countingAtLocationAndCompletingIt() {
        // Before any location is selected, a scan is not counted but asks for a location.
        assertEquals(InvScanOutcome.NeedsLocation, counter.scan("111", quantityOn = false))
        assertTrue(counter.selectLocation("A-01") is InvLocationOutcome.Active)
        assertEquals(100L, (counter.scan("111", quantityOn = false) as InvScanOutcome.Counted).total)
        // With quantity mode on and no quantity given, the scan waits instead of adding anything.
        assertTrue(counter.scan("111", quantityOn = true) is InvScanOutcome.NeedsQuantity)
        // 100 from the plain scan plus 150 entered gives 250, against 200 expected.
        assertEquals(250L, (counter.scan("111", quantityOn = true, quantity = 150) as InvScanOutcome.Counted).total)
        assertEquals(1, counter.view().remaining)

        // Unconfirmed completion only reports the one uncounted position (B2); the confirmed call
        // closes the location.
        assertEquals(InvConfirmOutcome.NeedsConfirm(1), counter.completeActiveLocation())
        assertTrue(counter.completeActiveLocation(confirmed = true) is InvConfirmOutcome.Done)
        assertEquals(InvLocationState.UZBAIGTA, store.locationState(job.jobId, rackviaInvLocationKey("A-01")))
        val results = store.results(job.jobId).positions.associateBy { it.position.itemNo to it.position.location }
        // A1 counted 250 against 200 expected gives PERTEKLIUS with a difference of +50.
        assertEquals(InvPrimaryResult.PERTEKLIUS, results.getValue("A1" to "A-01").primary)
        assertEquals(50L, results.getValue("A1" to "A-01").difference)
        // The uncounted item is closed with zero and shows as short.
        assertEquals(InvPrimaryResult.TRUKSTA, results.getValue("B2" to "A-01").primary)
        // Selecting an already completed location asks to confirm a reopen instead of activating
        // it.
        assertTrue(counter.selectLocation("A-01") is InvLocationOutcome.ConfirmReopen)
    }

    @Test
    fun correctionAndRecount() {
        counter.selectLocation("A-01")
        counter.scan("111", quantityOn = false)
        // correct replaces the count rather than adding to it: the 100 scanned becomes 300.
        assertTrue(counter.correct(position("A1", "A-01"), "A1", 300) is InvConfirmOutcome.Done)
        assertEquals(300L, counted("A1", "A-01"))

        // recountInfo gives a snapshot of the position that recount later checks against the
        // stored state.
        val shown = counter.recountInfo(position("A1", "A-01"))!!
        assertTrue(counter.recount(shown, 400) is InvConfirmOutcome.Done)
        assertEquals(400L, counted("A1", "A-01"))
        // A recount opened before the last change is refused and changes nothing.
        assertTrue(counter.recount(shown, 500) is InvConfirmOutcome.Invalid)
        assertEquals(400L, counted("A1", "A-01"))
    }

    @Test
    fun foundElsewhereAllocatedAndMovedByScanningDestination() {
        counter.selectLocation("A-01")
        // 444 is D4, which the CSV places at B-01 and C-01 but not at A-01, so the first scan asks
        // to confirm it was found elsewhere.
        assertTrue(counter.scan("444", quantityOn = false) is InvScanOutcome.ConfirmFoundElsewhere)
        val found = counter.scan("444", quantityOn = false, foundConfirmed = true) as InvScanOutcome.Counted
        assertTrue(found.foundElsewhere)
        // Two CSV locations: the quantity waits for a destination.
        assertNull(found.assignedTo)
        // Only the one scanned unit (100) is available to allocate.
        assertEquals(100L, counter.allocationView("D4", "A-01")!!.available)

        // Allocating all 100 to the B-01 position creates a single move task that waits for
        // transfer.
        assertTrue(counter.allocate("D4", "A-01", listOf(position("D4", "B-01") to 100L)) is InvAllocOutcome.Done)
        val task = counter.transferTasks().single()
        assertEquals(InvTransferState.LAUKIA_PERKELIMO, task.state)
        // The move checks the scanned destination: C-01 is refused outright, and B-01 is refused
        // until B-01 has been counted.
        assertTrue(counter.confirmTransfer(task.moveId!!, "C-01") is InvMoveOutcome.WrongDestination)
        assertTrue(counter.confirmTransfer(task.moveId!!, "B-01") is InvMoveOutcome.DestinationNotCounted)

        // A-01 is still open, so leaving it for B-01 needs leaveConfirmed.
        assertTrue(counter.selectLocation("B-01", leaveConfirmed = true) is InvLocationOutcome.Active)
        // Counting the destination item waits for the move.
        assertTrue(counter.scan("444", quantityOn = false) is InvScanOutcome.MoveBlocked)
        // Confirmed completion closes D4 at B-01 with zero, so the move can then be confirmed and
        // takes B-01 from 0 to 100.
        counter.completeActiveLocation(confirmed = true)
        val moved = counter.confirmTransfer(task.moveId!!, "B-01") as InvMoveOutcome.Confirmed
        assertEquals(100L, moved.after)
        assertEquals(InvTransferState.PERKELTA, counter.transferTasks().single().state)
        assertEquals(100L, store.placedAt(job.jobId, position("D4", "B-01")))
    }

    @Test
    fun undoTakesBackTheLastActionOnly() {
        counter.selectLocation("A-01")
        counter.scan("111", quantityOn = false)
        // Two scans give 200; each undo takes back one scan, and the second leaves no record at
        // all (null, not zero).
        counter.scan("111", quantityOn = false)
        assertTrue(counter.undo())
        assertEquals(100L, counted("A1", "A-01"))
        assertTrue(counter.undo())
        assertNull(counted("A1", "A-01"))
        // With nothing left to undo, undo returns false.
        assertFalse(counter.undo())
    }

    @Test
    fun extraItemIsRecordedOutsideTheCsv() {
        counter.selectLocation("A-01")
        val done = counter.registerExtra("999", "NEW-1", 200) as InvExtraOutcome.Done
        assertEquals(200L, done.total)
        // Item numbers are matched ignoring case and the CSV spelling A1 is returned; the empty
        // barcode does not stop that check.
        assertEquals(InvExtraOutcome.InCsv("A1"), counter.registerExtra("", "a1", 100))
        // A barcode that the CSV gives to another item is refused.
        assertTrue(counter.registerExtra("111", "NEW-2", 100) is InvExtraOutcome.BarcodeConflict)
        // Only the first call recorded an extra, keeping its barcode and the active location.
        val extra = store.extras(job.jobId).single()
        assertEquals(listOf("999"), extra.barcodes)
        assertEquals("A-01", extra.location)
    }

    @Test
    fun barcodeResolutionWritesSharedMapAndCorrectsCounts() {
        counter.selectLocation("A-01")
        counter.scan("111", quantityOn = false)
        counter.scan("111", quantityOn = false)
        // Barcode 111 has been counted twice as A1 (200); planning it for B2 gives an item-level
        // decision.
        val plan = (counter.planMapping("111", "B2") as InvMappingOutcome.Planned).plan
        assertEquals("ITEM", plan.decisionKind)
        val done = counter.applyMapping(plan, "emp-1") as InvMappingOutcome.Done
        assertTrue(done.mapChanged)
        assertEquals("B2", t.mappedItem("111"))
        // The 200 already counted under the old item becomes one open correction.
        val correction = done.corrections.single()
        assertEquals(200L, correction.qty)
        // The same barcode now counts as the chosen item.
        assertEquals("B2", (counter.scan("111", quantityOn = false) as InvScanOutcome.Counted).itemNo)

        // Applying the correction to its only target moves 200 from A1 to B2. A1 is left with no
        // count, and B2 holds 100 from the new scan plus 200, making 300.
        val view = counter.correctionView(correction.correctionId)!!
        val target = view.targets.single()
        assertNull(target.problem)
        assertTrue(counter.applyCorrection(view, target.positionId, "emp-1") is InvCorrectionOutcome.Done)
        assertNull(counted("A1", "A-01"))
        assertEquals(300L, counted("B2", "A-01"))
        assertTrue(counter.openCorrections().isEmpty())
    }
}
