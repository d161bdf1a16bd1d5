/*
 * Renders the license UI as Compose extensions on RackviaScreenState: a dialog that switches among
 * overview, trial, PRO and recovery views, a warning banner, and a trial reminder dialog. Each
 * piece reads and writes fields of the shared screen state directly. The dialog's current view is
 * the string licenseView, and the view-switching buttons also clear licenseMessage so an old
 * message does not carry over. Server-facing actions go to state methods such as
 * licenseCheckStatus, licenseRequestCode and licenseActivatePro, and licenseBusy disables most
 * controls while one runs. The reminder dialog records each dismissal in prefs before it clears
 * its stage.
 */
package com.example.barcodescanner

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.license.LicenseState
import com.example.barcodescanner.license.LicenseStatus
import com.example.barcodescanner.license.licenseWarningFor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Formats epoch milliseconds as a date in the device's default time zone. Locale.ROOT keeps digits
 * and separators independent of the user's language. A new SimpleDateFormat is built on every
 * call, so no formatter instance is shared between callers.
 */
private val licenseDate: (Long) -> String = { ms -> SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ms)) }
/**
 * Same as licenseDate, but it adds hours and minutes on a 24-hour clock (HH).
 */
private val licenseDateTime: (Long) -> String = { ms -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(ms)) }

/**
 * Draws nothing unless showLicenseDialog is set. The body is chosen by licenseView, and any value
 * other than PRO, TRIAL or RECOVERY renders the overview, so OVERVIEW works as the default view.
 */
@Composable
fun RackviaScreenState.LicenseDialog() {
    val state = this
    if (!state.showLicenseDialog) return

    AlertDialog(
        onDismissRequest = {
            if (!state.licenseBusy) {
                // A back press or outside tap steps back one level. From a sub-view it returns to
                // the overview, and only from the overview does it close the dialog. While
                // licenseBusy is true the request is ignored, so a running action keeps its view.
                // Unlike the GRĮŽTI button, this path leaves licenseMessage unchanged.
                if (state.licenseView == "OVERVIEW") state.closeLicense() else state.licenseView = "OVERVIEW"
            }
        },
        title = {
            Text(
                when (state.licenseView) {
                    "PRO" -> "PRO aktyvavimas"
                    "TRIAL" -> if (licenseTrialContinueOnly(state.licenseLastKnown)) "Bandymo tęsimas" else "14 dienų bandymas"
                    "RECOVERY" -> "Saugus atkūrimas"
                    else -> "Licencija"
                },
            )
        },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 540.dp)) {
                // A single item holds the whole view, so the LazyColumn acts as a scroll container
                // capped at 540 dp rather than as a lazily composed list.
                item {
                when (state.licenseView) {
                    "PRO" -> LicenseProView(state)
                    "TRIAL" -> LicenseTrialView(state)
                    "RECOVERY" -> LicenseRecoveryView(state)
                    else -> LicenseOverviewView(state)
                }
                // The shared message line appears under whichever view is active.
                // licenseMessageIsError picks the error color over the success color.
                if (state.licenseMessage.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        state.licenseMessage,
                        color = Color(if (state.licenseMessageIsError) 0xFFC62828 else 0xFF1B5E20),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            }
        },
        confirmButton = {
            val trialDone = state.licenseView == "TRIAL" &&
                state.licenseLastKnown?.emailVerified == true &&
                state.licenseLastKnown?.state == LicenseState.NOT_ACTIVATED
            // With the e-mail verified on the trial view, the button reads "GERAI"
            // and closes the dialog instead of going back to the overview.
            TextButton(
                onClick = {
                    if (state.licenseView == "OVERVIEW" || trialDone) state.closeLicense()
                    else { state.licenseView = "OVERVIEW"; state.licenseMessage = "" }
                },
                enabled = !state.licenseBusy,
            ) { Text(if (state.licenseView == "OVERVIEW") "UŽDARYTI" else if (trialDone) "GERAI" else "GRĮŽTI") }
        },
    )
}

/**
 * Overview of the current license. licenseOverview receives the last known status, any connection
 * problem, whether the session is ACTIVE, the session block and both formatters. It returns the
 * lines, the stale flag, the three job texts and the offer flags that this view uses.
 */
@Composable
private fun LicenseOverviewView(state: RackviaScreenState) {
    val presentation = licenseOverview(
        last = state.licenseLastKnown,
        problem = state.licenseConnectionProblem,
        sessionActive = state.sessionState == "ACTIVE",
        block = state.sessionAccessBlock,
        formatDate = licenseDate,
        formatDateTime = licenseDateTime,
    )
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Stockvane", color = Color(0xFF12356E), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The first line is the headline and is drawn bold; the rest use normal weight. An empty
        // list draws nothing here.
        presentation.lines.forEachIndexed { index, line ->
            Text(line, fontWeight = if (index == 0) FontWeight.Bold else FontWeight.Normal)
        }
        state.licenseConnectionProblem?.let { problem ->
            val note = licenseConnectionText(problem)
            // The connection note is skipped when licenseMessage already holds the same text, so
            // the message line below the view does not repeat it.
            if (state.licenseMessage != note) {
                Text(note, color = Color(0xFFB45309), fontWeight = FontWeight.Bold)
            }
        }
        // staleNote marks the status as the last one the server reported, not a live answer.
        if (presentation.staleNote) {
            Text(
                "Rodoma paskutinė serverio pranešta būsena – ji gali būti pasenusi. Naujam darbui vis tiek reikia tiesioginio serverio patvirtinimo.",
                color = Color(0xFF526278),
                fontSize = 12.sp,
            )
        }
        // A tinted box groups the three capability texts for new work, continued work and the
        // archive.
        Column(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFEFF3F9), RoundedCornerShape(10.dp)).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(presentation.newJob)
            Text(presentation.continueJob)
            Text(presentation.archive)
        }
        Spacer(Modifier.height(4.dp))
        // The status check is always offered; like the other license actions, it is disabled while
        // licenseBusy is true.
        Button(onClick = { state.licenseCheckStatus() }, modifier = Modifier.fillMaxWidth(), enabled = !state.licenseBusy) { Text(LIC_BTN_CHECK) }
        // The same button either starts a new trial or continues one, depending on
        // licenseTrialContinueOnly; both open the TRIAL view.
        if (presentation.offerTrial) {
            OutlinedButton(
                onClick = { state.licenseView = "TRIAL"; state.licenseMessage = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
            ) { Text(if (licenseTrialContinueOnly(state.licenseLastKnown)) "TĘSTI BANDYMĄ" else "14 DIENŲ BANDYMAS") }
        }
        // The contact line depends only on the last known status, not on the presentation flags.
        if (licenseShowContact(state.licenseLastKnown)) {
            Text(
                "Klausimai: info@stockvane.example",
                color = Color(0xFF526278),
                fontSize = 13.sp,
            )
        }
        if (presentation.offerPro) {
            OutlinedButton(
                onClick = { state.licenseView = "PRO"; state.licenseMessage = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
            ) { Text(LIC_BTN_PRO) }
        }
        // licenseRecoveryApplicable gates both this entry button and the send button inside the
        // recovery view.
        if (state.licenseRecoveryApplicable()) {
            OutlinedButton(
                onClick = { state.licenseView = "RECOVERY"; state.licenseMessage = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
            ) { Text(LIC_BTN_RECOVERY) }
        }
        if (state.updateOffer != null) {
            // An update is already offered: only reopen the update dialog.
            OutlinedButton(
                onClick = { state.openUpdateDialog() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(LIC_UPD_BTN_OPEN) }
        } else {
            // Starts a manual background check and opens the update dialog straight away without
            // waiting for the result. Unlike the reopen button above, this one is disabled while
            // licenseBusy is true.
            OutlinedButton(
                onClick = {
                    state.checkForUpdateInBackground(manual = true)
                    state.openUpdateDialog()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
            ) { Text(LIC_UPD_BTN_CHECK) }
        }
    }
}

/**
 * Trial flow: enter the e-mail, request a code, then enter and confirm it. Once licenseLastKnown
 * reports the e-mail verified and the state NOT_ACTIVATED, the inputs are replaced by a
 * confirmation text.
 */
@Composable
private fun LicenseTrialView(state: RackviaScreenState) {
    // Tick once per second while a resend cooldown is pending, so the
    // countdown and the resend button update on time.
    val tick = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The effect restarts whenever licenseResendAvailableAt changes. It loops while elapsed
    // realtime is before that deadline and writes tick once a second, which recomposes this view.
    // The write after the loop lets licenseResendSecondsLeft run once more with a time at or past
    // the deadline. With a deadline 30 s ahead, the loop runs about 30 times. elapsedRealtime is
    // monotonic, so wall-clock changes do not shorten or stretch the wait.
    LaunchedEffect(state.licenseResendAvailableAt) {
        while (SystemClock.elapsedRealtime() < state.licenseResendAvailableAt) {
            tick.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
        tick.longValue = SystemClock.elapsedRealtime()
    }
    // The remaining seconds come from tick, not from a fresh clock read, so the value changes only
    // when the effect writes tick.
    val resendLeft = state.licenseResendSecondsLeft(tick.longValue)
    val verifiedNotActivated = state.licenseLastKnown?.emailVerified == true &&
        state.licenseLastKnown?.state == LicenseState.NOT_ACTIVATED
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // continueOnly switches the intro text and adds the contact line for the reinstall case.
        val continueOnly = licenseTrialContinueOnly(state.licenseLastKnown)
        Text(
            if (continueOnly) {
                "Jei programėlę šiame telefone įdiegėte iš naujo ir bandomasis laikotarpis dar nesibaigė, patvirtinkite tą patį el. paštą, kuriuo jį pradėjote. Bandymas bus tęsiamas iki tos pačios datos."
            } else {
                "14 dienų nemokamas bandymas. Laikotarpis prasidės nuo pirmojo sėkmingo darbo importo."
            },
        )
        if (continueOnly) {
            Text("Klausimai: info@stockvane.example", color = Color(0xFF526278), fontSize = 13.sp)
        }
        // Shown only while a trial import is waiting for e-mail confirmation.
        state.pendingTrialImport?.let {
            Text(
                "Patvirtinkite el. paštą – importas tęsis automatiškai. 14 dienų nemokamas laikotarpis prasidės tik sėkmingai importavus.",
                color = Color(0xFF12356E), fontWeight = FontWeight.Bold,
            )
        }
        if (verifiedNotActivated) {
            // Skipped when the same text is already shown as the license message.
            if (state.licenseMessage != "El. paštas patvirtintas. Jūsų 14 dienų bandymas prasidės nuo pirmojo sėkmingai importuoto darbo.") {
                Text(
                    "El. paštas patvirtintas. Jūsų 14 dienų bandymas prasidės nuo pirmojo sėkmingai importuoto darbo.",
                    color = Color(0xFF1B5E20), fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // Input is capped at 254 characters; the format is not checked here.
            OutlinedTextField(
                value = state.licenseEmailInput,
                onValueChange = { state.licenseEmailInput = it.take(254) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
            )
            // Disabled while busy or while the resend cooldown is running. The label switches once
            // a code has been requested.
            Button(
                onClick = { state.licenseRequestCode() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy && resendLeft == 0,
            ) {
                Text(if (state.licenseCodeRequested) "SIŲSTI KODĄ DAR KARTĄ" else "GAUTI KODĄ")
            }
            if (resendLeft > 0) {
                Text(
                    "Pakartotinai siųsti galėsite po sekundžių: $resendLeft",
                    color = Color(0xFF526278),
                    fontSize = 12.sp,
                )
            }
            // The code field and the confirm button appear only after the first code request.
            if (state.licenseCodeRequested) {
                // Keeps only letters and digits, up to 12 of them, so pasted separators drop out:
                // "AB-12 34" becomes "AB1234". The keyboard is numeric, but letters that arrive
                // another way are still kept.
                OutlinedTextField(
                    value = state.licenseCodeInput,
                    onValueChange = { input -> state.licenseCodeInput = input.filter { it.isLetterOrDigit() }.take(12) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.licenseBusy,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number),
                )
                Button(onClick = { state.licenseVerifyCode() }, modifier = Modifier.fillMaxWidth(), enabled = !state.licenseBusy) { Text(LIC_BTN_CONFIRM) }
            }
        }
    }
}

/**
 * PRO activation with a one-time code. Any existing PRO status, active or expired, is summarized
 * above the input.
 */
@Composable
private fun LicenseProView(state: RackviaScreenState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Įveskite vienkartinį aktyvavimo kodą. Viena PRO licencija skirta vienam telefonui; jame gali dirbti keli darbuotojai. Pratęsiant licenciją tame pačiame telefone naujo kodo nereikia.")
        // For the summary, licenseOverview gets no problem, no active session and no block, so
        // only the status shapes the lines.
        val pro = state.licenseLastKnown?.takeIf { it.state == LicenseState.PRO_ACTIVE || it.state == LicenseState.PRO_EXPIRED }
        pro?.let { status ->
            licenseOverview(status, null, false, null, licenseDate, licenseDateTime).lines.forEach { line ->
                Text(line)
            }
        }
        // Code entry is hidden only while PRO is active, so an expired PRO or any other state can
        // enter a code.
        if (state.licenseLastKnown?.state != LicenseState.PRO_ACTIVE) {
            // Trimming runs on every change, before the 64-character cap, so leading and trailing
            // whitespace never stays in the field, even mid-typing.
            OutlinedTextField(
                value = state.licenseProCodeInput,
                onValueChange = { state.licenseProCodeInput = it.trim().take(64) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.licenseBusy,
                keyboardOptions = RACKVIA_TEXT_KEYBOARD,
            )
            Button(onClick = { state.licenseActivatePro() }, modifier = Modifier.fillMaxWidth(), enabled = !state.licenseBusy) { Text(LIC_BTN_PRO) }
        }
    }
}

/**
 * Explains the current session block and offers to request recovery when it applies.
 */
@Composable
private fun LicenseRecoveryView(state: RackviaScreenState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            when (val block = state.sessionAccessBlock) {
                null -> "Šiuo metu atkūrimo nereikia."
                is ContinueBlock.DeviceKeyRecoveryRequired ->
                    "Nepavyko patvirtinti šio telefono saugumo rakto. Jūsų darbo duomenys išsaugoti, tačiau darbui tęsti būtinas saugus atkūrimas."
                else -> rackviaSessionBlockText(block)
            },
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Atkūrimas leidžia tęsti tik šį anksčiau pradėtą darbą. Naujų darbų jis nesuteikia.",
            color = Color(0xFF526278),
            fontSize = 12.sp,
        )
        if (state.licenseRecoveryApplicable()) {
            Button(onClick = { state.licenseRequestRecovery() }, modifier = Modifier.fillMaxWidth(), enabled = !state.licenseBusy) { Text(LIC_REC_SEND) }
        }
    }
}

/**
 * Inline warning card driven by licenseWarningFor. Its button opens the license dialog.
 */
@Composable
fun RackviaScreenState.LicenseWarningBanner() {
    val state = this
    // A null warning returns early, so neither the card nor its trailing spacer is drawn.
    val warning = licenseWarningFor(state.licenseLastKnown) ?: return
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF4E5), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val title = licenseWarningText(warning)
        Text(
            title,
            color = Color(0xFF8A4B00), fontWeight = FontWeight.Bold,
        )
        // Only a positive number of remaining days is shown.
        state.licenseLastKnown?.daysLeft()?.takeIf { it > 0 }?.let { daysLeft ->
            Text("Liko dienų: $daysLeft", color = Color(0xFF8A4B00))
        }
        // Opens the license dialog for details or action.
        TextButton(onClick = { state.openLicense() }) { Text(LIC_BTN_OPEN) }
    }
    // This spacer is added only when the card is shown, so the layout has no gap without a
    // warning.
    Spacer(Modifier.height(8.dp))
}

/**
 * Trial reminder for the current licenseReminderStage.
 */
@Composable
fun RackviaScreenState.LicenseReminderDialog() {
    val state = this
    // Both a pending stage and a known status are required. Otherwise nothing is shown and the
    // stage is left as it is.
    val stage = state.licenseReminderStage ?: return
    val status = state.licenseLastKnown ?: return
    // Every way out (dismiss, OK or more) calls reminderDone, so this stage is recorded as shown.
    // The "more" button then also opens the license dialog.
    AlertDialog(
        onDismissRequest = { reminderDone(state, status, stage) },
        title = { Text(LIC_REMINDER_TITLE) },
        text = { Text(licenseTrialReminderText(status, stage)) },
        confirmButton = {
            TextButton(
                onClick = { reminderDone(state, status, stage); state.openLicense() },
            ) { Text(LIC_REMINDER_MORE) }
        },
        dismissButton = { TextButton(onClick = { reminderDone(state, status, stage) }) { Text(LIC_REMINDER_OK) } },
    )
}

/**
 * Stores true under licenseTrialReminderKey, which is built from both the status and the stage, so
 * each stage is recorded separately. It then clears the stage so the dialog leaves composition.
 * apply() writes to disk asynchronously, while the in-memory stage clears right away.
 */
private fun reminderDone(state: RackviaScreenState, status: LicenseStatus, stage: Int) {
    state.prefs.edit().putBoolean(licenseTrialReminderKey(status, stage), true).apply()
    state.licenseReminderStage = null
}
