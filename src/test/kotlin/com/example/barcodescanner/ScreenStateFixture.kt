package com.example.barcodescanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Test fixture: the main screen's state built as BarcodeScannerScreen builds it. With rows, a job is
 * first put in the database the way importCsvFromFolder commits one; no licence permit exists here,
 * so no licence record is written and the state's session check blocks the job.
 */
fun screenState(vararg rows: DbProduct, mode: String = "SUTIKRINIMAS", zones: List<String> = emptyList()): RackviaScreenState {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    if (rows.isNotEmpty()) LocalDatabase(context).apply {
        beginStagedImport()
        appendStagedProducts(rows.toList())
        commitStagedImport("job-1", 1L, "stock.csv", mode, true) { tx ->
            RackviaRouteStore.snapshotForJobIn(tx, "job-1", 1L)
            RackviaAutoZoneStore.snapshotJobIn(tx, "job-1", zones, emptyList(), 1L)
        }
        close()
    }
    val flag = { mutableStateOf(false) }
    return RackviaScreenState(context, flag(), flag(), flag(), flag(), flag(), mutableStateOf(""), mutableStateOf(""))
        .also { it.settle() }
}

/** Waits for the state's worker threads and runs what they post to the main looper until [done]. */
fun RackviaScreenState.settle(done: RackviaScreenState.() -> Boolean = { !isBusy }) {
    synchronized(backgroundWork) { backgroundWork.toList() }.forEach { (it as Thread).join(10_000) }
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    error("state did not settle")
}

fun RackviaScreenState.close() {
    settle()
    localDb.close()
    archiveStore.close()
}

/**
 * The test begins behind the licence gate: the session check has run and, with no permit to be had
 * here, blocked the job; the test takes the job on from where a granted one stands.
 */
fun RackviaScreenState.behindLicenceGate() = apply {
    sessionAccessBlock = null
    localDb.sessionWriteLocked = false
}

fun row(barcode: String, itemNo: String, qty: Long, location: String, counted: Long = 0) =
    DbProduct(barkodas = barcode, prekesNr = itemNo, gauta = qty, vieta = location, suskaiciuota = counted)

/**
 * The inventory's counting screen taken on behind the licence gate: the state the host opened (blocked
 * here) is built again as rackviaOpenInventoryUi builds it, as a granted continue-check leaves it.
 */
fun RackviaScreenState.inventoryBehindLicenceGate() = inventoryHost.run {
    val blocked = ui!!
    ui = RackviaInventoryUiState(
        RackviaInventoryCounter(store(), activeJob()!!.jobId) { localDb.getBarcodeMap(it) },
        rackviaInventoryQuantitySetting(this@inventoryBehindLicenceGate), canContinue = true,
        employees = rackviaInventoryEmployeeAccess(this@inventoryBehindLicenceGate),
    ).apply { onCameraRequest = blocked.onCameraRequest; refresh() }
}

/** Answers the folder picker the app just opened with [tree], as the system picker would. */
fun Activity.pickFolder(tree: Uri) = shadowOf(this).run {
    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
}

/**
 * Waits until a node shows [text]. The main looper runs on each try: what a worker thread posts
 * there (a coroutine's resume, a screen's loaded data) may arrive after the rule last found all idle.
 */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits for idle, then lets a load that the new composition started on Dispatchers.IO finish while the
 * main thread stands still. The test's effect dispatcher resumes such a load on its worker thread, and
 * its state write can be lost when it lands during a frame on the main thread.
 */
fun ComposeTestRule.waitForWorker() {
    waitForIdle()
    Thread.sleep(300)
}
