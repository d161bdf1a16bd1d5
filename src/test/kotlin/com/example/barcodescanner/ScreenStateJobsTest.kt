package com.example.barcodescanner

import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The main screen's jobs on a job the licence never granted: the session check blocks it and
 * locks database writes, so each job runs up to its save and the save is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenStateJobsTest {
    private var state: RackviaScreenState? = null

    @After
    fun closeState() { state?.close() }

    private fun job(mode: String = "SUTIKRINIMAS", counted: Long = 0) =
        screenState(row("111", "A1", 300, "A-01", counted), row("222", "B2", 500, "B-01"), mode = mode)
            .also { state = it }

    private fun RackviaScreenState.counted(itemNo: String) =
        localDb.findProductsByPrekesNrExact(itemNo).single().suskaiciuota

    @Test
    fun jobWithoutLicenceIsBlockedAndItsCountIsNotSaved() {
        val s = job()
        assertEquals(ContinueBlock.NoLicenseBinding, s.sessionAccessBlock)
        s.processBarcode("111")
        val index = s.qtyDialogIndex!!
        assertEquals("A1" to "3", s.products[index].prekesNr to s.qtyText)
        assertThrows(IllegalStateException::class.java) { s.confirmQuantityInput(index) }
        assertEquals(0L, s.counted("A1"))
    }

    @Test
    fun scanThroughBarcodeMapAsksTheMappedItemsQuantity() {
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
        s.setQtyInput("4")
        s.confirmQuantityInput(index)
        assertEquals(index to 400L, s.overConfirmIndex to s.overConfirmQty)
        assertNull(s.qtyDialogIndex)
        assertEquals(0L, s.counted("A1"))
    }

    @Test
    fun putawayRefusesWrongLocationAndAsksQuantityAtSuggested() {
        val s = job("DĖLIOJIMAS", counted = 300)
        s.processBarcode("111")
        val index = s.pendingPutawayIndex!!
        s.processPutawayLocationBarcode(index, "B-09")
        assertEquals(index to "B-09", s.wrongLocationDialogIndex to s.wrongLocationScanned)
        s.processPutawayLocationBarcode(index, "A-01")
        assertEquals(index to "3", s.putawayQtyDialogIndex to s.putawayQtyText)
    }

    @Test
    fun extraFoundIsNotRegisteredInBlockedJob() {
        val s = job()
        s.localDb.saveBarcodeMap("777", "Z9")
        s.processBarcode("777")
        assertEquals("Aktyvus darbas nerastas – papildomų radinių registruoti negalima", s.status)
        assertNull(s.extraForm)
        assertEquals(emptyList<DbExtraFound>(), s.extraStore.list())
    }

    @Test
    fun finishingBlockedJobExportsNothing() {
        val s = job()
        s.finishAndCloseSession(startNewRequested = false)
        assertEquals(rackviaSessionBlockText(ContinueBlock.NoLicenseBinding), s.status)
        assertEquals("ACTIVE" to "ACTIVE", s.sessionState to s.localDb.readSessionState())
    }

    @Test
    fun barcodeMapIsExportedToAFolderAndReadBack() {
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
