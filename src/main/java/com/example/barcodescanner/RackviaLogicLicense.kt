/*
 * Drives the licence dialog held in RackviaScreenState, from opening and closing it to sending
 * status, email-code, PRO activation and recovery requests to the licence coordinator. Each
 * request first checks its input on the calling thread, then goes through licenseCall. licenseCall
 * runs the server work on a new thread and posts the closure that work returns through uiHandler,
 * so screen fields are changed only when that closure runs. The licenseBusy flag lets one request
 * run at a time. A successful email verification also resumes a CSV import parked in
 * pendingTrialImport.
 */
package com.example.barcodescanner

import android.os.SystemClock
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.LicenseCoordinator
import com.example.barcodescanner.license.LicenseState
import com.example.barcodescanner.license.RecoveryOutcome
import com.example.barcodescanner.license.ServerResult
import com.example.barcodescanner.license.licenseEmailLooksValid

/** Opens the licence dialog on the given view. */
fun RackviaScreenState.openLicense(view: String = "OVERVIEW") {
    // Opening resets the message and error flag so an earlier result is not shown, and takes a
    // fresh snapshot of the last known status.
    licenseView = view
    licenseMessage = ""
    licenseMessageIsError = false
    licenseLastKnown = licenseInstallation.lastKnownStatus()
    showLicenseDialog = true
}

fun RackviaScreenState.closeLicense() {
    // Closing drops any parked trial import and clears both code inputs, so a later verification
    // cannot resume an import the user walked away from; the email input is kept.
    showLicenseDialog = false
    pendingTrialImport = null
    licenseCodeInput = ""
    licenseProCodeInput = ""
    licenseMessage = ""
}

/** Runs [work] off the UI thread and applies its continuation on the UI thread. */
private fun RackviaScreenState.licenseCall(progress: String, work: (LicenseCoordinator) -> (() -> Unit)) {
    // A call made while another is running is dropped without a message, not queued; licenseBusy
    // is cleared only inside the posted closure.
    if (licenseBusy) return
    licenseBusy = true
    licenseMessage = progress
    licenseMessageIsError = false
    Thread {
        val continuation = try {
            // work must only talk to the coordinator and return a closure; any exception is turned
            // into an error-message closure, so the busy flag is still cleared.
            work(licenseCoordinator())
        } catch (error: Exception) {
            // Any failure while talking to the server leaves the licence unchanged.
            { showLicenseMessage("Licencijų serverio atsakymas netinkamas arba nepatikimas. Licencija nepakeista.", true) }
        }
        uiHandler.post {
            licenseBusy = false
            continuation()
        }
    }.start()
}

private fun RackviaScreenState.showLicenseMessage(text: String, error: Boolean) {
    licenseMessage = text
    licenseMessageIsError = error
}

/**
 * applyLicenseResult runs for every result; a null failure text counts as success and shows
 * successText, anything else is shown as an error.
 */
private fun RackviaScreenState.showResult(result: ServerResult<*>, successText: String) {
    applyLicenseResult(result)
    val failure = licenseResultText(result)
    if (failure == null) showLicenseMessage(successText, false) else showLicenseMessage(failure, true)
}

fun RackviaScreenState.licenseCheckStatus() {
    licenseCall("Tikrinama licencijų serveryje...") { coordinator ->
        val result = coordinator.refreshStatus()
        return@licenseCall { showResult(result, "Būsena atnaujinta pagal licencijų serverį.") }
    }
}

/**
 * Rounds the remaining milliseconds up to whole seconds: available at 10500 and now 9000 gives
 * (1500 + 999) / 1000 = 2; once the time has passed the negative value is clamped to 0.
 */
fun RackviaScreenState.licenseResendSecondsLeft(nowElapsed: Long = SystemClock.elapsedRealtime()): Int =
    (((licenseResendAvailableAt - nowElapsed + 999L) / 1000L).toInt()).coerceAtLeast(0)

fun RackviaScreenState.licenseRequestCode() {
    val email = licenseEmailInput.trim()
    if (!licenseEmailLooksValid(email)) {
        showLicenseMessage("Neteisingas el. pašto adresas.", true)
        return
    }
    // During the cooldown the request is ignored and the current message is left unchanged.
    if (licenseResendSecondsLeft() > 0) return
    licenseCall("Siunčiamas kodas...") { coordinator ->
        val result = coordinator.requestEmailCode(email)
        return@licenseCall {
            if (result is ServerResult.Ok) {
                licenseCodeRequested = true
                // The cooldown is measured on elapsedRealtime, so wall-clock changes do not
                // shorten it; resendAfterSeconds 60 gives now + 60000.
                licenseResendAvailableAt = SystemClock.elapsedRealtime() +
                    result.value.resendAfterSeconds * 1000L
            }
            showResult(result, "Kodas išsiųstas. Patikrinkite el. paštą.")
        }
    }
}

fun RackviaScreenState.licenseVerifyCode() {
    val code = licenseCodeInput.trim()
    if (code.isEmpty()) {
        showLicenseMessage("Įveskite patvirtinimo kodą.", true)
        return
    }
    licenseCall("Tikrinamas kodas...") { coordinator ->
        val result = coordinator.verifyEmailCode(code)
        return@licenseCall {
            val ok = result is ServerResult.Ok
            if (ok) licenseCodeInput = ""
            // The success wording for a continued trial is picked only when the server reports
            // TRIAL_ACTIVE; every other success gets the trial-start wording.
            val status = (result as? ServerResult.Ok)?.value
            showResult(
                result,
                if (status?.state == LicenseState.TRIAL_ACTIVE) {
                    "Bandymas tęsiamas šiame telefone."
                } else {
                    "El. paštas patvirtintas. Jūsų 14 dienų bandymas prasidės nuo pirmojo sėkmingai importuoto darbo."
                }
            )
            // Verification succeeded: run the import that was waiting for it.
            val pending = pendingTrialImport
            // closeLicense clears pendingTrialImport, which is why the import is read into pending
            // before closing.
            if (ok && pending != null) {
                closeLicense()
                importCsvFromFolder(pending)
            }
        }
    }
}

fun RackviaScreenState.licenseActivatePro() {
    val code = licenseProCodeInput.trim()
    if (code.isEmpty()) {
        showLicenseMessage("Įveskite aktyvavimo kodą.", true)
        return
    }
    licenseCall("Aktyvuojama...") { coordinator ->
        val result = coordinator.activatePro(code)
        return@licenseCall {
            // Show success only after the server confirms PRO_ACTIVE.
            val active = result is ServerResult.Ok &&
                result.value.state == LicenseState.PRO_ACTIVE
            if (active) licenseProCodeInput = ""
            // An Ok reply with any state other than PRO_ACTIVE is still applied locally but
            // reported as an error instead of success.
            if (result is ServerResult.Ok && !active) {
                applyLicenseResult(result)
                showLicenseMessage("Licencijų serveris užklausos nepatvirtino.", true)
            } else {
                showResult(result, "PRO sėkmingai aktyvuota.")
            }
        }
    }
}

/**
 * Recovery is offered only for the device-key and legacy-unverified blocks; no block, a missing
 * binding or an invalid grant all give false.
 */
fun RackviaScreenState.licenseRecoveryApplicable(): Boolean =
    when (sessionAccessBlock) {
        null -> false
        is ContinueBlock.DeviceKeyRecoveryRequired, ContinueBlock.LegacyUnverified -> true
        ContinueBlock.NoLicenseBinding, is ContinueBlock.GrantInvalid -> false
    }

fun RackviaScreenState.licenseRequestRecovery() {
    if (!licenseRecoveryApplicable()) {
        showLicenseMessage("Šiuo metu atkūrimo nereikia.", false)
        return
    }
    // Session id and source hash are read before the call so the worker uses the values from
    // request time.
    val workSessionId = rackviaSessionId
    val sourceSha = rackviaSourceShaFor(prefs, workSessionId)
    licenseCall("Atkūrimo užklausa siunčiama...") { coordinator ->
        val outcome = coordinator.requestRecovery(workSessionId, sourceSha)
        return@licenseCall {
            when (outcome) {
                RecoveryOutcome.Recovered -> {
                    // Session access is re-read after a confirmed recovery, before the success
                    // message is shown.
                    refreshSessionAccess()
                    showLicenseMessage("Atkūrimas patvirtintas. Darbą galite tęsti.", false)
                }
                RecoveryOutcome.PendingAdminReview ->
                    showLicenseMessage("Laukiama administratoriaus patvirtinimo.", false)
                is RecoveryOutcome.Denied -> when (val reason = outcome.reason) {
                    is DenyReason.Connection -> {
                        // A connection denial also records the problem in
                        // licenseConnectionProblem, besides showing its text.
                        licenseConnectionProblem = reason.problem
                        showLicenseMessage(licenseConnectionText(reason.problem), true)
                    }
                    is DenyReason.License -> showLicenseMessage("Atkūrimas atmestas.", true)
                    // Any other denial: the recovery grant itself was not valid.
                    else ->
                        showLicenseMessage("Atkūrimo leidimas netinkamas – atkūrimas neatliktas.", true)
                }
            }
        }
    }
}
