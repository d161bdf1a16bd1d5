/*
 * Draws the app's main screen as an extension on RackviaScreenState, composing nothing while the
 * scanner is visible. rackviaScreenFor turns the session flags into one RackviaScreen value, and
 * that value drives the rest. It decides which header controls appear, whether a license trial
 * reminder is checked, and whether the license pill is shown. It also picks which sub-screen to
 * compose and, for older work modes, adds status and diagnostic lines. RackviaAppLogo and
 * rackviaLicenseBadgeColor serve the header and the pill.
 */
package com.example.barcodescanner

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import lt.nornetix.barcodeapp.R

@Composable
internal fun RackviaScreenState.MainScreen() {
    val state = this
    // Returning here leaves the whole surface out of composition, so the scanner view is the only
    // thing drawn.
    if (state.scannerVisible) return

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
        // Employee selection is required when the name is blank, or when a reselection was asked
        // for and the employee is not locked. For example, name "A", showEmployeeSelectionAgain
        // true and employeeLocked() false give true.
        val screen = rackviaScreenFor(
            sessionState = state.sessionState,
            workScreenOpened = state.workScreenOpened,
            restoredSessionChoicePending = state.restoredSessionChoicePending,
            completedScreenAcknowledged = state.completedScreenAcknowledged,
            employeeNameRequired = state.employeeName.isBlank() || (state.showEmployeeSelectionAgain && !state.employeeLocked()),
            importScreenOpened = state.importScreenOpened,
            sessionLocked = state.sessionAccessBlock != null,
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RackviaAppLogo(30.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                "Warevinto",
                modifier = Modifier.weight(1f),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF12356E),
            )
            // The language toggle appears only on START and HOME, and it is disabled while a task
            // is busy.
            if (screen == RackviaScreen.START || screen == RackviaScreen.HOME) {
                RackviaLanguageToggle(
                    language = state.appLanguage,
                    enabled = !state.isBusy,
                    onSelect = { state.changeAppLanguage(it) },
                )
            }
            Spacer(Modifier.width(8.dp))
            // Dates are formatted in Locale.ROOT, so the yyyy-MM-dd text does not follow the
            // device language.
            val licenseBadge = licenseBadgeFor(
                s = state.licenseLastKnown,
                formatDate = { ms -> SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ms)) },
                problem = state.licenseConnectionProblem,
            )
            // This dot opens the license view and takes the badge kind's colour. It is shown on
            // every screen, WORK included.
            Text(
                "●",
                fontSize = 18.sp,
                color = rackviaLicenseBadgeColor(licenseBadge.kind),
                modifier = Modifier
                    .clickable(enabled = !state.isBusy) { state.openLicense() },
            )
        }
        // The effect exists only on HOME, START and IMPORT, and it runs again whenever
        // licenseLastKnown changes.
        if (screen == RackviaScreen.HOME || screen == RackviaScreen.START || screen == RackviaScreen.IMPORT) {
            LaunchedEffect(state.licenseLastKnown) {
                val trialInfo = state.licenseLastKnown
                val reminderStage = licenseTrialReminderStage(trialInfo)
                // It stops when there is no license info or no reminder stage. It also stops when
                // a reminder is already pending, so a shown reminder is not replaced by a newer
                // stage.
                if (trialInfo == null || reminderStage == null || state.licenseReminderStage != null) return@LaunchedEffect
                // The preference key is built from both the license info and the stage. A stage
                // whose flag is already stored as true is not raised again.
                if (!state.prefs.getBoolean(licenseTrialReminderKey(trialInfo, reminderStage), false)) {
                    state.licenseReminderStage = reminderStage
                }
            }
        }
        // The pill is hidden on WORK and whenever licenseBadgeVisible says no. Its badge is
        // computed the same way as the header dot's.
        if (screen != RackviaScreen.WORK && licenseBadgeVisible(state.licenseLastKnown, state.licenseConnectionProblem)) {
            val licenseBadge = licenseBadgeFor(
                s = state.licenseLastKnown,
                formatDate = { ms -> SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ms)) },
                problem = state.licenseConnectionProblem,
            )
            val badgeColor = rackviaLicenseBadgeColor(licenseBadge.kind)
            // clickable comes before the inner padding, so the padded area of the pill also
            // responds to taps. The background is the badge colour at 12% alpha.
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                    .clickable(enabled = !state.isBusy) { state.openLicense() }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("●", color = badgeColor, fontSize = 12.sp)
                Text(licenseBadge.label, fontSize = 13.sp, color = Color(0xFF14171C), fontWeight = FontWeight.Bold)
                // The detail text is optional, and it is left out when the badge has none.
                licenseBadge.detail?.let { Text(it, fontSize = 12.sp, color = Color(0xFF3A414C)) }
                Text("›", fontSize = 14.sp, color = Color(0xFF3A414C))
            }
        }
        Spacer(Modifier.height(4.dp))
        // WORK and any other unlisted screen fall through to the work-mode check. "SUTIKRINIMAS"
        // and "DĖLIOJIMAS" use WorkScreen, and every other mode uses LegacyWorkScreen. The screens
        // that get this@Column receive the enclosing ColumnScope.
        if (screen == RackviaScreen.START) {
            state.StartScreen()
        } else if (screen == RackviaScreen.HOME) {
            state.HomeScreen()
        } else if (screen == RackviaScreen.FINISHED) {
            state.FinishedScreen(this@Column)
        } else if (screen == RackviaScreen.IMPORT) {
            state.ImportScreen(this@Column)
        } else if (screen == RackviaScreen.EMPLOYEE) {
            state.EmployeeScreen()
        } else if (screen == RackviaScreen.MODES) {
            state.ModesScreen()
        } else if (state.workMode == "SUTIKRINIMAS" || state.workMode == "DĖLIOJIMAS") {
            state.WorkScreen(this@Column)
        } else {
            state.LegacyWorkScreen(this@Column)
        }
        // The history tile is shown only on START, and it is marked selected only while the app is
        // not busy.
        if (screen == RackviaScreen.START) {
            Spacer(Modifier.height(12.dp))
            RackviaActionTile(
                iconText = "📚",
                title = "DARBŲ ISTORIJA",
                description = "Užbaigti darbai, paieška ir pakartotinis eksportas",
                color = Color(0xFF7B628F),
                selected = !state.isBusy,
            ) {
                // Search and page are reset before the dialog opens, so it always starts on page 0
                // with an empty query.
                state.historySearch = ""
                state.historyPage = 0
                state.showHistoryDialog = true
            }
        }
        Spacer(Modifier.height(16.dp))
        // The newer work screens show their own status, so the details below are skipped for them.
        val clippedWorkHandled = state.sessionState == "ACTIVE" && state.workScreenOpened && (state.workMode == "SUTIKRINIMAS" || state.workMode == "DĖLIOJIMAS")
        // The work status line is shown for active legacy work. On other screens the status
        // appears in small text, except when it is blank or the default "Paspausk SKENUOTI"
        // prompt.
        if (!clippedWorkHandled) {
        if (state.sessionState == "ACTIVE" && state.workScreenOpened) {
            Text("Statusas: ${state.status}")
        } else if (state.status.isNotBlank() && state.status != "Paspausk SKENUOTI") {
            Text(state.status, style = MaterialTheme.typography.bodySmall, color = Color(0xFF526278))
        }
        }
        // The busy line falls back to status when busyText is blank, and unlike the blocks around
        // it, it also shows with the newer work screens.
        if (state.isBusy) Text("Vyksta: ${state.busyText.ifBlank { state.status }}")

        if (state.csvImported && state.sessionState == "ACTIVE" && state.workScreenOpened && !clippedWorkHandled) {
            Text("Režimas: ${state.workMode}")
            Text("DB įrašų: ${state.dbRecordCount}")
            Text("Atmintyje: ${state.products.size}")
            // DB mode is reported only when the record count is strictly above the memory limit.
            // For example, 5000 against 2000 gives "DB režimas", while 2000 against 2000 gives
            // "mažas sąrašas".
            Text("Laikymas: ${if (state.dbRecordCount > state.maxProductsInMemory) "DB režimas" else "mažas sąrašas"}")
            if (state.workMode == "DĖLIOJIMAS") {
                Text("Automatinis padėjimas: ${state.autoPutawayStatusLabel()}")
            }
            // The zone line applies only to INVENTORIZACIJA, and a blank zone shows as "-".
            if (state.workMode == "INVENTORIZACIJA") {
                Text("Aktyvi zona: ${state.inventoryZone.ifBlank { "-" }}")
            }
        }

        // Diagnostics use the same legacy-work conditions as the details block and show only when
        // the text is non-blank.
        if (state.diagnosticsText.isNotBlank() && state.sessionState == "ACTIVE" && state.workScreenOpened && !clippedWorkHandled) {
            Spacer(Modifier.height(8.dp))
            Text("Diagnostika:")
            Text(state.diagnosticsText)
        }

        if (state.sessionState == "ACTIVE" && state.workScreenOpened && !clippedWorkHandled) {
            // Only whether each folder is set is shown, never its URI. Null and blank both count
            // as not chosen.
            Text("Importavimo aplankas: ${if (state.selectedFolderUri.isNullOrBlank()) "nepasirinktas" else "pasirinktas"}")
            Text("Išsaugojimo aplankas: ${if (state.outputFolderUri.isNullOrBlank()) "nepasirinktas" else "pasirinktas"}")
            Text("Paskutinis barkodas: ${state.lastBarcode.ifBlank { "-" }}")
            Text("Prekės NR: ${state.lastProductNr}")
            Text("Vieta: ${state.lastLocation}")
        }
        }
    }
}

@Composable
internal fun RackviaAppLogo(size: Dp) {
    // The corner radius is 24% of the size, so a 30.dp logo gets 7.2.dp corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f))
            .background(Color(0xFF12356E)),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize ignores the box's constraints, so the icon is drawn at 1.5 times the size,
        // 45.dp for a 30.dp logo, centred and cropped by the box's clip.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.requiredSize(size * 1.5f),
        )
    }
}

/**
 * Both the header dot and the license pill take their colour from this mapping, with one colour
 * for each of OK, WARN, EXPIRED and UNKNOWN.
 */
fun rackviaLicenseBadgeColor(kind: LicenseBadgeKind): Color = when (kind) {
    LicenseBadgeKind.OK -> Color(0xFF1EAA86)
    LicenseBadgeKind.WARN -> Color(0xFFD97706)
    LicenseBadgeKind.EXPIRED -> Color(0xFFC62828)
    LicenseBadgeKind.UNKNOWN -> Color(0xFF8A94A3)
}
