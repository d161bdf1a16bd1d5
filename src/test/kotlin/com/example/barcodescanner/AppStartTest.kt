/*
 * Robolectric tests that launch MainActivity through ActivityScenario and query its screens with
 * an empty compose rule, which attaches to whatever activity the scenario starts. The first test
 * checks the home screen, the version line in the diagnostics export and the switch to English.
 * The second writes a database marked as an old version before launch, so MainActivity's open
 * fails and its error screen must appear instead.
 */
package com.example.barcodescanner

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: MainActivity opens the database and shows RackviaRootContent. */
@Config(qualifiers = "lt")
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule owns no activity, so each test must launch MainActivity itself before any node
     * lookup.
     */
    @get:org.junit.Rule
    val rule = createEmptyComposeRule()

    @Test
    fun appStartsOnItsHomeScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("PRADĖTI NAUJĄ DARBĄ").assertExists()
            // The version the manifest carries, as the diagnostics report it.
            assertTrue(RackviaDiagnosticsLog.exportText(ApplicationProvider.getApplicationContext()).contains("Programa: 1.145 (145)"))
            // After the EN click the settings text is found in English within the same activity,
            // without a relaunch.
            rule.onNodeWithText("EN").performClick()
            rule.onNodeWithText("App settings").assertExists()
        }
    }

    @Test
    fun aDatabaseThatCannotBeUpgradedShowsTheErrorScreen() {
        // A version 6 database holds thousandths; 1.255 can't be moved exactly to hundredths.
        LocalDatabase(ApplicationProvider.getApplicationContext()).run {
            // The import is committed with the thousandths value 1255 before the version is
            // lowered.
            beginStagedImport()
            appendStagedProducts(listOf(DbProduct(barkodas = "111", prekesNr = "P1", gauta = 1255)))
            commitStagedImport("s-old", 1L, "senas.csv", "SUTIKRINIMAS", false)
            // Setting the version after the commit makes the next open treat the file as a version
            // 6 database. close() releases the file before MainActivity opens it.
            writableDatabase.version = 6
            close()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Substring matching is used because the error screen shows these texts inside longer
            // messages.
            rule.onNodeWithText("Nepavyko atidaryti", substring = true).assertExists()
            rule.onNodeWithText("Priežastis: DB products", substring = true).assertExists()
        }
    }
}
