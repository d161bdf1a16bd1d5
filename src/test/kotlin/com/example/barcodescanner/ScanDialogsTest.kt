package com.example.barcodescanner

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanDialogsTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A counting job with [rows], left the way importCsvFromFolder leaves it once its licence permit
     * was granted: the rows committed through LocalDatabase's staged import and the state ACTIVE.
     */
    private fun job(vararg rows: DbProduct): RackviaScreenState {
        val s = RackviaScreenState(
            context, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
        )
        s.localDb.beginStagedImport()
        s.localDb.appendStagedProducts(rows.toList())
        s.localDb.commitStagedImport("job-1", 1L, "job.csv", "SUTIKRINIMAS", false)
        s.products.clear()
        s.products.addAll(s.localDb.getAllProducts().map { it.toProduct() })
        s.rackviaSessionId = "job-1"
        s.sessionState = "ACTIVE"
        s.appLanguage = "lt"
        return s
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { Column { content() } }

    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /** Waits for the app's worker threads, whose results come back through the main looper. */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (compose.runOnIdle(done)) return else Thread.sleep(50) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun typedCodeIsCountedThroughTheQuantityDialog() {
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"))
        show { s.QuantityDialog() }
        compose.runOnIdle { s.processBarcode("111") }
        type(0, "2")
        click("Patvirtinti")
        compose.runOnIdle { assertEquals(200L, s.localDb.getAllProducts().single().suskaiciuota) }
    }

    @Test
    fun overAndReachedQuantitiesAreCountedOnlyAfterConfirming() {
        val s = job(
            DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"),
            DbProduct(barkodas = "222", prekesNr = "P-2", gauta = 100, suskaiciuota = 100, vieta = "A2"),
        )
        show { s.QuantityDialog(); s.OverConfirmDialog(); s.ReachedConfirmDialog() }
        compose.runOnIdle { s.quantityMode = true; s.processBarcode("111") }
        type(0, "9")
        click("Patvirtinti")
        click("Vis tiek išsiųsti")
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("222") }
        click("Tęsti")
        compose.runOnIdle {
            assertEquals(listOf(900L, 200L), s.localDb.getAllProducts().map { it.suskaiciuota })
        }
    }

    @Test
    fun duplicateBarcodeChoiceCountsTheChosenRowAndCorrectsTheMap() {
        val s = job(
            DbProduct(barkodas = "333", prekesNr = "P-1", gauta = 500, vieta = "A1"),
            DbProduct(barkodas = "333", prekesNr = "P-2", gauta = 500, vieta = "B1"),
        )
        s.localDb.saveBarcodeMap("333", "P-1")
        show { s.DuplicateBarcodeDialog(); s.MapCorrectionDialog() }
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("333") }
        click("P-2 - ")
        click("Taip, koreguoti automatą")
        compose.runOnIdle {
            assertEquals(listOf(0L, 100L), s.localDb.getAllProducts().map { it.suskaiciuota })
            assertEquals("P-2", s.localDb.getBarcodeMap("333"))
        }
    }

    @Test
    fun unknownBarcodeIsMappedToTheProductFoundByManualSearch() {
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"))
        show { s.ManualSearchDialog(); s.SelectProductDialog(); ConfirmBarcodeMapDialog(s) }
        compose.runOnIdle { s.quantityMode = false; s.processBarcode("999") }
        compose.onNodeWithText("Barkodas nerastas").assertExists()
        type(0, "P-1")
        click("Ieškoti")
        click("P-1")
        click("Patvirtinti")
        compose.runOnIdle {
            assertEquals(100L, s.localDb.getAllProducts().single().suskaiciuota)
            assertEquals("P-1", s.localDb.getBarcodeMap("999"))
        }
    }

    @Test
    fun productCheckGoesFromOptionsThroughManualSearchToItsInfo() {
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, suskaiciuota = 200, vieta = "A1"))
        show {
            s.CheckProductOptionsDialog(); CheckManualSearchDialog(s)
            s.CheckManualResultsDialog(); s.CheckProductInfoDialog()
        }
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
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"))
        show { s.EditProductDialog(); s.UndoConfirmDialog() }
        compose.runOnIdle { s.openEditProduct(0) }
        type(0, "4")
        click("Išsaugoti")
        compose.runOnIdle { assertEquals(400L, s.localDb.getAllProducts().single().suskaiciuota) }
        compose.runOnIdle { s.showUndoConfirmDialog = true }
        compose.onNodeWithText("Atšaukti koregavimą: P-1").assertExists()
        click("Atšaukti")
        compose.runOnIdle { assertEquals(0L, s.localDb.getAllProducts().single().suskaiciuota) }
    }

    @Test
    fun extraFoundItemIsRegisteredListedAndDeleted() {
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"))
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
        val file = java.io.File(context.filesDir, "job.csv").apply {
            writeText("Barkodas;Prekės Nr.;Kiekis;Vieta\n111;P-1;5;A1\n")
        }
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1", pradineVieta = "A1"))
        s.prefs.edit().putString("rackviaSessionSourceUri", android.net.Uri.fromFile(file).toString()).commit()
        show { s.ColumnMapDialog() }
        compose.runOnIdle { s.openColumnMapForActiveJob() }
        waitFor { s.columnMapDialog }
        compose.onAllNodesWithText("Vieta").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("NĖRA – faile vietų nėra").performScrollTo().performClick()
        click("TAIKYTI")
        waitFor { !s.isBusy }
        assertEquals("Stulpeliai pakeisti" to "", s.status.take(19) to s.localDb.getAllProducts().single().vieta)
    }
}
