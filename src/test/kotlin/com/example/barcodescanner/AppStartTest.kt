package com.example.barcodescanner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: MainActivity opens the database and shows RackviaRootContent's main screen. */
@Config(qualifiers = "lt")
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:org.junit.Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnItsHomeScreen() {
        rule.waitForIdle()
        rule.onNodeWithText("PRADĖTI NAUJĄ DARBĄ").assertExists()
    }
}
