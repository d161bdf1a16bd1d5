/*
 * Holds the Lithuanian texts shown to users about licensing, trials, recovery, app updates and
 * refused jobs, plus pure functions that choose among them from a license status. Most functions
 * take a nullable LicenseStatus, where null means no server-confirmed status is known yet, and
 * some also take an optional ConnectionProblem. When both are given, the connection problem
 * decides the new-job text, and it decides the badge only when the status is null. Nothing here
 * keeps state, and callers pass their own date formatters. The reminder helpers work in order:
 * compute a stage first, then build its key and text from that same stage.
 */
package com.example.barcodescanner

import com.example.barcodescanner.license.ConnectionProblem
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.LicenseRejection
import com.example.barcodescanner.license.LicenseState
import com.example.barcodescanner.license.LicenseStatus
import com.example.barcodescanner.license.LicenseType
import com.example.barcodescanner.license.LicenseWarning
import com.example.barcodescanner.license.ProPlan
import com.example.barcodescanner.license.ServerResult

/**
 * Naudotojui rodomi licencijos, bandymo ir atnaujinimo tekstai bei jų parinkimas pagal būseną.
 */

// ---- Licencijos ekrano tekstai ----

const val RACKVIA_CONTACT_EMAIL = "info@nordlita.example"

/**
 * Caption strings are used exactly as written, so changing a value changes what appears on screen.
 */
const val LIC_TITLE = "Licencija"
const val LIC_SETTINGS_BUTTON = "LICENCIJA"
const val LIC_BTN_OPEN = "ATIDARYTI LICENCIJĄ"
const val LIC_BTN_CHECK = "TIKRINTI BŪSENĄ SERVERYJE"
const val LIC_BTN_CONFIRM = "PATVIRTINTI"
const val LIC_BTN_GET_CODE = "GAUTI KODĄ"
const val LIC_BTN_PRO = "AKTYVUOTI PRO"
const val LIC_BTN_RECOVERY = "SAUGUS ATKŪRIMAS"
const val LIC_BTN_RESEND = "SIŲSTI KODĄ DAR KARTĄ"
/**
 * The trial length appears as the literal 14 in this caption and in many texts below, with no
 * shared constant behind it, so changing the trial length means editing every such string.
 */
const val LIC_BTN_TRIAL = "14 DIENŲ BANDYMAS"
const val LIC_BTN_TRIAL_CONTINUE = "TĘSTI BANDYMĄ"
const val LIC_TILE_CONFIRM_EMAIL = "PATVIRTINTI EL. PAŠTĄ"

const val LIC_CHECKED = "Būsena atnaujinta pagal licencijų serverį."
const val LIC_CHECKING = "Tikrinama licencijų serveryje..."
/**
 * The text says the status shown is the last one the server reported and may be out of date, and
 * that a new job still needs live confirmation from the server.
 */
const val LIC_STALE_NOTE = "Rodoma paskutinė serverio pranešta būsena – ji gali būti pasenusi. " +
    "Naujam darbui vis tiek reikia tiesioginio serverio patvirtinimo."

const val LIC_EMAIL_LABEL = "El. pašto adresas"
const val LIC_BAD_EMAIL = "Neteisingas el. pašto adresas."
const val LIC_CODE_LABEL = "Patvirtinimo kodas"
const val LIC_EMPTY_CODE = "Įveskite patvirtinimo kodą."
const val LIC_SENDING_CODE = "Siunčiamas kodas..."
const val LIC_CODE_SENT = "Kodas išsiųstas. Patikrinkite el. paštą."
const val LIC_VERIFYING = "Tikrinamas kodas..."
/**
 * Says the trial starts only at the first successful job import. LIC_STATE_TRIAL_PENDING and
 * LIC_NJ_TRIAL_PENDING describe the same waiting state.
 */
const val LIC_EMAIL_VERIFIED = "El. paštas patvirtintas. Jūsų 14 dienų bandymas prasidės nuo " +
    "pirmojo sėkmingai importuoto darbo."

const val LIC_TRIAL_TITLE = "14 dienų bandymas"
const val LIC_TRIAL_INTRO = "14 dienų nemokamas bandymas. Laikotarpis prasidės nuo pirmojo " +
    "sėkmingo darbo importo."
const val LIC_TRIAL_FOR_IMPORT = "Patvirtinkite el. paštą – importas tęsis automatiškai. 14 dienų " +
    "nemokamas laikotarpis prasidės tik sėkmingai importavus."
const val LIC_TRIAL_CONTINUE_TITLE = "Bandymo tęsimas"
const val LIC_TRIAL_CONTINUE_INTRO = "Jei programėlę šiame telefone įdiegėte iš naujo ir bandomasis " +
    "laikotarpis dar nesibaigė, patvirtinkite tą patį el. paštą, kuriuo jį pradėjote. Bandymas bus " +
    "tęsiamas iki tos pačios datos."
const val LIC_TRIAL_CONTINUED = "Bandymas tęsiamas šiame telefone."

const val LIC_PRO_TITLE = "PRO aktyvavimas"
const val LIC_PRO_INTRO = "Įveskite vienkartinį aktyvavimo kodą. Viena PRO licencija skirta vienam " +
    "telefonui; jame gali dirbti keli darbuotojai. Pratęsiant licenciją tame pačiame telefone naujo " +
    "kodo nereikia."
const val LIC_PRO_CODE_LABEL = "Aktyvavimo kodas"
const val LIC_PRO_EMPTY = "Įveskite aktyvavimo kodą."
const val LIC_PRO_ACTIVATING = "Aktyvuojama..."
const val LIC_PRO_SUCCESS = "PRO sėkmingai aktyvuota."

const val LIC_REC_TITLE = "Saugus atkūrimas"
const val LIC_REC_KEY_TEXT = "Nepavyko patvirtinti šio telefono saugumo rakto. Jūsų darbo duomenys " +
    "išsaugoti, tačiau darbui tęsti būtinas saugus atkūrimas."
const val LIC_REC_INFO = "Atkūrimas leidžia tęsti tik šį anksčiau pradėtą darbą. Naujų darbų jis " +
    "nesuteikia."
const val LIC_REC_SEND = "SIŲSTI ATKŪRIMO UŽKLAUSĄ"
const val LIC_REC_SENDING = "Atkūrimo užklausa siunčiama..."
const val LIC_REC_PENDING = "Laukiama administratoriaus patvirtinimo."
const val LIC_REC_APPROVED = "Atkūrimas patvirtintas. Darbą galite tęsti."
const val LIC_REC_REFUSED = "Atkūrimas atmestas."
const val LIC_REC_BAD = "Atkūrimo leidimas netinkamas – atkūrimas neatliktas."
const val LIC_REC_NOT_NEEDED = "Šiuo metu atkūrimo nereikia."

const val LIC_LBL_STATUS = "Būsena"
const val LIC_LBL_TRIAL_START = "Bandymo pradžia"
const val LIC_LBL_VALID_UNTIL = "Galioja iki"
const val LIC_LBL_DAYS_LEFT = "Liko dienų"
const val LIC_LBL_PLAN = "Planas"
const val LIC_LBL_EMAIL = "El. paštas"
const val LIC_LBL_LAST_CHECK = "Paskutinė patikra serveryje"
const val LIC_LBL_PHONE_REF = "Telefono kodas"
const val LIC_LBL_NEW_JOB = "Naujas darbas"
const val LIC_LBL_CONTINUE = "Pradėtas darbas"
const val LIC_LBL_ARCHIVE = "Archyvas"
/**
 * The label has no placeholder for the seconds count, so any number has to be added to it
 * separately.
 */
const val LIC_LBL_RESEND_IN = "Pakartotinai siųsti galėsite po sekundžių"
const val LIC_LBL_UPD_VERSION = "Versija"
const val LIC_LBL_UPD_SIZE = "Dydis"

/**
 * licenseOverview shows the monthly name only for ProPlan.MONTHLY and the yearly name for any
 * other plan value.
 */
const val LIC_PLAN_MONTHLY = "Mėnesinis"
const val LIC_PLAN_YEARLY = "Metinis"

/**
 * Chosen by licenseStateText. LIC_STATE_TRIAL_PENDING covers NOT_ACTIVATED with a verified email,
 * and licenseBadgeFor also shows LIC_STATE_TRIAL_EXPIRED as the text of the expired-trial badge.
 */
const val LIC_STATE_UNKNOWN = "Nežinoma – serverio patvirtinimo dar nėra"
const val LIC_STATE_NOT_ACTIVATED = "Neaktyvuota"
const val LIC_STATE_TRIAL_PENDING = "El. paštas patvirtintas, bandymas dar neprasidėjo"
const val LIC_STATE_TRIAL_ACTIVE = "Bandomoji versija"
const val LIC_STATE_TRIAL_EXPIRED = "Bandomasis laikotarpis baigėsi"
const val LIC_STATE_PRO_ACTIVE = "PRO"
const val LIC_STATE_PRO_EXPIRED = "PRO licencijos galiojimas pasibaigė"
const val LIC_STATE_REVOKED = "Licencija užblokuota"
const val LIC_STATE_TRANSFERRED = "Licencija perkelta į kitą telefoną"

/**
 * New-job availability texts picked by licenseOverview, either from the connection problem or,
 * when there is none, from the last status.
 */
const val LIC_NJ_UNKNOWN = "Paaiškės prisijungus prie licencijų serverio"
const val LIC_NJ_NO_CONNECTION = "Negalima be ryšio su licencijų serveriu"
const val LIC_NJ_NOT_CONFIGURED = "Negalima – licencijų serveris dar neprijungtas"
const val LIC_NJ_PRO_REQUIRED = "Reikalinga PRO licencija"
const val LIC_NJ_TRIAL_PENDING = "Galima – pirmasis sėkmingas importas pradės 14 dienų bandymą"
const val LIC_NJ_NEED_TRIAL_OR_PRO = "Galima pradėti: 14 dienų nemokamas laikotarpis prasidės po " +
    "pirmo sėkmingo importo (reikės patvirtinti el. paštą)"
const val LIC_NJ_EMAIL_NEEDED = "Patvirtinkite el. paštą – tada prasidės 14 dienų nemokamas " +
    "laikotarpis (nuo sėkmingo importo)."
const val LIC_NJ_SERVER_EACH_TIME = "Galima – kiekvieną kartą patvirtina licencijų serveris " +
    "(reikalingas internetas)"
const val LIC_NJ_EXPIRED = "Negalima – licencija nebegalioja"
const val LIC_NJ_BLOCKED = "Negalima – licencija užblokuota arba perkelta"

/**
 * Texts for continuing a started job, picked in licenseOverview from sessionActive and the
 * ContinueBlock.
 */
const val LIC_CJ_NONE = "Aktyvaus darbo nėra"
const val LIC_CJ_YES = "Galima – ir be interneto"
const val LIC_CJ_RECOVERY = "Negalima – reikalingas saugus atkūrimas (duomenys išsaugoti)"

/**
 * licenseConnectionText returns these for NO_NETWORK, NOT_CONFIGURED and INVALID_RESPONSE. For
 * SERVER_UNAVAILABLE it uses WAREVINTO_LIC_SERVER_UNAVAILABLE instead.
 */
const val LIC_NO_NETWORK = "Nėra interneto ryšio. Patikrinkite ryšį ir bandykite dar kartą."
const val LIC_NOT_CONFIGURED_SERVICE = "Licencijų paslauga dar nesukonfigūruota. Registracija, " +
    "kodai ir aktyvavimas šioje versijoje dar neveikia."
const val LIC_INVALID_RESPONSE = "Licencijų serverio atsakymas netinkamas arba nepatikimas. " +
    "Licencija nepakeista."
const val LIC_ERR_CONNECT = "Nepavyko susisiekti su licencijų serveriu."
const val LIC_ERR_GENERIC = "Licencijų serveris užklausos nepatvirtino."
const val LIC_ERR_LICENSE_EXPIRED = "Licencija nebegalioja."
const val LIC_ERR_LICENSE_REVOKED = "Licencija užblokuota."
/**
 * Error texts returned by licenseRejectionText, one per LicenseRejection value or group of values.
 */
const val LIC_ERR_CODE_INVALID_EMAIL = "Neteisingas kodas."
const val LIC_ERR_CODE_EXPIRED = "Kodo galiojimas pasibaigė. Paprašykite naujo kodo."
const val LIC_ERR_TOO_MANY = "Per daug bandymų. Bandykite vėliau."
const val LIC_ERR_RESEND_SOON = "Kodą dar kartą siųsti galėsite šiek tiek vėliau."
const val LIC_ERR_NOT_SENT = "Kodo išsiųsti nepavyko. Patikrinkite el. pašto adresą ir bandykite " +
    "dar kartą."
const val LIC_ERR_EMAIL_TRIAL_USED = "Šiam el. paštui bandomasis laikotarpis jau suteiktas."
const val LIC_ERR_DEVICE_TRIAL_USED = "Šiame telefone bandomasis laikotarpis jau panaudotas."
const val LIC_ERR_ADMIN = "Reikalingas administratoriaus sprendimas. Susisiekite su Nordlita."
const val LIC_ERR_PRO_CODE_INVALID = "Neteisingas aktyvavimo kodas."
const val LIC_ERR_PRO_CODE_USED = "Šis kodas jau panaudotas."

/**
 * licenseWarningText returns the same sentences as string literals, so an edit here must also be
 * made there to keep them matching.
 */
const val LIC_WARN_TRIAL_SOON = "Bandomasis laikotarpis netrukus baigsis."
const val LIC_WARN_TRIAL_LAST = "Šiandien – paskutinė bandomojo laikotarpio diena."
const val LIC_WARN_PRO_SOON = "PRO licencija netrukus baigsis. Pratęskite ją, kad galėtumėte " +
    "pradėti naujus darbus."
const val LIC_WARN_PRO_LAST = "Šiandien – paskutinė PRO licencijos galiojimo diena."

// ---- Licencijos būsena ----

/**
 * Licencijos būsenos tekstas pagal [s]; be būsenos — nežinoma.
 */
fun licenseStateText(s: LicenseStatus?): String = when {
    // A null status is handled first, so the branches below can read its fields safely.
    s == null -> LIC_STATE_UNKNOWN
    // A verified email turns NOT_ACTIVATED into "trial pending". This check must come before the
    // inner when, which would otherwise give the plain not-activated text. Example: state
    // NOT_ACTIVATED with emailVerified true gives LIC_STATE_TRIAL_PENDING.
    s.state == LicenseState.NOT_ACTIVATED && s.emailVerified -> LIC_STATE_TRIAL_PENDING
    else -> when (s.state) {
        LicenseState.NOT_ACTIVATED -> LIC_STATE_NOT_ACTIVATED
        LicenseState.TRIAL_ACTIVE -> LIC_STATE_TRIAL_ACTIVE
        LicenseState.TRIAL_EXPIRED -> LIC_STATE_TRIAL_EXPIRED
        LicenseState.PRO_ACTIVE -> LIC_STATE_PRO_ACTIVE
        LicenseState.PRO_EXPIRED -> LIC_STATE_PRO_EXPIRED
        LicenseState.LICENSE_REVOKED -> LIC_STATE_REVOKED
        LicenseState.LICENSE_TRANSFERRED -> LIC_STATE_TRANSFERRED
    }
}

/** Ar sąsajoje verta rodyti kontaktą. */
fun licenseShowContact(s: LicenseStatus?): Boolean =
    s != null && (
        (s.state == LicenseState.NOT_ACTIVATED && s.trialEligible == false) ||
        s.state in setOf(LicenseState.TRIAL_EXPIRED, LicenseState.PRO_EXPIRED,
            LicenseState.LICENSE_REVOKED, LicenseState.LICENSE_TRANSFERRED)
    )

/** Ar pagrindinis mygtukas turi būti „TĘSTI BANDYMĄ“, o ne naujas bandymas. */
fun licenseTrialContinueOnly(s: LicenseStatus?): Boolean =
    s != null && s.state == LicenseState.NOT_ACTIVATED &&
        s.trialEligible == false && !s.emailVerified

// ---- Pagrindinio ekrano licencijos ženkliukas ----

const val LIC_BADGE_SHOW_DAYS = 7   // TRIAL/PRO rodoma tik kai liko ≤ šiam skaičiui dienų

/** „14 dienų nemokamai" — kai būsena neaktyvuota ir bandymas dar galimas. */
const val LIC_BADGE_FREE_TRIAL = "14 dienų nemokamai"
/**
 * Badge captions for the main screen. licenseBadgeFor decides which one is shown.
 */
const val LIC_BADGE_NOT_ACTIVATED = "LICENCIJA: NEAKTYVUOTA"
const val LIC_BADGE_TRIAL_PENDING = "TRIAL: PRASIDĖS PO IMPORTO"
const val LIC_BADGE_PRO_REQUIRED = "Reikalinga PRO licencija"
const val LIC_BADGE_TRIAL_EXPIRED = "TRIAL PASIBAIGĖ"
const val LIC_BADGE_REVOKED = "LICENCIJA UŽBLOKUOTA"
const val LIC_BADGE_TRANSFERRED = "LICENCIJA PERKELTA"
const val LIC_BADGE_UNKNOWN = "LICENCIJA: NEPATIKRINTA"
/**
 * Used only when no status is known and a connection problem was reported.
 */
const val LIC_BADGE_SERVER_UNAVAILABLE = "Licencijos patikrinti nepavyko"
const val LIC_BADGE_TRIAL = "TRIAL"
const val LIC_BADGE_PRO = "PRO"
const val LIC_BADGE_PRO_EXPIRED = "PRO PASIBAIGĖ"

/**
 * Decides whether the badge is shown at all. A null status shows it only if there is a connection
 * problem. NOT_ACTIVATED shows it only when trialEligible is exactly false. Active trial or PRO
 * shows it only when daysLeft is at most LIC_BADGE_SHOW_DAYS, and a null daysLeft counts as
 * Int.MAX_VALUE, so it stays hidden. Examples: 5 days left is shown, 10 is hidden. Expired,
 * revoked and transferred states always show it.
 */
fun licenseBadgeVisible(s: LicenseStatus?, problem: ConnectionProblem? = null): Boolean {
    if (s == null) return problem != null
    // The when covers every LicenseState with no else, so a new state must get a visibility rule
    // here before the code compiles.
    return when (s.state) {
        // Rodyti tik kai bandymas nesuteikiamas (reikia PRO).
        LicenseState.NOT_ACTIVATED -> s.trialEligible == false
        // Aktyvi: rodyti TIK artėjant pabaigai.
        LicenseState.TRIAL_ACTIVE, LicenseState.PRO_ACTIVE ->
            (s.daysLeft() ?: Int.MAX_VALUE) <= LIC_BADGE_SHOW_DAYS
        // Visada rodyti, kai baigėsi / užblokuota / perkelta.
        LicenseState.TRIAL_EXPIRED, LicenseState.PRO_EXPIRED,
        LicenseState.LICENSE_REVOKED, LicenseState.LICENSE_TRANSFERRED -> true
    }
}

/**
 * Builds the badge's main text, an optional second text and its kind. The second text is filled
 * only for PRO_EXPIRED, with the formatted end date. A badge is returned for every input, even
 * when licenseBadgeVisible returns false. The problem argument matters only when the status is
 * null.
 */
fun licenseBadgeFor(
    s: LicenseStatus?,
    formatDate: (Long) -> String,
    problem: ConnectionProblem? = null,
): LicenseBadge = if (s == null) {
    // Status unknown: a reported connection problem gives a WARN badge, and no problem gives a
    // neutral UNKNOWN badge.
    if (problem != null) LicenseBadge(LIC_BADGE_SERVER_UNAVAILABLE, null, LicenseBadgeKind.WARN)
    else LicenseBadge(LIC_BADGE_UNKNOWN, null, LicenseBadgeKind.UNKNOWN)
} else when (s.state) {
    // The test is "!= false", so trialEligible true, or any value other than false, gives the OK
    // free-trial badge. For those same cases licenseBadgeVisible returns false, so this badge is
    // built but not shown.
    LicenseState.NOT_ACTIVATED -> if (s.trialEligible != false)
        LicenseBadge(LIC_BADGE_FREE_TRIAL, null, LicenseBadgeKind.OK)
    else LicenseBadge(LIC_BADGE_PRO_REQUIRED, null, LicenseBadgeKind.WARN)
    LicenseState.TRIAL_ACTIVE -> {
        // The text includes the days left, worded by rackviaLtDays. Without a day count it falls
        // back to the plain TRIAL caption.
        val d = s.daysLeft()
        LicenseBadge(
            if (d != null) "TRIAL – liko ${rackviaLtDays(d)}" else LIC_BADGE_TRIAL,
            null,
            if ((d ?: 99) <= 3) LicenseBadgeKind.WARN else LicenseBadgeKind.OK,
        )
    }
    LicenseState.TRIAL_EXPIRED ->
        LicenseBadge(LIC_STATE_TRIAL_EXPIRED, null, LicenseBadgeKind.EXPIRED)
    LicenseState.PRO_ACTIVE -> {
        // Shows the PRO end date, not a day count, and falls back to the plain PRO caption when
        // validUntilServerMs is null.
        val t = s.validUntilServerMs?.let { "PRO – galioja iki ${formatDate(it)}" } ?: LIC_BADGE_PRO
        val d = s.daysLeft()
        // A missing day count becomes 99, so the badge is OK. PRO turns to WARN at 7 days or
        // fewer, a wider window than the trial's 3 days.
        LicenseBadge(t, null, if ((d ?: 99) <= 7) LicenseBadgeKind.WARN else LicenseBadgeKind.OK)
    }
    // The second text is the formatted end date, or null when the server sent none.
    LicenseState.PRO_EXPIRED ->
        LicenseBadge(LIC_BADGE_PRO_EXPIRED, s.validUntilServerMs?.let { formatDate(it) }, LicenseBadgeKind.EXPIRED)
    LicenseState.LICENSE_REVOKED -> LicenseBadge(LIC_BADGE_REVOKED, null, LicenseBadgeKind.EXPIRED)
    LicenseState.LICENSE_TRANSFERRED -> LicenseBadge(LIC_BADGE_TRANSFERRED, null, LicenseBadgeKind.EXPIRED)
}

/** Dienų skaičius su tinkama lietuviška forma (vardininkas): 1 diena, 2 dienos, 10 dienų. */
fun rackviaLtDays(n: Int): String {
    // Kotlin's % keeps the sign of n, so a negative count never matches the first two branches and
    // falls to "dienų".
    val lastDigit = n % 10
    return when {
        // Counts ending in 1, except those ending in 11, take "diena". Examples: 1, 21 and 101
        // give "diena", while 11 and 111 give "dienų".
        lastDigit == 1 && n % 100 != 11 -> "$n diena"
        // Counts ending in 2 to 9 take "dienos", except 12 to 19. Example: 22 gives "22 dienos"
        // and 15 gives "15 dienų". The else branch covers 0, 10, 20 and 11.
        lastDigit in 2..9 && n % 100 !in 12..19 -> "$n dienos"
        else -> "$n dienų"
    }
}

/** Dienų skaičius su tinkama lietuviška forma (galininkas): 1 dieną, 2 dienas, 10 dienų. */
fun rackviaLtDaysAcc(n: Int): String {
    // Uses the same digit rules as rackviaLtDays but the accusative endings, for sentences such as
    // "galios dar ...".
    val lastDigit = n % 10
    return when {
        // Example: 21 gives "21 dieną", 11 gives "11 dienų" and 3 gives "3 dienas".
        lastDigit == 1 && n % 100 != 11 -> "$n dieną"
        lastDigit in 2..9 && n % 100 !in 12..19 -> "$n dienas"
        else -> "$n dienų"
    }
}

/**
 * Bandymo pabaigos priminimo pakopa: 7, 3 ar 1 likusi diena, 0 — bandymas baigėsi; null — nerodyti.
 */
fun licenseTrialReminderStage(s: LicenseStatus?): Int? {
    // No status means no reminder.
    if (s == null) return null
    return when (s.state) {
        // Only active and expired trials can produce a stage. Every other state returns null.
        LicenseState.TRIAL_ACTIVE -> {
            val d = s.daysLeft()
            // Each day count maps to the smallest stage that is at or above it. Examples: d of 1,
            // 0 or below gives 1, d of 2 or 3 gives 3, d of 4 to 7 gives 7, and 8 or more, or
            // null, gives nothing.
            when {
                d == null -> null
                d <= 1 -> 1
                d <= 3 -> 3
                d <= 7 -> 7
                else -> null
            }
        }
        // An expired trial always gives stage 0, whatever daysLeft returns.
        LicenseState.TRIAL_EXPIRED -> 0
        else -> null
    }
}

/**
 * The key combines the trial end time and the stage, so each stage gets its own key for a given
 * end date, and a new end date gives new keys. Example: validUntilServerMs 1000 and stage 3 give
 * "lic_trial_reminder_1000_3". A missing end date becomes 0.
 */
fun licenseTrialReminderKey(s: LicenseStatus, stage: Int): String =
    "lic_trial_reminder_${s.validUntilServerMs ?: 0L}_$stage"

/**
 * Stages 0 and 1 return fixed texts that match LIC_REMINDER_ENDED and LIC_REMINDER_LAST_DAY. Every
 * other stage uses the live day count.
 */
fun licenseTrialReminderText(s: LicenseStatus, stage: Int): String = when (stage) {
    0 -> "Nemokamas „Nordlita“ laikotarpis baigėsi. Pradėti darbai ir archyvas lieka prieinami. " +
        "Naujiems darbams reikalinga PRO licencija – dėl jos susisiekite su „Nordlita“."
    1 -> "Šiandien – paskutinė nemokamos „Nordlita“ versijos diena. Norėdami toliau pradėti " +
        "naujus darbus, pasirūpinkite PRO licencija."
    else -> {
        // If daysLeft is null, the stage number is shown instead. Example: stage 7 with daysLeft 5
        // gives "dar 5 dienas", and stage 3 with no day count gives "dar 3 dienas".
        val left = s.daysLeft() ?: stage
        "Jūsų nemokama „Nordlita“ versija galios dar ${rackviaLtDaysAcc(left)}. Norėdami " +
            "toliau pradėti naujus darbus, pasirūpinkite PRO licencija."
    }
}

/**
 * Title, button captions and fixed texts for the trial reminder dialog.
 */
const val LIC_REMINDER_TITLE = "Nemokamas laikotarpis"
const val LIC_REMINDER_OK = "Gerai"
const val LIC_REMINDER_MORE = "Daugiau informacijos"
const val LIC_REMINDER_ENDED = "Nemokamas „Nordlita“ laikotarpis baigėsi. Pradėti darbai ir " +
    "archyvas lieka prieinami. Naujiems darbams reikalinga PRO licencija – dėl jos susisiekite su " +
    "„Nordlita“."
const val LIC_REMINDER_LAST_DAY = "Šiandien – paskutinė nemokamos „Nordlita“ versijos diena. " +
    "Norėdami toliau pradėti naujus darbus, pasirūpinkite PRO licencija."
/**
 * The contact line is built from RACKVIA_CONTACT_EMAIL when the code is compiled, so changing that
 * constant changes this text too.
 */
const val LIC_CONTACT = "Klausimai: $RACKVIA_CONTACT_EMAIL"

/**
 * Returns null for Ok, meaning there is nothing to show. Unreachable goes through
 * licenseConnectionText and Rejected through licenseRejectionText.
 */
fun licenseResultText(result: ServerResult<*>): String? = when (result) {
    is ServerResult.Ok -> null
    is ServerResult.Unreachable -> licenseConnectionText(result.problem)
    is ServerResult.Rejected -> licenseRejectionText(result.reason)
}

/**
 * [sessionActive]/[block] — aktyvaus darbo tęsimo kontekstas.
 */
fun licenseOverview(
    last: LicenseStatus?,
    problem: ConnectionProblem?,
    sessionActive: Boolean,
    block: ContinueBlock?,
    formatDate: (Long) -> String,
    formatDateTime: (Long) -> String,
): LicenseOverview {
    // Detail lines are collected in display order, and the status line always comes first.
    val lines = mutableListOf<String>()
    // With a null status this line reads "unknown", and no other detail lines follow.
    lines += "Būsena: ${licenseStateText(last)}"
    if (last != null) {
        // The trial start is shown for a TRIAL license type or either trial state, and only if the
        // server sent a start time.
        if (last.type == LicenseType.TRIAL || last.state == LicenseState.TRIAL_ACTIVE ||
            last.state == LicenseState.TRIAL_EXPIRED) {
            last.trialStartedAtServerMs?.let { lines += "Bandymo pradžia: ${formatDate(it)}" }
        }
        // The end date applies to the four timed states. The day count is limited to the two
        // active ones, because an expired license has none left.
        if (last.state in setOf(LicenseState.TRIAL_ACTIVE, LicenseState.TRIAL_EXPIRED,
                LicenseState.PRO_ACTIVE, LicenseState.PRO_EXPIRED)) {
            last.validUntilServerMs?.let { lines += "Galioja iki: ${formatDate(it)}" }
            if (last.state == LicenseState.TRIAL_ACTIVE || last.state == LicenseState.PRO_ACTIVE) {
                last.daysLeft()?.let { lines += "Liko dienų: $it" }
            }
        }
        // The plan is shown only for PRO states. As with the constants above, any plan other than
        // MONTHLY is shown as yearly.
        if (last.state == LicenseState.PRO_ACTIVE || last.state == LicenseState.PRO_EXPIRED) {
            last.proPlan?.let { lines += "Planas: ${if (it == ProPlan.MONTHLY) LIC_PLAN_MONTHLY else LIC_PLAN_YEARLY}" }
        }
        last.verifiedEmailMasked?.let { lines += "El. paštas: $it" }
        // The last server check time is always shown when a status exists. It is formatted with
        // date and time, unlike the other dates.
        lines += "Paskutinė patikra serveryje: ${formatDateTime(last.serverTimeMs)}"
        last.phoneRef?.let { lines += "Telefono kodas: $it" }
    }
    // Naujo darbo pradžia: ne tas pats, kas tęsti aktyvų.
    val newJob = if (problem != null) when (problem) {
        // A connection problem overrides any saved status. Example: a saved PRO_ACTIVE status with
        // NO_NETWORK still gives LIC_NJ_NO_CONNECTION, because a new job needs the server each
        // time.
        ConnectionProblem.NO_NETWORK, ConnectionProblem.SERVER_UNAVAILABLE,
        ConnectionProblem.INVALID_RESPONSE -> LIC_NJ_NO_CONNECTION
        ConnectionProblem.NOT_CONFIGURED -> LIC_NJ_NOT_CONFIGURED
    }
    else when (last?.state) {
        // Order matters here. An ineligible device reads "PRO required" even if its email is
        // verified. A verified email gives "trial pending". Anything else invites the user to
        // start a trial.
        LicenseState.NOT_ACTIVATED -> when {
            last.trialEligible == false -> LIC_NJ_PRO_REQUIRED
            last.emailVerified -> LIC_NJ_TRIAL_PENDING
            else -> LIC_NJ_NEED_TRIAL_OR_PRO
        }
        LicenseState.TRIAL_ACTIVE, LicenseState.PRO_ACTIVE -> LIC_NJ_SERVER_EACH_TIME
        LicenseState.TRIAL_EXPIRED, LicenseState.PRO_EXPIRED -> LIC_NJ_EXPIRED
        LicenseState.LICENSE_REVOKED, LicenseState.LICENSE_TRANSFERRED -> LIC_NJ_BLOCKED
        // With no problem and no status, the outcome is shown as not yet known.
        null -> LIC_NJ_UNKNOWN
    }
    // With no active session the text is "none". With a session and no block it can continue even
    // offline. Any block means recovery is needed.
    val contText = when {
        !sessionActive -> LIC_CJ_NONE
        block == null -> LIC_CJ_YES
        else -> "$LIC_CJ_RECOVERY"
    }
    // The last three values are: a status exists; the status is null or NOT_ACTIVATED and (the
    // status is null, or the email is not verified, or the device is ineligible); and the state is
    // not PRO_ACTIVE. Example: NOT_ACTIVATED, verified and eligible gives false for the middle
    // one, while the same status with trialEligible false gives true.
    return LicenseOverview(
        lines,
        "Naujas darbas: $newJob",
        "Pradėtas darbas: $contText",
        "Archyvas: $LIC_AR_ALWAYS",
        last != null,
        (last?.state == null || last.state == LicenseState.NOT_ACTIVATED) &&
            (last == null || !last.emailVerified || last.trialEligible == false),
        last?.state != LicenseState.PRO_ACTIVE,
    )
}

/** Įspėjimo eilutės tekstas. */
fun licenseWarningText(w: LicenseWarning): String = when (w) {
    // One fixed sentence per LicenseWarning. The ENDED texts repeat WAREVINTO_LIC_TRIAL_EXPIRED
    // and WAREVINTO_LIC_PRO_EXPIRED word for word.
    LicenseWarning.TRIAL_ENDS_SOON -> "Bandomasis laikotarpis netrukus baigsis."
    LicenseWarning.TRIAL_LAST_DAY -> "Šiandien – paskutinė bandomojo laikotarpio diena."
    LicenseWarning.TRIAL_ENDED -> "Bandomasis laikotarpis baigėsi. Norėdami pradėti naują darbą, aktyvuokite PRO."
    LicenseWarning.PRO_ENDS_SOON -> "PRO licencija netrukus baigsis. Pratęskite ją, kad galėtumėte pradėti naujus darbus."
    LicenseWarning.PRO_LAST_DAY -> "Šiandien – paskutinė PRO licencijos galiojimo diena."
    LicenseWarning.PRO_ENDED -> "PRO licencijos galiojimas pasibaigė. Norėdami pradėti naują darbą, pratęskite licenciją."
}

/** Ar dėl atmetimo priežasties reikia atidaryti licencijos ekraną. */
fun licenseDenyNeedsLicenseScreen(reason: DenyReason?): Boolean =
    (reason is DenyReason.License && reason.rejection != LicenseRejection.UPGRADE_REQUIRED) ||
        (reason is DenyReason.Connection && reason.problem == ConnectionProblem.NOT_CONFIGURED)

/** Ar dėl atmetimo priežasties reikia atidaryti atnaujinimą. */
fun licenseDenyNeedsUpdate(reason: DenyReason?): Boolean =
    reason is DenyReason.License && reason.rejection == LicenseRejection.UPGRADE_REQUIRED

// ===============================  ATNAUJINIMAS  ================================

const val LIC_UPD_TITLE = "Programos atnaujinimas"
/**
 * Captions and status lines for the app update flow: check, download, verify, then install through
 * the Android installer.
 */
const val LIC_UPD_BTN_OPEN = "ATNAUJINIMAS"
const val LIC_UPD_BTN_CHECK = "TIKRINTI ATNAUJINIMĄ"
const val LIC_UPD_CHECKING = "Tikrinama..."
const val LIC_UPD_NONE = "Šiam telefonui atnaujinimų nepaskirta."
const val LIC_UPD_NOT_AVAILABLE = "Atnaujinimas nebepasiekiamas (paskyrimas atšauktas arba pakeistas)."

const val LIC_UPD_AVAILABLE = "Šiam telefonui paskirtas programos atnaujinimas."
const val LIC_UPD_MANDATORY = "Privalomas: naujo darbo pradėti negalima, kol neįdiegsite. " +
    "Pradėti darbai ir archyvas prieinami."
const val LIC_UPD_OPTIONAL = "Neprivalomas: galite atnaujinti vėliau."
const val LIC_UPD_DATA_SAFE = "Atnaujinimas neištrina darbų, archyvo ir nustatymų. " +
    "Diegimą patvirtinsite Android lange."

const val LIC_UPD_DOWNLOADING = "Atsisiunčiama..."
const val LIC_UPD_READY = "Failas patikrintas. Paspauskite DIEGTI – Android paprašys " +
    "patvirtinti diegimą."
const val LIC_UPD_PROMPTED = "Patvirtinkite diegimą Android lange."
const val LIC_UPD_PERMISSION = "Leiskite Nordlita diegti programas (Android nustatymuose), " +
    "tada grįžkite ir paspauskite DIEGTI."
const val LIC_UPD_INTERRUPTED = "Atsisiuntimas nutrūko. Bandykite dar kartą – bus tęsiama nuo " +
    "nutrūkusios vietos."
const val LIC_UPD_INSTALL_FAILED = "Diegimas nepavyko arba atšauktas. Darbo duomenys " +
    "nepaliesti."
const val LIC_UPD_VERIFY_FAILED = "Atsisiųstas failas nepraėjo patikros (kontrolinė suma, " +
    "paketas, versija arba parašas). Jis ištrintas ir nebus diegiamas."

const val LIC_UPD_BTN_DOWNLOAD = "ATSISIŲSTI"
/**
 * LIC_UPD_READY and LIC_UPD_PERMISSION name this button by its caption "DIEGTI" inside their text,
 * so renaming it means editing those strings as well.
 */
const val LIC_UPD_BTN_INSTALL = "DIEGTI"
const val LIC_UPD_BTN_CANCEL = "SUSTABDYTI"
const val LIC_UPD_BTN_LATER = "VĖLIAU"

// ---- Naujo darbo atmetimas ir pradėto darbo tęsimo draudimai ----

const val WAREVINTO_LIC_NO_NETWORK = "N\u0117ra interneto ry\u0161io. Naujam darbui pradėti " +
    "reikalingas licencijų serverio patvirtinimas. Pradėtus darbus galite tęsti."
/**
 * Texts explaining why a new job was refused, chosen by rackviaLicenseDenyText. Several are also
 * reused by licenseRejectionText and licenseConnectionText.
 */
const val WAREVINTO_LIC_SERVER_UNAVAILABLE = "Nepavyko susisiekti su licencijų serveriu. " +
    "Naujam darbui pradėti būtinas interneto ryšys. Jau pradėtą darbą galite tęsti."
const val WAREVINTO_LIC_INVALID_RESPONSE = "Licencijų serverio atsakymas netinkamas. Naujas " +
    "darbas nepradėtas."
const val WAREVINTO_LIC_NOT_CONFIGURED = "Licencijų serveris dar neprijungtas – naujo darbo " +
    "pradėti negalima. Pradėtus darbus ir archyvą galite naudoti."
const val WAREVINTO_LIC_REVOKED = "Licencija užblokuota. Naujo darbo pradėti negalima."
const val WAREVINTO_LIC_TRANSFERRED = "Licencija perkelta į kitą telefoną. Naujo darbo " +
    "pradėti negalima."
const val WAREVINTO_LIC_PENDING = "Ankstesnė importo operacija dar nesuderinta su licencijų " +
    "serveriu. Bandykite vėliau."
const val WAREVINTO_LIC_TRIAL_EXPIRED = "Bandomasis laikotarpis baigėsi. Norėdami pradėti naują " +
    "darbą, aktyvuokite PRO."
const val WAREVINTO_LIC_PRO_EXPIRED = "PRO licencijos galiojimas pasibaigė. Norėdami pradėti " +
    "naują darbą, pratęskite licenciją."
const val WAREVINTO_LIC_NOT_ELIGIBLE = "Šiam telefonui ar el. paštui bandomasis laikotarpis " +
    "nesuteikiamas. Norėdami pradėti naują darbą, aktyvuokite PRO."
const val WAREVINTO_LIC_UPGRADE = "Šiam telefonui paskirtas privalomas programos atnaujinimas. " +
    "Naujo darbo pradėti negalima, kol jis neįdiegtas. Pradėtus darbus ir archyvą galite naudoti."
const val WAREVINTO_LIC_REFUSED = "Licencijų serveris naujo darbo nepatvirtino."
const val WAREVINTO_LIC_BAD_GRANT = "Licencijų serverio leidimas netinkamas šiam darbui. Naujas " +
    "darbas nepradėtas."
const val WAREVINTO_LIC_KEY_UNAVAILABLE = "Telefono apsaugos raktas neprieinamas. Naujas darbas " +
    "nepradėtas."

/**
 * Texts explaining why a started job is locked, chosen by rackviaSessionBlockText. Each one says
 * the data is kept and the archive is still available.
 */
const val WAREVINTO_LOCK_LEGACY = "Šis darbas pradėtas iki licencijavimo. Jo duomenys išsaugoti, " +
    "bet tęsti jį galima tik patvirtinus atkūrimą per licencijų serverį. Archyvas prieinamas."
const val WAREVINTO_LOCK_NO_GRANT = "Šio darbo licencijos leidimas nerastas arba netinkamas. " +
    "Darbo duomenys išsaugoti; tęsti galima tik patvirtinus atkūrimą. Archyvas prieinamas."
const val WAREVINTO_LOCK_KEY_RECOVERY = "Šio darbo tęsti negalima: telefono apsaugos raktas " +
    "nerastas arba nesutampa. Darbo duomenys išsaugoti. Reikalingas saugus atkūrimas per " +
    "licencijų serverį. Archyvas prieinamas."

/**
 * Tekstas, kodėl naujo darbo pradėti neleista.
 */
fun rackviaLicenseDenyText(reason: DenyReason): String = when (reason) {
    is DenyReason.Connection -> when (reason.problem) {
        // For the same problem, these deny texts differ from licenseConnectionText: the NO_NETWORK
        // and NOT_CONFIGURED versions here add that started jobs can continue.
        ConnectionProblem.NO_NETWORK -> WAREVINTO_LIC_NO_NETWORK
        ConnectionProblem.SERVER_UNAVAILABLE -> WAREVINTO_LIC_SERVER_UNAVAILABLE
        ConnectionProblem.NOT_CONFIGURED -> WAREVINTO_LIC_NOT_CONFIGURED
        ConnectionProblem.INVALID_RESPONSE -> WAREVINTO_LIC_INVALID_RESPONSE
    }
    is DenyReason.License -> when (reason.rejection) {
        LicenseRejection.LICENSE_REVOKED -> WAREVINTO_LIC_REVOKED
        LicenseRejection.LICENSE_TRANSFERRED -> WAREVINTO_LIC_TRANSFERRED
        LicenseRejection.PENDING_OPERATION -> WAREVINTO_LIC_PENDING
        LicenseRejection.TRIAL_EXPIRED -> WAREVINTO_LIC_TRIAL_EXPIRED
        LicenseRejection.PRO_EXPIRED -> WAREVINTO_LIC_PRO_EXPIRED
        LicenseRejection.TRIAL_NOT_ELIGIBLE -> WAREVINTO_LIC_NOT_ELIGIBLE
        LicenseRejection.UPGRADE_REQUIRED -> WAREVINTO_LIC_UPGRADE
        // This inline text is the same as LIC_NJ_EMAIL_NEEDED. Rejections not listed in this when,
        // such as code or rate-limit errors, fall to the generic WAREVINTO_LIC_REFUSED.
        LicenseRejection.EMAIL_NOT_VERIFIED ->
            "Patvirtinkite el. paštą – tada prasidės 14 dienų nemokamas laikotarpis " +
            "(nuo sėkmingo importo)."
        else -> WAREVINTO_LIC_REFUSED
    }
    is DenyReason.InvalidGrant -> WAREVINTO_LIC_BAD_GRANT
    DenyReason.DeviceKeyUnavailable -> WAREVINTO_LIC_KEY_UNAVAILABLE
}

/**
 * Tekstas, kodėl pradėto darbo tęsti negalima. Archyvas visada lieka prieinamas.
 */
fun rackviaSessionBlockText(block: ContinueBlock): String = when (block) {
    // A job started before licensing always needs recovery approved by the server before it can
    // continue.
    ContinueBlock.LegacyUnverified -> WAREVINTO_LOCK_LEGACY
    is ContinueBlock.DeviceKeyRecoveryRequired -> WAREVINTO_LOCK_KEY_RECOVERY
    // A missing binding and an invalid grant get the same text. The GrantInvalid contents are not
    // used.
    ContinueBlock.NoLicenseBinding, is ContinueBlock.GrantInvalid -> WAREVINTO_LOCK_NO_GRANT
}

// ---- Atmetimo priežastys ----

fun licenseConnectionText(problem: ConnectionProblem): String = when (problem) {
    // Used by licenseResultText for Unreachable results. Only SERVER_UNAVAILABLE shares its text
    // with rackviaLicenseDenyText.
    ConnectionProblem.NO_NETWORK -> LIC_NO_NETWORK
    ConnectionProblem.SERVER_UNAVAILABLE -> WAREVINTO_LIC_SERVER_UNAVAILABLE
    ConnectionProblem.NOT_CONFIGURED -> LIC_NOT_CONFIGURED_SERVICE
    ConnectionProblem.INVALID_RESPONSE -> LIC_INVALID_RESPONSE
}

/**
 * Several rejections share a text. Both expiry kinds give one "no longer valid" message, and any
 * value not listed gets LIC_ERR_GENERIC through the else branch.
 */
fun licenseRejectionText(r: LicenseRejection): String = when (r) {
    LicenseRejection.TRIAL_EXPIRED,
    LicenseRejection.PRO_EXPIRED -> LIC_ERR_LICENSE_EXPIRED
    LicenseRejection.LICENSE_REVOKED -> LIC_ERR_LICENSE_REVOKED
    LicenseRejection.LICENSE_TRANSFERRED -> WAREVINTO_LIC_TRANSFERRED
    LicenseRejection.PENDING_OPERATION -> WAREVINTO_LIC_PENDING
    LicenseRejection.TRIAL_NOT_ELIGIBLE -> WAREVINTO_LIC_NOT_ELIGIBLE
    LicenseRejection.UPGRADE_REQUIRED -> WAREVINTO_LIC_UPGRADE
    LicenseRejection.EMAIL_CODE_INVALID -> LIC_ERR_CODE_INVALID_EMAIL
    LicenseRejection.EMAIL_CODE_EXPIRED -> LIC_ERR_CODE_EXPIRED
    LicenseRejection.TOO_MANY_ATTEMPTS -> LIC_ERR_TOO_MANY
    // Both RATE_LIMITED and RESEND_TOO_SOON are shown as "try resending later".
    LicenseRejection.RATE_LIMITED,
    LicenseRejection.RESEND_TOO_SOON -> LIC_ERR_RESEND_SOON
    LicenseRejection.EMAIL_NOT_SENT -> LIC_ERR_NOT_SENT
    LicenseRejection.EMAIL_TRIAL_USED -> LIC_ERR_EMAIL_TRIAL_USED
    LicenseRejection.DEVICE_TRIAL_USED -> LIC_ERR_DEVICE_TRIAL_USED
    LicenseRejection.ADMIN_REVIEW_REQUIRED -> LIC_ERR_ADMIN
    LicenseRejection.CODE_INVALID -> LIC_ERR_PRO_CODE_INVALID
    LicenseRejection.CODE_ALREADY_USED -> LIC_ERR_PRO_CODE_USED
    else -> LIC_ERR_GENERIC
}

// ---- Pagrindinio ekrano „naujas darbas / pradėtas darbas / archyvas" ----

const val LIC_AR_ALWAYS = "Visada prieinamas – ir be licencijos bei interneto"
