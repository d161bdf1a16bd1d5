package com.example.barcodescanner

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanDialogsTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A counting job with [rows], left the way importCsvFromFolder leaves it once its licence permit
     * was granted: the rows committed through LocalDatabase's staged import and the state ACTIVE.
     */
    private fun job(vararg rows: DbProduct): RackviaScreenState {
        val s = RackviaScreenState(
            context, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
        )
        s.localDb.beginStagedImport()
        s.localDb.appendStagedProducts(rows.toList())
        s.localDb.commitStagedImport("job-1", 1L, "job.csv", "SUTIKRINIMAS", false)
        s.products.addAll(s.localDb.getAllProducts().map { it.toProduct() })
        s.rackviaSessionId = "job-1"
        s.sessionState = "ACTIVE"
        s.appLanguage = "lt"
        return s
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { Column { content() } }

    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun typedCodeIsCountedThroughTheQuantityDialog() {
        val s = job(DbProduct(barkodas = "111", prekesNr = "P-1", gauta = 500, vieta = "A1"))
        show { s.QuantityDialog() }
        compose.runOnIdle { s.processBarcode("111") }
        type(0, "2")
        click("Patvirtinti")
        compose.runOnIdle { assertEquals(200L, s.localDb.getAllProducts().single().suskaiciuota) }
    }
}
