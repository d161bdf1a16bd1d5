/*
 * Shows an app-update offer as a banner and a modal dialog, both drawn as extensions on
 * RackviaScreenState. Both read the state's update fields: offer, phase string, progress, message
 * and the postponed and show-dialog flags. The composables write only showUpdateDialog themselves
 * and leave every other step to the state's methods. The banner's button calls openUpdateDialog,
 * and inside the dialog the phase string decides which action button appears. While the phase is
 * "DOWNLOADING", the dialog can be neither dismissed nor closed.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun RackviaScreenState.UpdateDialog() {
    // The early return removes the whole dialog from composition whenever the flag is false, so no
    // dialog state survives between openings.
    if (!showUpdateDialog) return
    // Copying the offer into a local lets the null check below smart-cast it. A null offer gives a
    // message-only dialog with just the close button.
    val offer = updateOffer

    // A tap outside or a back press closes the dialog except during a download, so cancelling has
    // to go through the explicit cancel button.
    AlertDialog(
        onDismissRequest = {
            if (updatePhase != "DOWNLOADING") showUpdateDialog = false
        },
        title = { Text("Programos atnaujinimas") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (offer == null) {
                    // When no message has been set, a fixed default line stands in for it.
                    Text(updateMessage.ifBlank { "Šiam telefonui atnaujinimų nepaskirta." })
                } else {
                    Text("Šiam telefonui paskirtas programos atnaujinimas.", fontWeight = FontWeight.Bold)
                    Text("Versija: ${offer.versionName} (${offer.versionCode})")
                    Text("Dydis: ${offer.sizeBytes.sizeText()}")
                    Text(
                        if (offer.mandatory) "Privalomas: naujo darbo pradėti negalima, kol neįdiegsite. Pradėti darbai ir archyvas prieinami." else "Neprivalomas: galite atnaujinti vėliau.",
                        color = if (offer.mandatory) Color(0xFFB45309) else Color(0xFF1B5E20),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Atnaujinimas neištrina darbų, archyvo ir nustatymų. Diegimą patvirtinsite Android lange.",
                        color = Color(0xFF526278),
                        fontSize = 12.sp,
                    )
                    if (updatePhase == "DOWNLOADING") {
                        // The indicator expects a fraction between 0 and 1. Passing it as a lambda
                        // reads updateProgress at draw time.
                        LinearProgressIndicator(progress = { updateProgress }, modifier = Modifier.fillMaxWidth())
                    }
                    if (updateMessage.isNotBlank()) {
                        Text(
                            updateMessage,
                            color = if (updatePhase == "ERROR") Color(0xFFC62828) else Color(0xFF12356E),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // ERROR shares the download button with NONE and AVAILABLE, so a failed
                    // download can be retried. Any phase string not listed here shows no action
                    // button.
                    when (updatePhase) {
                        "NONE", "ERROR", "AVAILABLE" -> Button(onClick = { startUpdateDownload() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Atsisiųsti atnaujinimą")
                        }
                        "READY", "INSTALLING" -> Button(onClick = { installUpdate() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Įdiegti")
                        }
                        "DOWNLOADING" -> OutlinedButton(onClick = { cancelUpdateDownload() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Atšaukti atsisiuntimą")
                        }
                    }
                    // Only optional offers can be postponed, and not while a download is running.
                    if (!offer.mandatory && updatePhase != "DOWNLOADING") {
                        OutlinedButton(onClick = { postponeUpdate() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Atnaujinti vėliau")
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = updatePhase != "DOWNLOADING",
                onClick = { showUpdateDialog = false },
            ) { Text("Uždaryti") }
        },
    )
}

@Composable
fun RackviaScreenState.UpdateBanner() {
    val offer = updateOffer ?: return
    // A postponed optional offer hides the banner, but a mandatory offer ignores the postponed
    // flag and always shows.
    if (!offer.mandatory && updatePostponed) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (offer.mandatory) Color(0xFFFFF4E5) else Color(0xFFEAF4EC), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Šiam telefonui paskirtas programos atnaujinimas.",
            color = if (offer.mandatory) Color(0xFF8A4B00) else Color(0xFF1B5E20),
            fontWeight = FontWeight.Bold,
        )
        Text("Versija: ${offer.versionName}")
        if (offer.mandatory) {
            Text("Privalomas: naujo darbo pradėti negalima, kol neįdiegsite. Pradėti darbai ir archyvas prieinami.", color = Color(0xFF8A4B00))
        }
        TextButton(onClick = { openUpdateDialog() }) {
            Text("Atnaujinti")
        }
    }
    // Both early returns skip this spacer as well, so no gap is left when the banner is hidden.
    Spacer(Modifier.height(8.dp))
}

/**
 * Divides by 1024 twice, so 5,242,880 bytes gives "5.0 MB". Locale.ROOT keeps a dot as the decimal
 * separator whatever the device locale is.
 */
private fun Long.sizeText(): String = "%.1f MB".format(Locale.ROOT, this / (1024.0 * 1024.0))
