/*
 * Robolectric UI tests for four dialogs of RackviaScreenState, composed on a plain
 * ComponentActivity: the finish summary, the archive preview, the job history and the start-new
 * confirmation. showDialogs stores Lithuanian as the language and builds the state through
 * screenState with the given rows. It also wires the folder-picker launcher to
 * onOutputFolderPicked. The tests then set the state's show flags and drive the dialogs by their
 * texts. waitForText and waitForWorker let background work finish before assertions, such as
 * building the summary or loading history pages.
 */
package com.example.barcodescanner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinishDialogsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var state: RackviaScreenState

    @After
    fun closeState() = state.close()

    /** The state (with a job of [rows], see screenState) and the four dialogs as RackviaScreenContent joins them. */
    private fun showDialogs(vararg rows: DbProduct) {
        // commit() writes synchronously, so the language is stored before the state is built on
        // the next line.
        rule.activity.getSharedPreferences("scanner_data", 0).edit().putString("rackviaLanguage", "lt").commit()
        state = screenState(*rows)
        rule.setContent {
            // The launcher can only be created inside composition. Storing it on the state is what
            // lets the dialogs start the document-tree picker.
            state.outputFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
                state.onOutputFolderPicked(it)
            }
            state.FinishDialog()
            state.ArchivePreviewDialog()
            state.HistoryDialog()
            state.StartNewConfirmDialog()
        }
    }

    /**
     * P-1 is counted in full (200 of 200) and P-2 only partly (100 of 500), so P-2 is the shortage
     * the tests look for.
     */
    private fun showJob() = showDialogs(row("111", "P-1", 200, "", counted = 200), row("222", "P-2", 500, "", counted = 100))

    /** Opens the summary (BAIGTI DARBĄ), waits for it to be built and scrolls its list to [text]. */
    private fun openSummaryAt(text: String) {
        // runOnIdle sets the flag on the UI thread once composition has settled. The summary is
        // ready only when the text 'Trūksta' shows.
        rule.runOnIdle { state.showFinishDialog = true }
        rule.waitForText("Trūksta")
        // The summary is a scrollable lazy list, so a row off screen has no node until the list is
        // scrolled to it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun finishSummaryShowsTheIssuesAndFinishingStaysBehindTheLicence() {
        showJob()
        openSummaryAt("P-2")
        rule.onNodeWithText("TRŪKSTA").assertExists()
        rule.onNodeWithText("GALUTINAI", substring = true).performClick()
        // The block leaves the status at its block text, and no archive entry exists for job-1,
        // the id this job gets from screenState.
        rule.runOnIdle {
            // No licence binding can exist here, so the session stays blocked: nothing is exported or archived.
            assertEquals(rackviaSessionBlockText(state.sessionAccessBlock!!), state.status)
            assertNull(state.archiveStore.readSession("job-1"))
        }
    }

    @Test
    fun editFromTheSummaryOpensTheRowAndReturnsToTheSummary() {
        showJob()
        // The edit button is reached by scrolling, and the assertions below show it belongs to the
        // P-2 row.
        openSummaryAt("KOREGUOTI")
        rule.onNodeWithText("KOREGUOTI").performClick()
        rule.runOnIdle {
            // Editing hides the summary but sets returnToFinishSummaryAfterEdit, and
            // editProductIndex points at the P-2 row.
            assertFalse(state.showFinishDialog)
            assertTrue(state.returnToFinishSummaryAfterEdit)
            assertEquals("P-2", state.products[state.editProductIndex!!].prekesNr)
        }
    }

    @Test
    fun historyFindsTheArchivedJobByItemNumberAndItsPreviewExportsItAgain() {
        // The archive is written through a separate store that is closed before the dialogs open,
        // so the history must read the job back from the database.
        RackviaArchiveStore(rule.activity).apply {
            saveComplete(RackviaArchivedSession("old-1", "Ona", "SUTIKRINIMAS", "senas.csv", 1L, 2L, "Checking_x.tsv", "content://x", "ab", 1)) { write ->
                write(Product(barkodas = "333", prekesNr = "Q-77", gauta = 400, vieta = "A-1", suskaiciuota = 100))
            }
            close()
        }
        showDialogs()
        rule.runOnIdle { state.showHistoryDialog = true }
        // The history page loads on a worker, and its list appears only after the result is posted
        // back to the UI.
        rule.waitForWorker()
        rule.waitForText("senas.csv")
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.waitForWorker()
        // The earlier page stays shown until the new search has loaded.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasText("senas.csv")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Daugiau darbų nerasta.").assertExists()
        // The lower-case 'q-77' still finds the job through its item Q-77, so the search matches
        // item numbers regardless of case.
        rule.onNode(hasSetTextAction()).performTextReplacement("q-77")
        rule.waitForWorker()
        rule.waitForText("senas.csv")
        rule.onNodeWithText("senas.csv").performClick()
        rule.onNodeWithText("Q-77").assertExists()
        // Q-77 had 100 of 400 counted, so the preview lists it as a shortage.
        rule.onNodeWithText("Neatitikimai: TRŪKSTA").assertExists()
        // Without a results folder the re-export is refused; with one it writes a verified _restored file.
        rule.onNodeWithText("EKSPORTUOTI TSV DAR KARTĄ").performClick()
        rule.onNodeWithText("Pasirinkite atskirą rezultatų išsaugojimo aplanką.").assertExists()
        val dir = Files.createTempDirectory("out").toFile()
        // FolderProviderStandIn.serve exposes the temp directory under a URI, which is set
        // directly as the results folder.
        rule.runOnIdle { state.outputFolderUri = FolderProviderStandIn.serve(dir).toString() }
        rule.onNodeWithText("EKSPORTUOTI TSV DAR KARTĄ").performClick()
        rule.waitForText("Išsaugota ir patikrinta")
        // single() also asserts that the export wrote exactly one file.
        val restored = dir.listFiles()!!.single()
        assertTrue(restored.name.startsWith("Checking_restored_"))
        // The first data row holds the item number in the form =\"Q-77\", the way the exporter
        // writes it as a text cell.
        assertTrue(restored.readLines()[1].contains("=\"Q-77\""))
        rule.onNodeWithText("UŽDARYTI").performClick()
        // Closing the preview leaves the history dialog open.
        rule.runOnIdle { assertTrue(state.showHistoryDialog) }
    }

    @Test
    fun startNewConfirmationPicksAResultsFolderThenOpensTheSummary() {
        showJob()
        rule.runOnIdle { state.showStartNewConfirmDialog = true }
        // With no results folder set, the confirmation first offers to pick one.
        rule.onNodeWithText("PASIRINKTI REZULTATŲ APLANKĄ").performClick()
        // The picker is answered with a folder, as Android's documents UI would.
        val tree = FolderProviderStandIn.serve(File(rule.activity.filesDir, "out"))
        // Robolectric records the picker's launch. Answering it with RESULT_OK and the tree URI
        // runs the launcher callback, and so onOutputFolderPicked.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        rule.runOnIdle {
            assertEquals(tree.toString(), state.outputFolderUri)
            assertFalse(state.showStartNewConfirmDialog)
            // Picking the folder closes the confirmation and opens the summary with
            // startNewAfterSave set.
            assertTrue(state.showFinishDialog && state.startNewAfterSave)
        }
    }
}
