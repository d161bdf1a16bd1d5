/*
 * Exercises the screen state's jobs by calling its methods directly and reading the database, with
 * no UI shown. It covers scanning, quantity and over-quantity steps, putaway, extra-found items,
 * finishing, barcode-map export and import, and CSV import. The default job has two rows, and each
 * test stores its state so the After hook closes it. Tests that must save call behindLicenceGate
 * first, and the rest show what the blocked session refuses.
 */
package com.example.barcodescanner

import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The main screen's jobs. No licence permit exists here, so the session check blocks a job and
 * locks database writes; the jobs that save begin behind that gate.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenStateJobsTest {
    private var state: RackviaScreenState? = null

    @After
    fun closeState() { state?.close() }

    /**
     * A1 at A-01 expects 300 hundredths and takes an optional counted amount. B2 at B-01 expects
     * 500.
     */
    private fun job(mode: String = "SUTIKRINIMAS", counted: Long = 0) =
        screenState(row("111", "A1", 300, "A-01", counted), row("222", "B2", 500, "B-01"), mode = mode)
            .also { state = it }

    private fun RackviaScreenState.counted(itemNo: String) =
        localDb.findProductsByPrekesNrExact(itemNo).single().suskaiciuota

    @Test
    fun jobWithoutLicenceIsBlockedAndItsCountIsNotSaved() {
        // The quantity dialog still opens while blocked, but its confirm throws
        // IllegalStateException and A1 stays at 0.
        val s = job()
        assertEquals(ContinueBlock.NoLicenseBinding, s.sessionAccessBlock)
        s.processBarcode("111")
        assertThrows(IllegalStateException::class.java) { s.confirmQuantityInput(s.qtyDialogIndex!!) }
        assertEquals(0L, s.counted("A1"))
    }

    @Test
    fun scanOfListedBarcodeAddsOneAndCanBeUndone() {
        val s = job().behindLicenceGate()
        // With quantity mode off, a scan adds one unit, 100, at once. The undo flag is set first,
        // as its confirm dialog would leave it.
        s.quantityMode = false
        s.processBarcode("111")
        assertEquals(100L, s.counted("A1"))
        s.showUndoConfirmDialog = true
        s.undoLastAction()
        assertEquals(0L, s.counted("A1"))
    }

    @Test
    fun scanThroughBarcodeMapAsksTheMappedItemsQuantity() {
        // 999 is unlisted but mapped to B2, so B2's quantity dialog opens with "5" for its 500.
        val s = job()
        s.localDb.saveBarcodeMap("999", "B2")
        s.processBarcode("999")
        assertEquals("B2" to "5", s.products[s.qtyDialogIndex!!].prekesNr to s.qtyText)
    }

    @Test
    fun quantityOverExpectedAsksFirst() {
        val s = job()
        s.processBarcode("111")
        val index = s.qtyDialogIndex!!
        // 4 units against 3 expected gives 400 hundredths. That moves to the over-confirm state:
        // the quantity dialog closes and nothing is saved yet.
        s.setQtyInput("4")
        s.confirmQuantityInput(index)
        assertEquals(index to 400L, s.overConfirmIndex to s.overConfirmQty)
        assertNull(s.qtyDialogIndex)
        assertEquals(0L, s.counted("A1"))
    }

    @Test
    fun putawayRefusesWrongLocationAndPutsAwayAtSuggested() {
        // The row is counted in full, 300, before putaway. A location other than A-01 opens the
        // wrong-location dialog, and A-01 opens the quantity dialog prefilled with 3.
        val s = job("DĖLIOJIMAS", counted = 300).behindLicenceGate()
        s.processBarcode("111")
        val index = s.pendingPutawayIndex!!
        s.processPutawayLocationBarcode(index, "B-09")
        assertEquals(index to "B-09", s.wrongLocationDialogIndex to s.wrongLocationScanned)
        s.processPutawayLocationBarcode(index, "A-01")
        assertEquals(index to "3", s.putawayQtyDialogIndex to s.putawayQtyText)
        // The amount is in hundredths, so 300 puts away all three units.
        s.addPutawayQty(index, 300)
        assertEquals(300L, s.localDb.findProductsByPrekesNrExact("A1").single().padeta)
    }

    @Test
    fun extraFoundItemIsSavedAndDeleted() {
        val s = job().behindLicenceGate()
        // 777 maps to Z9, which is not in the job, so the scan opens the extra-found form for Z9
        // with one unit, 100.
        s.localDb.saveBarcodeMap("777", "Z9")
        s.processBarcode("777")
        assertEquals("Z9", s.extraForm!!.prekesNr)
        s.updateExtraForm { it.copy(vieta = "A-01") }
        s.confirmExtraForm()
        val saved = s.extraStore.list().single()
        assertEquals("Z9" to 100L, saved.prekesNr to saved.kiekis)
        s.extraDeleteConfirmId = saved.id
        s.confirmExtraDelete(saved.id)
        assertEquals(emptyList<DbExtraFound>(), s.extraStore.list())
    }

    @Test
    fun finishIsRefusedByTheLicenceAndTheExportBehindItWritesTheJob() {
        // While blocked, finishing only sets the NoLicenseBinding text and the session stays
        // ACTIVE. The export callback names its file on success, and settle waits for that name.
        val s = job(counted = 300)
        val out = File(s.context.filesDir, "out")
        s.onOutputFolderPicked(FolderProviderStandIn.serve(out))
        s.finishAndCloseSession(startNewRequested = false)
        assertEquals(rackviaSessionBlockText(ContinueBlock.NoLicenseBinding), s.status)
        assertEquals("ACTIVE", s.localDb.readSessionState())
        var exported: String? = null
        s.behindLicenceGate().exportWorkCsv { ok, _, name, _, _ -> if (ok) exported = name }
        s.settle { exported != null }
        val rows = File(out, exported!!).readText().lines()
        assertTrue(rows.any { "A1" in it && "A-01" in it })
    }

    @Test
    fun barcodeMapIsExportedToAFolderAndReadBack() {
        // A state with no job. The map is exported, deleted locally, then imported from the same
        // folder, with settle after each step to wait for its workers.
        val s = screenState().also { state = it }
        val tree = FolderProviderStandIn.serve(File(s.context.filesDir, "out"))
        s.localDb.saveBarcodeMap("999", "B2")
        s.onOutputFolderPicked(tree)
        s.exportBarcodeMapCsv()
        s.settle()
        s.localDb.deleteBarcodeMap("999")
        s.onImportFolderPicked(tree)
        s.importBarcodeMapCsv()
        s.settle()
        assertEquals("B2", s.getBarcodeMap("999"))
    }

    @Test
    fun importWithoutLicenceIsRefusedKeepingItsPreview() {
        // Listing, preview and import each finish in the background, so each is followed by settle
        // with its own done condition. The refused import keeps the same preview object and adds
        // no products.
        val s = screenState().also { state = it }
        val dir = File(s.context.filesDir, "in").apply { mkdirs() }
        File(dir, "stock.csv").writeText("Barkodas;Prekės Nr;Kiekis\n111;A1;3\n")
        s.onImportFolderPicked(FolderProviderStandIn.serve(dir))
        s.refreshImportFileList()
        s.settle { importFiles.isNotEmpty() }
        s.previewImportFile(s.importFiles.single())
        s.settle { importPreview != null }
        val preview = s.importPreview!!
        s.importCsvFromFolder(preview)
        s.settle()
        assertEquals(rackviaLicenseDenyText(s.lastImportDeny!!), s.status)
        assertSame(preview, s.importPreview)
        assertEquals(0, s.localDb.countProducts())
    }
}
