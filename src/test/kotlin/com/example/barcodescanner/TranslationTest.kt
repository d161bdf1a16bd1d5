/*
 * Checks translation from Lithuanian. rackviaTranslate works by exact entry, by pattern with
 * numbers and plural choice, and returns unknown text unchanged. Text follows
 * RackviaLangState.lang, and the language toggle ignores clicks while disabled. The language is
 * shared state, so the After hook sets it back to Lithuanian.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    @get:Rule
    val compose = createComposeRule()

    @After
    fun resetLanguage() {
        RackviaLangState.lang.value = "lt"
    }

    @Test
    fun englishComesFromTheExactTablePatternsAndPlurals() {
        assertEquals("Licence", rackviaTranslate("Licencija", "en"))
        assertEquals("Step 2 of 5", rackviaTranslate("Žingsnis 2 iš 5", "en"))
        // Both sources share one Lithuanian form, and the English is chosen by the number: 1 row,
        // 21 rows.
        assertEquals("Importing CSV... 1 row", rackviaTranslate("Importuojama CSV... 1 eilučių", "en"))
        assertEquals("Importing CSV... 21 rows", rackviaTranslate("Importuojama CSV... 21 eilučių", "en"))
        assertEquals("Item P-1 · location A-01", rackviaTranslate("Prekė P-1 · vieta A-01", "en"))
        // Text with no entry or pattern comes back as it was.
        assertEquals("Visai nežinomas tekstas", rackviaTranslate("Visai nežinomas tekstas", "en"))
    }

    @Test
    fun textShowsTheChosenLanguage() {
        RackviaLangState.lang.value = "en"
        compose.setContent { Text("Licencija") }
        compose.onNodeWithText("Licence").assertExists()

        // The change is made on the UI thread, and the same node recomposes back to Lithuanian.
        compose.runOnIdle { RackviaLangState.lang.value = "lt" }
        compose.onNodeWithText("Licencija").assertExists()
        compose.onNodeWithText("Licence").assertDoesNotExist()
    }

    @Test
    fun toggleSwitchesTheLanguageOnlyWhenEnabled() {
        val enabled = mutableStateOf(false)
        compose.setContent {
            Column {
                RackviaLanguageToggle(RackviaLangState.lang.value, enabled.value) { RackviaLangState.lang.value = it }
                Text("Licencija")
            }
        }
        // With the toggle disabled, clicking EN leaves the text Lithuanian. After enabling, the
        // same click gives English.
        compose.onNodeWithText("EN").performClick()
        compose.onNodeWithText("Licencija").assertExists()

        compose.runOnIdle { enabled.value = true }
        compose.onNodeWithText("EN").performClick()
        compose.onNodeWithText("Licence").assertExists()
    }
}
