package com.example.barcodescanner

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishDialogsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var state: RackviaScreenState

    /** A job in the database, put there the way the import commits one (no licence record: none can be had here). */
    private fun jobInDatabase() {
        val db = LocalDatabase(rule.activity)
        db.beginStagedImport()
        db.appendStagedProducts(
            listOf(
                DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 200, suskaiciuota = 200),
                DbProduct(barkodas = "222", prekesNr = "P-2", gauta = 500, suskaiciuota = 100),
            )
        )
        db.commitStagedImport("job-1", 1_000L, "darbas.csv", "SUTIKRINIMAS", false)
        db.close()
    }

    /** The state as BarcodeScannerScreen builds it, with the four dialogs as RackviaScreenContent joins them. */
    private fun showDialogs() = rule.setContent {
        val s = remember {
            rule.activity.getSharedPreferences("scanner_data", 0).edit().putString("rackviaLanguage", "lt").commit()
            RackviaScreenState(
                rule.activity,
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
            )
        }
        s.outputFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
            s.onOutputFolderPicked(it)
        }
        state = s
        s.FinishDialog()
        s.ArchivePreviewDialog()
        s.HistoryDialog()
        s.StartNewConfirmDialog()
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the summary (BAIGTI DARBĄ), waits for it to be built and scrolls its list to [text]. */
    private fun openSummaryAt(text: String) {
        rule.runOnIdle { state.showFinishDialog = true }
        waitFor("Trūksta")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun finishSummaryShowsTheIssuesAndFinishingStaysBehindTheLicence() {
        jobInDatabase()
        showDialogs()
        openSummaryAt("P-2")
        rule.onNodeWithText("TRŪKSTA").assertExists()
        rule.onNodeWithText("GALUTINAI", substring = true).performClick()
        rule.runOnIdle {
            // No licence binding can exist here, so the session stays blocked: nothing is exported or archived.
            assertEquals(rackviaSessionBlockText(state.sessionAccessBlock!!), state.status)
            assertNull(state.archiveStore.readSession("job-1"))
            assertEquals("ACTIVE", state.sessionState)
        }
    }

    @Test
    fun editFromTheSummaryOpensTheRowAndReturnsToTheSummary() {
        jobInDatabase()
        showDialogs()
        openSummaryAt("KOREGUOTI")
        rule.onNodeWithText("KOREGUOTI").performClick()
        rule.runOnIdle {
            assertFalse(state.showFinishDialog)
            assertTrue(state.returnToFinishSummaryAfterEdit)
            assertEquals("P-2", state.products[state.editProductIndex!!].prekesNr)
        }
    }

    @Test
    fun historyFindsTheArchivedJobByItemNumberAndPreviewsItsRows() {
        RackviaArchiveStore(rule.activity).apply {
            saveComplete(RackviaArchivedSession("old-1", "Ona", "SUTIKRINIMAS", "senas.csv", 1L, 2L, "Checking_x.tsv", "content://x", "ab", 1)) { write ->
                write(Product(barkodas = "333", prekesNr = "Q-77", gauta = 400, vieta = "A-1", suskaiciuota = 100))
            }
            close()
        }
        showDialogs()
        rule.runOnIdle { state.showHistoryDialog = true }
        waitFor("senas.csv")
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("Daugiau darbų nerasta.")
        rule.onNodeWithText("senas.csv").assertDoesNotExist()
        rule.runOnIdle { state.historySearch = "q-77" }
        waitFor("senas.csv")
        rule.onNodeWithText("senas.csv").performClick()
        rule.onNodeWithText("Q-77").assertExists()
        rule.onNodeWithText("Neatitikimai: TRŪKSTA").assertExists()
        // No results folder is chosen yet, so the re-export is refused.
        rule.onNodeWithText("EKSPORTUOTI TSV DAR KARTĄ").performClick()
        rule.onNodeWithText("Pasirinkite atskirą rezultatų išsaugojimo aplanką.").assertExists()
        rule.onNodeWithText("UŽDARYTI").performClick()
        rule.runOnIdle { assertTrue(state.showHistoryDialog) }
    }

    @Test
    fun startNewConfirmationOpensTheSummaryToSaveTheOpenJob() {
        jobInDatabase()
        showDialogs()
        rule.runOnIdle {
            state.outputFolderUri = "content://out"
            state.showStartNewConfirmDialog = true
        }
        rule.onNodeWithText("IŠSAUGOTI DABARTINĮ DARBĄ").performClick()
        rule.runOnIdle {
            assertFalse(state.showStartNewConfirmDialog)
            assertTrue(state.showFinishDialog && state.startNewAfterSave)
        }
    }
}
