package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.barcodescanner.license.ContinueDecision
import com.example.barcodescanner.license.LicenseCoordinator

const val INV_TEXT_CANCELLED = "Atšaukta. Kiekis neįrašytas."
const val INV_TEXT_SELECT_EMPLOYEE_FIRST =
    "Pirmiausia pasirinkite darbuotoją – nustatymai saugomi darbuotojui"

// ---------- spalvų paletė ----------
val INV_RED = Color(0xFFC62828)
val INV_AMBER = Color(0xFFB26A00)
private val INV_GREEN = Color(0xFF2E7D32)
val INV_MUTED = Color(0xFF536173)

/**
 * Kiekio nustatymas, paremtas darbuotojo nustatymų kanalu.
 *
 * [InvQuantitySetting.write] nustato naują reikšmę ir bando ją įrašyti per [save].
 * Įrašius grąžina null; nepavykus grąžina ankstesnę reikšmę ir klaidos tekstą
 * iš [failure] (tuščiam tekstui – numatytąjį).
 */
fun rackviaSharedQuantitySetting(
    get: () -> Boolean,
    set: (Boolean) -> Unit,
    save: () -> Boolean,
    failure: () -> String,
): InvQuantitySetting = object : InvQuantitySetting {
    override fun read(): Boolean = get()
    override fun write(on: Boolean): String? {
        val old = get()
        set(on)
        // If saving fails, the old value is put back, so the in-memory setting never differs from
        // what was last saved.
        return if (save()) null else {
            set(old)
            failure().ifBlank { "Nepavyko išsaugoti darbuotojo nustatymų" }
        }
    }
}

/**
 * The error text is read from state.status after the failed save. A blank status falls back to the
 * default message.
 */
fun rackviaInventoryQuantitySetting(state: RackviaScreenState): InvQuantitySetting =
    rackviaSharedQuantitySetting(
        get = { state.quantityMode },
        set = { state.quantityMode = it },
        save = { state.saveEmployeeSettings() },
        failure = { state.status },
    )

fun rackviaInventoryEmployeeAccess(state: RackviaScreenState): InvEmployeeAccess =
    object : InvEmployeeAccess {
        override fun names(): List<String> = state.employees.map { it.name }
        override fun currentName(): String? =
            state.employees.firstOrNull { it.id == state.currentEmployeeId }?.name
        // Returns null when the stored id is blank or no longer matches any employee in the list.
        override fun currentId(): String? =
            state.currentEmployeeId
                .takeIf { it.isNotBlank() && state.employees.any { e -> e.id == it } }
        override fun select(name: String): String? {
            // Kol telefone aktyvus kitas darbas, darbuotojo keisti negalima.
            if (state.sessionState == "ACTIVE") {
                return "Telefone yra kitas aktyvus darbas – darbuotojo čia keisti negalima"
            }
            // The error is cleared first, so a message left from an earlier selection is not
            // returned as a failure of this one.
            state.employeeNameError = ""
            // Pasirinkimas įrašomas per bendrą selectEmployeeForSession.
            state.selectEmployeeForSession(name)
            return state.employeeNameError.ifBlank { null }
        }
    }

/**
 * Compose sluoksnio įėjimo taškas: jeigu yra aktyvus inventorizacijos darbas,
 * grąžina jo būseną tęsimui; jeigu aktyvaus darbo nėra – grąžina null.
 */
fun rackviaOpenInventoryUi(
    localDb: LocalDatabase,
    coordinator: LicenseCoordinator,
    quantitySetting: InvQuantitySetting,
    employees: InvEmployeeAccess? = null,
    feedback: InvFeedback = InvFeedback.NONE,
): RackviaInventoryUiState? {
    val store = RackviaInventoryStore(AndroidInvSql { localDb.writableDatabase })
    // With no active inventory job, there is nothing to resume, and nothing else is built.
    val job = store.activeJob() ?: return null
    // Be šio telefono darbo leidimo darbo tęsti negalima; patikros klaida laikoma draudimu.
    val allowed = runCatching { coordinator.checkSessionAccess(job.jobId) }.getOrNull() is ContinueDecision.Allowed
    // Barkodo sprendėjas – vietinis barkodų žemėlapis.
    val resolver = RackviaInventoryCounter(store, job.jobId) { localDb.getBarcodeMap(it) }
    val state = RackviaInventoryUiState(
        counter = resolver,
        quantitySetting = quantitySetting,
        canContinue = allowed,
        blockedText = if (allowed) "" else "Darbo tęsti negalima: nerastas šio telefono darbo leidimas",
        employees = employees,
        feedback = feedback,
    )
    // The state is filled before it is handed out, so the first screen shows current data.
    state.refresh()
    return state
}

/** Pastaba apie perkėlimo paskirties vietą. */
fun rackviaInvMoveDestinationNote(t: InvTransferTask): String =
    if (t.destinationState == InvLocationState.UZBAIGTA) {
        "Vieta jau inventorizuota. Patvirtinus jos kiekis: " +
            "${rackviaFormatQuantity(t.destinationPlaced)} → " +
            "${rackviaFormatQuantity(t.destinationPlaced + t.qty)}. Ankstesni kiekiai išsaugomi."
    } else {
        // A destination with no known state is reported as NEPATIKRINTA.
        rackviaInvMoveText(InvMoveOutcome.DestinationNotCounted(t.toLocation, t.destinationState ?: InvLocationState.NEPATIKRINTA))
    }

/** Ekrane esanti sekcija: suapvalintas, šviesiai pilkas fonas. */
@Composable
private fun InvSection(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF1F3F6), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = { content() },
    )
}
