package com.example.barcodescanner

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The licence and update screens against the app's own LicenseConfig: no server is configured. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "lt-h1000dp")
class LicenseScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val state by lazy {
        RackviaScreenState(
            ApplicationProvider.getApplicationContext(),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
        )
    }

    private fun open(view: String) {
        compose.setContent {
            state.UpdateBanner()
            state.LicenseDialog()
            state.UpdateDialog()
        }
        compose.runOnIdle { state.openLicense(view) }
    }

    /** The workers post their results to the main looper; let it run them until [done]. */
    private fun settle(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Clicks [button]; the licence call ends in the server's refusal, shown as the dialog's message. */
    private fun refused(button: String) {
        compose.onNodeWithText(button).performClick()
        settle { !state.licenseBusy }
        compose.onNodeWithText(LIC_NOT_CONFIGURED_SERVICE).assertExists()
        assertTrue(state.licenseMessageIsError)
    }

    @Test
    fun overviewShowsTheStatusAndTheCheckIsRefused() {
        open("OVERVIEW")
        compose.onNodeWithText("Būsena: $LIC_STATE_UNKNOWN").assertExists()
        refused("TIKRINTI")
    }

    @Test
    fun trialEmailCodeIsRefused() {
        open("TRIAL")
        compose.onNode(hasSetTextAction()).performTextInput("vardas@pastas.lt")
        refused("GAUTI KODĄ")
    }

    @Test
    fun proCodeIsRefused() {
        open("PRO")
        compose.onNode(hasSetTextAction()).performTextInput("PRO-123")
        refused("AKTYVUOTI")
    }

    @Test
    fun legacyJobRecoveryIsRefused() {
        LocalDatabase(ApplicationProvider.getApplicationContext()).run {
            beginStagedImport()
            appendStagedProducts(listOf(DbProduct(barkodas = "111", prekesNr = "P1", gauta = 100)))
            commitStagedImport("s-legacy", 1L, "senas.csv", "SUTIKRINIMAS", false)
            // A database from before licensing has no licence tables: opening it adopts the active job as legacy.
            writableDatabase.execSQL("DROP TABLE license_meta")
            close()
        }
        open("RECOVERY")
        compose.onNodeWithText(WAREVINTO_LOCK_LEGACY).assertExists()
        refused("ATKURTI")
    }

    @Test
    fun updateCheckWithNothingConfiguredOffersNothing() {
        open("OVERVIEW")
        compose.onNodeWithText("ATNAUJINTI").performClick()
        settle { state.updateMessage == LIC_NOT_CONFIGURED_SERVICE }
        compose.onNodeWithText("Programos atnaujinimas").assertExists()
        compose.onNodeWithText("Atnaujinti").assertDoesNotExist()
        assertNull(state.updateOffer)
    }
}
