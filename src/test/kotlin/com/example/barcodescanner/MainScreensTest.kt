package com.example.barcodescanner

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A Lithuanian phone: the app then shows its Lithuanian texts.
@Config(qualifiers = "lt")
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var state: RackviaScreenState

    /**
     * A job left the way importCsvFromFolder leaves one once its licence permit was granted: rows
     * and zone snapshot committed through LocalDatabase's staged import, the session ACTIVE.
     */
    private fun job(vararg rows: DbProduct, zones: List<String> = emptyList()) = rule.runOnIdle {
        state.localDb.beginStagedImport()
        state.localDb.appendStagedProducts(rows.toList())
        state.localDb.commitStagedImport("job-1", 1_000L, "darbas.csv", "SUTIKRINIMAS", false) { tx ->
            RackviaAutoZoneStore.snapshotJobIn(tx, "job-1", zones, emptyList(), 1_000L)
        }
        state.products.addAll(state.localDb.getAllProducts().map { it.toProduct() })
        state.dbRecordCount = state.localDb.countProducts()
        state.rackviaSessionId = "job-1"
        state.csvImported = true
        state.sessionState = "ACTIVE"
    }

    /** The state as BarcodeScannerScreen builds it, launchers included, showing [content]. */
    private fun show(content: @Composable ColumnScope.(RackviaScreenState) -> Unit) = rule.setContent {
        val s = remember {
            RackviaScreenState(
                rule.activity,
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
            )
        }
        s.cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            s.onCameraPermissionResult(it)
        }
        s.folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onImportFolderPicked(it) }
        s.outputFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { s.onOutputFolderPicked(it) }
        s.diagnosticsExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) {
            s.onDiagnosticsExportPicked(it)
        }
        state = s
        Column { content(s) }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Settings sections sit in a scrolling list taller than the test screen. */
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun employeeIsRequiredAndThenJoinsTheJob() {
        show { it.EmployeeScreen() }
        job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500))
        click("PRIDĖTI IR TĘSTI")
        rule.onNodeWithText("Vardas privalomas").assertExists()
        type("Ona")
        click("PRIDĖTI IR TĘSTI")
        rule.runOnIdle {
            assertEquals("Ona", state.employeeName)
            assertEquals(listOf("Ona"), state.employees.map { it.name })
        }
    }

    @Test
    fun chosenModeOpensTheWorkScreen() {
        show { if (it.workScreenOpened) it.WorkScreen(this) else it.ModesScreen() }
        job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, suskaiciuota = 200, vieta = "A1"))
        click("DĖLIOJIMAS")
        rule.onNodeWithText("SKENUOTI", substring = true).assertExists()
        rule.runOnIdle { assertEquals("DĖLIOJIMAS", state.localDb.readSessionMetadata()?.workMode) }
    }

    @Test
    fun putawayTakesTheRightLocationAndThenTheQuantity() {
        show {
            it.WrongLocationDialog()
            it.PutawayQuantityDialog()
        }
        job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, suskaiciuota = 300, vieta = "A1"))
        rule.runOnIdle {
            state.switchWorkMode("DĖLIOJIMAS")
            state.processBarcode("111")
            state.openManualLocationEntry()
        }
        type("B9")
        click("PATVIRTINTI")
        rule.onNodeWithText("Įvesta vieta nesutampa su reikiama vieta").assertExists()
        type("A1")
        click("PATVIRTINTI")
        rule.onNodeWithText("Liko dėti: 3").assertExists()
        type("2")
        click("SUSKAIČIUOTA")
        rule.runOnIdle { assertEquals(200L, state.localDb.getAllProducts().single().padeta) }
    }

    @Test
    fun settingsSectionsAndResetAfterConfirmation() {
        show {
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
            assertEquals("NONE", state.sessionState)
            assertFalse(state.showResetConfirmDialog)
        }
    }

    @Test
    fun resetIsRefusedWhileAJobIsActive() {
        show { it.ResetConfirmDialog() }
        job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500))
        rule.runOnIdle { state.showResetConfirmDialog = true }
        click("Ištrinti")
        rule.runOnIdle {
            assertEquals("Pirma užbaikite darbą ir išsaugokite rezultatus", state.status)
            assertEquals(1, state.localDb.countProducts())
        }
    }

    @Test
    fun autoZoneChangeIsSavedAfterConfirmation() {
        show {
            it.SettingsDialog()
            it.ZoneSettingsConfirmDialog()
        }
        job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "KASA"), zones = listOf("KASA"))
        rule.runOnIdle { state.showSettingsDialog = true }
        scrollClick("Automatiškai padedamos zonos")
        click("Zona KASA")
        click("💾 Išsaugoti pakeitimus")
        rule.onNodeWithText("Pridedamos zonos: KASA").assertExists()
        click("OK")
        rule.runOnIdle { assertEquals(listOf("KASA"), state.autoZoneStore.defaults()) }
    }

    @Test
    fun busyDialogShowsTheStatusWhenNoBusyTextIsSet() {
        show { it.BusyDialog() }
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
