package com.example.barcodescanner

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.barcodescanner.license.LicenseInstallationStore
import com.example.barcodescanner.license.LicenseState
import com.example.barcodescanner.license.LicenseStatus
import com.example.barcodescanner.license.LicenseType
import com.example.barcodescanner.license.LicenseWarning
import com.example.barcodescanner.license.licenseWarningFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The licence and update screens opened as the app opens them (header dot, licence pill, banner,
 * start-screen tile), against the app's own LicenseConfig: no server is configured, so every
 * licence call ends in its refusal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "lt-h1000dp")
class LicenseScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var state: RackviaScreenState

    @After
    fun closeState() {
        if (::state.isInitialized) state.close()
    }

    /** The app's whole content (every dialog plus the main screen) over [s]. */
    private fun app(s: RackviaScreenState = screenState()) {
        state = s
        compose.setContent { s.RackviaScreenContent() }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun message(text: String) = compose.runOnIdle { assertEquals(text, state.licenseMessage) }

    /** Clicks [button]; the call reaches LicenseCoordinator and its refusal is the dialog's message. */
    private fun refused(button: String) {
        click(button)
        state.settle { !licenseBusy }
        compose.onNodeWithText(LIC_NOT_CONFIGURED_SERVICE).assertExists()
        message(LIC_NOT_CONFIGURED_SERVICE)
        assertTrue(state.licenseMessageIsError)
    }

    /** The pill shows the start-up refusal as a connection problem; tapping it opens the overview. */
    private fun openFromPill() = click(LIC_BADGE_SERVER_UNAVAILABLE)

    private fun trialEndingIn(days: Int, state: LicenseState = LicenseState.TRIAL_ACTIVE): LicenseStatus {
        val now = System.currentTimeMillis()
        return LicenseStatus(state, LicenseType.TRIAL, now + days * LicenseStatus.DAY_MS, now)
    }

    @Test
    fun headerDotOpensTheOverviewWithTheLastKnownState() {
        app()
        compose.onAllNodesWithText("●")[0].performClick()
        compose.onNodeWithText("Būsena: $LIC_STATE_UNKNOWN").assertExists()
        compose.onNodeWithText("Naujas darbas: $LIC_NJ_NOT_CONFIGURED").assertExists()
    }

    @Test
    fun trialEmailIsCheckedThenItsCodeRequestRefused() {
        app()
        openFromPill()
        click(LIC_BTN_TRIAL)
        for (bad in listOf("", "vardas@pastas")) {
            type(bad)
            click(LIC_BTN_GET_CODE)
            message(LIC_BAD_EMAIL)
        }
        type("vardas@pastas.lt")
        refused(LIC_BTN_GET_CODE)
        // Only a sent code opens the code field: none is ever sent here.
        compose.onNodeWithText(LIC_BTN_CONFIRM).assertDoesNotExist()
    }

    @Test
    fun proCodeIsRequiredThenRefused() {
        app()
        openFromPill()
        click(LIC_BTN_PRO)
        click(LIC_BTN_PRO)
        message(LIC_PRO_EMPTY)
        type("PRO-123")
        refused(LIC_BTN_PRO)
    }

    @Test
    fun startScreenRecoveryOfALegacyJobIsRefused() {
        LocalDatabase(ApplicationProvider.getApplicationContext()).run {
            beginStagedImport()
            appendStagedProducts(listOf(DbProduct(barkodas = "111", prekesNr = "P1", gauta = 100)))
            commitStagedImport("s-legacy", 1L, "senas.csv", "SUTIKRINIMAS", false)
            // A database from before licensing has no licence tables: opening it adopts the active job as legacy.
            writableDatabase.execSQL("DROP TABLE license_meta")
            close()
        }
        app()
        click(LIC_BTN_RECOVERY)
        compose.onNodeWithText(LIC_REC_TITLE).assertExists()
        refused(LIC_REC_SEND)
    }

    @Test
    fun endingTrialRaisesTheReminderAndTheBannerAndItsRefreshIsRefused() {
        val trial = trialEndingIn(2)
        val prefs = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences(LicenseInstallationStore.PREFS_NAME, 0)
        // The status the server last reported, as the app caches it.
        LicenseInstallationStore(prefs).saveLastKnownStatus(trial)
        app()
        compose.onNodeWithText("galios dar 2 dienas", substring = true).assertExists()
        click(LIC_REMINDER_OK)
        compose.runOnIdle { assertTrue(state.prefs.getBoolean(licenseTrialReminderKey(trial, 3), false)) }
        compose.onNodeWithText(LIC_WARN_TRIAL_SOON).assertExists()
        click(LIC_BTN_OPEN)
        compose.onNodeWithText("Būsena: $LIC_STATE_TRIAL_ACTIVE").assertExists()
        refused(LIC_BTN_CHECK)
        assertEquals(trial, state.licenseLastKnown)
    }

    @Test
    fun updateCheckByHandShowsTheRefusalAndOffersNothing() {
        app()
        compose.onAllNodesWithText("●")[0].performClick()
        click(LIC_UPD_BTN_CHECK)
        state.settle { updateMessage == LIC_NOT_CONFIGURED_SERVICE }
        compose.onNodeWithText(LIC_UPD_TITLE).assertExists()
        // Shown twice: the overview's connection note and the update dialog's result.
        compose.onAllNodesWithText(LIC_NOT_CONFIGURED_SERVICE).assertCountEquals(2)
        compose.onNodeWithText("Atsisiųsti atnaujinimą").assertDoesNotExist()
        compose.onNodeWithText("Atnaujinti").assertDoesNotExist()
        assertNull(state.updateOffer)
    }

    @Test
    fun bannerAndReminderFollowTheDaysLeft() {
        assertNull(licenseWarningFor(trialEndingIn(4)))
        assertEquals(LicenseWarning.TRIAL_ENDS_SOON, licenseWarningFor(trialEndingIn(3)))
        assertEquals(LicenseWarning.TRIAL_LAST_DAY, licenseWarningFor(trialEndingIn(1)))
        assertEquals(LicenseWarning.TRIAL_ENDED, licenseWarningFor(trialEndingIn(0, LicenseState.TRIAL_EXPIRED)))
        assertEquals(listOf(null, 7, 3, 1, 0), listOf(8, 7, 3, 1).map { licenseTrialReminderStage(trialEndingIn(it)) } +
            licenseTrialReminderStage(trialEndingIn(0, LicenseState.TRIAL_EXPIRED)))
    }
}
