package com.example.barcodescanner

import android.content.Intent
import com.example.barcodescanner.license.ServerResult
import com.example.barcodescanner.license.UpdateOffer
import com.example.barcodescanner.update.ApkCheck
import com.example.barcodescanner.update.ApkCheckResult
import com.example.barcodescanner.update.UpdateInstaller
import java.io.File

// Update logic: download to a .part file, verify, only then install through
// Android's own confirmation.

/** Update flow states, stored on the screen state as strings. */
const val UPD_NONE = "NONE"
const val UPD_AVAILABLE = "AVAILABLE"
const val UPD_DOWNLOADING = "DOWNLOADING"
const val UPD_READY = "READY"
const val UPD_INSTALLING = "INSTALLING"
const val UPD_ERROR = "ERROR"

/** Set by [cancelUpdateDownload]; polled by the running download. */
@Volatile
private var downloadCancelled = false

private fun RackviaScreenState.updatesDir(): File =
    File(context.filesDir, "updates").apply { mkdirs() }

/**
 * Keying files by sha256 means a new version never appends to a stale .part of another build.
 */
private fun RackviaScreenState.partFile(offer: UpdateOffer): File =
    File(updatesDir(), "${offer.sha256}.apk.part")

private fun RackviaScreenState.readyFile(offer: UpdateOffer): File =
    File(updatesDir(), "${offer.sha256}.apk")

/** Deletes every update file except those belonging to [keep]'s version. */
private fun RackviaScreenState.cleanupUpdates(keep: UpdateOffer?) {
    val dir = updatesDir()
    val files = dir.listFiles() ?: return
    for (f in files) {
        // Matching by prefix keeps both <sha>.apk.part and <sha>.apk of the kept version, so an
        // interrupted download can resume and a verified file is not fetched again.
        val keepThis = keep != null && f.name.startsWith(keep.sha256)
        if (!keepThis) f.delete()
    }
}

/** Best-effort event report (never blocks, never affects the flow). */
private fun RackviaScreenState.reportUpdateEvent(offer: UpdateOffer, event: String, detail: String? = null) {
    Thread {
        runCatching { licenseCoordinator().reportUpdate(offer.assignmentId, event, detail) }
    }.start()
}

/**
 * Background update check; skipped while a download or install is running.
 * Never silently overwrites a user postponement of the same version.
 */
fun RackviaScreenState.checkForUpdateInBackground(manual: Boolean = false) {
    // A check during a download or install could swap the offer, and cleanupUpdates would then
    // delete the file still being written or installed.
    if (updatePhase == UPD_DOWNLOADING || updatePhase == UPD_INSTALLING) return
    if (manual) updateMessage = "Tikrinama..."
    val worker = Thread {
        // An exception from the check becomes null here and is handled by the null branch in
        // applyUpdateCheck.
        val result = runCatching { licenseCoordinator().checkForUpdate() }.getOrNull()
        // The worker only fetches. All state changes happen on the UI thread.
        uiHandler.post { applyUpdateCheck(result, manual) }
    }
    backgroundWork.add(worker)
    worker.start()
}

fun RackviaScreenState.applyUpdateCheck(result: ServerResult<UpdateOffer?>?, manual: Boolean) {
    // A download or install may have started while the check ran; its files must stay untouched.
    if (updatePhase == UPD_DOWNLOADING || updatePhase == UPD_INSTALLING) return
    when (result) {
        is ServerResult.Ok -> {
            val offer = result.value
            if (offer == null) {
                updateOffer = null
                updatePhase = UPD_NONE
                // With nothing assigned, every update file is deleted, including partial ones.
                cleanupUpdates(null)
                if (manual) updateMessage = "Šiam telefonui atnaujinimų nepaskirta."
            } else {
                // The same sha256 with a phase already shown leaves the phase, message and
                // postponement untouched, so repeated checks do not re-open a postponed offer.
                val sameAsBefore = updateOffer?.sha256 == offer.sha256
                updateOffer = offer
                cleanupUpdates(offer)
                if (!sameAsBefore || updatePhase == UPD_NONE) {
                    // A new version (or nothing shown yet): show it and drop an old postponement.
                    updatePhase = if (readyFile(offer).isFile) UPD_READY else UPD_AVAILABLE
                    updateMessage = ""
                    updatePostponed = false
                    reportUpdateEvent(offer, "OFFER_SHOWN")
                }
            }
        }
        is ServerResult.Unreachable -> {
            if (manual) updateMessage = licenseConnectionText(result.problem)
        }
        is ServerResult.Rejected -> {
            if (manual) updateMessage = licenseRejectionText(result.reason)
        }
        null -> {
            if (manual) updateMessage = "Licencijų serverio atsakymas netinkamas arba nepatikimas. Licencija nepakeista."
        }
    }
}

/** Opens the update dialog by hand. */
fun RackviaScreenState.openUpdateDialog() {
    showUpdateDialog = true
}

/** Postpones a non-mandatory update; remembered for the same version, reset when a new one is offered. */
fun RackviaScreenState.postponeUpdate() {
    val offer = updateOffer ?: return
    // A mandatory update cannot be postponed.
    if (offer.mandatory) return
    updatePostponed = true
    showUpdateDialog = false
    reportUpdateEvent(offer, "POSTPONED")
}

/** Asks the running download to stop; the .part file stays for a later retry. */
fun RackviaScreenState.cancelUpdateDownload() {
    downloadCancelled = true
}

/**
 * Downloads the offered APK into updates/<sha>.apk.part, verifies it and promotes
 * it to <sha>.apk. A file that fails verification is deleted and never installed.
 * Failures are reported.
 */
fun RackviaScreenState.startUpdateDownload() {
    val offer = updateOffer ?: return
    if (updatePhase == UPD_DOWNLOADING) return
    updatePhase = UPD_DOWNLOADING
    updateProgress = 0f
    updateMessage = "Atsisiunčiama..."
    // Cleared before the worker starts, or an earlier cancel would stop this download at once.
    downloadCancelled = false
    reportUpdateEvent(offer, "DOWNLOAD_STARTED")
    Thread {
        val coordinator = licenseCoordinator()
        var active = offer
        // Progress is posted only when the total is known. The ratio is clamped, so done=120 of
        // total=100 shows 1.0.
        var result = coordinator.downloadUpdate(active, partFile(active), { downloadCancelled }, { done, total ->
            if (total > 0L) uiHandler.post { updateProgress = (done.toFloat() / total).coerceIn(0f, 1f) }
        })
        // Only one retry, and only for the same sha256. Otherwise the Rejected result stands and
        // the offer is cleared below.
        if (result is ServerResult.Rejected) {
            // The assignment may have changed: re-read it once and retry with the same version.
            val recheck = coordinator.checkForUpdate()
            val fresh = (recheck as? ServerResult.Ok)?.value
            if (fresh != null && fresh.sha256 == offer.sha256) {
                active = fresh
                result = coordinator.downloadUpdate(active, partFile(active), { downloadCancelled }, { done, total ->
                    if (total > 0L) uiHandler.post { updateProgress = (done.toFloat() / total).coerceIn(0f, 1f) }
                })
            }
        }
        when (result) {
            is ServerResult.Ok -> {
                val part = partFile(active)
                when (val check = ApkCheck.verify(context, part, active, rackviaAppVersionCode(context))) {
                    is ApkCheckResult.Ok -> {
                        val dest = readyFile(active)
                        part.renameTo(dest)
                        // Reported on this worker thread. runCatching keeps a reporting failure
                        // from skipping the UI update.
                        runCatching { coordinator.reportUpdate(active.assignmentId, "VERIFIED", null) }
                        uiHandler.post {
                            // Stores the re-read offer, whose assignmentId may differ from the one
                            // first shown.
                            updateOffer = active
                            updatePhase = UPD_READY
                            updateProgress = 1f
                            updateMessage = "Failas patikrintas. Paspauskite DIEGTI – Android paprašys patvirtinti diegimą."
                        }
                    }
                    is ApkCheckResult.Failed -> {
                        // A file that fails verification is removed, so it can neither be resumed
                        // nor installed.
                        part.delete()
                        runCatching { coordinator.reportUpdate(active.assignmentId, "VERIFY_FAILED", check.reason) }
                        uiHandler.post {
                            updatePhase = UPD_ERROR
                            updateMessage = "Atsisiųstas failas neprėjo patikros (kontrolinė suma, paketas, versija arba parašas). Jis ištrintas ir nebus diegiamas."
                        }
                    }
                }
            }
            is ServerResult.Unreachable -> {
                // Half-downloaded data stays on disk for resume.
                runCatching { coordinator.reportUpdate(active.assignmentId, "DOWNLOAD_INTERRUPTED", result.problem.name) }
                uiHandler.post {
                    updatePhase = UPD_ERROR
                    updateMessage = "Atsisiuntimas nutrūko. Bandykite dar kartą – bus tęsiama nuo nutrūkusios vietos."
                }
            }
            is ServerResult.Rejected -> {
                uiHandler.post {
                    updatePhase = UPD_ERROR
                    updateMessage = "Atnaujinimas nebepasiekiamas (paskyrimas atšauktas arba pakeistas)."
                    updateOffer = null
                }
            }
        }
    }.start()
}

/**
 * Opens Android's install confirmation for the prepared file. Without "install from
 * unknown apps" permission it opens the settings screen and asks the user to come
 * back and confirm; otherwise it re-verifies the file before installing.
 */
fun RackviaScreenState.installUpdate() {
    val offer = updateOffer ?: return
    val file = readyFile(offer)
    // The permission is checked first. In that branch the file is not re-verified until the user
    // returns and taps again.
    if (!UpdateInstaller.canInstall(context)) {
        updateMessage = "Leiskite Warevinto diegti programas (Android nustatymuose), tada grįžkite ir paspauskite DIEGTI."
        reportUpdateEvent(offer, "INSTALL_PERMISSION_NEEDED")
        runCatching { context.startActivity(UpdateInstaller.permissionIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        return
    }
    // Last gate before handing over to Android: the file must still verify.
    val check = ApkCheck.verify(context, file, offer, rackviaAppVersionCode(context))
    if (check is ApkCheckResult.Failed) {
        file.delete()
        updatePhase = UPD_ERROR
        updateMessage = "Atsisiųstas failas neprėjo patikros (kontrolinė suma, paketas, versija arba parašas). Jis ištrintas ir nebus diegiamas."
        reportUpdateEvent(offer, "VERIFY_FAILED", check.reason)
        return
    }
    // The listener is registered before install so an early status is not missed. On any non-zero
    // status the phase returns to READY, keeping the verified file available for another attempt.
    UpdateInstaller.setListener { status, _ ->
        when (status) {
            0 -> { /* success: nothing to do */ }
            3 -> {
                updatePhase = UPD_READY
                updateMessage = "Diegimas nepavyko arba atšauktas. Darbo duomenys nepaliesti."
                reportUpdateEvent(offer, "INSTALL_CANCELLED")
            }
            else -> {
                updatePhase = UPD_READY
                updateMessage = "Diegimas nepavyko arba atšauktas. Darbo duomenys nepaliesti."
                reportUpdateEvent(offer, "INSTALL_FAILED", "status=$status")
            }
        }
    }
    try {
        UpdateInstaller.install(context, file)
        // INSTALLING is set only after install returns without throwing.
        updatePhase = UPD_INSTALLING
        updateMessage = "Patvirtinkite diegimą Android lange."
        reportUpdateEvent(offer, "INSTALL_PROMPTED")
    } catch (e: Exception) {
        updatePhase = UPD_READY
        updateMessage = "Diegimas nepavyko arba atšauktas. Darbo duomenys nepaliesti."
        reportUpdateEvent(offer, "INSTALL_FAILED", e.javaClass.simpleName)
    }
}
