package com.example.barcodescanner

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scanner screen with no camera here: the camera ends in its error path and a decoded value still counts. */
@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun cameraEndsInItsErrorPathAndADecodedBarcodeIsCounted() {
        val s = screenState(row("111", "A1", 300, "A-01")).behindLicenceGate()
        // What MlKitInitProvider does on a device; Robolectric starts no manifest providers.
        MlKitContext.initializeIfNeeded(s.context)
        s.quantityMode = false
        s.scannerVisible = true
        rule.setContent { s.ScannerScreen() }
        s.settle { cameraError.isNotBlank() }
        s.onScannedBarcode("111")
        assertEquals(100L, s.localDb.findProductsByPrekesNrExact("A1").single().suskaiciuota)
        s.close()
    }
}
