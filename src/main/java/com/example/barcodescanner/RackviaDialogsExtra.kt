/*
 * Renders the dialogs for extra-found records and a blocked camera permission, each as a Compose
 * extension on RackviaScreenState. Each dialog reads one piece of screen state (extraForm,
 * showExtraList, extraDeleteConfirmId or cameraPermissionBlocked) and draws nothing when it is
 * null or false, so callers show or hide a dialog by setting that state. The form dialog edits
 * extraForm through updateExtraForm or setExtraFormCode and hands the result to confirmExtraForm
 * or cancelExtraForm. Its delete button opens the delete dialog by setting extraDeleteConfirmId. A
 * focus modifier scrolls focused fields back into view while the dialog height changes with the
 * keyboard.
 */
package com.example.barcodescanner

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shows nothing when extraForm is null. An editId above 0 means an existing record is being
 * edited; 0 or a negative value means a new registration.
 */
@Composable
internal fun RackviaScreenState.ExtraFoundFormDialog() {
    val s = this
    val f = s.extraForm ?: return
    val isEdit = f.editId > 0L
    val locationRequired = s.extraLocationRequired()
    val codeFocus = remember { FocusRequester() }
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    // Lists other records of this job with the same item, comparing rackviaItemKey values rather
    // than raw text. It leaves out the record being edited and is empty while prekesNr is blank.
    val sameCodeRecords = s.extraFound.filter {
        it.id != f.editId && f.prekesNr.isNotBlank() && rackviaItemKey(it.prekesNr) == rackviaItemKey(f.prekesNr)
    }
    val density = LocalDensity.current
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // IME inset converted from pixels to dp; it is 0 while the keyboard is hidden.
    val keyboardH = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    // Example: an 800dp screen with no keyboard gives min(288, 540) = 288dp. With a 300dp keyboard
    // it gives min(288, 240) = 240dp. A 600dp screen with a 300dp keyboard gives min(216, 40),
    // which is raised to 110dp. The 460dp cap applies only on screens above about 1277dp.
    val dialogMaxH = minOf(screenH * 0.36f, (screenH - keyboardH - 260.dp)).coerceIn(110.dp, 460.dp)
    // Remembered so the scroll position survives recomposition as the form changes.
    val scrollState = rememberScrollState()
    AlertDialog(
        onDismissRequest = { s.cancelExtraForm() },
        title = {
            Text(if (isEdit) "Taisyti papildomą radinį" else "PAPILDOMAI RASTA")
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = dialogMaxH)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (!isEdit) {
                    Text("Šios prekės nėra dabartinio darbo sąraše (CSV). Ji bus pažymėta kaip PAPILDOMAI RASTA.", fontSize = 14.sp)
                }
                OutlinedTextField(
                    value = f.barcode,
                    onValueChange = { v ->
                        s.updateExtraForm {
                            // Typing clears the scan flag, the error and any pending conflict, so
                            // a different barcode has to raise and confirm its own conflict again.
                            it.copy(barcode = v, barcodeFromScan = false, error = "", conflictCode = null, conflictConfirmed = false)
                        }
                    },
                    label = { Text("Barkodas") },
                    supportingText = if (f.barcodeFromScan) { { Text("Nuskenuotas") } } else null,
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(barcodeFocus)
                        .rackviaBringIntoViewOnFocus(dialogMaxH)
                        .testTag("extra_barcode")
                )
                OutlinedTextField(
                    value = f.prekesNr,
                    onValueChange = { value -> s.setExtraFormCode(value) },
                    label = { Text("Prekės numeris") },
                    supportingText = if (f.prekesNrFromMap) { { Text("Susietas pagal barkodą") } } else null,
                    keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(codeFocus)
                        .rackviaBringIntoViewOnFocus(dialogMaxH)
                        .testTag("extra_code")
                )
                // Shown when a location is required, and also when one is already filled, so an
                // existing value stays visible and editable.
                if (locationRequired || f.vieta.isNotBlank()) {
                    OutlinedTextField(
                        value = f.vieta,
                        onValueChange = { value -> s.updateExtraForm { it.copy(vieta = value, error = "") } },
                        label = { Text("Kur radau") },
                        supportingText = { Text("Nurodykite, kur prekė rasta") },
                        keyboardOptions = RACKVIA_TEXT_KEYBOARD,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("extra_location")
                    )
                    if (f.previousLocations.isNotEmpty()) {
                        Text("Anksčiau nurodyta radimo vieta:", color = Color(0xFF5A6270), fontSize = 13.sp)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Offers at most three earlier locations. A chip counts as selected
                            // when its rackviaLocationKey equals that of the current vieta.
                            // Tapping it copies the location into the form and clears the error.
                            f.previousLocations.take(3).forEach { location ->
                                val selected = rackviaLocationKey(location) == rackviaLocationKey(f.vieta)
                                Box(
                                    Modifier
                                        .background(if (selected) ExtraLight else Color(0xFFF1F3F6), RoundedCornerShape(14.dp))
                                        .border(1.dp, if (selected) ExtraAccent else Color(0xFFC9CED6), RoundedCornerShape(14.dp))
                                        .clickable { s.updateExtraForm { it.copy(vieta = location, error = "") } }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.TopStart
                                ) { RackviaFileText(if (location.isBlank()) "—" else location, fontSize = 14.sp) }
                            }
                        }
                    }
                }
                // Shows at most four matching records, each as location and formatted quantity.
                if (sameCodeRecords.isNotEmpty()) {
                    Text("Jau užregistruota šiame darbe:", color = Color(0xFF5A6270), fontSize = 13.sp)
                    sameCodeRecords.take(4).forEach {
                        val location = it.vieta.ifBlank { "—" }
                        val quantity = rackviaFormatQuantityUi(it.kiekis)
                        RackviaFileText("$location · $quantity", fontSize = 13.sp)
                    }
                    Text("Ta pati vieta – kiekis bus sudėtas; kita vieta – atskiras įrašas.", color = Color(0xFF5A6270), fontSize = 12.sp)
                }
                OutlinedTextField(
                    value = f.qty,
                    onValueChange = { value -> s.updateExtraForm { it.copy(qty = value, error = "") } },
                    label = { Text("Kiekis") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(qtyFocus)
                        .rackviaBringIntoViewOnFocus(dialogMaxH)
                        .testTag("extra_qty")
                )
                // Chooses the focus target in order: the barcode if it is blank, otherwise the
                // item code if it is blank, otherwise the quantity. focusKey is passed along with
                // the target.
                RackviaAutoFocusKeyboard(
                    if (f.barcode.isBlank()) barcodeFocus else if (f.prekesNr.isBlank()) codeFocus else qtyFocus,
                    f.focusKey
                )
                // Shown only while conflictCode is set. It displays the barcode, the code it is
                // already linked to and the prekesNr that will replace it.
                if (f.conflictCode != null) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(ExtraLight, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Barkodas jau susietas su kita preke", color = ExtraAccent, fontWeight = FontWeight.Bold)
                        RackviaFileText("${f.barcode} → ${f.conflictCode}", fontSize = 14.sp)
                        Text("Patvirtinus susiejimas bus pakeistas į: ${f.prekesNr}", fontSize = 13.sp)
                    }
                }
                // Validation messages come from the form state, and most field edits clear them.
                if (f.error.isNotBlank()) Text(f.error, color = Color.Red)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val current = f
                    if (current.conflictCode != null && !current.conflictConfirmed) {
                        // Setting conflictConfirmed before confirmExtraForm runs lets a single
                        // press both accept the relinking and submit. This writes extraForm
                        // directly, starting from the form captured at composition.
                        s.extraForm = current.copy(conflictConfirmed = true)
                    }
                    s.confirmExtraForm()
                },
                modifier = Modifier.testTag("extra_confirm")
            ) {
                // A conflict label takes priority over the edit label, so an edit that hits a
                // conflict shows the relink text.
                Text(
                    when {
                        f.conflictCode != null -> "PAKEISTI SUSIEJIMĄ"
                        isEdit -> "IŠSAUGOTI"
                        else -> "REGISTRUOTI"
                    }
                )
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (isEdit) {
                    // Only sets extraDeleteConfirmId, which makes ExtraDeleteConfirmDialog appear.
                    // extraForm is not cleared here.
                    TextButton(onClick = { s.extraDeleteConfirmId = f.editId }) { Text("Ištrinti") }
                }
                TextButton(onClick = { s.cancelExtraForm() }, modifier = Modifier.testTag("extra_cancel")) { Text("Atšaukti") }
            }
        }
    )
}

/**
 * Shows nothing unless showExtraList is true. The title count reflects the current size of
 * extraFound.
 */
@Composable
internal fun RackviaScreenState.ExtraFoundListDialog() {
    val s = this
    if (!s.showExtraList) return
    AlertDialog(
        onDismissRequest = { s.showExtraList = false },
        title = { Text("PAPILDOMAI RASTA (${s.extraFound.size})") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Text("Prekės, kurių nėra darbo sąraše (CSV). Į DĖLIOJIMĄ jos nepatenka. Paspauskite įrašą, kad pataisytumėte arba ištrintumėte.", fontSize = 13.sp)
                if (s.extraFound.isEmpty()) {
                    Text("Papildomai rastų prekių nėra.")
                } else {
                    // Capped at 340dp so long lists scroll inside the dialog. Rows are keyed by
                    // record id so they keep their identity when records are added or removed. Row
                    // content is built by extraFoundItemContent.
                    LazyColumn(modifier = Modifier.heightIn(max = 340.dp)) {
                        items(
                            items = s.extraFound,
                            key = { it.id },
                            itemContent = extraFoundItemContent(s.extraFound, s)
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { s.openExtraRegistration("", null, false) }) {
                Text("PRIDĖTI")
            }
        },
        dismissButton = {
            TextButton(onClick = { s.showExtraList = false }) { Text("Uždaryti") }
        }
    )
}

/**
 * Shows nothing while extraDeleteConfirmId is null. If no record has that id, the details are
 * skipped, but the delete button still passes the id to confirmExtraDelete.
 */
@Composable
internal fun RackviaScreenState.ExtraDeleteConfirmDialog() {
    val s = this
    val id = s.extraDeleteConfirmId ?: return
    val rec = s.extraFound.firstOrNull { it.id == id }
    AlertDialog(
        onDismissRequest = { s.extraDeleteConfirmId = null },
        title = { Text("Ištrinti iš papildomai rastų?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                rec?.let {
                    // Details come from the record found at composition time.
                    RackviaFileText(it.prekesNr, fontWeight = FontWeight.Bold)
                    if (it.vieta.isNotBlank()) Text("Faktinė vieta: ${it.vieta}")
                    Text("Rasta: ${rackviaFormatQuantityUi(it.kiekis)}")
                }
                Text("Veiksmą galima atšaukti mygtuku ATŠAUKTI PASKUTINĮ.", fontSize = 13.sp)
            }
        },
        confirmButton = {
            Button(onClick = { s.confirmExtraDelete(id) }) { Text("Trinti") }
        },
        dismissButton = {
            TextButton(onClick = { s.extraDeleteConfirmId = null }) { Text("Atšaukti") }
        }
    )
}

/**
 * Shows nothing unless cameraPermissionBlocked is true.
 */
@Composable
internal fun RackviaScreenState.CameraPermissionBlockedDialog() {
    val s = this
    if (!s.cameraPermissionBlocked) return
    AlertDialog(
        onDismissRequest = { s.cameraPermissionBlocked = false },
        title = { Text("Nėra kaméros teisės") },
        text = { Text("Sistema nebeklaus leidimo. Įjunkite kameros teisę nustatymuose, kad toliau galėtumėte skenuoti.") },
        confirmButton = {
            Button(onClick = {
                s.cameraPermissionBlocked = false
                try {
                    // Opens this app's details page in system settings through a package URI.
                    // NEW_TASK is required when context is not an Activity. The flag is cleared
                    // first, so the dialog closes whether or not the launch succeeds.
                    s.context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", s.context.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    // A failed launch is reported through status and logged under the CAMERA tag
                    // instead of propagating.
                    s.status = "Nepavyko atidaryti nustatymų"
                    RackviaDiagnosticsLog.recordException(s.context, "CAMERA", e)
                }
            }) { Text("NUSTATYMAI") }
        },
        dismissButton = {
            TextButton(onClick = { s.cameraPermissionBlocked = false }) { Text("Atšaukti") }
        }
    )
}

/**
 * ExtraAccent is internal and visible across the module. ExtraLight is private and used here for
 * selected chips and the conflict box.
 */
internal val ExtraAccent = Color(0xFF7A3A04)
private val ExtraLight = Color(0xFFFDEEDF)

/**
 * Tracks focus in state. The LaunchedEffect is keyed on both focus and layoutKey, so it restarts,
 * cancelling any earlier loop, whenever the field gains focus or the passed value changes. The
 * form passes dialogMaxH, so a resize caused by the keyboard scrolls the field into view again.
 * Losing focus cancels the pending requests.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.rackviaBringIntoViewOnFocus(layoutKey: Any): Modifier {
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    LaunchedEffect(focused, layoutKey) {
        if (focused) {
            // Scroll the focused field into view three times, 250 ms apart.
            repeat(3) {
                delay(250)
                requester.bringIntoView()
            }
        }
    }
    // The requester must be attached by this modifier for bringIntoView to act on this field.
    // onFocusChanged drives the focused state that keys the effect.
    return bringIntoViewRequester(requester)
        .onFocusChanged { focused = it.isFocused }
}
