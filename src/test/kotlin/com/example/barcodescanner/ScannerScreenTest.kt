package com.example.barcodescanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Scanning with the camera, on a Lithuanian phone with no camera: the permission is asked through
 * the app's launcher and answered as the system would; the camera view ends in its error path.
 */
@Config(qualifiers = "lt")
@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var s: RackviaScreenState

    @After
    fun closeState() {
        if (::s.isInitialized) s.close()
    }

    /** The app's shell on [state], with the camera permission launcher BarcodeScannerScreen registers. */
    private fun show(state: RackviaScreenState) {
        s = state
        // What MlKitInitProvider does on a device; Robolectric starts no manifest providers.
        MlKitContext.initializeIfNeeded(state.context)
        rule.setContent {
            s.cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                s.onCameraPermissionResult(it)
            }
            s.RackviaScreenContent()
        }
    }

    /** The work screen of a counting job begun behind the licence gate. */
    private fun workScreen(vararg rows: DbProduct, mode: String = "SUTIKRINIMAS") =
        show(screenState(*rows, mode = mode).behindLicenceGate().apply {
            employeeName = "Ona"
            restoredSessionChoicePending = false
            workScreenOpened = true
        })

    /** Answers the permission request the app just made, as the system's dialog would. */
    private fun answer(granted: Boolean) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        if (granted) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun start() = rule.onNodeWithText("SKENUOTI").performScrollTo().performClick()

    @Test
    fun refusedCameraPermissionShowsTheBlockedDialog() {
        workScreen(row("111", "A1", 300, "A-01"))
        start()
        answer(false)
        rule.onNodeWithText("Nėra kaméros teisės").assertExists()
        rule.runOnIdle { assertFalse(s.scannerVisible) }
        // The refusal's error feedback: the long vibration.
        assertEquals(450L, shadowOf(s.context.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun grantedPermissionOpensTheScannerWhereATypedCodeIsCounted() {
        workScreen(row("111", "A1", 300, "A-01"))
        rule.runOnIdle { s.quantityMode = false }
        start()
        answer(true)
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); s.cameraError.isNotBlank() }
        rule.onNodeWithText("KAMERA NEVEIKIA").assertExists()
        click("PREKĖS NR.")
        rule.onNode(hasSetTextAction()).performTextReplacement("A1")
        click("Ieškoti")
        // A typed item number is taken on at once: there is no barcode to map.
        click("A1")
        rule.runOnIdle {
            assertEquals(100L, s.localDb.findProductsByPrekesNrExact("A1").single().suskaiciuota)
            assertEquals(emptyList<DbBarcodeMap>(), s.localDb.getAllBarcodeMaps())
        }
    }

    @Test
    fun putawayOfTheLastRowThroughTheScannerEndsSettled() {
        workScreen(row("111", "A1", 300, "A-01", counted = 300), mode = "DĖLIOJIMAS")
        start()
        answer(true)
        rule.runOnIdle { s.onScannedBarcode("111") }
        rule.runOnIdle { s.onScannedBarcode("A-01") }
        click("SUSKAIČIUOTA")
        rule.runOnIdle { assertEquals(300L, s.localDb.findProductsByPrekesNrExact("A1").single().padeta) }
    }

    @Test
    fun aCodeHandedOnAgainWithinTheRepeatWindowIsDropped() {
        s = screenState(row("111", "A1", 300, "A-01", counted = 300), mode = "DĖLIOJIMAS").behindLicenceGate()
        s.scannerVisible = true
        // As ContinuousScannerView hands codes on: the product is taken, and its code seen again is
        // not read as the location to put it in.
        repeat(2) { s.onScannedBarcode("111") }
        assertEquals(0 to "", s.pendingPutawayIndex to s.scanBannerKind)
        // Once the window has passed, the same code is read as a (wrong) location.
        s.scanIgnoreSeenAt -= RACKVIA_SCAN_REPEAT_IGNORE_MS
        s.onScannedBarcode("111")
        assertEquals("error", s.scanBannerKind)
    }

    @Test
    fun aCodeKeptInViewIsHandedOnOnceUntilItLeaves() {
        val p = RackviaScanPresence()
        val frames = listOf(listOf("111"), listOf("111", null)) + List(4) { emptyList<String>() } + listOf(listOf(" 111"))
        val handed = frames.mapIndexed { i, codes -> p.onFrame(codes, 200L * i) }
        assertEquals(listOf("111", null, null, null, null, null, "111"), handed)
    }

    @Test
    fun inventoryCameraButtonsOpenTheirTargetAndTheCodeLandsInItsField() {
        InventoryTestDb().run { createJob(invLine(2, "111", "A1", 200, "A-01")); db.close() }
        val state = screenState()
        state.inventoryHost.openActive()
        state.inventoryBehindLicenceGate()
        show(state)
        rule.onAllNodesWithText("📷")[0].performClick()
        answer(true)
        rule.onNodeWithText("PASIRINKTI VIETĄ").assertExists()
        rule.runOnIdle { s.inventoryHost.onCameraCode("A-01") }
        rule.onNodeWithText("Aktyvi vieta: A-01").assertExists()
        rule.onAllNodesWithText("📷")[1].performScrollTo().performClick()
        rule.runOnIdle { s.inventoryHost.onCameraCode("111") }
        // The item's quantity is asked over the camera, which stays open for the next item.
        rule.onNodeWithText("CSV vieta: A-01").assertExists()
        rule.onNodeWithText("Skenuokite prekes").assertExists()
    }
}
