/*
 * Drives the scan dialogs in Compose under Robolectric. Each test builds a job with the fixture
 * and shows only the dialogs it needs. It opens them by calling state methods inside runOnIdle,
 * then types into fields and clicks buttons by their Lithuanian labels. Results are read back from
 * the local database once the UI is idle, and the After hook closes whatever state the test built.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanDialogsTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Set by job() so that closeState releases the database and archive of the state this test
     * used.
     */
    private var state: RackviaScreenState? = null

    @After
    fun closeState() { state?.close() }

    /** A counting job behind the licence gate, its texts in Lithuanian. */
    private fun job(vararg rows: DbProduct) =
        screenState(*rows).behindLicenceGate().also { it.appLanguage = "lt"; state = it }

    /**
     * Counted amounts of every row in hundredths, in the order getAllProducts returns them.
     */
    private fun RackviaScreenState.counted() = localDb.getAllProducts().map { it.suskaiciuota }

    private fun show(content: @Composable () -> Unit) = compose.setContent { Column { content() } }

    /**
     * Fields are found by their set-text action across every dialog shown, so index 0 is the first
     * editable field in the tree.
     */
    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun typedCodeIsCountedThroughTheQuantityDialog() {
        val s = job(row("111", "P-1", 500, "A1"))
        show { s.QuantityDialog() }
        // processBarcode opens the quantity dialog. Typing 2 and confirming saves 200 hundredths.
        compose.runOnIdle { s.processBarcode("111") }
        type(0, "2")
        click("Patvirtinti")
        compose.runOnIdle { assertEquals(200L, s.counted().single()) }
    }

    @Test
    fun overAndReachedQuantitiesAreCountedOnlyAfterConfirming() {
        val s = job(
            row("111", "P-1", 500, "A1"),
            row("222", "P-2", 100, "A2", 100),
        )
        show { s.QuantityDialog(); s.OverConfirmDialog(); s.ReachedConfirmDialog() }
        // Row 111 expects 500, so typing 9 is over, and 900 is saved only after the over dialog is
        // confirmed. Row 222 already has 100 of 100, so with quantity mode off the reached dialog
        // asks first, and continuing adds one unit, giving 200.
        compose.runOnIdle { s.quantityMode = true; s.processBarcode("111") }
        type(0, "9")
        click("Patvirtinti")
        click("Vis tiek išsiųsti")
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("222") }
        click("Tęsti")
        compose.runOnIdle { assertEquals(listOf(900L, 200L), s.counted()) }
    }

    @Test
    fun duplicateBarcodeChoiceCountsTheChosenRowAndCorrectsTheMap() {
        val s = job(
            row("333", "P-1", 500, "A1"),
            row("333", "P-2", 500, "B1"),
        )
        // The map points 333 at P-1, but the user picks P-2 from the duplicate list. P-2 gets 100,
        // P-1 stays 0, and confirming the correction rewrites the map to P-2.
        s.localDb.saveBarcodeMap("333", "P-1")
        show { s.DuplicateBarcodeDialog(); s.MapCorrectionDialog() }
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("333") }
        click("P-2 - ")
        click("Taip, koreguoti automatą")
        compose.runOnIdle {
            assertEquals(listOf(0L, 100L), s.counted())
            assertEquals("P-2", s.localDb.getBarcodeMap("333"))
        }
    }

    @Test
    fun unknownBarcodeIsMappedToTheProductFoundByManualSearch() {
        val s = job(row("111", "P-1", 500, "A1"))
        show { s.ManualSearchDialog(); s.SelectProductDialog(); ConfirmBarcodeMapDialog(s) }
        // 999 is neither listed nor mapped, so the not-found dialog opens. A manual search for P-1
        // and its confirmation count one unit and store 999 as P-1's barcode.
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("999") }
        compose.onNodeWithText("Barkodas nerastas").assertExists()
        type(0, "P-1")
        click("Ieškoti")
        click("P-1")
        click("Patvirtinti")
        compose.runOnIdle {
            assertEquals(100L, s.counted().single())
            assertEquals("P-1", s.localDb.getBarcodeMap("999"))
        }
    }

    @Test
    fun productCheckGoesFromOptionsThroughManualSearchToItsInfo() {
        val s = job(row("111", "P-1", 500, "A1", 200))
        show {
            s.CheckProductOptionsDialog(); CheckManualSearchDialog(s)
            s.CheckManualResultsDialog(); s.CheckProductInfoDialog()
        }
        // The check flow starts from the options flag set directly. The info dialog shows 200
        // hundredths as 2, and closing it clears checkProductInfoDialog.
        compose.runOnIdle { s.checkProductOptionsDialog = true }
        click("RANKINIS TIKRINIMAS")
        type(0, "P-1")
        click("IEŠKOTI")
        click("P-1")
        compose.onNodeWithText("Suskaičiuota: 2", substring = true).assertExists()
        click("Supratau")
        compose.runOnIdle { assertEquals(false, s.checkProductInfoDialog) }
    }

    @Test
    fun editedRowIsUndone() {
        val s = job(row("111", "P-1", 500, "A1"))
        show { s.EditProductDialog(); s.UndoConfirmDialog() }
        // Editing row 0 to 4 saves 400, and the undo dialog's confirm puts back the earlier 0.
        compose.runOnIdle { s.openEditProduct(0) }
        type(0, "4")
        click("Išsaugoti")
        compose.runOnIdle { assertEquals(400L, s.counted().single()) }
        compose.runOnIdle { s.showUndoConfirmDialog = true }
        compose.onNodeWithText("Atšaukti koregavimą: P-1").assertExists()
        click("Atšaukti")
        compose.runOnIdle { assertEquals(0L, s.counted().single()) }
    }

    @Test
    fun extraFoundItemIsRegisteredListedAndDeleted() {
        val s = job(row("111", "P-1", 500, "A1"))
        // The extra-found form's fields are found by test tag, not by order. Registering raises
        // the list's count to 1, and deleting through the confirm dialog leaves the empty-list
        // text.
        show { s.ExtraFoundListDialog(); s.ExtraFoundFormDialog(); s.ExtraDeleteConfirmDialog() }
        compose.runOnIdle { s.showExtraList = true }
        click("PRIDĖTI")
        compose.onNodeWithTag("extra_barcode").performTextReplacement("555")
        compose.onNodeWithTag("extra_code").performTextReplacement("X-9")
        compose.onNodeWithTag("extra_location").performTextReplacement("C3")
        compose.onNodeWithTag("extra_qty").performTextReplacement("2")
        click("REGISTRUOTI")
        compose.onNodeWithText("PAPILDOMAI RASTA (1)").assertExists()
        click("X-9")
        click("Ištrinti")
        click("Trinti")
        compose.onNodeWithText("Papildomai rastų prekių nėra.").assertExists()
    }

    @Test
    fun columnMapDialogAppliesTheChangedMappingToTheJob() {
        // The row keeps A1 as its original location. The CSV written under filesDir is set as the
        // session source URI before the column map opens for the active job.
        val s = job(row("111", "P-1", 500, "A1").copy(pradineVieta = "A1"))
        val file = java.io.File(s.context.filesDir, "job.csv").apply {
            writeText("Barkodas;Prekės Nr.;Kiekis;Vieta\n111;P-1;5;A1\n")
        }
        s.prefs.edit().putString("rackviaSessionSourceUri", android.net.Uri.fromFile(file).toString()).commit()
        show { s.ColumnMapDialog() }
        compose.runOnIdle { s.openColumnMapForActiveJob() }
        // The column map loads in the background, so the test waits until columnMapDialog is set
        // before clicking.
        s.settle { columnMapDialog }
        // Setting the location column to none and applying clears the row's vieta. The status is
        // compared by its first 19 characters only.
        compose.onAllNodesWithText("Vieta").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("NĖRA – faile vietų nėra").performScrollTo().performClick()
        click("TAIKYTI")
        s.settle()
        assertEquals("Stulpeliai pakeisti" to "", s.status.take(19) to s.localDb.getAllProducts().single().vieta)
    }
}
