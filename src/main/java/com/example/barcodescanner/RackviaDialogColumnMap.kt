/*
 * Shows a dialog that lets the user assign file columns to the fields in RACKVIA_COLUMN_FIELDS,
 * reading and writing all of its state on RackviaScreenState. columnMapPickField switches between
 * an overview of every field and a picker for a single field. columnMapWizard makes the picker
 * step through the first four fields in order. Each pick goes through pickColumn, which stores a
 * new draft via rackviaMappingWith and then moves to the next step or back to the overview, where
 * the apply button calls applyColumnMap. RackviaColumnTitle and RackviaFileText render column
 * names and cell samples, with file text sent straight to the library Text.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * Runs on every composition and renders only while columnMapDialog is set. Each click mutates
 * state fields, so the next composition shows the new mode (overview, single pick or wizard step).
 */
@Composable
internal fun RackviaScreenState.ColumnMapDialog() {
    // The alias lets the local functions and click lambdas below name the receiver explicitly when
    // they write to it.
    val state = this
    if (!state.columnMapDialog) return
    val draft = state.columnMapDraft
    val pickField = state.columnMapPickField
    // pickAsk is null in overview mode, and also when pickField names no known field. Its first
    // element is the field key, its second the label and its third the required flag, as the
    // destructuring further down shows.
    val pickAsk = RACKVIA_COLUMN_FIELDS.firstOrNull { it.first == pickField }

    // Returns the label of another field already mapped to column idx, or an empty string. The
    // field being picked is excluded, so its own current column is never reported as taken.
    // Example: if barcode holds column 2 and the code field is being picked, usedBy(2, code)
    // returns the barcode label.
    fun usedBy(idx: Int, field: String): String {
        val other = RACKVIA_COLUMN_FIELDS.firstOrNull {
            it.first != field && rackviaMappingField(state.columnMapDraft, it.first) == idx
        }
        return other?.second ?: ""
    }

    fun closeDialog() {
        // Uždarius nepatvirtintą importą, išvalome jo peržiūrą.
        val declined = state.columnMapUnconfirmed && !state.columnMapForActiveJob
        state.columnMapDialog = false
        state.columnMapPickField = null
        state.columnMapWizard = false
        state.columnMapUnconfirmed = false
        if (declined) {
            state.importPreview = null
            state.importPreviewError = ""
        }
    }

    // Vedlio žingsniai (1..4) eina per pirmus keturis laukus.
    val totalSteps = 4
    // The wizard step is the position of the field being picked in RACKVIA_COLUMN_FIELDS. Outside
    // the wizard, or when the field is not found, it is -1, so the title shows step 0.
    val stepIndex = if (state.columnMapWizard) RACKVIA_COLUMN_FIELDS.indexOfFirst { it.first == pickField } else -1
    val accent = Color(0xFF1E5AA8)
    val muted = Color(0xFF5A6270)

    // Since dismissOnClickOutside is false, only a back press reaches onDismissRequest. During a
    // non-wizard pick it returns to the overview. In every other mode it closes the whole dialog.
    AlertDialog(
        onDismissRequest = { if (pickAsk != null && !state.columnMapWizard) state.columnMapPickField = null else closeDialog() },
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            if (state.columnMapWizard) {
                Text("Žingsnis ${stepIndex + 1} iš $totalSteps")
            } else if (pickAsk != null) {
                Text("Pasirinkite: ${pickAsk.second}")
            } else {
                Text("Stulpeliai")
            }
        },
        text = {
            Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (pickAsk != null) {
                    val field = pickAsk.first
                    // Vedlio eigos juosta.
                    if (state.columnMapWizard) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (i in 0 until totalSteps) {
                                // The current step also counts as done. Example: stepIndex 1 fills
                                // bars 0 and 1 and leaves bars 2 and 3 grey.
                                val done = i <= stepIndex
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .height(6.dp)
                                        .background(
                                            if (done) accent else Color(0xFFD5DAE3),
                                            RoundedCornerShape(3.dp),
                                        ),
                                )
                            }
                        }
                    }
                    Text(
                        "Kuriame stulpelyje ${RACKVIA_COLUMN_ASK[field] ?: ""}?",
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp,
                        lineHeight = 26.sp,
                    )
                    Text("Bakstelėkite stulpelį. Rodomos pirmos netuščios failo reikšmės.", style = MaterialTheme.typography.bodySmall, color = muted)
                    // A negative value means the field has no column assigned.
                    val current = rackviaMappingField(draft, field)
                    // Only optional fields get the "none" choice, so a required field can never be
                    // cleared from this screen.
                    if (!pickAsk.third) {
                        // In the wizard the "none" box is never highlighted, because the wizard
                        // starts with every field reset to -1 and it would otherwise look chosen
                        // on each step.
                        val isNone = current < 0 && !state.columnMapWizard
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(if (isNone) Color(0xFFE3EEFB) else Color.White, RoundedCornerShape(14.dp))
                                .border(2.dp, if (isNone) accent else Color(0xFFB9C0CC), RoundedCornerShape(14.dp))
                                .clickable(enabled = !state.isBusy) {
                                    // Passing -1 unassigns the field. This box stays clickable
                                    // even when other fields are unassigned, since -1 is not a
                                    // column that can clash.
                                    pickColumn(state, stepIndex, -1)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        ) {
                            // The location field uses its own wording for "none".
                            Text(if (field == "location") "NĖRA – faile vietų nėra" else "NĖRA – nepriskirti", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The suggestion comes from columnMapSuggested and is read with the same
                    // accessor as the draft.
                    val suggestedField = rackviaMappingField(state.columnMapSuggested, field)
                    // Vedlyje siūlomas stulpelis rodomas pirmas, jei jis laisvas ir dar nepasirinktas.
                    val suggested = if (!state.columnMapWizard || suggestedField < 0 || suggestedField >= state.columnMapNames.size ||
                        usedBy(suggestedField, field).isNotEmpty() || suggestedField == current
                    ) {
                        -1
                    } else {
                        suggestedField
                    }
                    // Lists every column index in file order, with the suggestion moved to the
                    // front. Example: five columns with suggestion 2 give [2, 0, 1, 3, 4].
                    val others = state.columnMapNames.indices.toMutableList()
                    if (suggested >= 0) {
                        others.remove(suggested)
                        others.add(0, suggested)
                    }
                    others.forEachIndexed { pos, idx ->
                        val userUsed = usedBy(idx, field)
                        val selectedHere = current == idx
                        val suggestedHere = idx == suggested
                        // getOrNull tolerates a stats list shorter than the column list, and
                        // rackviaColumnStatText then receives null.
                        val stat = state.columnMapStats.getOrNull(idx)
                        // The stats text is computed per field, and the qty field passes true as
                        // the third argument. The returned level picks the colour through
                        // statColor.
                        val (statTxt, statLevel) = rackviaColumnStatText(stat, state.columnMapRows, field == "qty")
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .alpha(if (userUsed.isNotEmpty()) 0.5f else 1f)
                                .background(
                                    if (userUsed.isNotEmpty()) Color(0xFFF3F4F7)
                                    else if (selectedHere) Color(0xFFE3EEFB)
                                    else if (suggestedHere) Color(0xFFEAF1FB)
                                    else Color(0xFFEFF1F6),
                                    RoundedCornerShape(14.dp),
                                )
                                .border(
                                    2.dp,
                                    if (userUsed.isNotEmpty()) Color.Transparent
                                    else if (selectedHere) accent
                                    else if (suggestedHere) accent
                                    else Color.Transparent,
                                    RoundedCornerShape(14.dp),
                                )
                                .clickable(enabled = userUsed.isEmpty() && !state.isBusy) {
                                    // Columns already held by another field are disabled, as is
                                    // everything while isBusy. This keeps one column from being
                                    // picked twice through this list.
                                    pickColumn(state, stepIndex, idx)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                RackviaColumnTitle(
                                    idx, state.columnMapNames, state.columnMapHasHeader,
                                    Modifier.weight(1f),
                                    fontWeight = FontWeight.Bold, fontSize = 16.sp,
                                )
                                // When several states apply, "taken by another field" wins over
                                // "selected", and "selected" wins over "suggested". The same order
                                // decides the background and border above.
                                val badge = if (userUsed.isNotEmpty()) "jau: $userUsed"
                                    else if (selectedHere) "✓ Pasirinkta"
                                    else if (suggestedHere) "★ Siūloma"
                                    else ""
                                if (badge.isNotEmpty()) {
                                    Text(
                                        badge,
                                        Modifier.background(if (userUsed.isNotEmpty()) Color(0xFFDDE1E8) else accent, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = if (userUsed.isNotEmpty()) Color(0xFF3B4250) else Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // Samples join on a middle dot and are cut to one ellipsised line in
                            // monospace.
                            val samples = stat?.samples.orEmpty()
                            if (samples.isNotEmpty()) {
                                RackviaFileText(
                                    samples.joinToString(" · "),
                                    color = Color(0xFF3B4250),
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Stats are hidden for columns taken by another field, since they
                            // cannot be chosen here.
                            if (userUsed.isEmpty() && statTxt.isNotEmpty()) {
                                Text(statTxt, color = statColor(muted, statLevel), fontSize = 13.sp)
                            }
                        }
                        // The separator follows only the first item, and only when a suggestion
                        // was moved to the front and at least one other column remains.
                        if (pos == 0 && suggested >= 0 && others.size > 1) {
                            Text("KITI STULPELIAI", Modifier.padding(top = 4.dp), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        }
                    }
                } else {
                    // Overview mode: one row per field, plus the header panel and the validation
                    // messages.
                    if (state.columnMapInfo.isNotBlank()) {
                        Text(state.columnMapInfo, color = Color(0xFF7A3A04), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(if (state.columnMapKnown) Color(0xFFE3F3EA) else Color(0xFFEAEFF8), RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            if (state.columnMapKnown) "Atpažintas failo tipas" else "Patikrinkite",
                            color = if (state.columnMapKnown) Color(0xFF0F6B47) else Color(0xFF12356E),
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (state.columnMapKnown) "Stulpeliai priskirti kaip praeitą kartą. Jei teisinga – TAIKYTI."
                            else "Jei viskas teisinga – TAIKYTI. Bakstelėkite lauką, kad pakeistumėte.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "Priskirti iš naujo žingsniais",
                            Modifier
                                .clickable(enabled = !state.isBusy) {
                                    // Clears the first four positional values of the draft and
                                    // starts the wizard at the first field. Because of this, the
                                    // wizard always begins from an empty mapping for those values.
                                    state.columnMapDraft = state.columnMapDraft.copy(-1, -1, -1, -1)
                                    state.columnMapWizard = true
                                    state.columnMapPickField = RACKVIA_COLUMN_FIELDS[0].first
                                }
                                .padding(vertical = 6.dp),
                            color = accent,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp,
                        )
                    }
                    // Fields from index 4 onward are hidden behind a toggle. The toggle row is
                    // drawn just before the item at index 4, so it appears only when the list has
                    // more than four fields.
                    RACKVIA_COLUMN_FIELDS.forEachIndexed { index, (field, label, required) ->
                        if (index == 4) {
                            Text(
                                if (state.columnMapMore) "▾ Mažiau laukų" else "▸ Daugiau laukų: jau suskaičiuota, jau padėta",
                                Modifier
                                    .clickable { state.columnMapMore = !state.columnMapMore }
                                    .padding(vertical = 6.dp),
                                color = accent,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                            )
                        }
                        // return@forEachIndexed skips only the current field and continues the
                        // loop, like continue.
                        if (index >= 4 && !state.columnMapMore) return@forEachIndexed
                        val mappingField = rackviaMappingField(draft, field)
                        // Stats are looked up only for mapped fields, and an unmapped field shows
                        // no quality line.
                        val stat = if (mappingField >= 0) state.columnMapStats.getOrNull(mappingField) else null
                        val (qualityTxt, qualityLevel) = if (mappingField >= 0) {
                            rackviaColumnStatText(stat, state.columnMapRows, field == "qty")
                        } else {
                            Pair("", 0)
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF1F3F6), RoundedCornerShape(14.dp))
                                .clickable(enabled = !state.isBusy) { state.columnMapPickField = field }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(label + if (required) " *" else "", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                if (mappingField >= 0) {
                                    RackviaColumnTitle(mappingField, state.columnMapNames, state.columnMapHasHeader, fontSize = 14.sp)
                                    val sampleText = stat?.samples.orEmpty()
                                    if (sampleText.isNotEmpty()) {
                                        RackviaFileText(
                                            sampleText.joinToString(" · "),
                                            color = Color(0xFF3B4250),
                                            fontSize = 13.sp,
                                            fontFamily = FontFamily.Monospace,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    if (qualityTxt.isNotEmpty()) {
                                        // Level 1 gets a trailing check mark in addition to its
                                        // colour.
                                        Text(if (qualityLevel == 1) "$qualityTxt ✓" else qualityTxt, color = statColor(muted, qualityLevel), fontSize = 13.sp)
                                    }
                                } else {
                                    // Unmapped required fields are flagged in red, and unmapped
                                    // optional fields are shown muted.
                                    Text(if (required) "nepriskirta" else "nėra", color = if (required) Color(0xFFC62828) else muted, fontSize = 14.sp)
                                }
                            }
                            Text("KEISTI", color = accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    if (!state.columnMapHasHeader) {
                        Text("Failas be antraštės – pirma eilutė jau prekė.", style = MaterialTheme.typography.bodySmall)
                    }
                    val mapping = draft
                    // The duplicate check covers only barcode, code and qty, and unassigned values
                    // (-1) are ignored. Example: barcode 0, code 0 and qty 3 give [0, 0, 3], whose
                    // set has size 2, so dup is true.
                    val required = listOf(mapping.barcode, mapping.code, mapping.qty).filter { it >= 0 }
                    val dup = required.size != required.toSet().size
                    if (dup) Text("Tas pats stulpelis priskirtas keliems privalomiems laukams.", color = Color(0xFFC62828))
                    // The incomplete message is suppressed while the duplicate message is showing,
                    // so only one error is visible at a time.
                    if (!mapping.isComplete() && !dup) Text("Priskirkite barkodą, prekės Nr. ir kiekį.", color = Color(0xFFC62828))
                }
            }
        },
        confirmButton = {
            when {
                // In the wizard the confirm slot holds cancel, which closes the whole dialog via
                // closeDialog. In single-pick mode it goes back to the overview. Only the overview
                // can apply, and only when the draft isComplete and nothing is busy.
                state.columnMapWizard -> TextButton(onClick = { closeDialog() }) { Text("Atšaukti") }
                pickAsk != null -> TextButton(onClick = { state.columnMapPickField = null }) { Text("Atgal") }
                else -> Button(
                    onClick = { state.applyColumnMap() },
                    enabled = draft.isComplete() && !state.isBusy,
                ) { Text("TAIKYTI") }
            }
        },
        dismissButton = {
            when {
                // Moves back one wizard step by selecting the previous field. The pick already
                // made for it stays in the draft until it is replaced.
                state.columnMapWizard && stepIndex > 0 -> TextButton(onClick = {
                    // Ankstesnio žingsnio keitimas -- neišvalom kitų priskyrimų.
                    state.columnMapPickField = RACKVIA_COLUMN_FIELDS[stepIndex - 1].first
                }) { Text("Atgal") }
                // The first wizard step and single-pick mode get no second button.
                pickAsk != null || state.columnMapWizard -> Unit
                else -> TextButton(onClick = { closeDialog() }) { Text("Atšaukti") }
            }
        },
    )
}

/**
 * Maps a stats level to a text colour: levels 1 and 2 have fixed colours, and any other level uses
 * the neutral colour passed in.
 */
private fun statColor(neutral: Color, level: Int): Color = when (level) {
    1 -> Color(0xFF0F7B52)
    2 -> Color(0xFFB45309)
    else -> neutral
}

private fun pickColumn(state: RackviaScreenState, stepIndex: Int, chosenIndex: Int) {
    // Does nothing if no field is being picked.
    val field = state.columnMapPickField ?: return
    // The draft is replaced rather than mutated, and assigning -1 unassigns the field.
    state.columnMapDraft = rackviaMappingWith(state.columnMapDraft, field, chosenIndex)
    // Wizard steps 0 to 2 advance to the next field. Step 3, which is the fourth field, and every
    // pick outside the wizard end the wizard and return to the overview with the dialog still
    // open. Example: a pick at stepIndex 2 opens RACKVIA_COLUMN_FIELDS[3], and a pick at stepIndex
    // 3 shows the overview with TAIKYTI.
    if (state.columnMapWizard && stepIndex >= 0 && stepIndex < 3) {
        // vedlyje pereinama prie kito žingsnio
        state.columnMapPickField = RACKVIA_COLUMN_FIELDS[stepIndex + 1].first
    } else {
        state.columnMapWizard = false
        state.columnMapPickField = null
    }
}

/**
 * Text taken from the work file (codes, locations, cell samples): shown as it stands in the file,
 * without translation.
 */
@Composable
internal fun RackviaFileText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Fully qualified because the unqualified Text used elsewhere in this package resolves to a
    // different declaration. Naming it here sends file text straight to the Material 3 composable.
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/**
 * Title of column idx: a header cell is file text; without a header (or for a blank cell) it is
 * "Stulpelis N", which the app's Text translates.
 */
@Composable
internal fun RackviaColumnTitle(
    idx: Int,
    names: List<String>,
    hasHeader: Boolean,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    // An index beyond the name list yields an empty name, which falls through to the numbered
    // title.
    val name = names.getOrNull(idx).orEmpty()
    if (hasHeader && name.isNotBlank()) {
        RackviaFileText(name, modifier, fontSize = fontSize, fontWeight = fontWeight)
    } else {
        // When there is no header but the name is not blank, the name itself is still shown, going
        // through Text. A blank name becomes a 1-based title, so idx 0 reads "Stulpelis 1".
        Text(name.ifBlank { "Stulpelis ${idx + 1}" }, modifier, fontSize = fontSize, fontWeight = fontWeight)
    }
}
