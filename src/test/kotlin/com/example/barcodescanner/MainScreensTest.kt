/*
 * Drives the main screens and dialogs by tapping their buttons, with a RackviaScreenState built by
 * the screenState fixture. show registers the same activity-result launchers the app uses, then
 * sets the content. Folder picks return through rule.activity.pickFolder into those launchers.
 * Tests that save a job wrap the state in behindLicenceGate. Results are checked both in the UI
 * and in the state's fields, prefs and localDb.
 */
package com.example.barcodescanner

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The main screens and dialogs driven through their buttons, on a Lithuanian phone. A job comes
 * from the screen-state fixture; where the job saves, the test begins behind the licence gate.
 */
@Config(qualifiers = "lt")
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * An activity rule, because the tests need a real activity for filesDir, folder picking and
     * the back dispatcher.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by show, and closed after each test.
     */
    private lateinit var state: RackviaScreenState

    @After
    fun closeState() = state.close()

    /**
     * Shows [content] of [s] with the launchers BarcodeScannerScreen registers for it; a screen
     * goes into a scrolling column as MainScreen puts it (MainScreen itself scrolls).
     */
    private fun show(s: RackviaScreenState, scroll: Boolean = true, content: @Composable ColumnScope.(RackviaScreenState) -> Unit) {
        state = s
        // rememberLauncherForActivityResult works only inside composition, so the launchers are
        // registered within setContent, and each result goes to the matching state handler.
        rule.setContent {
            s.cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                s.onCameraPermissionResult(it)
            }
            s.folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onImportFolderPicked(it) }
            s.outputFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onOutputFolderPicked(it) }
            s.diagnosticsExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) {
                s.onDiagnosticsExportPicked(it)
            }
            // A vertically scrolling screen placed inside another vertical scroll would get
            // unbounded height, so MainScreen is shown with scroll = false.
            Column(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier) { content(s) }
        }
    }

    /**
     * A folder under the activity's files directory, created so FolderProviderStandIn.serve can
     * offer it as a picked tree.
     */
    private fun folder(name: String) = File(rule.activity.filesDir, name).apply { mkdirs() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Screens and settings sections scroll: they are taller than the test screen. */
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * This assumes exactly one text field is on screen; onNode fails if several match.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun resumeChecksTheLicenceAgainAtTheTap() {
        // The job exists but is behind the licence gate, so resuming must be refused at the tap.
        show(screenState(row("111", "A1", 300, "A-01")).behindLicenceGate(), scroll = false) { it.MainScreen() }
        val blocked = rackviaSessionBlockText(ContinueBlock.NoLicenseBinding)
        rule.onNodeWithText(blocked).assertDoesNotExist()
        scrollClick("TĘSTI DARBĄ")
        rule.onNodeWithText(blocked).assertExists()
        // The refusal keeps the work screen closed.
        rule.runOnIdle { assertFalse(state.workScreenOpened) }
    }

    @Test
    fun newReceivingJobAsksForTheResultsFolderFirst() {
        show(screenState(), scroll = false) { it.MainScreen() }
        scrollClick("PRADĖTI NAUJĄ DARBĄ")
        rule.onNodeWithText("Importuoti inventorizacijos CSV ir skaičiuoti sandėlio vietas").assertExists()
        // A receiving job cannot start until a results folder has been chosen.
        scrollClick("PREKIŲ PRIĖMIMAS")
        rule.onNodeWithText("Pirmiausia pasirinkite rezultatų", substring = true).assertExists()
        rule.activity.pickFolder(FolderProviderStandIn.serve(folder("out")))
        rule.onNodeWithText("PASIRINKTI APLANKĄ").assertExists()
    }

    @Test
    fun backLeavesTheImportScreenForHome() {
        show(screenState(), scroll = false) { it.RackviaScreenContent() }
        // Setting the flag opens the import screen directly, without going through the home screen
        // buttons.
        rule.runOnIdle { state.importScreenOpened = true }
        rule.onNodeWithText("PASIRINKTI APLANKĄ").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The home screen's settings entry is visible again, which shows that back went to home.
        rule.onNodeWithText("Programos nustatymai").assertExists()
    }

    @Test
    fun foldersAreChosenInSettings() {
        show(screenState()) { it.SettingsDialog() }
        val input = FolderProviderStandIn.serve(folder("in"), "test.in")
        val output = FolderProviderStandIn.serve(folder("out"), "test.out")
        for ((button, tree) in listOf("Pasirinkti importavimo aplanką" to input, "Pasirinkti išsaugojimo aplanką" to output)) {
            // Each pass reopens the settings dialog before opening its section, so both pickers
            // are reached the same way.
            rule.runOnIdle { state.showSettingsDialog = true }
            click("Importas / eksportas")
            click(button)
            rule.activity.pickFolder(tree)
        }
        rule.runOnIdle {
            assertEquals(input.toString() to output.toString(), state.selectedFolderUri to state.outputFolderUri)
            // Only the output folder is checked in prefs, under the key outputFolderUri.
            assertEquals(output.toString(), state.prefs.getString("outputFolderUri", null))
        }
    }

    @Test
    fun workFileIsPreviewedAndItsImportRefusedByTheLicence() {
        // A semicolon-separated file with a header and one data row, which gives "Tinkamų eilučių:
        // 1" in the preview.
        File(folder("in"), "stock.csv").writeText("Barkodas;Prekės Nr;Kiekis\n111;A1;3\n")
        show(screenState()) { it.ImportScreen(this) }
        click("PASIRINKTI APLANKĄ")
        rule.activity.pickFolder(FolderProviderStandIn.serve(folder("in")))
        // The refresh button rescans the picked folder; the file is then listed as "stock",
        // without its extension.
        click("↻")
        rule.waitForText("Rasta failų: 1")
        click("stock")
        rule.waitForText("PATVIRTINTI IMPORTĄ")
        rule.onNodeWithText("Tinkamų eilučių: 1").assertExists()
        scrollClick("PATVIRTINTI IMPORTĄ")
        rule.waitForText("ATIDARYTI LICENCIJĄ")
        // The licence refused the import, so no products were written.
        rule.runOnIdle { assertEquals(0, state.localDb.countProducts()) }
        scrollClick("ATIDARYTI LICENCIJĄ")
        rule.runOnIdle { assertTrue(state.showLicenseDialog) }
    }

    @Test
    fun employeeNameIsRequired() {
        show(screenState(row("111", "A1", 300, "A-01")).behindLicenceGate()) { it.EmployeeScreen() }
        click("PRIDĖTI IR TĘSTI")
        rule.onNodeWithText("Vardas privalomas").assertExists()
        type("Ona")
        click("PRIDĖTI IR TĘSTI")
        rule.runOnIdle { assertEquals("Ona", state.employeeName) }
    }

    @Test
    fun chosenModeOpensTheWorkScreen() {
        // The content switches on workScreenOpened, so after a mode is chosen the same composition
        // shows the work screen.
        show(screenState(row("111", "A1", 300, "A-01", counted = 100)).behindLicenceGate()) {
            if (it.workScreenOpened) it.WorkScreen(this) else it.ModesScreen()
        }
        scrollClick("DĖLIOJIMAS")
        rule.onNodeWithText("SKENUOTI", substring = true).assertExists()
        rule.runOnIdle { assertEquals("DĖLIOJIMAS", state.localDb.readSessionMetadata()?.workMode) }
    }

    @Test
    fun putawayDialogsCheckTheLocationAndTheQuantityBeforeSaving() {
        // Quantities are in hundredths: 300 shows as "Liko dėti: 3", and typing 2 stores 200.
        show(screenState(row("111", "A1", 300, "A-01", counted = 300), mode = "DĖLIOJIMAS").behindLicenceGate()) {
            it.WrongLocationDialog()
            it.PutawayQuantityDialog()
        }
        rule.runOnIdle {
            // These calls set up the putaway flow directly in state, without the camera: first the
            // scan, then manual location entry.
            state.processBarcode("111")
            state.openManualLocationEntry()
        }
        type("B-09")
        click("PATVIRTINTI")
        // B-09 is not the product's location A-01, so the entry is rejected.
        rule.onNodeWithText("Įvesta vieta nesutampa su reikiama vieta").assertExists()
        type("A-01")
        click("PATVIRTINTI")
        rule.onNodeWithText("Liko dėti: 3").assertExists()
        type("0")
        click("SUSKAIČIUOTA")
        // Zero is rejected as a quantity.
        rule.onNodeWithText("Įveskite teisingą kiekį").assertExists()
        type("2")
        click("SUSKAIČIUOTA")
        rule.runOnIdle { assertEquals(200L, state.localDb.getAllProducts().single().padeta) }
    }

    @Test
    fun settingsSectionsAndResetOfAFinishedJobAfterConfirmation() {
        // A finished job is written before screenState reads the database. COMPLETED is what
        // allows the reset below.
        LocalDatabase(rule.activity).apply {
            beginStagedImport()
            appendStagedProducts(listOf(row("111", "A1", 300, "A-01")))
            commitStagedImport("job-0", 1L, "old.csv", "SUTIKRINIMAS", false)
            writeSessionState("COMPLETED")
            close()
        }
        show(screenState()) {
            it.SettingsDialog()
            it.ResetConfirmDialog()
        }
        rule.runOnIdle { state.showSettingsDialog = true }
        click("Sutikrinimas")
        // Settings belong to an employee: with none chosen the toggle goes back.
        click("KIEKIO ĮVEDIMAS: ON")
        rule.onNodeWithText("KIEKIO ĮVEDIMAS: ON").assertExists()
        click("Grįžti")
        scrollClick("Bendra / diagnostika")
        scrollClick("Ištrinti visus duomenis")
        click("Ištrinti")
        rule.runOnIdle {
            // A confirmed reset empties the products and sets the session state to NONE.
            assertEquals("NONE" to 0, state.sessionState to state.localDb.countProducts())
            assertFalse(state.showResetConfirmDialog)
        }
    }

    @Test
    fun resetIsRefusedWhileAJobIsActive() {
        // This job is still active, so the reset is refused with a status message and the product
        // stays.
        show(screenState(row("111", "A1", 300, "A-01"))) { it.ResetConfirmDialog() }
        rule.runOnIdle { state.showResetConfirmDialog = true }
        click("Ištrinti")
        rule.runOnIdle {
            assertEquals("Pirma užbaikite darbą ir išsaugokite rezultatus", state.status)
            assertEquals(1, state.localDb.countProducts())
        }
    }

    @Test
    fun autoZoneChangeIsSavedAfterConfirmation() {
        show(screenState(row("111", "A1", 300, "KASA"), zones = listOf("KASA"))) {
            it.SettingsDialog()
            it.ZoneSettingsConfirmDialog()
        }
        rule.runOnIdle { state.showSettingsDialog = true }
        scrollClick("Automatiškai padedamos zonos")
        click("Zona KASA")
        click("💾 Išsaugoti pakeitimus")
        // A confirmation lists the added zones first; the defaults are saved only after OK.
        rule.onNodeWithText("Pridedamos zonos: KASA").assertExists()
        click("OK")
        rule.runOnIdle { assertEquals(listOf("KASA"), state.autoZoneStore.defaults()) }
    }

    @Test
    fun busyDialogShowsTheStatusWhenNoBusyTextIsSet() {
        // With isBusy set and no busy text, the dialog shows the current status under
        // "Apdorojama". It disappears once isBusy is false.
        show(screenState()) { it.BusyDialog() }
        rule.runOnIdle {
            state.status = "Palaukite"
            state.isBusy = true
        }
        rule.onNodeWithText("Apdorojama").assertExists()
        rule.onNodeWithText("Palaukite").assertExists()
        rule.runOnIdle { state.isBusy = false }
        rule.onNodeWithText("Apdorojama").assertDoesNotExist()
    }
}
