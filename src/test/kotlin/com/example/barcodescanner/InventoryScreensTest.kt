/*
 * Runs the inventory screens in Compose under Robolectric against the same LocalDatabase the
 * screen state uses, so jobs and counts written through the store are what the screens show. Each
 * test seeds state through the store or the screen state and calls show to compose either the host
 * or the home tile. It then clicks by Lithuanian labels and checks both the visible text and the
 * store. Folder choices go through OpenDocumentTree launchers composed in show, which receive a
 * tree URI from compose.activity.pickFolder. Written files land in a directory under filesDir that
 * the test lists.
 */
package com.example.barcodescanner

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The inventory screens as RackviaScreenContent joins them, on a RackviaScreenState built as
 * MainActivity builds it. Jobs are put in through the store, as the import does after a licence
 * permit; the licence stays in force, so counting actions are held behind it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class InventoryScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Built on first use inside a test, while the compose rule is active; appLanguage lt gives the
     * labels the tests look up.
     */
    private val s by lazy { screenState().apply { appLanguage = "lt" } }
    /**
     * The store writes through the screen state's own database, so jobs it creates are the ones
     * the screens load.
     */
    private val sql by lazy { AndroidInvSql { s.localDb.writableDatabase } }
    private val store by lazy { RackviaInventoryStore(sql) }

    @After
    fun closeDb() = s.close()

    /**
     * Always job-1 from stock.csv, so the home tile and results screens show that file name.
     */
    private fun job(vararg lines: InvImportLine): InvJob =
        sql.tx { store.createJob("job-1", "stock.csv", "sha-1", true, lines.toList()) }

    /**
     * Returns the tree URI string for a directory under the activity's filesDir; files written
     * through it appear in that directory, where the tests list them.
     */
    private fun folder(name: String): String =
        FolderProviderStandIn.serve(File(compose.activity.filesDir, name)).toString()

    /** The host's screens, with the folder pickers BarcodeScannerScreen registers. */
    private fun show() = compose.setContent {
        // A URI delivered to either launcher reaches the screen state's import or output folder
        // handler.
        s.folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onImportFolderPicked(it) }
        s.outputFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onOutputFolderPicked(it) }
        // With no host screen open the home tile is shown, which is how the resume tests enter the
        // job.
        if (s.inventoryHost.screen != null) InventoryHost(s) else InventoryMenuTile(s)
    }

    @Test
    fun countingResumesFromTheHomeTileAndScansStayBehindTheLicence() {
        val job = job(invLine(2, "111", "A1", 200, "A-01"))
        // With job-1 already active, the screen state does not allow starting another.
        assertFalse(s.inventoryStartAllowed())
        show()
        compose.onNodeWithText("TĘSTI INVENTORIZACIJĄ").performClick()
        compose.onNodeWithText("stock.csv").assertExists()
        // The licence is still in force, so the location's Tęsti button stays disabled.
        compose.onNodeWithText("Tęsti").assertIsNotEnabled()
        compose.onNodeWithText("Įveskite arba nuskenuokite barkodą").performTextInput("111")
        // The IME action submits the typed barcode as a scan.
        compose.onNodeWithText("Įveskite arba nuskenuokite barkodą").performImeAction()
        // The blocked text stands in the header and, after the scan, in the message.
        compose.onAllNodesWithText("Darbo tęsti negalima: nerastas šio telefono darbo leidimas")
            .fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // The scan was refused, so no position counts as counted.
        assertEquals(0, store.progress(job.jobId).countedPositions)
    }

    @Test
    fun transferModeListsThePendingMoveWithItsConfirmationHeld() {
        val job = job(invLine(2, "111", "A1", 200, "A-01"))
        val a1 = store.positionsOfItem(job.jobId, "A1").single().first
        // A1 is recorded as found at B-09, a place the CSV does not give it, for 200 toward A1's
        // position. The job is then put in transfer mode, and openActive opens the host without
        // the home tile.
        store.switchLocation(job.jobId, "B-09")
        store.addFoundElsewhere(job.jobId, "111", "A1", 200, "B-09", a1)
        store.setWorkState(job.jobId, "PERKELIMAS")
        s.inventoryHost.openActive()
        show()
        compose.onNodeWithText("LAUKIA PERKĖLIMO").assertExists()
        compose.onNodeWithText("FAKTINĖ VIETA: B-09").assertExists()
        // 200 hundredths show as 2 to move, and the confirm button is held back by the licence.
        compose.onNodeWithText("Perkelti: 2").assertExists()
        compose.onNodeWithText("Perkelta").assertIsNotEnabled()
    }

    @Test
    fun resultsFromCountingFilterThePositions() {
        val job = job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "222", "B2", 100, "A-01"))
        val a1 = store.positionsOfItem(job.jobId, "A1").single().first
        store.switchLocation(job.jobId, "A-01")
        // A1 is counted in full and A-01 completed, leaving B2 closed at zero and therefore short.
        store.addCount(job.jobId, "111", "A1", 200, a1, "A-01")
        store.completeLocation(job.jobId, "A-01")
        s.inventoryHost.openActive()
        show()
        compose.onNodeWithText("REZULTATAI").performClick()
        compose.waitForText("INVENTORIZACIJOS REZULTATAI")
        compose.onNodeWithText("A1 – A-01").assertExists()
        // The filter label carries its row count; choosing it leaves only B2's row.
        compose.onNodeWithText("TRŪKSTA (1)").performClick()
        compose.onNodeWithText("B2 – A-01").assertExists()
        compose.onNodeWithText("A1 – A-01").assertDoesNotExist()
    }

    @Test
    fun interimExportAsksForTheResultsFolderAndWritesTheTsvThere() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        s.inventoryHost.openActive()
        show()
        compose.onNodeWithText("REZULTATAI").performClick()
        compose.waitForText("INVENTORIZACIJOS REZULTATAI")
        // No results folder is set yet, so the first export asks for one instead of writing.
        compose.onNodeWithText("💾  TARPINIS TSV EKSPORTAS").performClick()
        compose.waitForText("Pasirinkite rezultatų aplanką (Nustatymai arba mygtukas žemiau)")
        compose.onNodeWithText("📁  PASIRINKTI REZULTATŲ APLANKĄ").performClick()
        // The picked folder becomes the results folder, and the repeated export writes an interim
        // file there.
        compose.activity.pickFolder(Uri.parse(folder("out")))
        compose.onNodeWithText("💾  TARPINIS TSV EKSPORTAS").performClick()
        compose.waitForText("Tarpinis TSV išsaugotas ir patikrintas")
        assertTrue(File(compose.activity.filesDir, "out").list()!!.single().startsWith("Inventory_INTERIM_"))
    }

    @Test
    fun finishLeftHalfDoneCompletesIntoTheFolderAndArchive() {
        val job = job(invLine(2, "111", "A1", 200, "A-01"))
        // No location has been opened, so beginFinish passes without confirming one, and the job
        // is left mid-finish for the screen to pick up.
        store.beginFinish(job.jobId, false, "Ona")
        // The output folder is set up front, so completing writes without asking for one.
        s.outputFolderUri = folder("out")
        show()
        compose.onNodeWithText("TĘSTI INVENTORIZACIJĄ").performClick()
        compose.onNodeWithText("INVENTORIZACIJA UŽBAIGIAMA").assertExists()
        compose.onNodeWithText("🏁  UŽBAIGTI INVENTORIZACIJĄ").performClick()
        // Completing archives the job, so no job is active any more, and writes exactly one file
        // into the output folder.
        compose.waitForText("✓ Inventorizacija užbaigta ir archyvuota")
        assertNull(store.activeJob())
        assertTrue(File(compose.activity.filesDir, "out").list()!!.single().startsWith("Inventory_2"))
        compose.onNodeWithText("📊  PERŽIŪRĖTI REZULTATUS").performClick()
        compose.waitForText("INVENTORIZACIJOS REZULTATAI")
        // Results of the archived job offer the final TSV export rather than the interim one.
        compose.onNodeWithText("💾  EKSPORTUOTI TSV").assertExists()
    }

    @Test
    fun finishLeftHalfDoneCanReturnToCounting() {
        val job = job(invLine(2, "111", "A1", 200, "A-01"))
        store.beginFinish(job.jobId, false, "Ona")
        s.inventoryHost.openActive()
        show()
        // Going back to work cancels finishing in the store and shows the counting screen again.
        compose.onNodeWithText("GRĮŽTI Į DARBĄ").performClick()
        compose.onNodeWithText("Aktyvi vieta").assertExists()
        assertFalse(store.activeJob()!!.finishing)
    }

    @Test
    fun importReviewsTheFolderFileAndStartStopsAtTheLicence() {
        val dir = File(compose.activity.filesDir, "in").apply { mkdirs() }
        // Zona is not among the known headers, so the location column starts unmapped.
        File(dir, "stock.csv").writeText("Barkodas;Prekės Nr.;Kiekis;Zona\n111;A1;2;A-01\n")
        // The same directory is the output folder and, once picked, the import folder.
        s.outputFolderUri = FolderProviderStandIn.serve(dir).toString()
        // No job exists yet, so starting is allowed until the permit is asked for.
        assertTrue(s.inventoryStartAllowed())
        // Opens the import screen, which lists no files before a folder is picked.
        s.chooseNewJobType("INVENTORY")
        show()
        compose.onNodeWithText("CSV / TSV failų nerasta").assertExists()
        // The picked folder's files are listed at once.
        compose.onNodeWithText("📁  PASIRINKTI IMPORTO APLANKĄ").performClick()
        compose.activity.pickFolder(Uri.parse(s.outputFolderUri))
        // The file tile shows the name and its extension apart.
        compose.waitForText(".csv")
        compose.onNodeWithText("stock").performClick()
        compose.waitForText("CSV eilutės: 1")
        // "Zona" is no known header: the location column is mapped by hand.
        compose.onNodeWithText("Be CSV vietos: 1").assertExists()
        compose.onNodeWithText("Vieta: Nėra šio stulpelio").performClick()
        compose.onNodeWithText("Zona").performClick()
        compose.waitForText("Be CSV vietos: 0")
        compose.onNodeWithText("▶  PRADĖTI INVENTORIZACIJĄ").performClick()
        // The licence server refuses the permit (here it is not configured): no job is created.
        compose.waitForText("Licencijų serveris dar neprijungtas – naujo darbo pradėti negalima.")
        assertTrue(s.inventoryHost.messageError)
        assertNull(store.activeJob())
    }
}
