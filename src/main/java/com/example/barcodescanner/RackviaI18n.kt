/**
 * Rackvia UI language tables: Lithuanian source texts and their English counterparts.
 */
package com.example.barcodescanner

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Shared brand string. The English tables are keyed on whole literal texts, and texts that contain
 * the brand name carry it inside those literal keys. Changing this constant on its own therefore
 * changes no translation lookup, and no table key follows it.
 */
const val APP_BRAND_NAME = "Warevinto"
/**
 * The exact English table holds a key with the same characters, written there with Unicode
 * escapes, so translating this constant to English succeeds at the first lookup in
 * rackviaTranslateInner. If the two drift apart, the text falls through every later step. It has
 * no semicolon, line break, ": ", " · " or " → ", and no pattern matches it, so it would come back
 * in Lithuanian unchanged.
 */
const val APP_DB_OPEN_ERROR_TEXT = "Nepavyko atidaryti Warevinto duomenų bazės"

/**
 * Lithuanian is the source language, so rackviaTranslate returns any text unchanged for this code.
 * rackviaTranslateInner only works when the language equals the English code, and rackviaTranslate
 * also gates its singular pass on "en". rackviaNormalizeLanguage returns string literals equal to
 * these two constants, so comparing its result with them is consistent.
 */
const val RACKVIA_LANG_LT = "lt"
/**
 * The only language code that turns translation on. rackviaTranslate compares with the literal
 * "en", which equals this constant, so callers may pass either. The comparison is exact, so an
 * un-normalised "EN" or " en" gets no translation at all. User or stored input should pass through
 * rackviaNormalizeLanguage first, which trims, lowercases and maps anything unknown to null.
 */
const val RACKVIA_LANG_EN = "en"

/**
 * These are the same characters as a key in the exact English table, where they are escaped, so
 * the English dialog text comes from the first lookup step. The sentence has no line break, ": ",
 * " · " or " → ", so an edit on only one side would leave the whole text untranslated rather than
 * partly translated.
 */
const val RACKVIA_UNFINISHED_SESSION_TEXT = "Dabartinė sesija dar nebaigta. Kad neprarastumėte suskaičiuotų ir padėtų prekių duomenų, ją pirmiausia reikia išsaugoti ir uždaryti. Tik tada galėsite importuoti kitą failą."
/**
 * This is also a key of the exact English table. The trailing question mark is part of the key, so
 * the whole sentence must agree character for character. Leading or trailing whitespace around it
 * is tolerated, because rackviaTranslateInner makes a second lookup on the trimmed text.
 */
const val RACKVIA_REPEATED_IMPORT_TEXT = "Toks pats failo turinys šiame telefone jau buvo sėkmingai importuotas. Ar tikrai norite pradėti naują darbą su tais pačiais duomenimis?"
/**
 * Already carries both languages. It is not a key in any English table, and its spaced slash is
 * not the ": " separator the label rule looks for. No pattern matches it as a whole and it has no
 * " · " or " → ", so rackviaTranslate returns it unchanged for either language.
 */
const val RACKVIA_LANGUAGE_LABEL = "Kalba / Language"

/**
 * Singular form for each plural noun that RACKVIA_EN_ONE_PLURAL can capture. rackviaFixEnPlurals
 * reads it with getValue, which throws NoSuchElementException for a missing key. Every word added
 * to the regex alternation therefore needs an entry here too. Entries here whose word is not in
 * the alternation are simply never read.
 */
private val RACKVIA_EN_SINGULAR: Map<String, String> = mapOf(
    "rows" to "row",
    "items" to "item",
    "entries" to "entry",
    "records" to "record",
    "barcodes" to "barcode",
    "codes" to "code",
    "jobs" to "job",
    "employees" to "employee",
    "zones" to "zone",
    "files" to "file",
    "conflicts" to "conflict",
    "products" to "product",
    "days" to "day"
)

// A standalone count of 1 followed by an English plural noun.
private val RACKVIA_EN_ONE_PLURAL = Regex(
    "(?<![\\d.,])1 (rows|items|entries|records|barcodes|codes|jobs|employees|zones|files|conflicts|products|days)\\b"
)

/**
 * Ordered pairs for rackviaTranslateBarcodeMap, which runs String.replace for each pair in turn on
 * the partly translated text, replacing every occurrence. Longer phrases sit before shorter ones
 * they contain, so ". DĖMESIO: DB yra " is replaced before the bare "DĖMESIO: ". ". DĖMESIO: DB
 * yra 3 senų įrašų, prasidedančių '=' (nekeisti)" thus becomes ". WARNING: the database has 3 old
 * records starting with '=' (not changed)". Swapping those two pairs would consume "DĖMESIO: "
 * first, and the longer pair would then no longer find its text.
 */
private val RACKVIA_EN_BARCODEMAP_PHRASES: List<Pair<String, String>> = listOf(
    "naujų: " to "new: ",
    "jau buvo: " to "already existed: ",
    "atmesta sugadintų reikšmių: " to "rejected corrupted values: ",
    "konfliktų su esamais: " to "conflicts with existing: ",
    ", palikti esami (" to ", existing kept (",
    "prieštaringų barkodų faile: " to "conflicting barcodes in file: ",
    ", neimportuoti (" to ", not imported (",
    "tuščių eilučių praleista: " to "empty rows skipped: ",
    "': yra '" to "': is '",
    "', faile '" to "', in file '",
    ". DĖMESIO: DB yra " to ". WARNING: the database has ",
    " senų įrašų, prasidedančių '=' (nekeisti)" to " old records starting with '=' (not changed)",
    "praleista su TAB/eilutės simboliais: " to "skipped with TAB/line-break characters: ",
    "DĖMESIO: " to "WARNING: ",
    " įrašų prasideda '=' (seni sugadinti, importas juos atmes)" to " records start with '=' (old corrupted ones, import will reject them)",
    " eil." to " row"
)

/**
 * Used only by rackviaTranslateRowError, on the message part after "N eilutė: ". Each regex must
 * match the whole message, and the first match wins. The first three accept an upper- or
 * lower-case first letter. Captures are greedy: "barkodas '7' turi skirtingus prekės kodus: A ir B
 * ir C" gives group 2 "A ir B" and group 3 "C", splitting at the last " ir ". Quoted values and
 * column numbers are copied into the English text untranslated.
 */
private val RACKVIA_EN_ROW_ERROR_PATTERNS: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    Regex("[Gg]auta '(.*)' – turi būti >0, iki 2 skaitmenų po kablelio") to { m: MatchResult ->
        "Received '${m.groupValues[1]}' – must be >0, up to 2 decimal places"
    },
    Regex("[Ss]uskaičiuota '(.*)' – netinkamas kiekis") to { m: MatchResult ->
        "Counted '${m.groupValues[1]}' – invalid quantity"
    },
    Regex("[Pp]adėta '(.*)' – netinkamas kiekis") to { m: MatchResult ->
        "Put away '${m.groupValues[1]}' – invalid quantity"
    },
    Regex("barkodas \\((\\d+) stulpelis\\) – tuščias") to { m: MatchResult ->
        "barcode (column ${m.groupValues[1]}) – empty"
    },
    Regex("prekės Nr\\. \\((\\d+) stulpelis\\) – tuščias") to { m: MatchResult ->
        "item No. (column ${m.groupValues[1]}) – empty"
    },
    Regex("kiekis '(.*)' \\((\\d+) stulpelis\\) – turi būti >0, iki 2 skaitmenų po kablelio") to { m: MatchResult ->
        "quantity '${m.groupValues[1]}' (column ${m.groupValues[2]}) – must be >0, up to 2 decimal places"
    },
    Regex("barkodas '(.*)' turi skirtingus prekės kodus: (.*) ir (.*)") to { m: MatchResult ->
        "barcode '${m.groupValues[1]}' has different item codes: ${m.groupValues[2]} and ${m.groupValues[3]}"
    }
)

/**
 * Second lookup for the value half of a "Label: value" text, tried in rackviaTranslateValue only
 * after RACKVIA_EN misses, so words present in both are answered by RACKVIA_EN. Example:
 * "Darbuotojas: nepasirinktas" splits into the label "Darbuotojas", which the label table turns
 * into "Employee", and the value "nepasirinktas". That value is not a RACKVIA_EN key, so this
 * table gives "Employee: not selected". The "-" entry returns a lone dash at once instead of
 * sending it down the full ladder.
 */
private val RACKVIA_EN_VALUES = t(
    "nepasirinktas" to "not selected",
    "pasirinktas" to "selected",
    "mažas sąrašas" to "small list",
    "DB režimas" to "DB mode",
    "nenurodyta" to "not specified",
    "nepriskirta" to "not assigned",
    "laukia patvirtinimo" to "awaiting confirmation",
    "-" to "-"
)

/**
 * Ordered substring replacements for rackviaTranslatePhrases. Every occurrence of a key is
 * replaced, and later pairs see the output of earlier ones. " eil. · Peržiūra ir eksportas" must
 * precede " eil.", so that "120 eil. · Peržiūra ir eksportas" becomes "120 rows · Review and
 * export". In the reverse order the short pair would give "120 rows · Peržiūra ir eksportas", and
 * the long pair would then find nothing. Matching is case-sensitive, so "be vietos" leaves "Be
 * vietos" alone.
 */
private val RACKVIA_EN_PHRASES: List<Pair<String, String>> = listOf(
    " · INVENTORIZACIJA · " to " · INVENTORY · ",
    " · Rasta " to " · Found ",
    " · suskaičiuota " to " · counted ",
    " · padėta automatiškai" to " · auto put away",
    " · perteklius +" to " · excess +",
    " · liko " to " · left ",
    " stulp." to " col.",
    "– pvz. " to "– e.g. ",
    " eil. · Peržiūra ir eksportas" to " rows · Review and export",
    " eil." to " rows",
    "be vietos" to "no location",
    "darbo zonos: " to "job zones: ",
    "zona „" to "zone „",
    "SUTIKRINIMAS" to "ITEM VERIFICATION",
    "DĖLIOJIMAS" to "PUTAWAY"
)

/**
 * Labels for the "Label: value" step of rackviaTranslateInner, looked up before RACKVIA_EN. An
 * entry here overrides RACKVIA_EN only when the word stands before ": ". A text made of the word
 * alone is still answered by RACKVIA_EN's exact step. Keys are matched exactly and with case, so
 * "Prekės NR" and "Prekės Nr." each need their own entry. The map is built with t, so a repeated
 * key keeps its last value.
 */
private val RACKVIA_EN_LABELS = t(
    "PAPILDOMAI RASTA" to "EXTRA FOUND",
    "Faktinė vieta" to "Actual location",
    "Rasta" to "Found",
    "Viršijama" to "Exceeded by",
    "Naujas darbas" to "New job",
    "Pradėtas darbas" to "Started job",
    "Archyvas" to "Archive",
    "Bandymo pradžia" to "Trial started",
    "Galioja iki" to "Valid until",
    "Liko dienų" to "Days left",
    "Planas" to "Plan",
    "El. paštas" to "E-mail",
    "Paskutinė patikra serveryje" to "Last server check",
    "Telefono kodas" to "Phone code",
    "Versija" to "Version",
    "Dydis" to "Size",
    "Pakartotinai siųsti galėsite po sekundžių" to "You can resend the code in (seconds)",
    "Barkodas" to "Barcode",
    "Prekės NR" to "Item No.",
    "Prekės Nr." to "Item No.",
    "Prekės kodas" to "Item code",
    "Vieta" to "Location",
    "Gauta" to "Received",
    "Suskaičiuota" to "Counted",
    "Padėta" to "Put away",
    "Padėta dabar" to "Put away now",
    "Padėta iš viso" to "Put away total",
    "Dėti" to "To put away",
    "Dėti liko" to "Left to put away",
    "Liko padėti" to "Left to put away",
    "Liko dėti" to "Left to put away",
    "Liko" to "Left",
    "Liko paimti" to "Left to take",
    "Reikia paimti" to "To take",
    "Paimta" to "Taken",
    "Pridėta" to "Added",
    "Kiekis" to "Quantity",
    "Pavadinimas" to "Name",
    "Kaina" to "Price",
    "Likutis sandėlyje" to "Stock",
    "Perteklius" to "Excess",
    "PERTEKLIUS" to "EXCESS",
    "Būsena" to "Status",
    "Statusas" to "Status",
    "Režimas" to "Mode",
    "DB įrašų" to "DB records",
    "Atmintyje" to "In memory",
    "Laikymas" to "Storage",
    "Importavimo aplankas" to "Import folder",
    "Išsaugojimo aplankas" to "Output folder",
    "Paskutinis barkodas" to "Last barcode",
    "Aktyvi zona" to "Active zone",
    "Aktyvus darbo režimas" to "Active work mode",
    "Aktyvus režimas" to "Active mode",
    "Darbuotojas" to "Employee",
    "DARBUOTOJAS" to "EMPLOYEE",
    "Dabartinis darbuotojas" to "Current employee",
    "Pasirinktas darbuotojas" to "Selected employee",
    "Automatinis padėjimas" to "Auto putaway",
    "Būsimiems darbams" to "For future jobs",
    "CSV vieta" to "CSV location",
    "Nauja vieta" to "New location",
    "Sena vieta" to "Old location",
    "Reikia vietos" to "Required location",
    "Nuskenuota" to "Scanned",
    "Tinkamų eilučių" to "Valid rows",
    "Klaidingų eilučių" to "Invalid rows",
    "Rasta failų" to "Files found",
    "Importas" to "Import",
    "Failas" to "File",
    "Neatitikimai" to "Mismatches",
    "Visos prekių eilutės" to "All item rows",
    "Prekių sąrašas" to "Item list",
    "Per daug" to "Over",
    "Per daug padėta" to "Put away over",
    "Vyksta" to "In progress",
    "Palaukite, vyksta" to "Please wait, in progress",
    "Priežastis" to "Reason",
    "Eksporto eiga" to "Export progress",
    "Vieta priskirta" to "Location assigned",
    "Zona" to "Zone",
    "Inventorizuota" to "Inventoried",
    "TRŪKSTA" to "SHORT",
    "VIETA NEPRISKIRTA" to "NO LOCATION",
    "ZONA PAKEISTA" to "LOCATION CHANGED",
    "Pakoreguota" to "Edited",
    "Atšaukti skenavimą" to "Undo scan",
    "Atšaukti dėliojimą" to "Undo putaway",
    "Atšaukti paskirstytą skenavimą" to "Undo distributed scan",
    "Atšaukti paskirstytą dėliojimą" to "Undo distributed putaway",
    "Atšaukti automatinį padėjimą" to "Undo auto putaway",
    "Atšaukti koregavimą" to "Undo edit",
    "Atšaukti grąžinimą" to "Undo return",
    "Atšaukti inventorizaciją" to "Undo inventory",
    "Grįžti į anksčiau naudotą režimą" to "Return to previously used mode",
    "Išsaugojimas nepavyko" to "Saving failed",
    "Stulpelių pakeisti nepavyko" to "Changing columns failed",
    "Undo nepavyko" to "Undo failed",
    "Nepavyko pakeisti" to "Change failed",
    "Nepavyko išsaugoti darbuotojo nustatymų" to "Could not save employee settings",
    "Nepavyko išsaugoti BarcodeMap" to "Could not save BarcodeMap",
    "Dabartinis BarcodeMap susiejimas" to "Current BarcodeMap link",
    "Importo klaida" to "Import error",
    "Failo tikrinimo klaida" to "File check error",
    "Kiekio išsaugojimo klaida" to "Quantity save error",
    "Dėliojimo išsaugojimo klaida" to "Putaway save error",
    "Trūksta / nepaimta" to "Short / not taken",
    "Nepadyta" to "Not put away",
    "Nepadėta" to "Not put away",
    "Be vietos" to "No location",
    "Kainos klaidos" to "Price errors",
    "Dubliuotų barkodų grupės" to "Duplicate barcode groups",
    "Dubliuotų prekių kodų grupės" to "Duplicate item code groups",
    "Diagnostikos klaida" to "Diagnostics error",
    "Nepavyko perskaityti" to "Could not read",
    "Nepavyko perskaityti failų sąrašo" to "Could not read the file list",
    "Darbuotojų duomenų perkėlimas nepavyko" to "Employee data migration failed",
    "Aktyvaus darbo darbuotojo įrašas atkurtas" to "Active job employee record restored",
    "Aktyvaus darbo darbuotojo įrašas nerastas" to "Active job employee record not found",
    "Nepavyko išsaugoti darbuotojo" to "Could not save the employee",
    "Nepavyko įrašyti darbuotojo į sesiją" to "Could not save the employee to the session",
    "Automatinis padėjimas nepavyko, kiekiai nepakeisti" to "Auto putaway failed, quantities unchanged",
    "Zona dabartiniam darbui neišsaugota" to "Zone not saved for the current job",
    "Zona nepritaikyta, kiekiai nepakeisti" to "Zone not applied, quantities unchanged",
    "Zona pritaikyta dabartiniam darbui, bet neišsaugota būsimiems" to "Zone applied to the current job but not saved for future jobs",
    "Zona neišsaugota" to "Zone not saved",
    "Zona nepašalinta" to "Zone not removed",
    "Zona nepašalinta iš būsimų darbų" to "Zone not removed from future jobs",
    "Automatinis padėjimas neįjungtas, kiekiai nepakeisti" to "Auto putaway not enabled, quantities unchanged",
    "Automatinis padėjimas būsimiems darbams" to "Auto putaway for future jobs",
    "Išsaugota ir patikrinta" to "Saved and verified",
    "TSV išsaugojimo klaida" to "TSV save error",
    "KLAIDA" to "ERROR",
    "KLAIDA prieš eksportą" to "ERROR before export",
    "Archyvavimas arba sesijos uždarymas nepavyko" to "Archiving or closing the session failed",
    "Pakartotinis eksportas nepavyko" to "Re-export failed",
    "Nepalaikomas ankstesnio darbo režimas" to "Unsupported mode of the earlier job",
    "Trūksta archyvo eilučių nuo" to "Archive rows missing from",
    "Blogas archyvo kiekis" to "Invalid archive quantity",
    "Seno archyvo kiekis negali būti parodytas 0,01 tikslumu" to "An old archive quantity cannot be shown with 0.01 precision",
    "Archyvo eilučių skaičius nesutampa" to "Archive row count does not match",
    "TSV eilučių skaičius neatitinka duomenų bazės" to "TSV row count does not match the database",
    "BarcodeMap eksporto klaida" to "BarcodeMap export error",
    "Nepavyko atidaryti prekių sąrašo" to "Could not open the item list",
    "Galima įvesti daugiausia" to "Maximum allowed",
    "Vieta sąraše" to "Location in list",
    "Liko suskaičiuoti" to "Left to count",
    "Įvesta" to "Entered",
    "Dabar BarcodeMap" to "Current BarcodeMap",
    "Pasirinkta prekė" to "Selected item",
    "Prekės vieta" to "Item location",
    "Nepaimta" to "Not taken",
    "Neatitinkančios eilutės (be dublių)" to "Mismatched rows (without duplicates)",
    "Nepavyko išsaugoti patvirtinimo" to "Could not save the confirmation",
    "Aktyvi sesija nerasta" to "Active session not found"
)

// English pattern table: each Lithuanian message regex is paired with a function that builds
// the English text from the match. Order matters; the first matching entry wins.
private val RACKVIA_EN_PATTERNS: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    // --- Seka ---
    Regex("""PERSKAIČIUOTA: (.+) – (.+) (\S+), (.+) (\S+)""") to
        ::patternRecounted,
    Regex("""Tarpinis TSV išsaugotas ir patikrintas: (.+) \((\d+) eil\.\)""") to
        ::patternInterimTsvSaved,
    Regex("""TSV išsaugotas ir patikrintas: (.+) \((\d+) eil\.\)""") to
        ::patternTsvSaved,
    Regex("""Užbaigti nepavyko: (.+)""") to
        ::patternFinishingFailed,
    Regex("""CSV kiekis: (\S+) · Faktinis: (\S+)""") to
        ::patternCsvQuantity,
    Regex("""Rasta: (\S+) · Perkelta: (\S+) · Laukia: (\S+)""") to
        ::patternFoundMovedAwaiting,
    Regex("""UŽBAIGTA \(archyvas\) · (.*)""") to
        ::patternFinishedArchive,
    Regex("""Vietos: užbaigta (\d+) / (\d+); skaičiuojama (\d+); nepatikrinta (\d+)""") to
        ::patternLocationsFinished,
    Regex("""Pozicijos: (\d+) · OK (\d+) · TRŪKSTA (\d+) · PERTEKLIUS (\d+) · NEPATIKRINTA (\d+) · NEBAIGTA (\d+)""") to
        ::patternPositions,
    Regex("""Papildomai rasta: (\d+) · Rasta kitoje vietoje: (\d+)""") to
        ::patternExtraFound,
    Regex("""Perkėlimai: laukia (\d+), patvirtinta (\d+) · Nepaskirstyta: (\S+)""") to
        ::patternMoves,
    Regex("""CSV vieta nenurodyta: (\d+) · CSV kiekis nežinomas: (\d+)""") to
        ::patternCsvLocationNotSpecified,
    Regex("""Niekada nepatikrintos vietos: (\d+) \((.*)\)""") to
        ::patternLocationsNeverChecked,
    Regex("""Laukiantys perkėlimai: (\d+) \((\S+)\)""") to
        ::patternPendingMoves,
    Regex("""Neišspręstos korekcijos: (\d+) \((\S+)\)""") to
        ::patternUnresolvedCorrections,
    Regex("""Prekės be CSV vietos nepatikrintos: (\d+) \(BAIGTI SKAIČIAVIMĄ neatliktas\)""") to
        ::patternItemsWithoutCsvLocation,
    Regex("""• (.+)""") to
        ::patternBullet,
    Regex("""Aktyvi vieta (.+) dar neužbaigta\.""") to
        ::patternActiveLocation,
    Regex("""Užbaigti vietą (.+) \(nenuskenuotoms jos CSV prekėms bus 0\)""") to
        ::patternFinishLocation,
    Regex("""Eilučių: (\d+) · Tinkamų: (\d+) · Klaidingų: (\d+)""") to
        ::patternRows,
    Regex("""Barkodas kelioms prekėms: (\d+) \(bus renkama skenuojant\)""") to
        ::patternBarcodeSeveralItems,
    Regex("""CSV ir BarcodeMap konfliktai: (\d+) \(bus sprendžiama skenuojant\)""") to
        ::patternCsvBarcodeMapConflicts,
    Regex("""Klaidingų eilučių: (\d+)\. Importuoti tik (\d+) tinkamas eilutes\? Klaidingos bus išsaugotos ataskaitai su priežastimis\.""") to
        ::patternInvalidRowsImport,
    Regex("""Stulpelis (\d+): (.*)""") to
        ::patternColumnValue,
    Regex("""Stulpelis (\d+)""") to ::patternColumn,
    Regex("""Prekė (\S+) · vieta (.+)""") to
        ::patternItemAtLocation,
    Regex("""(.+) · vieta (.+)""") to ::patternLocationSuffix,
    Regex("""(\d+) KB · (.+)""") to ::patternKbSize,
    Regex("""Ankstesnis BarcodeMap susiejimas: nėra""") to ::patternPreviousMappingNone,
    Regex("""Ankstesnis BarcodeMap susiejimas: (.+)""") to
        ::patternPreviousMapping,
    Regex("""Naujas BarcodeMap susiejimas: (.+)""") to
        ::patternNewMapping,
    Regex("""BarcodeMap nekeičiamas: (.+)""") to
        ::patternBarcodeMapUnchanged,
    Regex("""(.+) – šio darbo sprendimas""") to
        ::patternDecisionInThisJob,
    Regex("""(.+) – PAPILDOMAI RASTA""") to
        ::patternExtraFoundSuffix,
    Regex("""(.+) – be vietos: (\S+)""") to
        ::patternItemNoLocation,
    Regex("""(.+) → (.+), (.+): (\S+) \(barkodas (.+)\)""") to
        ::patternItemCorrection,
    Regex("""Susieta: (.+) → (.+)""") to
        ::patternMapped,
    Regex("""Išsaugota: barkodas (.+) – prekė pasirenkama kiekvieną kartą""") to
        ::patternBarcodeSavedItemChosenEachScan,
    Regex("""PAPILDOMAI RASTA: (.+) \+(\S+) \(iš viso (\S+)\) – (.+)""") to
        ::patternExtraFoundAdded,
    Regex("""Prekė (.+) yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA""") to
        ::patternItemInCsvList,
    Regex("""Barkodas (.+) jau susietas su preke (.+) – keisti nėra ko""") to
        ::patternBarcodeAlreadyMapped,
    Regex("""Šio kiekio dalis \((\S+)\) laukia korekcijos – pirmiausia ją išspręskite""") to
        ::patternQuantityAwaitingCorrection,
    Regex("""BARKODO SUSIEJIMO KONFLIKTAS: barkodas (.+) \((CSV|BarcodeMap|Sprendimas)\) priklauso prekei (.+)\. Išsaugokite be barkodo arba sutvarkykite susiejimą\.""") to
        ::patternBarcodeMappingConflict,
    Regex("""RASTA KITOJE VIETOJE – (.+)""") to
        ::patternFoundAtAnotherLocation,
    Regex("""PAPILDOMAI RASTA – (.+)""") to
        ::patternExtraFoundPrefix,
    Regex("""CSV vieta ([^:,]+)""") to
        ::patternCsvLocation,
    Regex("""(.+?) – (CSV vieta nenurodyta|CSV vieta [^:,]+|RASTA KITOJE VIETOJE – .+|PAPILDOMAI RASTA – .+)""") to
        ::patternLocationStatusSuffix,
    Regex("""SUDERINIMAS NEGALIMAS: bendras kiekis \((\S+)\) mažesnis už patvirtintus perkėlimus po suderinimo \((\S+)\)\. Niekas nepakeista\.""") to
        ::patternReconciliationNotPossible,
    Regex("""SUDERINTA: (.+) – (.+): vietoje (\S+) \+ perkelta (\S+) = (\S+)""") to
        ::patternReconciled,
    Regex("""DVIPRASMIŠKAS PERKĖLIMAS: vietoje (.+) prekė suskaičiuota po to, kai buvo rasta (.+) – perkeliami vienetai jau gali būti įskaičiuoti\. Reikalingas rankinis patikrinimas; niekas nepakeista\.""") to
        ::patternAmbiguousMove,
    Regex("""PREKĖ (.+) – (.+)""") to
        ::patternItemTitle,
    Regex("""Įvestas bendras kiekis \((\S+)\) mažesnis už jau patvirtintus perkėlimus į šią vietą \((\S+)\)\. Kiekiai nepakeisti\.""") to
        ::patternTotalBelowConfirmedMoves,
    Regex("""Perskaičiuota: (.+) – bendras kiekis (\S+)""") to
        ::patternRecountedTotal,
    Regex("""Rasta kitoje vietoje: (.+) \+(\S+) \(iš viso (\S+)\)""") to
        ::patternFoundAtAnotherLocationAdded,
    Regex("""Laukia perkėlimo į (.+)""") to
        ::patternAwaitingMoveTo,
    Regex("""Iš jų: vietoje (\S+), anksčiau priskirta (\S+), dabar (\S+)""") to
        ::patternOfWhichAtLocation,
    Regex("""PERKELTA: (.+) → (.+) \((\S+)\)\. Vietos kiekis: (\S+) → (\S+)""") to
        ::patternMoved,
    Regex("""NETEISINGA PASKIRTIES VIETA: nuskenuota (.*), reikia (.+)\. Perkėlimas nepatvirtintas\.""") to
        ::patternWrongDestination,
    Regex("""Vieta (.+) dar skaičiuojama\. Pirmiausia ją užbaikite, tada patvirtinkite perkėlimą\.""") to
        ::patternLocationStillBeingCounted,
    Regex("""Vieta (.+) dar neinventorizuota\. Pirmiausia ją suskaičiuokite ir užbaikite, tada patvirtinkite perkėlimą\.""") to
        ::patternLocationNotCountedYet,
    Regex("""Vieta jau inventorizuota\. Patvirtinus jos kiekis: (\S+) → (\S+)\. Ankstesni kiekiai išsaugomi\.""") to
        ::patternLocationAlreadyCounted,
    Regex("""Paskirstoma daugiau \((\S+)\) nei galima \((\S+)\)""") to
        ::patternAllocatingMoreThanAvailable,
    Regex("""Šio kiekio dalis jau paskirta perkėlimui \((\S+)\)\. Pirmiausia atšaukite paskyrimą; patvirtinto perkėlimo atšaukti negalima\.""") to
        ::patternQuantityAllocatedToMoves,
    Regex("""Rasta prekė (.+)\. CSV sąraše yra kelios galimos pozicijos\. Pasirinkite, kurią skaičiuojate\.""") to
        ::patternItemFoundSeveralPositions,
    Regex("""(.+) – CSV vieta nenurodyta, kiekis (.+)""") to
        ::patternItemCsvLocationNotSpecified,
    Regex("""(.+) – CSV vieta (.+), kiekis (.+)""") to
        ::patternItemCsvLocationQuantity,
    Regex("""Suskaičiuota: (.+) \+(\S+) \(iš viso (\S+)\)""") to
        ::patternCountedAdded,
    Regex("""Vieta (.+) atidaryta koregavimui""") to
        ::patternLocationReopened,
    Regex("""Vieta (.+) užbaigta""") to
        ::patternLocationFinishedNotice,
    Regex("""Vietoje (.+) liko nenuskenuotų CSV prekių: (\d+)\. Perėjus vieta bus užbaigta, o jų kiekis bus 0\.""") to
        ::patternCsvItemsAtLocationNotScanned,
    Regex("""Nenuskenuotų CSV prekių: (\d+)\. Užbaigus joms bus užfiksuotas 0\.""") to
        ::patternCsvItemsNotScanned,
    Regex("""Prekių be CSV vietos nenuskenuota: (\d+)\. Patvirtinus joms bus užfiksuotas 0\. Vietų turinčios prekės nekeičiamos\.""") to
        ::patternItemsWithoutCsvLocationNotScanned,
    Regex("""Zona (\S+)""") to ::patternZone,
    Regex("""(\d+) eil\S+""") to ::patternRowCount,
    Regex("""(.+) · darbo pasirinkimas""") to ::patternJobSelectionSuffix,
    Regex("""(.+) · Nustatymai""") to ::patternSettingsSuffix,
    Regex("""Neišsiųsta įrašų: (\d+) \(bus išsiųsta atsiradus ryšiui\)""") to
        ::patternNotSent,
    Regex("""Dabartinis darbas: (.*) \(užfiksuota darbo pradžioje\)""") to
        ::patternCurrentJobFixed,
    Regex("""Zonos iš šiame telefone importuotų CSV \((\d+)\):""") to
        ::patternZonesFromCsvFiles,
    Regex("""DĖMESIO: vieta neatitinka maršruto modelio \(eilučių: (\d+)\)\. Šios prekės neprarandamos – jos bus siūlomos maršruto gale: (.*)""") to
        ::patternLocationNotInRouteModel,
    Regex("""Padėjimo būdas: mišrus \(automatiškai (.+), skenuojant (.+)\)""") to
        ::patternPutAwayMethodMixed,
    Regex("""Gautas modelis netinkamas, neaktyvuotas \(lieka ankstesnis\): (.*)""") to
        ::patternReceivedModelInvalid,
    Regex("""Rasta ([0-9][0-9.,]*)""") to ::patternFoundQuantity,
    Regex("""TRIAL – liko (\d+) dien\S*""") to ::patternTrialDaysLeft,
    Regex("""PRO – galioja iki (.+)""") to ::patternProValidUntil,
    Regex("""Jūsų nemokama „Warevinto“ versija galios dar (\d+) dien\S*\. Norėdami toliau pradėti naujus darbus, pasirūpinkite PRO licencija\.""") to
        ::patternFreeTrialEnds,
    Regex("""iki (\d{4}-\d{2}-\d{2}) · liko (\d+) d\.""") to
        ::patternUntilDaysLeft,
    Regex("""iki (\d{4}-\d{2}-\d{2})""") to ::patternUntilDate,
    Regex("""PAPILDOMAI RASTA \((\d+)\)""") to ::patternExtraFoundCount,
    Regex("""PAPILDOMAI RASTA pataisyta ir sujungta: (.+) – (.+)""") to
        ::patternExtraFoundCorrectedMerged,
    Regex("""PAPILDOMAI RASTA pataisyta: (.+)""") to
        ::patternExtraFoundCorrected,
    Regex("""PAPILDOMAI RASTA užregistruota: (.+)""") to
        ::patternExtraFoundRegistered,
    Regex("""PAPILDOMAI RASTA ištrinta: (.*)""") to
        ::patternExtraFoundDeleted,
    Regex("""PAPILDOMAI RASTA: (.+) – iš viso (.+)""") to
        ::patternExtraFoundTotal,
    Regex("""Atšaukti papildomą radinį: (.*)""") to
        ::patternUndoExtraFound,
    Regex("""Atšaukti papildomo radinio taisymą: (.*)""") to
        ::patternUndoExtraCorrection,
    Regex("""Atšaukti papildomo radinio ištrynimą: (.*)""") to
        ::patternUndoExtraDeletion,
    Regex("""Patvirtinus susiejimas bus pakeistas į: (.*)""") to
        ::patternLinkWillChangeTo,
    Regex("""Iš jų papildomai rasta: (\d+)""") to
        ::patternOfWhichExtraFound,
    Regex("""Praleista PAPILDOMAI RASTA eilučių: (\d+) \(jų nėra prekių sąraše, į naują darbą jos neįtraukiamos\)""") to
        ::patternSkippedExtraFoundRows,
    Regex("""Galinė kamera nerasta arba nepasiekiama \((.+)\)""") to
        ::patternRearCameraNotFound,
    Regex("""Kameros nepavyko paleisti \((.+)\)""") to
        ::patternCameraStartFailed,
    Regex("""Kameros klaida \(kodas (-?\d+)\)""") to
        ::patternCameraError,
    Regex("""Suskaičiuota padidinta: (.+) → (.+)""") to
        ::patternCountedIncreased,
    Regex("""Nepavyko ištrinti: (.+)""") to
        ::patternCouldNotDelete,
    Regex("""Nepavyko išsaugoti: (.+)""") to
        ::patternCouldNotSave,
    Regex("""/ (\d+) eilučių""") to ::patternOutOfRows,
    Regex("""Padėta (\S+) per (\d+) eilutę \(-es\)""") to
        ::patternPutAwayAcrossRows,
    Regex("""Paskirstyta (\S+) per (\d+) eilutę \(-es\)""") to
        ::patternDistributedAcrossRows,
    Regex("""Stulpeliai pakeisti: (\d+) eilučių\. Kiekiai išliko \((\d+) eil\.\)\.""") to
        ::patternColumnsChanged,
    Regex("""Importuoti (\d+) eil\S+ ir įvesti darbuotojo vardą""") to
        ::patternImportRowsEnterEmployee,
    Regex("""Failas importuotas \((\d+) prek\S+\)\. Įveskite darbuotojo vardą\.""") to
        ::patternFileImportedEnterEmployee,
    Regex("""Failas importuotas \((\d+) prek\S+\)\.""") to
        ::patternFileImported,
    Regex("""Toliau: (.+) → priskirti vietą""") to
        ::patternNextAssignLocation,
    Regex("""Toliau: (.+) → (.+) \(zona (.+)\)""") to
        ::patternNextWithZone,
    Regex("""Toliau: (.+) → (.+)""") to
        ::patternNext,
    Regex("""Rasta: (\d+) \(rodomos pirmos 200\)\.""") to
        ::patternFoundFirstShown,
    Regex("""Rasta: (\d+)\.""") to ::patternFoundCount,
    Regex("""Vieta: (.+) → (.+)""") to
        ::patternLocationFromTo,
    Regex("""ZONA PAKEISTA: (.+) → (.+)""") to
        ::patternLocationChanged,
    Regex("""Zonų: (\d+) · eilučių: (\d+)( · be zonos: (\d+))?( \(slinkite žemyn\))?""") to
        ::patternZonesRows,
    Regex("""Importuota (.+): (\d+)\. Praleista eilučių: (\d+)""") to
        ::patternImportedRowsSkipped,
    Regex("""Suskaičiuotų, bet dar nepadėtų eilučių: (\d+)\. Perjungus į SUTIKRINIMĄ jos liks laukti DĖLIOJIME\.""") to
        ::patternRowsCountedNotPutAway,
    Regex("""… ir dar (\d+)""") to ::patternAndMore,
    Regex("""DĖTI Į (.+)""") to ::patternPutAwayTo,
    Regex("""Nuskenuota (.+), reikia (.+)""") to
        ::patternScannedRequired,
    Regex("""Nuskenuota (.+) – nuskenuokite lentynos \(vietos\) barkodą""") to
        ::patternScannedScanShelf,
    Regex("""(.+) · liko (.+)""") to
        ::patternLeftSuffix,
    Regex("""/ (\d+) suskaičiuotų padėta""") to
        ::patternOutOfCountedRowsPutAway,
    Regex("""/ (\d+) eilučių suskaičiuota""") to
        ::patternOutOfRowsCounted,
    Regex("""Viršyta \+(.+)""") to
        ::patternOver,
    Regex("""Trūksta (\S+)""") to
        ::patternShort,
    Regex("""Darbuotojas „(.+)“ pašalintas""") to
        ::patternEmployeeRemoved,
    Regex("""Darbo failas „(.+)“ nerastas importavimo aplanke – stulpelių keisti negalima""") to
        ::patternJobFileNotFound,
    Regex("""Nepavyko perskaityti darbo failo „(.+)“""") to
        ::patternCouldNotReadJobFile,
    Regex("""Darbo failas nesutampa su importuotu darbu \((\d+) prekės eilutė\) – stulpelių keisti negalima, nes kiekiai galėtų atitekti kitoms prekėms\.""") to
        ::patternJobFileMismatch,
    Regex("""Rodomos pirmos (\d+) kiekvienos grupės eilutės pagal maršrutą\.""") to
        ::patternFirstRowsOfEachGroup,
    Regex("""Kiekio stulpelio pavyzdys „(.*)“ – ne kiekis\. Patikrinkite\.""") to
        ::patternQuantitySampleNotQuantity,
    Regex("""(\d+)\. (.+)  \(pvz\. (.+)\)""") to
        ::patternColumnWithExample,
    Regex("""(\d+)\. stulpelis""") to
        ::patternOrdinalColumn,
    Regex("""pvz\. (.+)""") to
        ::patternExample,
    Regex("""Stulpelis (\d+)""") to
        ::patternColumnNumber,
    Regex("""Pasirinkite: (.+)""") to
        ::patternChoose,
    Regex("""Žingsnis (\d+) iš (\d+)""") to
        ::patternStep,
    Regex("""Kuriame stulpelyje (.+)\?""") to
        ::patternWhichColumn,
    Regex("""jau: (.+)""") to
        ::patternAlready,
    Regex("""užpildyta (\d+) iš (\d+)( ✓)?""") to
        ::patternFilled,
    Regex("""užpildyta (\d+) iš (\d+) · tuščių: (\d+)""") to
        ::patternFilledEmpty,
    Regex("""kiekis tinka (\d+) iš (\d+)( ✓)?""") to
        ::patternValidQuantity,
    Regex("""⚠ kiekis tinka (\d+) iš (\d+)""") to
        ::patternValidQuantityWarning,
    Regex("""⚠ ne kiekiai – tinka 0 iš (\d+)""") to
        ::patternNotQuantities,
    Regex("""Rasta ir pridėta \+1""") to
        ::patternFoundAndAdded,
    Regex("""RODYTI DAUGIAU \((\d+)\)""") to
        ::patternShowMore,
    Regex("""Darbe jau yra (\d+) eilučių su kiekiais\. Jie išliks savo failo eilutėse; ATŠAUKTI istorija bus išvalyta\.""") to
        ::patternJobHasRowsWithQuantities,
    Regex("""Bus pažymėta padėta: (\d+) eil\. \((.+)\)\.""") to
        ::patternWillBeMarkedPutAway,
    Regex("""DĖLIOJIMAS\. Automatinės zonos: padėta automatiškai \((\d+)\)""") to ::patternPutawayAutoZones,
    Regex("""Automatinis padėjimas: ON \(padėta (\d+)\)""") to ::patternAutoPutawayOnPutAway,
    Regex("""Automatinis padėjimas: ON \(zonų: (\d+)\)""") to ::patternAutoPutawayOnZones,
    Regex("""Zona „(.+)“ išsaugota būsimiems darbams""") to
        ::patternZoneSavedForFutureJobs,
    Regex("""Darbuotojo keisti negalima, kol darbas neužbaigtas\. Darbas priskirtas: (.+)""") to
        ::patternEmployeeLockedJobAssigned,
    Regex("""Su šiais stulpeliais (\d+) eilučių netinkamos\. (.*)""") to
        ::patternRowsInvalidWithColumns,
    Regex("""Failo eilučių \((\d+)\) ir darbo eilučių \((\d+)\) skaičius nesutampa – failas pasikeitė\.""") to
        ::patternFileJobRowsMismatch,
    Regex("""Rasta (\d+) klaiding\S+ eil\S+\. Importas negalimas\.""") to
        ::patternFoundInvalidRowsNoImport,
    Regex("""Viso: (\d+)\. Rodoma (.+)\.""") to
        ::patternTotalShowing,
    Regex("""(\d+) eilutė: (.+)""") to
        ::patternRowError,
    Regex("""Rasta (\d+) neteisingų eilučių \(Gauta turi būti >0; kiekiai turi atitikti pasirinktą režimą\)\. Importas atšauktas\.""") to
        ::patternFoundInvalidRowsCancelled,
    Regex("""Importuojama CSV\.\.\. (\d+) eilučių""") to
        ::patternImportingCsv,
    Regex("""Eksportuojama TSV\.\.\. (\d+) eilučių""") to
        ::patternExportingTsv,
    Regex("""Faile yra (\d+) neatpažint\S+ eil\S+\. Importas atšauktas, ankstesni duomenys išsaugoti\.""") to
        ::rackviaEnUnrecognizedRows,
    Regex("""TSV turinio patikra nepavyko \((\d+) eilučių, tikėtasi (\d+)\)""") to
        ::rackviaEnTsvCheckFailed,
    Regex("""Darbuotojo keisti negalima, kol darbas neužbaigtas\. Dabartinis: (.+)""") to
        ::rackviaEnEmployeeLocked,
    Regex("""Zona „(.+)“ pritaikyta: padėta automatiškai \((\d+)\)""") to
        ::rackviaEnZoneAutoPutaway,
    Regex("""Zona „(.+)“ pritaikyta dabartiniam darbui \(atitinkančių nepadėtų prekių nėra\)""") to
        ::rackviaEnZoneAppliedCurrent,
    Regex("""Zona „(.+)“ bus pritaikyta pereinant į DĖLIOJIMĄ""") to
        ::rackviaEnZoneOnPutaway,
    Regex("""Zona „(.+)“ jau yra sąraše""") to
        ::rackviaEnZoneAlreadyListed,
    Regex("""Zona „(.+)“ pašalinta būsimiems darbams; dabartiniame darbe lieka iki jo pabaigos""") to
        ::rackviaEnZoneRemovedFuture,
    Regex("""Zona „(.+)“ pašalinta""") to
        ::rackviaEnZoneRemoved,
    Regex("""BarcodeMap importo klaida: (.+)\. Esami susiejimai nepakeisti\.""") to
        ::rackviaEnBarcodeMapImportError,
    Regex("""BarcodeMap neimportuotas: nėra tinkamų eilučių\. (.*)""") to
        ::rackviaEnBarcodeMapNoValidRows,
    Regex("""BarcodeMap importas – (.+)""") to
        ::rackviaEnBarcodeMapImported,
    Regex("""BarcodeMap eksportuotas: (.+)""") to
        ::rackviaEnBarcodeMapExported,
    Regex("""Suskirstyta į (\d+) eilutę \(-es\)""") to
        ::rackviaEnSplitAcrossRows,
    Regex("""Barkodas (.+): pasirinkite teisingą prekę ir vietą\.""") to
        ::rackviaEnBarcodeChoose,
    Regex("""Režimas: (.+) · Prekių eilutės: (\d+)""") to
        ::rackviaEnModeItemRows,
    Regex("""Nepadėta: (.+) · Per daug padėta: (.+)""") to
        ::rackviaEnNotPutAwayOver,
    Regex("""(.*) · Gauta (.+) · Suskaičiuota (.+) · Padėta (.+)""") to
        ::rackviaEnReceivedCountedPutAway,
    Regex("""Atitinkančių nepadėtų prekių šiame darbe nėra \((.+)\)\.""") to
        ::rackviaEnNoMatchingItems,
    Regex("""Darbuotojas „(.+)“ bus pašalintas iš sąrašo kartu su jo nustatymais ir zonomis\. Užbaigti darbai archyve lieka nepakeisti\.""") to
        ::rackviaEnEmployeeRemoved,
    Regex("""Šis neužbaigtas darbas pradėtas ankstesne versija, kurioje buvo įjungtos iš anksto nustatytos automatinės zonos: (.+)\.""") to
        ::rackviaEnPresetAutoZones,
    Regex("""Dabartiniam darbui \((\d+)\):""") to
        ::rackviaEnCurrentJobZones,
    Regex("""Būsimiems darbams \((\d+)\):""") to
        ::rackviaEnFutureJobZones,
    Regex("""Zonos naujiems darbams \((\d+)\):""") to
        ::rackviaEnNewJobZones,
    Regex("""„(.+)“  \(tik šiam darbui\)""") to
        ::rackviaEnZoneThisJobOnly,
    Regex("""„(.+)“  \(tik būsimiems\)""") to
        ::rackviaEnZoneFutureOnly,
    Regex("""DĖMESIO: (\d+) eilučių turi barkodą, priskirtą keliems prekės kodams\. Visos eilutės bus importuotos; skenuojant reikės pasirinkti prekę\.""") to
        ::rackviaEnBarcodeMultipleItems,
    Regex("""(.*)   \|   Gauta: (.*)   \|   (.*)""") to
        ::rackviaEnItemReceivedThree,
    Regex("""(.*)   \|   Gauta: (.*)   \|""") to
        ::rackviaEnItemReceivedTwo,
    Regex("""Jau importuotas · (.+) · (.+)""") to
        ::rackviaEnAlreadyImported,
    Regex("""Neimportuotas · (.+) · (.+)""") to
        ::rackviaEnNotImported,
    Regex("""Atšaukti automatinį padėjimą \((\d+) eil\.\)""") to
        ::rackviaEnUndoAutoPutaway,
    Regex("""Prekė (\S+) pasikeitė padėjimo metu – pakeitimai atšaukti""") to
        ::rackviaEnItemChangedDuringPutaway,
    Regex("""Trūksta archyvo eilučių nuo (.+)""") to
        ::rackviaEnArchiveRowsMissing,
    Regex("""Importe rasta neleistinų kiekių: (.+)""") to
        ::rackviaEnInvalidQuantities,
    Regex("""DB (.+) yra senų kiekių su 3 skaitmenimis po kablelio\. Migracija sustabdyta, kad nebūtų apvalinimo\.""") to
        ::rackviaEnOldDecimalQuantities,
    Regex("""Prekė (\S+)""") to ::rackviaEnItemLabel,
)

// English translations of the app's Lithuanian interface texts, keyed by the Lithuanian text.
private val RACKVIA_EN: Map<String, String> = t(
    "Licencija" to "Licence",
    "LICENCIJA" to "LICENCE",
    "TIKRINTI B\u016aSEN\u0104 SERVERYJE" to "CHECK STATUS ON SERVER",
    "14 DIEN\u0172 BANDYMAS" to "14-DAY TRIAL",
    "AKTYVUOTI PRO" to "ACTIVATE PRO",
    "SAUGUS ATK\u016aRIMAS" to "SECURE RECOVERY",
    "ATIDARYTI LICENCIJ\u0104" to "OPEN LICENCE",
    "Tikrinama licencij\u0173 serveryje..." to "Checking with the licence server...",
    "B\u016bsena atnaujinta pagal licencij\u0173 server\u012f." to "Status updated from the licence server.",
    "Ne\u017einoma \u2013 serverio patvirtinimo dar n\u0117ra" to "Unknown \u2013 no server confirmation yet",
    "Neaktyvuota" to "Not activated",
    "El. pa\u0161tas patvirtintas, bandymas dar neprasid\u0117jo" to "E-mail verified, trial not started yet",
    "Bandomoji versija" to "Trial version",
    "Bandomasis laikotarpis baig\u0117si" to "Trial period has ended",
    "PRO licencijos galiojimas pasibaig\u0117" to "PRO licence has expired",
    "Licencija u\u017eblokuota" to "Licence blocked",
    "Licencija perkelta \u012f kit\u0105 telefon\u0105" to "Licence moved to another phone",
    "M\u0117nesinis" to "Monthly",
    "Metinis" to "Yearly",
    "Galima \u2013 kiekvien\u0105 kart\u0105 patvirtina licencij\u0173 serveris (reikalingas internetas)" to "Allowed \u2013 approved by the licence server each time (internet required)",
    "Galima prad\u0117ti: 14 dien\u0173 nemokamas laikotarpis prasid\u0117s po pirmo s\u0117kmingo importo (reik\u0117s patvirtinti el. pa\u0161t\u0105)" to "You can start: the 14-day free trial begins after the first successful import (e-mail confirmation needed)",
    "Reikalinga PRO licencija" to "PRO licence required",
    "Patvirtinkite el. pa\u0161t\u0105 \u2013 importas t\u0119sis automati\u0161kai. 14 dien\u0173 nemokamas laikotarpis prasid\u0117s tik s\u0117kmingai importavus." to "Confirm your e-mail \u2013 the import will continue automatically. The 14-day free trial starts only after a successful import.",
    "Galima \u2013 pirmasis s\u0117kmingas importas prad\u0117s 14 dien\u0173 bandym\u0105" to "Allowed \u2013 the first successful import will start the 14-day trial",
    "Negalima \u2013 licencija nebegalioja" to "Not allowed \u2013 the licence is no longer valid",
    "Negalima \u2013 licencija u\u017eblokuota arba perkelta" to "Not allowed \u2013 the licence is blocked or moved",
    "Negalima be ry\u0161io su licencij\u0173 serveriu" to "Not allowed without a connection to the licence server",
    "Negalima \u2013 licencij\u0173 serveris dar neprijungtas" to "Not allowed \u2013 the licence server is not connected yet",
    "Paai\u0161k\u0117s prisijungus prie licencij\u0173 serverio" to "Will be known after connecting to the licence server",
    "Aktyvaus darbo n\u0117ra" to "No active job",
    "Galima \u2013 ir be interneto" to "Allowed \u2013 also without internet",
    "Negalima \u2013 reikalingas saugus atk\u016brimas (duomenys i\u0161saugoti)" to "Not allowed \u2013 secure recovery required (data is saved)",
    "Visada prieinamas \u2013 ir be licencijos bei interneto" to "Always available \u2013 also without a licence or internet",
    "Rodoma paskutin\u0117 serverio prane\u0161ta b\u016bsena \u2013 ji gali b\u016bti pasenusi. Naujam darbui vis tiek reikia tiesioginio serverio patvirtinimo." to "Showing the last status reported by the server \u2013 it may be out of date. A new job still requires direct approval from the server.",
    "Licencij\u0173 paslauga dar nesukonfig\u016bruota. Registracija, kodai ir aktyvavimas \u0161ioje versijoje dar neveikia." to "The licence service is not configured yet. Registration, codes and activation do not work in this version yet.",
    "N\u0117ra interneto ry\u0161io. Patikrinkite ry\u0161\u012f ir bandykite dar kart\u0105." to "No internet connection. Check the connection and try again.",
    "Licencij\u0173 serverio atsakymas netinkamas arba nepatikimas. Licencija nepakeista." to "The licence server response is invalid or untrusted. The licence was not changed.",
    "14 dien\u0173 bandymas" to "14-day trial",
    "14 dien\u0173 nemokamas bandymas. Laikotarpis prasid\u0117s nuo pirmojo s\u0117kmingo darbo importo." to "14-day free trial. The period starts with the first successfully imported job.",
    "El. pa\u0161to adresas" to "E-mail address",
    "GAUTI KOD\u0104" to "GET CODE",
    "Patvirtinimo kodas" to "Verification code",
    "SI\u0172STI KOD\u0104 DAR KART\u0104" to "SEND CODE AGAIN",
    "Siun\u010diamas kodas..." to "Sending the code...",
    "Kodas i\u0161si\u0173stas. Patikrinkite el. pa\u0161t\u0105." to "The code has been sent. Check your e-mail.",
    "Tikrinamas kodas..." to "Checking the code...",
    "El. pa\u0161tas patvirtintas. J\u016bs\u0173 14 dien\u0173 bandymas prasid\u0117s nuo pirmojo s\u0117kmingai importuoto darbo." to "E-mail verified. Your 14-day trial will start with your first successfully imported job.",
    "T\u0118STI BANDYM\u0104" to "CONTINUE TRIAL",
    "Bandymo t\u0119simas" to "Continue trial",
    "Jei program\u0117l\u0119 \u0161iame telefone \u012fdieg\u0117te i\u0161 naujo ir bandomasis laikotarpis dar nesibaig\u0117, patvirtinkite t\u0105 pat\u012f el. pa\u0161t\u0105, kuriuo j\u012f prad\u0117jote. Bandymas bus t\u0119siamas iki tos pa\u010dios datos." to "If you reinstalled the app on this phone and the trial has not ended yet, verify the same e-mail you started it with. The trial will continue until the same date.",
    "Bandymas t\u0119siamas \u0161iame telefone." to "The trial continues on this phone.",
    "Klausimai: info@warevinto.com" to "Questions: info@acmeware.example",
    "Toliau: daugiau neb\u0117ra" to "Next: nothing more",
    "Yra neu\u017ebaigtas darbas." to "There is an unfinished job.",
    "Neteisingas el. pa\u0161to adresas." to "Invalid e-mail address.",
    "\u012eveskite patvirtinimo kod\u0105." to "Enter the verification code.",
    "Neteisingas kodas." to "Incorrect code.",
    "Kodo galiojimas pasibaig\u0117. Papra\u0161ykite naujo kodo." to "The code has expired. Request a new code.",
    "Per daug bandym\u0173. Bandykite v\u0117liau." to "Too many attempts. Try again later.",
    "Kod\u0105 dar kart\u0105 si\u0173sti gal\u0117site \u0161iek tiek v\u0117liau." to "You can send the code again a little later.",
    "Kodo i\u0161si\u0173sti nepavyko. Patikrinkite el. pa\u0161to adres\u0105 ir bandykite dar kart\u0105." to "The code could not be sent. Check the e-mail address and try again.",
    "\u0160iam el. pa\u0161tui bandomasis laikotarpis jau suteiktas." to "A trial has already been granted for this e-mail.",
    "\u0160iame telefone bandomasis laikotarpis jau panaudotas." to "A trial has already been used on this phone.",
    "Reikalingas administratoriaus sprendimas. Susisiekite su Warevinto." to "An administrator decision is required. Please contact Acmeware.",
    "PRO aktyvavimas" to "PRO activation",
    "\u012eveskite vienkartin\u012f aktyvavimo kod\u0105. Viena PRO licencija skirta vienam telefonui; jame gali dirbti keli darbuotojai. Prat\u0119siant licencij\u0105 tame pa\u010diame telefone naujo kodo nereikia." to "Enter the one-time activation code. One PRO licence is for one phone; several employees can work on it. Renewing the licence on the same phone does not require a new code.",
    "Aktyvavimo kodas" to "Activation code",
    "Aktyvuojama..." to "Activating...",
    "PRO s\u0117kmingai aktyvuota." to "PRO activated successfully.",
    "\u012eveskite aktyvavimo kod\u0105." to "Enter the activation code.",
    "Neteisingas aktyvavimo kodas." to "Invalid activation code.",
    "\u0160is kodas jau panaudotas." to "This code has already been used.",
    "Licencija nebegalioja." to "The licence is no longer valid.",
    "Licencija u\u017eblokuota." to "The licence is blocked.",
    "Nepavyko susisiekti su licencij\u0173 serveriu." to "Could not contact the licence server.",
    "Licencij\u0173 serveris u\u017eklausos nepatvirtino." to "The licence server did not approve the request.",
    "\u0160iam telefonui paskirtas privalomas programos atnaujinimas. Naujo darbo prad\u0117ti negalima, kol jis ne\u012fdiegtas. Prad\u0117tus darbus ir archyv\u0105 galite naudoti." to "A mandatory app update is assigned to this phone. A new job cannot be started until it is installed. Started jobs and the archive remain available.",
    "Programos atnaujinimas" to "App update",
    "\u0160iam telefonui paskirtas programos atnaujinimas." to "An app update is assigned to this phone.",
    "Privalomas: naujo darbo prad\u0117ti negalima, kol ne\u012fdiegsite. Prad\u0117ti darbai ir archyvas prieinami." to "Mandatory: a new job cannot be started until it is installed. Started jobs and the archive remain available.",
    "Neprivalomas: galite atnaujinti v\u0117liau." to "Optional: you can update later.",
    "Atnaujinimas nei\u0161trina darb\u0173, archyvo ir nustatym\u0173. Diegim\u0105 patvirtinsite Android lange." to "The update does not delete jobs, the archive or settings. You will confirm the installation in the Android window.",
    "ATSISI\u0172STI" to "DOWNLOAD",
    "SUSTABDYTI" to "STOP",
    "DIEGTI" to "INSTALL",
    "V\u0116LIAU" to "LATER",
    "TIKRINTI ATNAUJINIM\u0104" to "CHECK FOR UPDATE",
    "ATNAUJINIMAS" to "UPDATE",
    "Tikrinama..." to "Checking...",
    "\u0160iam telefonui atnaujinim\u0173 nepaskirta." to "No update is assigned to this phone.",
    "Atsisiun\u010diama..." to "Downloading...",
    "Atsisiuntimas nutr\u016bko. Bandykite dar kart\u0105 \u2013 bus t\u0119siama nuo nutr\u016bkusios vietos." to "The download was interrupted. Try again \u2013 it will continue from where it stopped.",
    "Atsisi\u0173stas failas nepra\u0117jo patikros (kontrolin\u0117 suma, paketas, versija arba para\u0161as). Jis i\u0161trintas ir nebus diegiamas." to "The downloaded file failed verification (checksum, package, version or signature). It was deleted and will not be installed.",
    "Failas patikrintas. Paspauskite DIEGTI \u2013 Android papra\u0161ys patvirtinti diegim\u0105." to "The file is verified. Press INSTALL \u2013 Android will ask you to confirm the installation.",
    "Leiskite Warevinto diegti programas (Android nustatymuose), tada gr\u012f\u017ekite ir paspauskite DIEGTI." to "Allow Acmeware to install apps (in Android settings), then come back and press INSTALL.",
    "Patvirtinkite diegim\u0105 Android lange." to "Confirm the installation in the Android window.",
    "Diegimas nepavyko arba at\u0161auktas. Darbo duomenys nepaliesti." to "The installation failed or was cancelled. Job data was not changed.",
    "Atnaujinimas nebepasiekiamas (paskyrimas at\u0161auktas arba pakeistas)." to "The update is no longer available (the assignment was cancelled or changed).",
    "Bandomasis laikotarpis netrukus baigsis." to "The trial period will end soon.",
    "\u0160iandien \u2013 paskutin\u0117 bandomojo laikotarpio diena." to "Today is the last day of the trial period.",
    "PRO licencija netrukus baigsis. Prat\u0119skite j\u0105, kad gal\u0117tum\u0117te prad\u0117ti naujus darbus." to "The PRO licence will end soon. Renew it to keep starting new jobs.",
    "\u0160iandien \u2013 paskutin\u0117 PRO licencijos galiojimo diena." to "Today is the last day of the PRO licence.",
    "Saugus atk\u016brimas" to "Secure recovery",
    "Nepavyko patvirtinti \u0161io telefono saugumo rakto. J\u016bs\u0173 darbo duomenys i\u0161saugoti, ta\u010diau darbui t\u0119sti b\u016btinas saugus atk\u016brimas." to "The security key of this phone could not be verified. Your job data is saved, but a secure recovery is required to continue the job.",
    "Atk\u016brimas leid\u017eia t\u0119sti tik \u0161\u012f anks\u010diau prad\u0117t\u0105 darb\u0105. Nauj\u0173 darb\u0173 jis nesuteikia." to "Recovery only allows continuing this previously started job. It does not grant new jobs.",
    "SI\u0172STI ATK\u016aRIMO U\u017dKLAUS\u0104" to "SEND RECOVERY REQUEST",
    "Atk\u016brimo u\u017eklausa siun\u010diama..." to "Sending the recovery request...",
    "Laukiama administratoriaus patvirtinimo." to "Waiting for administrator approval.",
    "Atk\u016brimas atmestas." to "Recovery was refused.",
    "Atk\u016brimas patvirtintas. Darb\u0105 galite t\u0119sti." to "Recovery approved. You can continue the job.",
    "Atk\u016brimo leidimas netinkamas \u2013 atk\u016brimas neatliktas." to "The recovery permit is invalid \u2013 recovery was not done.",
    "\u0160iuo metu atk\u016brimo nereikia." to "No recovery is needed right now.",
    "N\u0117ra interneto ry\u0161io. Naujam darbui prad\u0117ti reikalingas licencij\u0173 serverio patvirtinimas. Prad\u0117tus darbus galite t\u0119sti." to "No internet connection. Starting a new job requires approval from the licence server. You can continue jobs already started.",
    "Nepavyko susisiekti su licencij\u0173 serveriu. Naujam darbui prad\u0117ti b\u016btinas interneto ry\u0161ys. Jau prad\u0117t\u0105 darb\u0105 galite t\u0119sti." to "Could not contact the licence server. An internet connection is required to start a new job. You can continue a job that has already been started.",
    "Licencij\u0173 serverio atsakymas netinkamas. Naujas darbas neprad\u0117tas." to "The licence server response is invalid. The new job was not started.",
    "Licencij\u0173 serveris dar neprijungtas \u2013 naujo darbo prad\u0117ti negalima. Prad\u0117tus darbus ir archyv\u0105 galite naudoti." to "The licence server is not connected yet \u2013 a new job cannot be started. You can use jobs already started and the archive.",
    "Bandomasis laikotarpis baig\u0117si. Nor\u0117dami prad\u0117ti nauj\u0105 darb\u0105, aktyvuokite PRO." to "The trial period has ended. To start a new job, activate PRO.",
    "PRO licencijos galiojimas pasibaig\u0117. Nor\u0117dami prad\u0117ti nauj\u0105 darb\u0105, prat\u0119skite licencij\u0105." to "The PRO licence has expired. To start a new job, renew the licence.",
    "Licencija u\u017eblokuota. Naujo darbo prad\u0117ti negalima." to "The licence is blocked. A new job cannot be started.",
    "Licencija perkelta \u012f kit\u0105 telefon\u0105. Naujo darbo prad\u0117ti negalima." to "The licence was moved to another phone. A new job cannot be started.",
    "Ankstesn\u0117 importo operacija dar nesuderinta su licencij\u0173 serveriu. Bandykite v\u0117liau." to "A previous import operation is not yet confirmed with the licence server. Try again later.",
    "\u0160iam telefonui ar el. pa\u0161tui bandomasis laikotarpis nesuteikiamas. Nor\u0117dami prad\u0117ti nauj\u0105 darb\u0105, aktyvuokite PRO." to "A trial period is not available for this phone or e-mail. To start a new job, activate PRO.",
    "Licencij\u0173 serveris naujo darbo nepatvirtino." to "The licence server did not approve the new job.",
    "Licencij\u0173 serverio leidimas netinkamas \u0161iam darbui. Naujas darbas neprad\u0117tas." to "The licence server permit is not valid for this job. The new job was not started.",
    "Telefono apsaugos raktas neprieinamas. Naujas darbas neprad\u0117tas." to "The phone security key is not available. The new job was not started.",
    "\u0160io darbo t\u0119sti negalima: telefono apsaugos raktas nerastas arba nesutampa. Darbo duomenys i\u0161saugoti. Reikalingas saugus atk\u016brimas per licencij\u0173 server\u012f. Archyvas prieinamas." to "This job cannot be continued: the phone security key is missing or does not match. The job data is saved. A secure recovery through the licence server is required. The archive is available.",
    "\u0160is darbas prad\u0117tas iki licencijavimo. Jo duomenys i\u0161saugoti, bet t\u0119sti j\u012f galima tik patvirtinus atk\u016brim\u0105 per licencij\u0173 server\u012f. Archyvas prieinamas." to "This job was started before licensing. Its data is saved, but it can be continued only after recovery is approved through the licence server. The archive is available.",
    "\u0160io darbo licencijos leidimas nerastas arba netinkamas. Darbo duomenys i\u0161saugoti; t\u0119sti galima tik patvirtinus atk\u016brim\u0105. Archyvas prieinamas." to "The licence permit for this job is missing or invalid. The job data is saved; it can be continued only after recovery is approved. The archive is available.",
    "Darbo failas pasikeit\u0117 po importo \u2013 stulpeli\u0173 keisti negalima, nes kiekiai gal\u0117t\u0173 atitekti kitoms prek\u0117ms. Importuokite fail\u0105 kaip nauj\u0105 darb\u0105." to "The job file has changed since import \u2013 columns cannot be changed, because quantities could end up on other items. Import the file as a new job.",
    "SUTIKRINIMAS" to "ITEM VERIFICATION",
    "D\u0116LIOJIMAS" to "PUTAWAY",
    "SKENUOTI" to "SCAN",
    "PREK\u0116S NR." to "ITEM NO.",
    "TIKRINTI PREK\u0118" to "CHECK ITEM",
    "KIEKIS: ON" to "QUANTITY INPUT: ON",
    "KIEKIS: OFF" to "QUANTITY INPUT: OFF",
    "KIEKIO \u012eVEDIMAS: ON" to "QUANTITY INPUT: ON",
    "KIEKIO \u012eVEDIMAS: OFF" to "QUANTITY INPUT: OFF",
    "AT\u0160AUKTI PASKUTIN\u012e" to "UNDO LAST ACTION",
    "BAIGTI DARB\u0104" to "FINISH JOB",
    "PRALEISTI" to "SKIP",
    "PAD\u0116TA" to "PUT AWAY",
    "Vieta" to "Location",
    "KITA VIETA" to "OTHER LOCATION",
    "Kita vieta" to "Other location",
    "\u012eVESTI RANKA" to "ENTER MANUALLY",
    "VIETOS PRISKYRIMAS" to "LOCATION ASSIGNMENT",
    "DARBO EIGA" to "JOB PROGRESS",
    "SAND\u0116LIS SU VIETOMIS: ON" to "WAREHOUSE WITH STORAGE LOCATIONS: ON",
    "SAND\u0116LIS SU VIETOMIS: OFF" to "WAREHOUSE WITH STORAGE LOCATIONS: OFF",
    "D\u0116LIOJIMO SI\u016aLYMAS: ON" to "GUIDED PUTAWAY: ON",
    "D\u0116LIOJIMO SI\u016aLYMAS: OFF" to "GUIDED PUTAWAY: OFF",
    "VIETOS TIKRINIMAS: ON" to "LOCATION VERIFICATION: ON",
    "VIETOS TIKRINIMAS: OFF" to "LOCATION VERIFICATION: OFF",
    "AUTOMATINIS PAD\u0116JIMAS" to "AUTO PUTAWAY",
    "AUTOMATINIS PAD\u0116JIMAS: ON" to "AUTO PUTAWAY: ON",
    "AUTOMATINIS PAD\u0116JIMAS: OFF" to "AUTO PUTAWAY: OFF",
    "AUTOMATINIS PAD\u0116JIMAS (ZONOS) \u203a" to "AUTO PUTAWAY (ZONES) \u203a",
    "Automatinis pad\u0117jimas" to "Auto putaway",
    "Darbuotojas" to "Employee",
    "DARBUOTOJAS" to "EMPLOYEE",
    "OK PO SKENO: ON" to "OK AFTER SCAN: ON",
    "OK PO SKENO: OFF" to "OK AFTER SCAN: OFF",
    "PAIMTA MYGTUKAS: ON" to "TAKEN BUTTON: ON",
    "PAIMTA MYGTUKAS: OFF" to "TAKEN BUTTON: OFF",
    "INVENTORIZACIJA" to "INVENTORY",
    "GR\u0104\u017dINIMAS" to "RETURN",
    "X PREK\u0116S" to "X ITEMS",
    "Prad\u017eios ekranas" to "Start screen",
    "Pagrindinis meniu" to "Main menu",
    "Pasirinkite, k\u0105 norite atlikti." to "Choose what you want to do.",
    "Yra neu\u017ebaigtas darbas. Galite j\u012f t\u0119sti arba i\u0161saugoj\u0119 prad\u0117ti nauj\u0105." to "There is an unfinished job. You can continue it, or save it and start a new one.",
    "T\u0118STI DARB\u0104" to "CONTINUE JOB",
    "PRAD\u0116TI NAUJ\u0104 DARB\u0104" to "START NEW JOB",
    "Pirmiausia saugiai i\u0161saugoti ir u\u017edaryti dabartin\u012f darb\u0105" to "First safely save and close the current job",
    "Pasirinkti ir importuoti CSV / TSV fail\u0105" to "Choose and import a CSV / TSV file",
    "PASKUTINIS REZULTATAS" to "LAST RESULT",
    "DARB\u0172 ISTORIJA" to "JOB HISTORY",
    "U\u017ebaigti darbai ir eksportas" to "Finished jobs and export",
    "U\u017ebaigti darbai, paie\u0161ka ir pakartotinis eksportas" to "Finished jobs, search and re-export",
    "\u2699  Nustatymai" to "\u2699  Settings",
    "Importuoti fail\u0105" to "Import file",
    "Pasirinkite CSV arba TSV i\u0161 \u012fsiminto aplanko." to "Choose a CSV or TSV file from the remembered folder.",
    "Kiekiai nustatomi automati\u0161kai pagal CSV. Leid\u017eiama iki 0,01 tikslumo." to "Quantities are taken from the CSV. Precision up to 0.01.",
    "PASIRINKTI APLANK\u0104" to "CHOOSE FOLDER",
    "Pirm\u0105 kart\u0105 nurodykite CSV / TSV fail\u0173 aplank\u0105" to "First, choose the CSV / TSV file folder",
    "\ud83d\udcc1 Importavimo aplankas" to "\ud83d\udcc1 Import folder",
    "Keisti" to "Change",
    "\u21bb Atnaujinti" to "\u21bb Refresh",
    "Importavimo aplankas pasirinktas" to "Import folder selected",
    "I\u0161saugojimo aplankas pasirinktas" to "Output folder selected",
    "\u0160iame aplanke n\u0117ra CSV / TSV fail\u0173." to "There are no CSV / TSV files in this folder.",
    "Tikrinami failai ir j\u0173 turinys..." to "Checking files and their contents...",
    "Tikrinamas pasirinktas failas..." to "Checking the selected file...",
    "Neimportuotas" to "Not imported",
    "Apskaita: iki 0,01 (sveikieji ir trupmeniniai kartu)" to "Quantities: up to 0.01 (whole and fractional)",
    "Pirmosios prek\u0117s:" to "First items:",
    "PATVIRTINTI IMPORT\u0104" to "CONFIRM IMPORT",
    "\u2190 GR\u012e\u017dTI \u012e FAIL\u0172 S\u0104RA\u0160\u0104" to "\u2190 BACK TO FILE LIST",
    "\u2713 \u0160io turinio failas jau importuotas \u0161iame telefone" to "\u2713 A file with this content was already imported on this phone",
    "Failas jau importuotas" to "File already imported",
    "IMPORTUOTI PAKARTOTINAI" to "IMPORT AGAIN",
    "Toks pats failo turinys \u0161iame telefone jau buvo s\u0117kmingai importuotas. Ar tikrai norite prad\u0117ti nauj\u0105 darb\u0105 su tais pa\u010diais duomenimis?" to "A file with the same content was already imported on this phone. Do you really want to start a new job with the same data?",
    "Importuojama CSV..." to "Importing CSV...",
    "Failas tu\u0161\u010dias" to "The file is empty",
    "CSV failas tu\u0161\u010dias" to "The CSV file is empty",
    "Faile n\u0117ra tinkam\u0173 preki\u0173 eilu\u010di\u0173" to "The file has no valid item rows",
    "CSV faile n\u0117ra tinkam\u0173 preki\u0173 eilu\u010di\u0173" to "The CSV file has no valid item rows",
    "Failas pasikeit\u0117. Atnaujinkite s\u0105ra\u0161\u0105 ir pasirinkite dar kart\u0105." to "The file has changed. Refresh the list and choose again.",
    "Failas pasikeit\u0117 po per\u017ei\u016bros. Importas at\u0161auktas; atnaujinkite s\u0105ra\u0161\u0105." to "The file changed after the preview. Import cancelled; refresh the list.",
    "Failo eilu\u010di\u0173 skai\u010dius pasikeit\u0117. Importas at\u0161auktas." to "The number of file rows has changed. Import cancelled.",
    "Pasirinktas failas neberastas aplanke. Atnaujinkite s\u0105ra\u0161\u0105." to "The selected file is no longer in the folder. Refresh the list.",
    "Nepavyko atidaryti pasirinkto failo" to "Could not open the selected file",
    "Nepavyko atidaryti pasirinkto CSV/TSV failo" to "Could not open the selected CSV/TSV file",
    "Failo negalima perskaityti" to "The file cannot be read",
    "CSV aplankas nerastas" to "CSV folder not found",
    "CSV aplankas nepasirinktas" to "CSV folder not selected",
    "Pirma pasirink CSV aplank\u0105" to "Choose the CSV folder first",
    "Nepavyko atidaryti importavimo aplanko. Pasirinkite j\u012f dar kart\u0105." to "Could not open the import folder. Choose it again.",
    "Nauj\u0105 fail\u0105 gal\u0117site importuoti tik i\u0161saugoj\u0119 ir u\u017edar\u0119 dabartin\u0119 sesij\u0105" to "You can import a new file only after saving and closing the current session",
    "Nauj\u0105 fail\u0105 galima importuoti tik u\u017ebaigus dabartin\u012f darb\u0105" to "A new file can be imported only after finishing the current job",
    "Fail\u0105 pasirinkite naujo darbo importavimo ekrane" to "Choose the file on the new job import screen",
    "Kieki\u0173 re\u017eimas pasikeit\u0117. Patikrinkite fail\u0105 i\u0161 naujo." to "The quantity mode has changed. Check the file again.",
    "Stulpeliai" to "Columns",
    "KEISTI STULPELIUS" to "CHANGE COLUMNS",
    "Prie kiekvieno lauko pasirinkite failo stulpel\u012f. Pavyzdys \u2013 pirma prek\u0117s eilut\u0117." to "Choose a file column for each field. The example is the first item row.",
    "Barkodas" to "Barcode",
    "Barkodas *" to "Barcode *",
    "Prek\u0117s Nr." to "Item No.",
    "Prek\u0117s Nr. *" to "Item No. *",
    "Kiekis" to "Quantity",
    "Kiekis *" to "Quantity *",
    "Jau suskai\u010diuota" to "Already counted",
    "Jau pad\u0117ta" to "Already put away",
    "nepriskirta" to "not assigned",
    "N\u0116RA (nepriskirti)" to "NONE (not assigned)",
    "BARKODAS" to "BARCODE",
    "KIEKIS" to "QUANTITY",
    "VIETA" to "LOCATION",
    "JAU SUSKAI\u010cIUOTA" to "ALREADY COUNTED",
    "JAU PAD\u0116TA" to "ALREADY PUT AWAY",
    "Bakstel\u0117kite stulpel\u012f. Rodomos pirmos netu\u0161\u010dios failo reik\u0161m\u0117s." to "Tap a column. The first non-empty values from the file are shown.",
    "\u2605 Si\u016bloma" to "\u2605 Suggested",
    "\u2713 Pasirinkta" to "\u2713 Selected",
    "KITI STULPELIAI" to "OTHER COLUMNS",
    "N\u0116RA \u2013 faile viet\u0173 n\u0117ra" to "NONE \u2013 the file has no locations",
    "N\u0116RA \u2013 nepriskirti" to "NONE \u2013 do not assign",
    "Atpa\u017eintas failo tipas" to "Recognized file type",
    "Stulpeliai priskirti kaip praeit\u0105 kart\u0105. Jei teisinga \u2013 TAIKYTI." to "Columns are assigned as last time. If correct \u2013 APPLY.",
    "Patikrinkite" to "Please check",
    "Jei viskas teisinga \u2013 TAIKYTI. Bakstel\u0117kite lauk\u0105, kad pakeistum\u0117te." to "If everything is correct \u2013 APPLY. Tap a field to change it.",
    "Priskirti i\u0161 naujo \u017eingsniais" to "Reassign step by step",
    "\u25b8 Daugiau lauk\u0173: jau suskai\u010diuota, jau pad\u0117ta" to "\u25b8 More fields: already counted, already put away",
    "\u25be Ma\u017eiau lauk\u0173" to "\u25be Fewer fields",
    "n\u0117ra" to "none",
    "Koduot\u0117: Windows-1257 (lietuvi\u0161kas Excel)" to "Encoding: Windows-1257 (Lithuanian Excel)",
    "Skaitomas darbo failas..." to "Reading the job file...",
    "TAIKYTI" to "APPLY",
    "Tas pats stulpelis priskirtas keliems privalomiems laukams." to "The same column is assigned to several required fields.",
    "Priskirkite barkod\u0105, prek\u0117s Nr. ir kiek\u012f." to "Assign the barcode, item no. and quantity.",
    "Failas be antra\u0161t\u0117s \u2013 pirma eilut\u0117 jau prek\u0117." to "File without a header \u2013 the first row is already an item.",
    "Jei po importo matote, kad stulpeliai priskirti neteisingai \u2013 priskirkite i\u0161 naujo. \u012era\u0161yti kiekiai i\u0161liks savo eilut\u0117se." to "If after the import you see the columns are assigned wrongly, assign them again. Recorded quantities stay in their rows.",
    "Darbe dar n\u0117ra \u012fra\u0161yt\u0173 kieki\u0173." to "The job has no recorded quantities yet.",
    "Kei\u010diami stulpeliai..." to "Changing columns...",
    "Nepriskirti visi privalomi stulpeliai (barkodas, prek\u0117s Nr., kiekis)" to "Not all required columns are assigned (barcode, item no., quantity)",
    "Priskirtas stulpelis, kurio faile n\u0117ra. Spauskite KEISTI STULPELIUS." to "An assigned column does not exist in the file. Press CHANGE COLUMNS.",
    "Darbo failas tu\u0161\u010dias" to "The job file is empty",
    "Nepavyko atidaryti darbo failo" to "Could not open the job file",
    "stulpelis" to "column",
    "Pasirinkite darbuotoj\u0105" to "Choose employee",
    "Pasirinkite anks\u010diau naudot\u0105 vard\u0105 arba \u012fra\u0161ykite nauj\u0105. Be darbuotojo pasirinkimo darbo prad\u0117ti negalima." to "Choose a previously used name or enter a new one. A job cannot start without an employee.",
    "Anks\u010diau naudot\u0173 vard\u0173 dar n\u0117ra. \u012eveskite nauj\u0105 vard\u0105." to "No previously used names yet. Enter a new name.",
    "Anks\u010diau naudoti darbuotojai" to "Previously used employees",
    "Prid\u0117ti nauj\u0105 darbuotoj\u0105" to "Add a new employee",
    "Darbuotojo vardas arba paie\u0161ka" to "Employee name or search",
    "PRID\u0116TI IR T\u0118STI" to "ADD AND CONTINUE",
    "PASIRINKTI IR T\u0118STI" to "CHOOSE AND CONTINUE",
    "I\u0161saugoti vard\u0105 \u0161iai sesijai ir pasirinkti darbo re\u017eim\u0105" to "Save the name for this session and choose the work mode",
    "Atitinkan\u010dio vardo n\u0117ra. Galite prid\u0117ti nauj\u0105." to "No matching name. You can add a new one.",
    "Darbuotojo pasirinkimas" to "Employee selection",
    "Pasirinkite i\u0161 s\u0105ra\u0161o arba \u012fveskite nauj\u0105 vard\u0105." to "Choose from the list or enter a new name.",
    "Naujas vardas arba paie\u0161ka" to "New name or search",
    "Naujas vardas" to "New name",
    "I\u0160SAUGOTI VARD\u0104" to "SAVE NAME",
    "PASIRINKTI / PRID\u0116TI DARBUOTOJ\u0104" to "CHOOSE / ADD EMPLOYEE",
    "PASIRINKTI DARBUOTOJ\u0104" to "CHOOSE EMPLOYEE",
    "Pervadinti (ID ir nustatymai i\u0161lieka)" to "Rename (ID and settings are kept)",
    "PERVADINTI" to "RENAME",
    "PA\u0160ALINTI DARBUOTOJ\u0104" to "REMOVE EMPLOYEE",
    "Pa\u0161alinti darbuotoj\u0105?" to "Remove employee?",
    "Darbuotojas pervadintas" to "Employee renamed",
    "Pasirinkus darbuotoj\u0105 \u012fkeliami b\u016bent jo nustatymai (kiekis, d\u0117liojimo si\u016blymas, vietos tikrinimas, automatinis pad\u0117jimas ir zonos)." to "Choosing an employee loads their own settings (quantity, guided putaway, location verification, auto putaway, zones and language).",
    "Pirmiausia pasirinkite darbuotoj\u0105" to "Choose an employee first",
    "Pirmiausia pasirinkite darbuotoj\u0105 \u2013 nustatymai saugomi darbuotojui" to "Choose an employee first – settings are saved per employee",
    "Vardas privalomas" to "A name is required",
    "Nepavyko pervadinti" to "Renaming failed",
    "Nepavyko pa\u0161alinti darbuotojo" to "Could not remove the employee",
    "Darbuotojas \u012fra\u0161ytas, bet nepavyko atnaujinti vard\u0173 istorijos." to "Employee saved, but the name history could not be updated.",
    "Pasirinkite re\u017eim\u0105" to "Choose mode",
    "Abiem re\u017eimams naudojama ta pati darbo sesija." to "Both modes use the same job session.",
    "Tikrinti gautus kiekius skenuojant prekes" to "Verify received quantities by scanning items",
    "D\u0117lioti prekes \u012f sand\u0117lio vietas" to "Put items away to storage locations",
    "Modulis \u0161iuo metu u\u017erakintas" to "This module is currently locked",
    "\u0160iame darbe viet\u0173 n\u0117ra \u2013 d\u0117liojimas nereikalingas" to "This job has no locations – putaway is not needed",
    "\u2b05  KEISTI DARBO RE\u017dIM\u0104" to "\u2b05  CHANGE WORK MODE",
    "Re\u017eimo keisti negalima, kol prek\u0117 nepad\u0117ta" to "The mode cannot be changed until the item is put away",
    "Nepavyko i\u0161saugoti re\u017eimo duomen\u0173 baz\u0117je" to "Could not save the mode in the database",
    "Liko pad\u0117ti" to "Left to put away",
    "Praleista" to "Skipped",
    "Sutikrinta" to "Verified",
    "Liko" to "Left",
    "Vir\u0161yta" to "Over",
    "Pad\u0117ta" to "Put away",
    "Paskutinis veiksmas" to "Last action",
    "Paspausk SKENUOTI" to "Press SCAN",
    "Per\u017ei\u016bra prie\u0161 eksport\u0105 \u2013 darbas neu\u017edaromas, kol nepatvirtinsite" to "Review before export – the job is not closed until you confirm",
    "Nepasirinktas i\u0161saugojimo aplankas" to "No output folder selected",
    "Be jo BAIGTI negal\u0117s i\u0161saugoti rezultato. Skenuoti galima." to "Without it, FINISH cannot save the result. Scanning is possible.",
    "PASL\u0116PTI" to "HIDE",
    "Diagnostika" to "Diagnostics",
    "Diagnostika:" to "Diagnostics:",
    "\u2705  BAIGTI" to "\u2705  FINISH",
    "VIETOS PATVIRTINIMAS" to "LOCATION VERIFICATION",
    "KITA VIETA " to "OTHER LOCATION",
    "PAIMKITE IR NUSKENUOKITE PREK\u0118" to "TAKE AND SCAN THE ITEM",
    "PAD\u0116KITE PREK\u0118 IR NUSKENUOKITE VIET\u0104" to "PUT THE ITEM AWAY AND SCAN THE LOCATION",
    "PRISKIRKITE VIET\u0104 \u00b7 NUSKENUOKITE LENTYN\u0104" to "ASSIGN LOCATION \u00b7 SCAN THE SHELF",
    "NUSKENUOKITE NAUJ\u0104 VIET\u0104" to "SCAN THE NEW LOCATION",
    "NUSKENUOKITE DEDAM\u0104 PREK\u0118" to "SCAN THE ITEM TO PUT AWAY",
    "NUSKENUOKITE PREK\u0118" to "SCAN THE ITEM",
    "PASKUTIN\u0116 PREK\u0116" to "LAST ITEM",
    "PARTIJA I\u0160D\u0116LIOTA" to "BATCH PUT AWAY",
    "N\u0116RA K\u0104 D\u0116TI" to "NOTHING TO PUT AWAY",
    "VISKAS PAD\u0116TA" to "ALL PUT AWAY",
    "Prek\u0117s kodas" to "Item code",
    "D\u0117ti \u012f viet\u0105" to "Put away to",
    "Suskai\u010diuota" to "Counted",
    "Prek\u0117 rankose" to "Item in hand",
    "D\u0117ti" to "To put away",
    "Reikalinga vieta" to "Required location",
    "CSV vieta (bus pakeista)" to "CSV location (will be changed)",
    "Liko pad\u0117ti eilu\u010di\u0173" to "Rows left to put away",
    "Paskutin\u0117 prek\u0117" to "Last item",
    "Gauta" to "Received",
    "Kiekis sutampa" to "Quantity matches",
    "Skenuokite gautas prekes" to "Scan the received items",
    "\u010cia matysite paskutin\u0119 suskai\u010diuot\u0105 prek\u0119 ir ar kiekis sutampa." to "Here you will see the last counted item and whether the quantity matches.",
    "Visos suskai\u010diuotos prek\u0117s pad\u0117tos" to "All counted items are put away",
    "Darbe dar liko nesutikrint\u0173 preki\u0173." to "The job still has items to verify.",
    "Visos darbo prek\u0117s sutikrintos ir pad\u0117tos." to "All job items are verified and put away.",
    "Pad\u0117ta eilu\u010di\u0173" to "Rows put away",
    "Liko sutikrinti" to "Left to verify",
    "T\u0118STI SUTIKRINIM\u0104" to "CONTINUE VERIFICATION",
    "EITI \u012e SUTIKRINIM\u0104" to "GO TO VERIFICATION",
    "LIKTI D\u0116LIOJIME" to "STAY IN PUTAWAY",
    "N\u0117ra suskai\u010diuot\u0173 preki\u0173" to "No counted items",
    "D\u0117lioti galima tik suskai\u010diuotas prekes. Pirmiausia sutikrinkite jas SUTIKRINIMO re\u017eime." to "Only counted items can be put away. Verify them first in ITEM VERIFICATION mode.",
    "N\u0117ra suskai\u010diuot\u0173 nepad\u0117t\u0173 preki\u0173" to "No counted items left to put away",
    "Galite pereiti \u012f SUTIKRINIM\u0104 vir\u0161uje." to "You can switch to ITEM VERIFICATION at the top.",
    "GR\u012e\u017dTI" to "BACK",
    "GERAI" to "OK",
    "Naujas darbas" to "New job",
    "Pasirinkite darbo tip\u0105." to "Choose the job type.",
    "Preki\u0173 pri\u0117mimas arba inventorizacija" to "Goods receiving or inventory count",
    "PREKI\u0172 PRI\u0116MIMAS" to "GOODS RECEIVING",
    "Sutikrinti gautas prekes ir sud\u0117lioti \u012f vietas (CSV / TSV)" to "Verify received goods and put them away (CSV / TSV)",
    "Negalima, kol neu\u017ebaigtas kitas darbas" to "Not possible until the other job is finished",
    "Pirmiausia pasirinkite rezultat\u0173 i\u0161saugojimo aplank\u0105 \u2013 be jo naujo darbo prad\u0117ti negalima." to "First choose the results output folder – a new job cannot be started without it.",
    "\u2190 Atgal" to "\u2190 Back",
    "Pasirinkite importavimo aplank\u0105" to "Choose the import folder",
    "Nurodykite aplank\u0105, kuriame laikomi CSV / TSV failai." to "Choose the folder where the CSV / TSV files are kept.",
    "Patikrinkite ir patvirtinkite import\u0105" to "Check and confirm the import",
    "Pasirinkite fail\u0105" to "Choose a file",
    "CSV / TSV failai i\u0161 importavimo aplanko." to "CSV / TSV files from the import folder.",
    "Kiekiai: sveikieji ir trupmeniniai (iki 0,01)" to "Quantities: whole and fractional (up to 0.01)",
    "\u012eveskite darbuotojo vard\u0105" to "Enter the employee name",
    "Pasirinkite anks\u010diau naudot\u0105 vard\u0105 arba \u012fra\u0161ykite nauj\u0105." to "Choose a previously used name or enter a new one.",
    "Darbuotojo vardas" to "Employee name",
    "Pirmiausia sutikrinkite prekes \u2013 D\u0116LIOJIMAS atsiras, kai bus suskai\u010diuot\u0173 preki\u0173." to "Verify the items first – PUTAWAY appears once there are counted items.",
    "D\u0116LIOJIMAS atsiras, kai bus suskai\u010diuot\u0173 preki\u0173" to "PUTAWAY appears once there are counted items",
    "Vieta \u012fra\u0161yta. Patikrinkite ir patvirtinkite arba \u012fra\u0161ykite kit\u0105." to "Location filled in. Check and confirm, or enter another one.",
    "Paie\u0161ka pagal prek\u0117s numer\u012f" to "Search by item number",
    "Nerasta." to "Not found.",
    "AT\u0160AUKTI" to "CANCEL",
    "AT\u0160AUKTA" to "UNDONE",
    "NE TA VIETA \u2013 NEPAD\u0116TA" to "WRONG LOCATION – NOT PUT AWAY",
    "TAI NE VIETOS BARKODAS" to "THIS IS NOT A LOCATION BARCODE",
    "KIEKIS BUS VIR\u0160YTAS" to "QUANTITY WILL BE EXCEEDED",
    "AUTOMATIN\u0116 ZONA" to "AUTO ZONE",
    "PAD\u0116TA DALIS" to "PARTLY PUT AWAY",
    "PAD\u0116TA PER DAUG" to "PUT AWAY OVER",
    "NEPRAD\u0116TA" to "NOT PUT AWAY",
    "PRISKIRKITE VIET\u0104" to "ASSIGN LOCATION",
    "Liko nepad\u0117t\u0173 detali\u0173" to "Items left to put away",
    "LIKTI IR PAD\u0116TI" to "STAY AND PUT AWAY",
    "VIS TIEK PERJUNGTI" to "SWITCH ANYWAY",
    "Vieta skiriasi nuo CSV" to "Location differs from CSV",
    "Prek\u0117 bus pad\u0117ta \u012f nauj\u0105 viet\u0105. Pradin\u0117 vieta i\u0161saugoma ir bus matoma BAIGTI suvestin\u0117je." to "The item will be put away to the new location. The original location is kept and shown in the FINISH summary.",
    "\u012eveskite viet\u0105" to "Enter location",
    "Priskirkite viet\u0105" to "Assign location",
    "Prek\u0117 neturi vietos. \u012eveskite lentynos (vietos) kod\u0105 \u2013 jis bus priskirtas prekei." to "The item has no location. Enter the shelf (location) code – it will be assigned to the item.",
    "\u012eveskite naujos vietos kod\u0105." to "Enter the new location code.",
    "\u012eveskite vis\u0105 reikiam\u0105 vietos kod\u0105 (ne tik jo pabaig\u0105)." to "Enter the full required location code (not just its end).",
    "Neteisinga vieta" to "Wrong location",
    "Patvirtinti" to "Confirm",
    "Skenuoti dar" to "Scan again",
    "\u012evesta vieta nesutampa su reikiama vieta" to "The entered location does not match the required location",
    "Skenavimas" to "Scanning",
    "D\u0117liojimas" to "Putaway",
    "Skenuok viet\u0105" to "Scan location",
    "Skenuok vietos barkod\u0105" to "Scan the location barcode",
    "Skenavimas \u012fjungtas" to "Scanning on",
    "Skenavimas sustabdytas" to "Scanning stopped",
    "Prek\u0117 praleista. Rodoma kita prek\u0117." to "Item skipped. Showing the next item.",
    "N\u0117ra k\u0105 praleisti" to "Nothing to skip",
    "Pad\u0117jimas at\u0161auktas \u2013 prek\u0117 nepad\u0117ta" to "Putaway cancelled – the item was not put away",
    "Tai ne vietos barkodas" to "This is not a location barcode",
    "Priskirkite viet\u0105: nuskenuokite lentynos barkod\u0105" to "Assign location: scan the shelf barcode",
    "Nuskenuokite vietos barkod\u0105" to "Scan the location barcode",
    "D\u0117liojimas be vietos tikrinimo" to "Putaway without location verification",
    "Prek\u0117 neturi vietos." to "The item has no location.",
    "Pad\u0117kite prek\u0119 ir nuskenuokite lentynos (vietos) barkod\u0105 \u2013 \u0161i vieta bus priskirta prekei." to "Put the item away and scan the shelf (location) barcode – this location will be assigned to the item.",
    "Pad\u0117kite prek\u0119 \u012f viet\u0105 ir nuskenuokite vietos barkod\u0105." to "Put the item in its location and scan the location barcode.",
    "Kiekis bus vir\u0161ytas. Nuskenuokite vietos barkod\u0105." to "The quantity will be exceeded. Scan the location barcode.",
    "Kiekio \u012fvedimas" to "Quantity input",
    "\u012eveskite kiek\u012f:" to "Enter quantity:",
    "D\u0117liojimo kiekis" to "Putaway quantity",
    "Kiek pad\u0117ta \u012f viet\u0105?" to "How many were put away?",
    "At\u0161aukti" to "Cancel",
    "OK" to "OK",
    "NUSKENUOTA" to "SCANNED",
    "VIR\u0160YTA" to "OVER",
    "At\u0161aukti paskutin\u012f?" to "Undo last action?",
    "At\u0161aukti paskutin\u012f veiksm\u0105?" to "Undo the last action?",
    "Taip" to "Yes",
    "Ne" to "No",
    "Paskutinis veiksmas at\u0161auktas" to "Last action undone",
    "N\u0117ra k\u0105 at\u0161aukti" to "Nothing to undo",
    "Prek\u0117s paie\u0161ka" to "Item search",
    "\u012eveskite prek\u0117s numer\u012f arba jo dal\u012f:" to "Enter the item number or part of it:",
    "\u012eveskite prek\u0117s kod\u0105 arba jo dal\u012f:" to "Enter the item code or part of it:",
    "Ie\u0161koti" to "Search",
    "Pasirinkite prek\u0119" to "Choose item",
    "Atgal" to "Back",
    "ATGAL" to "BACK",
    "Preki\u0173 nerasta." to "No items found.",
    "Prek\u0117 nerasta" to "Item not found",
    "Prek\u0117 nerasta." to "Item not found.",
    "Pagal \u012fvest\u0105 tekst\u0105 nieko nerasta." to "Nothing found for the entered text.",
    "Barkodas nerastas" to "Barcode not found",
    "Nuskenuotas barkodas nerastas \u0161iame s\u0105ra\u0161e." to "The scanned barcode is not in this list.",
    "Barkodas rastas kelioms prek\u0117ms" to "Barcode found for several items",
    "Barkodas rastas kelioms prek\u0117ms. Pasirinkite pagal prek\u0117s kod\u0105." to "Barcode found for several items. Choose by item code.",
    "Nuskenuota ne si\u016bloma prek\u0117" to "Scanned item is not the suggested one",
    "Si\u016bloma:" to "Suggested:",
    "Nuskenuota:" to "Scanned:",
    "Ar t\u0119sti su nuskenuota preke?" to "Continue with the scanned item?",
    "T\u0119sti su nuskenuota preke?" to "Continue with the scanned item?",
    "TAIP, T\u0118STI" to "YES, CONTINUE",
    "NE" to "NO",
    "Vir\u0161ijamas kiekis" to "Quantity exceeded",
    "Vir\u0161ijamas d\u0117liojimo kiekis" to "Putaway quantity exceeded",
    "\u012evestas kiekis vir\u0161ys gaut\u0105 kiek\u012f. T\u0119sti?" to "The entered quantity will exceed the received quantity. Continue?",
    "Suskai\u010diuota bus didesn\u0117 nei Gauta. Ar tikrai t\u0119sti?" to "Counted will be greater than Received. Continue?",
    "Kiekis jau pasiektas" to "Quantity already reached",
    "Kiekis jau pasiektas arba vir\u0161ytas. T\u0119sti?" to "Quantity already reached or exceeded. Continue?",
    "Kiekis jau pasiektas. Jei t\u0119site, pad\u0117tas kiekis bus didesnis. Ar t\u0119sti?" to "Quantity already reached. If you continue, the put away quantity will be greater. Continue?",
    "U\u017dSKAITYTI" to "COUNT IT",
    "NEU\u017dSKAITYTI" to "DON'T COUNT",
    "Neu\u017eskaityta" to "Not counted",
    "Kiekis turi b\u016bti didesnis u\u017e nul\u012f" to "The quantity must be greater than zero",
    "\u012eveskite kiek\u012f, didesn\u012f u\u017e 0" to "Enter a quantity greater than 0",
    "\u012eveskite teising\u0105 kiek\u012f" to "Enter a valid quantity",
    "Kiekis neteisingas arba vir\u0161ija leid\u017eiam\u0105 rib\u0105" to "The quantity is invalid or exceeds the allowed limit",
    "Kiekis vir\u0161ija leid\u017eiam\u0105 rib\u0105" to "The quantity exceeds the allowed limit",
    "Kiekio \u012fvedimas at\u0161auktas" to "Quantity input cancelled",
    "\u0160i prek\u0117 jau pad\u0117ta" to "This item is already put away",
    "Prek\u0117 nebuvo sutikrinta" to "The item was not verified",
    "NEBUVO SUTIKRINTA" to "NOT VERIFIED",
    "\u0160i prek\u0117 nebuvo nuskenuota sutikrinime." to "This item was not scanned in verification.",
    "N\u0117ra kiekio, kur\u012f galima pad\u0117ti" to "No quantity left to put away",
    "Bendras d\u0117liojimo kiekis vir\u0161ija saugias ribas" to "The total putaway quantity exceeds safe limits",
    "Bendras kiekis vir\u0161ija saugias ribas" to "The total quantity exceeds safe limits",
    "Grup\u0117s kiekis vir\u0161ija saugias ribas" to "The group quantity exceeds safe limits",
    "Nepavyko paskirstyti pad\u0117to kiekio" to "Could not distribute the put away quantity",
    "Negalima paskirstyti kiekio; duomenys nepasikeit\u0117" to "The quantity cannot be distributed; data unchanged",
    "Pasirinkimas at\u0161auktas" to "Selection cancelled",
    "Rankin\u0117 paie\u0161ka at\u0161aukta" to "Manual search cancelled",
    "Barkodo pasirinkimas at\u0161auktas" to "Barcode selection cancelled",
    "Vieta nepatvirtinta" to "Location not confirmed",
    "Vietos priskyrimas at\u0161auktas" to "Location assignment cancelled",
    "Vieta nepriskirta" to "Location not assigned",
    "Nepriskirta vieta" to "No location assigned",
    "NEPRISKIRTA VIETA" to "NO LOCATION ASSIGNED",
    "\u0160iai prekei nepriskirta vieta. Nuskenuokite viet\u0105 arba \u012fveskite ranka." to "This item has no location. Scan the location or enter it manually.",
    "Nuskenuokite viet\u0105" to "Scan location",
    "Nuskenuoti viet\u0105" to "Scan location",
    "Nuskenuotas ne vietos kodas. \u012eveskite arba nuskenuokite teising\u0105 viet\u0105" to "Not a location code. Enter or scan the correct location",
    "Automatin\u0117 zona: pad\u0117ta automati\u0161kai" to "Auto zone: put away automatically",
    "D\u0117liojimo veiksmas at\u0161auktas" to "Putaway action undone",
    "Palaukite" to "Please wait",
    "Palaukite, vyksta kitas veiksmas" to "Please wait, another action is running",
    "Tikrinti prek\u0119" to "Check item",
    "Pasirinkite tikrinimo b\u016bd\u0105. Kiekiai nebus kei\u010diami." to "Choose how to check. Quantities will not change.",
    "TIKRINTI PREK\u0118: nuskenuokite prek\u0119" to "CHECK ITEM: scan the item",
    "Tikrinti pagal prek\u0117s kod\u0105" to "Check by item code",
    "PAGAL KOD\u0104" to "BY CODE",
    "S\u0104RA\u0160AS" to "LIST",
    "Prek\u0117 patikrinta" to "Item checked",
    "Tikrinimas at\u0161auktas" to "Check cancelled",
    "Preki\u0173 s\u0105ra\u0161as" to "Item list",
    "Ruo\u0161iamas preki\u0173 s\u0105ra\u0161as..." to "Preparing the item list...",
    "Atidaryti i\u0161saugot\u0173 preki\u0173 s\u0105ra\u0161\u0105" to "Open the saved item list",
    "KOREGUOTI" to "EDIT",
    "Koreguoti" to "Edit",
    "Pasirinkite prek\u0117s kod\u0105 ir viet\u0105" to "Choose the item code and location",
    "Pasirinkite prek\u0117s kod\u0105 ir sand\u0117lio viet\u0105" to "Choose the item code and storage location",
    "Patvirtinti priskyrim\u0105" to "Confirm the link",
    "Ar tikrai priskirti \u0161\u012f barkod\u0105 \u0161iai prekei?" to "Really link this barcode to this item?",
    "Ar i\u0161saugoti nauj\u0105 susiejim\u0105? CSV eilut\u0117s nebus kei\u010diamos." to "Save the new link? CSV rows will not change.",
    "Pakeisti BarcodeMap?" to "Change BarcodeMap?",
    "Taip, pakeisti" to "Yes, change",
    "Ne, nekeisti" to "No, keep",
    "CSV ir BarcodeMap neatitinka \u2013 pasirinkite prek\u0119" to "CSV and BarcodeMap do not match – choose the item",
    "PASIRINKTI" to "CHOOSE",
    "KAINA" to "PRICE",
    "KAINA \u2713" to "PRICE \u2713",
    "NUIMTI KAINA \u2713" to "REMOVE PRICE \u2713",
    "Nustatymai" to "Settings",
    "Programos nustatymai" to "App settings",
    "IMPORTAS / EKSPORTAS" to "IMPORT / EXPORT",
    "Importas / eksportas" to "Import / export",
    "Sutikrinimas" to "Item verification",
    "Gr\u0105\u017einimas" to "Return",
    "BENDRA / DIAGNOSTIKA" to "GENERAL / DIAGNOSTICS",
    "Bendra / diagnostika" to "General / diagnostics",
    "U\u017edaryti" to "Close",
    "U\u017dDARYTI" to "CLOSE",
    "Gr\u012f\u017eti" to "Back",
    "IMPORTUOTI CSV / TSV" to "IMPORT CSV / TSV",
    "PASIRINKTI IMPORTAVIMO APLANK\u0104" to "CHOOSE IMPORT FOLDER",
    "PASIRINKTI I\u0160SAUGOJIMO APLANK\u0104" to "CHOOSE OUTPUT FOLDER",
    "PASIRINKTI REZULTAT\u0172 APLANK\u0104" to "CHOOSE RESULTS FOLDER",
    "\ud83d\udcc1  PASIRINKTI I\u0160SAUGOJIMO APLANK\u0104" to "\ud83d\udcc1  CHOOSE OUTPUT FOLDER",
    "\ud83d\udcc1  PAKEISTI I\u0160SAUGOJIMO APLANK\u0104" to "\ud83d\udcc1  CHANGE OUTPUT FOLDER",
    "\ud83d\udcc1  Pakeisti rezultat\u0173 aplank\u0105" to "\ud83d\udcc1  Change results folder",
    "EKSPORTUOTI BARCODE MAP" to "EXPORT BARCODE MAP",
    "IMPORTUOTI BARCODE MAP" to "IMPORT BARCODE MAP",
    "Eksportuojamas BarcodeMap..." to "Exporting BarcodeMap...",
    "Importuojamas BarcodeMap..." to "Importing BarcodeMap...",
    "ATNAUJINTI DIAGNOSTIK\u0104" to "REFRESH DIAGNOSTICS",
    "Skai\u010diuojama diagnostika..." to "Calculating diagnostics...",
    "Diagnostika atnaujinta" to "Diagnostics refreshed",
    "Jei CSV prekei vietos n\u0117ra, ji priskiriama d\u0117liojant (nuskenuojama lentyna)." to "If an item has no location in the CSV, it is assigned during putaway (the shelf is scanned).",
    "Jei CSV visai be viet\u0173 \u2013 darbas tik sutikrinimo, D\u0116LIOJIMAS u\u017erakintas. " to "If the CSV has no locations at all, the job is verification only and PUTAWAY is locked. ",
    "Prek\u0117ms be vietos, kai CSV viet\u0173 turi, vieta vis tiek priskiriama d\u0117liojant." to "Items without a location in a CSV that has locations still get one assigned during putaway.",
    "Be vietos prek\u0117 nepadedama \u2013 net kai VIETOS TIKRINIMAS i\u0161jungtas." to "An item is never put away without a location – even when LOCATION VERIFICATION is off.",
    "Kuriems darbams i\u0161jungti automatin\u012f pad\u0117jim\u0105?" to "For which jobs should auto putaway be turned off?",
    "\u012ejungti automatin\u012f pad\u0117jim\u0105 dabartiniam darbui?" to "Turn on auto putaway for the current job?",
    "TAIKYTI DABAR" to "APPLY NOW",
    "DABARTINIAM IR B\u016aSIMIEMS" to "CURRENT AND FUTURE",
    "TIK B\u016aSIMIEMS" to "FUTURE ONLY",
    "TIK B\u016aSIMIEMS DARBAMS" to "FUTURE JOBS ONLY",
    "TIK B\u016aSIMIEMS DARBAMS \u2013 dabartinis darbas nepaveikiamas." to "FUTURE JOBS ONLY – the current job is not affected.",
    "Pa\u017eym\u0117ti prekes pad\u0117tomis?" to "Mark items as put away?",
    "PATVIRTINTI" to "CONFIRM",
    "Prid\u0117ti zon\u0105" to "Add zone",
    "Zona (kaip CSV vietoje)" to "Zone (as in the CSV location)",
    "I\u0160 CSV VIET\u0172" to "FROM CSV LOCATIONS",
    "Pasirinkti i\u0161 CSV viet\u0173" to "Choose from CSV locations",
    "Atitinkan\u010di\u0173 viet\u0173 nerasta." to "No matching locations found.",
    "PRID\u0116TI" to "ADD",
    "PA\u0160ALINTI" to "REMOVE",
    "\u2013 zon\u0173 n\u0117ra \u2013" to "– no zones –",
    "\u012eveskite zonos pavadinim\u0105" to "Enter the zone name",
    "Automatinio pad\u0117jimo zonos saugomos darbuotojui. Pirmiausia pasirinkite arba \u012fveskite darbuotoj\u0105." to "Auto putaway zones are saved per employee. First choose or enter an employee.",
    "Zona taikoma tik tai CSV vietai, kurios tekstas sutampa tiksliai: KASA \u2260 I-KASA \u2260 KASA-2 \u2260 Kasa." to "A zone applies only to the CSV location whose text matches exactly: KASA ≠ I-KASA ≠ KASA-2 ≠ Kasa.",
    "D\u0117mesio: dabartiniam darbui ir b\u016bsimiems darbams galioja skirtingi zon\u0173 s\u0105ra\u0161ai." to "Note: the current job and future jobs use different zone lists.",
    "Taikyti nauj\u0105 automatinio pad\u0117jimo zon\u0105 dabartiniam darbui?" to "Apply the new auto putaway zone to the current job?",
    "Kuriems darbams pa\u0161alinti \u0161i\u0105 automatinio pad\u0117jimo zon\u0105?" to "For which jobs should this auto putaway zone be removed?",
    "Pad\u0117ta = Suskai\u010diuota. Vis\u0105 paket\u0105 galima at\u0161aukti vienu \u201eAT\u0160AUKTI PASKUTIN\u012e\u201c." to "Put away = Counted. The whole batch can be undone with one \u201eUNDO LAST ACTION\u201c.",
    "Jau u\u017eregistruoti \u201ePad\u0117ta\u201c kiekiai nema\u017einami, Undo istorija lieka." to "Already recorded \u201ePut away\u201c quantities are not reduced; the Undo history stays.",
    "Darbas i\u0161 ankstesn\u0117s versijos" to "Job from an earlier version",
    "Komercin\u0117je versijoje jos automati\u0161kai nebetaikomos. Jau u\u017eregistruoti kiekiai nekei\u010diami ir niekas neperskai\u010diuojama." to "In the commercial version they are no longer applied automatically. Recorded quantities do not change and nothing is recalculated.",
    "Kol nepatvirtinsite, \u0161iam darbui automatinis pad\u0117jimas netaikomas. Patvirtin\u0119, jei reikia, prid\u0117kite zonas skyriuje AUTOMATINIS PAD\u0116JIMAS (pasirink\u0119 \u201eTaikyti dabar\u201c)." to "Until you confirm, auto putaway is not applied to this job. After confirming, add zones in AUTO PUTAWAY if needed (choose \u201eApply now\u201c).",
    "V\u0116LIAU" to "LATER",
    "\u0160is darbas prad\u0117tas ankstesne versija su senomis zonomis. Automatinis pad\u0117jimas jam netaikomas, kol nepatvirtinsite." to "This job was started in an earlier version with old zones. Auto putaway is not applied until you confirm.",
    "Patvirtinta: darbui taikomos tik naudotojo prid\u0117tos zonos" to "Confirmed: only user-added zones apply to the job",
    "Kalba" to "Language",
    "Darbo suvestin\u0117" to "Job summary",
    "Ruo\u0161iama suvestin\u0117\u2026" to "Preparing the summary…",
    "Neatitikim\u0173 s\u0105ra\u0161ai surikiuoti pagal sand\u0117lio mar\u0161rut\u0105." to "Mismatch lists are sorted by warehouse route.",
    "Vienai prekei gali b\u016bti keli neatitikimai. Paspauskite rodikl\u012f, kad filtruotum\u0117te s\u0105ra\u0161\u0105." to "One item can have several mismatches. Tap an indicator to filter the list.",
    "Viskas sutampa. Neatitikim\u0173 n\u0117ra." to "Everything matches. No mismatches.",
    "RODYTI VISUS NEATITIKIMUS" to "SHOW ALL MISMATCHES",
    "\ud83d\udcbe  GALUTINAI U\u017dBAIGTI IR I\u0160SAUGOTI" to "\ud83d\udcbe  FINALIZE AND SAVE",
    "\ud83d\udcf7  T\u0118STI SKENAVIM\u0104" to "\ud83d\udcf7  CONTINUE SCANNING",
    "Galima gr\u012f\u017eti skenuoti; darbas dar NEU\u017dBAIGTAS." to "You can go back to scanning; the job is NOT finished yet.",
    "Gr\u012f\u017eta \u012f darb\u0105. Skenavim\u0105 galima t\u0119sti paspaudus SKENUOTI." to "Back to the job. Press SCAN to continue scanning.",
    "BANDYTI I\u0160SAUGOTI DAR KART\u0104" to "TRY SAVING AGAIN",
    "Pradedamas rezultat\u0173 eksportas..." to "Starting the results export...",
    "Vykdomas rezultat\u0173 i\u0161saugojimas..." to "Saving the results...",
    "Eksportuojama TSV..." to "Exporting TSV...",
    "Archyvuojami rezultatai..." to "Archiving the results...",
    "Darbas u\u017ebaigtas" to "Job finished",
    "TSV patikrintas ir darbas archyvuotas" to "TSV verified and job archived",
    "Darbas i\u0161saugotas ir archyvuotas." to "Job saved and archived.",
    "Darbas i\u0161saugotas. Importuokite nauj\u0105 fail\u0105." to "Job saved. Import a new file.",
    "Pirma pasirink i\u0161saugojimo aplank\u0105" to "Choose the output folder first",
    "I\u0161saugojimo aplankas turi b\u016bti kitas nei importavimo aplankas" to "The output folder must differ from the import folder",
    "I\u0161saugojimo aplankas nerastas" to "Output folder not found",
    "N\u0117ra k\u0105 eksportuoti" to "Nothing to export",
    "Eksporto nepavyko prad\u0117ti" to "The export could not start",
    "Tr\u016bksta" to "Short",
    "eilut\u0117s" to "rows",
    "Perteklius" to "Excess",
    "Nepad\u0117ta" to "Not put away",
    "NEPAD\u0116TA" to "NOT PUT AWAY",
    "Per daug pad\u0117ta" to "Put away over",
    "PER DAUG PAD\u0116TA" to "PUT AWAY OVER",
    "Zona pakeista" to "Location changed",
    "ZONA PAKEISTA" to "LOCATION CHANGED",
    "Vieta nenurodyta" to "No location",
    "TR\u016aKSTA" to "SHORT",
    "PER DAUG" to "OVER",
    "VIETA NEPRISKIRTA" to "NO LOCATION",
    "PER\u017dI\u016aR\u0116TI REZULTATUS" to "VIEW RESULTS",
    "PER\u017dI\u016aR\u0116TI IR PATVIRTINTI" to "REVIEW AND CONFIRM",
    "ATIDARYTI REZULTAT\u0104 \u203a" to "OPEN RESULT ›",
    "I\u0161saugotas rezultato failas" to "Saved result file",
    "I\u0161saugoto darbo rezultatai" to "Saved job results",
    "EKSPORTUOTI TSV DAR KART\u0104" to "EXPORT TSV AGAIN",
    "Atkuriamas TSV i\u0161 archyvo..." to "Restoring TSV from the archive...",
    "Pasirinkite atskir\u0105 rezultat\u0173 i\u0161saugojimo aplank\u0105." to "Choose a separate results folder.",
    "Detali suvestin\u0117 \u0161iame ekrane neprieinama. Eilutes galima per\u017ei\u016br\u0117ti archyve." to "A detailed summary is not available here. Rows can be viewed in the archive.",
    "\u0160i sesija u\u017ebaigta ankstesn\u0117je versijoje; pilno archyvo n\u0117ra." to "This session was finished in an earlier version; there is no full archive.",
    "Darb\u0173 istorija" to "Job history",
    "Darbuotojas, failas, re\u017eimas arba data" to "Employee, file, mode or date",
    "Daugiau darb\u0173 nerasta." to "No more jobs found.",
    "ANKSTESNIS PUSLAPIS" to "PREVIOUS PAGE",
    "ANKSTESN\u0116S" to "PREVIOUS",
    "KITAS" to "NEXT",
    "KITOS" to "NEXT",
    "SUPRATAU" to "GOT IT",
    "Prad\u0117ti nauj\u0105 darb\u0105?" to "Start a new job?",
    "Dabartin\u0117 sesija dar nebaigta. Kad neprarastum\u0117te suskai\u010diuot\u0173 ir pad\u0117t\u0173 preki\u0173 duomen\u0173, j\u0105 pirmiausia reikia i\u0161saugoti ir u\u017edaryti. Tik tada gal\u0117site importuoti kit\u0105 fail\u0105." to "The current session is not finished. To avoid losing the counted and put away item data, it must first be saved and closed. Only then can you import another file.",
    "I\u0160SAUGOTI DABARTIN\u012e DARB\u0104" to "SAVE CURRENT JOB",
    "Pirma u\u017ebaikite darb\u0105 ir i\u0161saugokite rezultatus" to "First finish the job and save the results",
    "Pasirinkite naujo darbo fail\u0105" to "Choose the new job file",
    "Pasirinkti kit\u0105 CSV / TSV fail\u0105" to "Choose another CSV / TSV file",
    "Darbo duomenys i\u0161saugoti telefone. Gr\u012f\u017eti prie eksporto." to "Job data is saved on the phone. Go back to the export.",
    "Prad\u0117ti i\u0161 naujo?" to "Start over?",
    "Bus i\u0161trintas importuotas s\u0105ra\u0161as ir suskai\u010diuoti kiekiai. CSV aplankas ir BarcodeMap liks i\u0161saugoti. T\u0119sti?" to "The imported list and counted quantities will be deleted. The CSV folder and BarcodeMap stay. Continue?",
    "Prad\u0117ta i\u0161 naujo. BarcodeMap paliktas. Importuok CSV." to "Started over. BarcodeMap kept. Import a CSV.",
    "Kameros leidimas nesuteiktas" to "Camera permission not granted",
    "Nepavyko atidaryti Warevinto duomen\u0173 baz\u0117s" to "Could not open the Acmeware database",
    "Senas darbas gali tur\u0117ti kieki\u0173, kuri\u0173 ne\u012fmanoma tiksliai perkelti \u012f 0,01. Duomen\u0173 automati\u0161kai netriname ir neapvaliname." to "An old job may have quantities that cannot be converted exactly to 0.01. We do not delete or round data automatically.",
    "Jei telefone yra saugotin\u0173 darb\u0173, nei\u0161valykite program\u0117l\u0117s duomen\u0173 \u2013 pirmiausia i\u0161saugokite senos DB kopij\u0105. Jei tai tik bandym\u0173 telefonas ir duomenys nereikalingi, program\u0117l\u0117s duomenis galima i\u0161valyti Android nustatymuose." to "If the phone has jobs worth keeping, do not clear the app data – first save a copy of the old database. If this is only a test phone and the data is not needed, the app data can be cleared in Android settings.",
    "PAIMTA" to "TAKEN",
    "PAIMTI DABAR" to "TAKE NOW",
    "KITA PREK\u0116" to "NEXT ITEM",
    "Visos gr\u0105\u017einimo prek\u0117s paimtos." to "All return items are taken.",
    "Prek\u0117 ne eil\u0117s tvarka" to "Item out of order",
    "Si\u016bloma pagal viet\u0105:" to "Suggested by location:",
    "SKENUOTI ZON\u0104" to "SCAN ZONE",
    "\u012eVESTI ZON\u0104" to "ENTER ZONE",
    "\u012eveskite zon\u0105" to "Enter zone",
    "\u012eveskite arba nuskenuokite zon\u0105, pvz. 1A2." to "Enter or scan a zone, e.g. 1A2.",
    "Nuskenuokite zon\u0105" to "Scan the zone",
    "Neteisinga zona" to "Wrong zone",
    "Pirma nuskenuokite arba \u012fveskite zon\u0105" to "Scan or enter a zone first",
    "Prek\u0117 ne i\u0161 \u0161ios zonos" to "Item is not from this zone",
    "Prek\u0117 ne i\u0161 aktyvios zonos" to "Item is not from the active zone",
    "Barkodas nerastas gr\u0105\u017einimo s\u0105ra\u0161e" to "Barcode not found in the return list",
    "NETEISINGA PREK\u0116" to "WRONG ITEM",
    "Neteisinga prek\u0117" to "Wrong item",
    "Prek\u0117 praleista" to "Item skipped",
    "Neprid\u0117ta" to "Not added",
    "Pakoreguota" to "Edited",
    "\u0160is CSV/TSV formatas priklauso neaktyviam moduliui. Leid\u017eiamas tik SUTIKRINIMO failas." to "This CSV/TSV format belongs to an inactive module. Only an ITEM VERIFICATION file is allowed.",
    "GR\u0104\u017dINIMO faile n\u0117ra tinkam\u0173 eilu\u010di\u0173" to "The RETURN file has no valid rows",
    "n\u0117ra vis\u0173 privalom\u0173 stulpeli\u0173 (Barkodas, Prek\u0117s Nr., Gauta)" to "not all required columns (Barkodas, Prek\u0117s Nr., Gauta)",
    "Barkodas \u2013 tu\u0161\u010dias" to "Barcode – empty",
    "Prek\u0117s Nr. \u2013 tu\u0161\u010dias" to "Item No. – empty",
    "neatpa\u017eintas prek\u0117s formatas" to "unrecognized item format",
    "ne\u017einoma" to "unknown",
    "ne\u017einoma klaida" to "unknown error",
    "Diagnostikos klaida" to "Diagnostics error",
    "NEPAIMTA" to "NOT TAKEN",
    "PER DAUG PAIMTA" to "TOO MANY TAKEN",
    "RASTA" to "FOUND",
    "NERASTA" to "NOT FOUND",
    "NEATITINKA" to "MISMATCH",
    "Nepavyko sukurti TSV failo" to "Could not create the TSV file",
    "Nepavyko atidaryti TSV failo ra\u0161ymui" to "Could not open the TSV file for writing",
    "Nepavyko sukurti TSV" to "Could not create the TSV",
    "Nepavyko atidaryti TSV ra\u0161ymui" to "Could not open the TSV for writing",
    "Sukurto TSV negalima atidaryti patikrai" to "The created TSV cannot be opened for verification",
    "Nepavyko perskaityti sukurto TSV" to "Could not read the created TSV",
    "Atkurto TSV turinio patikra nepavyko" to "Content check of the restored TSV failed",
    "Neteisingas eilu\u010di\u0173 skai\u010dius" to "Wrong row count",
    "Archyve tokio darbo n\u0117ra" to "This job is not in the archive",
    "Archyvo nepavyko atidaryti. Darbo duomenys nepaliesti." to "Could not open the archive. Job data is untouched.",
    "Rezultat\u0173 aplankas nepasiekiamas" to "The output folder is not accessible",
    "Rezultat\u0173 failas nesukurtas arba nepatikrintas" to "The result file was not created or not verified",
    "1/4: Pra\u0161oma prad\u0117ti eksport\u0105" to "1/4: Export requested",
    "2/4: TSV patikrintas; archyvuojama visa sesija" to "2/4: TSV verified; archiving the whole session",
    "4/4: TSV, pilnas archyvas ir sesijos u\u017edarymas patvirtinti" to "4/4: TSV, full archive and session close confirmed",
    "BarcodeMap tu\u0161\u010dias" to "BarcodeMap is empty",
    "Nepavyko sukurti BarcodeMap TSV" to "Could not create the BarcodeMap TSV",
    "Nepavyko atidaryti BarcodeMap TSV ra\u0161ymui" to "Could not open the BarcodeMap TSV for writing",
    "BarcodeMap CSV/TSV nerastas. Failo pavadinime turi b\u016bti BarcodeMap arba barcode_map" to "BarcodeMap CSV/TSV not found. The file name must contain BarcodeMap or barcode_map",
    "Nepavyko atidaryti BarcodeMap CSV/TSV" to "Could not open the BarcodeMap CSV/TSV",
    "BarcodeMap importo klaida" to "BarcodeMap import error",
    "BarcodeMap CSV/TSV tu\u0161\u010dias" to "BarcodeMap CSV/TSV is empty",
    "Suskai\u010diuota turi b\u016bti 0 arba daugiau" to "Counted must be 0 or more",
    "Pad\u0117ta turi b\u016bti 0 arba daugiau" to "Put away must be 0 or more",
    "Reikia paimti:" to "To take:",
    "Nuskenuota:" to "Scanned:",
    "Nuskenuokite arba \u012fveskite lentynos (vietos) kod\u0105." to "Scan or enter the shelf (location) code.",
    "Prek\u0117 nerasta. Galite tikrinti pagal prek\u0117s kod\u0105." to "Item not found. You can check by item code.",
    "X prek\u0117s" to "X items",
    "D\u0116TI DABAR" to "PUT AWAY NOW",
    "Viskas pad\u0117ta" to "Everything is put away",
    "T\u0119sti su vir\u0161ijimu?" to "Continue with excess?",
    "Aktyvi zona" to "Active zone",
    "Ar u\u017eskaityti vis tiek?" to "Count it anyway?",
    "I\u0161saugoti" to "Save",
    "Kieki\u0173 suma vir\u0161ija saugias ribas" to "The quantity sum exceeds safe limits",
    "Kieki\u0173 suma vir\u0161ija galim\u0105 rib\u0105" to "The quantity sum exceeds the allowed limit",
    "Senas kiekis vir\u0161ija leid\u017eiam\u0105 rib\u0105" to "An old quantity exceeds the allowed limit",
    "\u0160ios prek\u0117s kiekis jau pasiektas." to "This item's quantity is already reached.",
    "Jei t\u0119site, Paimta bus daugiau nei Kiekis. Ar tikrai t\u0119sti?" to "If you continue, Taken will exceed Quantity. Continue?",
    "KEISTI" to "CHANGE",
    "Paimta" to "Taken",
    "TAIKYTI DABAR \u2013 prie\u0161 pa\u017eymint prekes pad\u0117tomis bus parodytas j\u0173 kiekis." to "APPLY NOW – before items are marked as put away, their quantity will be shown.",
    "TAIKYTI DABAR \u2013 kiekiai dabar nekei\u010diami; prek\u0117s bus pad\u0117tos pereinant \u012f D\u0116LIOJIM\u0104." to "APPLY NOW – quantities do not change now; items will be put away when switching to PUTAWAY.",
    "TAIKYTI DABAR \u2013 bus parodyta, kiek \u0161ios zonos nepad\u0117t\u0173 preki\u0173 bus pa\u017eym\u0117ta pad\u0117tomis, ir tik patvirtinus jos bus pa\u017eym\u0117tos." to "APPLY NOW – you will see how many items of this zone will be marked as put away; they are marked only after you confirm.",
    "TAIKYTI DABAR \u2013 kiekiai dabar nekei\u010diami; prek\u0117s bus pad\u0117tos automati\u0161kai pereinant \u012f D\u0116LIOJIM\u0104." to "APPLY NOW – quantities do not change now; items will be put away automatically when switching to PUTAWAY.",
    "Zona bus \u012fra\u0161yta dabartiniam darbui, kiekiai nesikeis." to "The zone will be saved to the current job; quantities will not change.",
    "Automatinis pad\u0117jimas bus \u012fjungtas, kiekiai nesikeis." to "Auto putaway will be turned on; quantities will not change.",
    "Paie\u0161ka" to "Search",
    "dydis ne\u017einomas" to "size unknown",
    "data ne\u017einoma" to "date unknown",
    "stulpelis" to "column",
    "Darbuotojo vardas privalomas" to "Employee name is required",
    "Aktyvi sesija nerasta: darbuotojas nei\u0161saugotas" to "Active session not found: employee not saved",
    "Nepalaikomas darbo re\u017eimas" to "Unsupported work mode",
    "Aktyvi sesija nerasta: re\u017eimas nei\u0161saugotas" to "Active session not found: mode not saved",
    "Nepavyko \u012fra\u0161yti importuojamos prek\u0117s" to "Could not save the imported item",
    "Nenurodytas sesijos ID" to "Session ID not specified",
    "Neteisingas sesijos prad\u017eios laikas" to "Invalid session start time",
    "Nenurodytas importo failas" to "Import file not specified",
    "Tu\u0161\u010dias preki\u0173 importas neleid\u017eiamas" to "An empty item import is not allowed",
    "Nepavyko u\u017efiksuoti naujos sesijos" to "Could not record the new session",
    "Prek\u0117 pasikeit\u0117 skenavimo metu \u2013 pakeitimai at\u0161aukti" to "The item changed during scanning – changes undone",
    "Duomenys po paskutinio skenavimo keit\u0117si \u2013 Undo at\u0161auktas" to "Data changed after the last scan – undo cancelled",
    "Reikia saugios archyvo migracijos" to "A safe archive migration is required",
    "Archyvo sesijos ID konfliktas: skiriasi pradinis darbas" to "Archive session ID conflict: the original job differs",
    "Nepavyko atidaryti darbo failo" to "Could not open the job file",
    "Darbo failas tu\u0161\u010dias" to "The job file is empty",
    "Vardas privalomas" to "Name is required",
    "Darbuotojo ID privalomas" to "Employee ID is required",
    "Toks vardas jau naudojamas" to "This name is already in use",
    "Darbuotojas nerastas" to "Employee not found",
    "Darbuotojas nerastas: nustatymai nei\u0161saugoti" to "Employee not found: settings not saved",
    "Tu\u0161\u010dia zona" to "Empty zone",
    "Aktyvi sesija nerasta" to "Active session not found",
    "\u0160iam darbui darbuotojas jau priskirtas \u2013 keisti negalima, kol darbas neu\u017ebaigtas" to "An employee is already assigned to this job – it cannot be changed until the job is finished",
    "Aktyvi sesija nerasta: zona nei\u0161saugota" to "Active session not found: zone not saved",
    "\u0160io darbuotojo darbas neu\u017ebaigtas \u2013 pa\u0161alinti negalima" to "This employee's job is not finished – cannot remove",
    "DB Undo turi kieki\u0173, kuri\u0173 negalima tiksliai pakeisti \u012f 0,01." to "The database undo history has quantities that cannot be converted exactly to 0.01.",
    "PAPILDOMAI RASTA" to "EXTRA FOUND",
    "Taisyti papildom\u0105 radin\u012f" to "Edit extra found item",
    "\u0160ios prek\u0117s n\u0117ra dabartinio darbo s\u0105ra\u0161e (CSV). Ji bus pa\u017eym\u0117ta kaip PAPILDOMAI RASTA." to "This item is not in the current job list (CSV). It will be marked as EXTRA FOUND.",
    "Prek\u0117s NR" to "Item No.",
    "Nuskenuota \u2013 galite pataisyti" to "Scanned – you can correct it",
    "Pagal BarcodeMap \u2013 patikrinkite" to "From BarcodeMap – please check",
    "Faktin\u0117 radimo vieta" to "Actual location where found",
    "Kur fakti\u0161kai radote prek\u0119 (ne paskirties vieta)" to "Where you actually found the item (not the destination location)",
    "Anks\u010diau nurodyta radimo vieta:" to "Previously entered location:",
    "Jau u\u017eregistruota \u0161iame darbe:" to "Already registered in this job:",
    "Ta pati vieta – kiekis bus sud\u0117tas; kita vieta – atskiras \u012fra\u0161as." to "Same location – quantities are added; another location – a separate entry.",
    "Rastas kiekis" to "Quantity found",
    "Barkodas jau susietas su kita preke" to "The barcode is already linked to another item",
    "PAKEISTI SUSIEJIM\u0104" to "CHANGE LINK",
    "I\u0160SAUGOTI" to "SAVE",
    "REGISTRUOTI" to "REGISTER",
    "I\u0160TRINTI" to "DELETE",
    "+ REGISTRUOTI" to "+ REGISTER",
    "Prek\u0117s, kuri\u0173 n\u0117ra darbo s\u0105ra\u0161e (CSV). \u012e D\u0116LIOJIMĄ jos nepatenka. Paspauskite \u012fra\u0161\u0105, kad pataisytum\u0117te arba i\u0161trintum\u0117te." to "Items that are not in the job list (CSV). They are not included in PUTAWAY. Tap an entry to edit or delete it.",
    "Papildomai rast\u0173 preki\u0173 n\u0117ra." to "No extra found items.",
    "I\u0161trinti papildom\u0105 radin\u012f?" to "Delete the extra found item?",
    "Veiksm\u0105 galima at\u0161aukti mygtuku AT\u0160AUKTI PASKUTIN\u012e." to "The action can be undone with UNDO LAST ACTION.",
    "N\u0117ra darbo s\u0105ra\u0161e (CSV)" to "Not in the job list (CSV)",
    "REGISTRUOTI KAIP PAPILDOMAI RAST\u0104" to "REGISTER AS EXTRA FOUND",
    "Papildomai rasta" to "Extra found",
    "Papildomai rastos prek\u0117s registruojamos SUTIKRINIMO re\u017eime" to "Extra found items are registered in ITEM VERIFICATION mode",
    "Aktyvus darbas nerastas – papildom\u0173 radini\u0173 registruoti negalima" to "No active job – extra found items cannot be registered",
    "Aktyvus darbas nerastas – papildom\u0173 radini\u0173 keisti negalima" to "No active job – extra found items cannot be changed",
    "PAPILDOMAI RASTA: patikrinkite duomenis" to "EXTRA FOUND: check the details",
    "Papildomo radinio registravimas at\u0161auktas" to "Extra item registration cancelled",
    "\u012eveskite barkod\u0105" to "Enter the barcode",
    "\u012eveskite prek\u0117s numer\u012f" to "Enter the item number",
    "\u0160i prek\u0117 yra darbo s\u0105ra\u0161e – naudokite \u012fprast\u0105 skenavim\u0105 arba susiejim\u0105" to "This item is in the job list – use normal scanning or linking",
    "Nurodykite faktin\u0119 radimo viet\u0105" to "Enter the actual location where the item was found",
    "\u0160is barkodas yra darbo s\u0105ra\u0161e – naudokite \u012fprast\u0105 skenavim\u0105" to "This barcode is in the job list – use normal scanning",
    "Barkodo susiejimas paliktas: naudojamas kituose \u012fra\u0161uose" to "Barcode link kept: it is used in other entries",
    "\u0160io \u012fra\u0161o sukurtas barkodo susiejimas pa\u0161alintas" to "The barcode link created by this entry was removed",
    "Papildomi radiniai po \u0161io veiksmo pasikeit\u0117 – Undo at\u0161auktas" to "Extra found items changed after this action – undo cancelled",
    "Papildomas radinys nerastas" to "Extra found item not found",
    "Barkodas ir prek\u0117s numeris privalomi" to "Barcode and item number are required",
    "Kiekis turi b\u016bti didesnis u\u017e 0" to "Quantity must be greater than 0",
    "Papildomo radinio veiksmas atkuriamas atskirai" to "An extra found item action is undone separately",
    "Pilnai suskai\u010diuota:" to "Fully counted:",
    "Reikalingas kameros leidimas" to "Camera permission required",
    "Android nebeleid\u017eia dar kart\u0105 paklausti kameros leidimo." to "Android no longer allows the app to ask for camera permission again.",
    "Atidarykite program\u0117l\u0117s nustatymus \u2192 Leidimai \u2192 Kamera \u2192 Leisti. Tada gr\u012f\u017ekite ir spauskite SKENUOTI." to "Open the app settings → Permissions → Camera → Allow. Then come back and tap SCAN.",
    "Be kameros prekes galima \u012fvesti rankiniu b\u016bdu (PREK\u0116S NR.)." to "Without the camera, items can be entered manually (ITEM NO.).",
    "ATIDARYTI NUSTATYMUS" to "OPEN SETTINGS",
    "Nepavyko atidaryti nustatym\u0173" to "Could not open settings",
    "KAMERA NEVEIKIA" to "CAMERA NOT WORKING",
    "BANDYTI DAR KART\u0104" to "TRY AGAIN",
    "\u012eVESTI RANKA" to "ENTER MANUALLY",
    "Kamer\u0105 naudoja kita programa" to "The camera is being used by another app",
    "Kamera i\u0161jungta \u012frenginio nustatymuose arba politika" to "The camera is disabled by device settings or policy",
    "Kamera nepasiekiama: \u012fjungtas re\u017eimas \u201eNetrukdyti\u201c" to "Camera unavailable: Do Not Disturb mode is on",
    "Kameros klaida. Paleiskite program\u0117l\u0119 i\u0161 naujo" to "Camera error. Restart the app",
    "EKSPORTUOTI DIAGNOSTIK\u0104" to "EXPORT DIAGNOSTICS",
    "Failas be vard\u0173, barkod\u0173, preki\u0173 numeri\u0173 ir licencijos kod\u0173. Automati\u0161kai niekur nesiun\u010diamas." to "The file contains no names, barcodes, item numbers or licence codes. It is never sent automatically.",
    "Diagnostika eksportuota" to "Diagnostics exported",
    "Diagnostikos eksportuoti nepavyko" to "Diagnostics export failed",
    "Diagnostikos eksportas at\u0161auktas" to "Diagnostics export cancelled",
    "Pad\u0117ta vir\u0161ija suskai\u010diuot\u0105 kiek\u012f" to "Put away exceeds the counted quantity",
    "Patvirtinus Suskai\u010diuota bus padidinta iki pad\u0117to kiekio. Gauta nesikeis." to "If confirmed, Counted will be increased to the put-away quantity. Received will not change.",
    "Patvirtinus bus padidinta ir Suskai\u010diuota, ir Pad\u0117ta. Gauta nesikeis. T\u0119sti?" to "If confirmed, both Counted and Put away will be increased. Received will not change. Continue?",
    "Kiekis jau pasiektas. Jei t\u0119site, bus padidinta ir Suskai\u010diuota, ir Pad\u0117ta. Gauta nesikeis. Ar t\u0119sti?" to "The quantity has already been reached. If you continue, both Counted and Put away will be increased. Received will not change. Continue?",
    "LICENCIJA: NEPATIKRINTA" to "LICENCE: NOT CHECKED",
    "LICENCIJA: NEAKTYVUOTA" to "LICENCE: NOT ACTIVATED",
    "TRIAL" to "TRIAL",
    "TRIAL PASIBAIG\u0116" to "TRIAL EXPIRED",
    "PRO" to "PRO",
    "PRO PASIBAIG\u0116" to "PRO EXPIRED",
    "LICENCIJA U\u017dBLOKUOTA" to "LICENCE BLOCKED",
    "LICENCIJA PERKELTA" to "LICENCE TRANSFERRED",
    "TRIAL: PRASID\u0116S PO IMPORTO" to "TRIAL: STARTS AFTER IMPORT",
    "AT\u0160AUKTI PAD\u0116JIM\u0104" to "UNDO PUTAWAY",
    "14 dien\u0173 nemokamai" to "14 days free",
    "Reikalinga PRO licencija" to "PRO licence required",
    "Licencijos patikrinti nepavyko" to "Could not check the licence",
    "Nemokamas laikotarpis" to "Free trial",
    "\u0160iandien \u2013 paskutin\u0117 nemokamos \u201eWarevinto\u201c versijos diena. Nor\u0117dami toliau prad\u0117ti naujus darbus, pasir\u016bpinkite PRO licencija." to "Today is the last day of your free Acmeware trial. To continue starting new jobs, arrange a PRO licence.",
    "Nemokamas \u201eWarevinto\u201c laikotarpis baig\u0117si. Prad\u0117ti darbai ir archyvas lieka prieinami. Naujiems darbams reikalinga PRO licencija – d\u0117l jos susisiekite su \u201eWarevinto\u201c." to "Your free Acmeware trial has ended. Started jobs and the archive remain available. New jobs require a PRO licence – contact Acmeware about it.",
    "Daugiau informacijos" to "More information",
    "Gerai" to "OK",
    "Patvirtinkite el. pa\u0161t\u0105 \u2013 tada prasid\u0117s 14 dien\u0173 nemokamas laikotarpis (nuo s\u0117kmingo importo)." to "Confirm your e-mail – the 14-day free trial will then start (from a successful import).",
    "PATVIRTINTI EL. PA\u0160T\u0104" to "CONFIRM E-MAIL",
    "eilut\u0117" to "row",
    "eilu\u010di\u0173" to "rows",
    "AUTOMATI\u0160KAI PADEDAMOS ZONOS" to "AUTO PUT-AWAY ZONES",
    "AUTOMATI\u0160KAI PADEDAMOS ZONOS \u203a" to "AUTO PUT-AWAY ZONES ›",
    "Automati\u0161kai padedamos zonos" to "Auto put-away zones",
    "ANKS\u010cIAU PRAD\u0116TO DARBO ZONOS \u203a" to "ZONES OF THE EARLIER STARTED JOB ›",
    "Automati\u0161kai padedamos zonos \u0161iam darbui" to "Auto put-away zones for this job",
    "D\u0117liojimo mar\u0161rutas" to "Put-away route",
    "Galios naujiems darbams. Jau prad\u0117t\u0173 darb\u0173 taisykl\u0117s nesikei\u010dia. Pakeitimas bus \u012fra\u0161ytas \u012f istorij\u0105." to "Applies to new jobs. Rules of jobs already started do not change. The change will be recorded in the history.",
    "I\u0161saugoti zon\u0173 pakeitimus?" to "Save zone changes?",
    "Mar\u0161rut\u0105 priskiria administratorius; prad\u0117to darbo tvarka nesikei\u010dia." to "The route is assigned by the administrator; the order of a started job does not change.",
    "PATVIRTINTI IR KURTI DARB\u0104" to "CONFIRM AND CREATE JOB",
    "Pakeitim\u0173 istorija" to "Change history",
    "Pa\u017eym\u0117t\u0173 zon\u0173 prek\u0117s, jas suskai\u010diavus, bus laikomos pad\u0117tomis. Pasirinkimas galioja tik \u0161iam darbui – Nustatymai nesikei\u010dia." to "Items in the selected zones will be treated as put away once counted. The selection applies to this job only – Settings do not change.",
    "Pa\u017eym\u0117t\u0173 zon\u0173 prek\u0117s, jas suskai\u010diavus, laikomos pad\u0117tomis (Pad\u0117ta = Suskai\u010diuota). PAPILDOMAI RASTA prek\u0117ms netaikoma. Pakeitimai galioja tik naujiems darbams." to "Items in the selected zones are treated as put away once counted (Put away = Counted). Not applied to EXTRA FOUND items. Changes apply to new jobs only.",
    "Zon\u0173 dar n\u0117ra – jos atsiras po pirmo s\u0117kmingo CSV importo \u0161iame telefone." to "No zones yet – they will appear after the first successful CSV import on this phone.",
    "– \u012fra\u0161\u0173 n\u0117ra –" to "– no entries –",
    "bus prid\u0117ta" to "will be added",
    "bus pa\u0161alinta" to "will be removed",
    "Pakeitim\u0173 n\u0117ra" to "No changes",
    "I\u0161saugota naujiems darbams. Prad\u0117t\u0173 darb\u0173 nustatymai nesikei\u010dia." to "Saved for new jobs. Settings of started jobs do not change.",
    "TIKRINTI SERVERYJE" to "CHECK ON SERVER",
    "I\u0161si\u0173sta \u012f server\u012f" to "Sent to the server",
    "Laukia i\u0161siuntimo \u012f server\u012f" to "Waiting to be sent to the server",
    "Serveris dar netikrintas" to "Server not checked yet",
    "Tikrinama\u2026" to "Checking…",
    "Importas at\u0161auktas – darbas nesukurtas" to "Import cancelled – job not created",
    "standartin\u0117 tvarka" to "standard order",
    "automati\u0161kai" to "automatic",
    "skenuojant" to "scanned",
    "Pa\u0161alinta" to "Removed",
    "Darbo zonos" to "Job zones",
    "Naujiems darbams" to "For new jobs",
    "Dabartiniam darbui" to "For the current job",
    "Pridedamos zonos" to "Zones added",
    "Pa\u0161alinamos zonos" to "Zones removed",
    "Pad\u0117jimo b\u016bdas" to "Put-away method",
    "Paskutin\u0117 patikra" to "Last check",
    "Serveris nepasiekiamas – naudojamas i\u0161saugotas modelis" to "Server unreachable – the saved model is used",
    "Istorija dar nei\u0161si\u0173sta (bus i\u0161si\u0173sta atsiradus ry\u0161iui)" to "History not sent yet (will be sent when online)",
    "Serveris neatsiunt\u0117 modelio – lieka ankstesnis" to "The server did not send the model – the previous one remains",
    "Telefone yra neu\u017ebaigta INVENTORIZACIJA. Nauj\u0105 darb\u0105 galima prad\u0117ti tik j\u0105 u\u017ebaigus." to "There is an unfinished INVENTORY on this phone. A new job can be started only after it is finished.",
    "Aktyvi vieta" to "Active location",
    "Vieta nepasirinkta" to "No location selected",
    "Vieta n\u0117ra CSV s\u0105ra\u0161e" to "Location is not in the CSV list",
    "PASIRINKTI VIET\u0104" to "SELECT LOCATION",
    "U\u017dBAIGTI VIET\u0104" to "FINISH LOCATION",
    "PRID\u0116TI KIEK\u012e" to "ADD QUANTITY",
    "PRID\u0116TI +1" to "ADD +1",
    "Progresas" to "Progress",
    "BAIGTI SKAI\u010cIAVIM\u0104" to "FINISH COUNTING",
    "Prek\u0117s \u0161ioje vietoje" to "Items at this location",
    "be CSV vietos" to "no CSV location",
    "Liko nenuskenuot\u0173 preki\u0173" to "Items not yet scanned",
    "PEREITI" to "MOVE ON",
    "LIKTI" to "STAY",
    "\u0160i vieta jau inventorizuota. Ar norite j\u0105 atidaryti koregavimui?" to "This location has already been counted. Do you want to reopen it for correction?",
    "Barkodas tinka kelioms prek\u0117ms – pasirinkite" to "The barcode matches several items – choose one",
    "U\u017ebaigti viet\u0105?" to "Finish location?",
    "Baigti skai\u010diavim\u0105?" to "Finish counting?",
    "Galutinis kiekis" to "Final quantity",
    "Tik\u0117tina" to "Expected",
    "Liko nenuskenuot\u0173" to "Not yet scanned",
    "Suskai\u010diuota pozicij\u0173" to "Counted positions",
    "U\u017ebaigta viet\u0173" to "Completed locations",
    "Preki\u0173 be CSV vietos nenuskenuota" to "Items without CSV location not scanned",
    "Darbo t\u0119sti negalima" to "The job cannot be continued",
    "Darbo t\u0119sti negalima: nerastas \u0161io telefono darbo leidimas" to "The job cannot be continued: this phone's job permit was not found",
    "Prek\u0117s n\u0117ra inventorizacijos s\u0105ra\u0161e. Kiekis ne\u012fra\u0161ytas." to "The item is not in the inventory list. Quantity not recorded.",
    "Pirmiausia nuskenuokite arba \u012fveskite viet\u0105" to "First scan or enter a location",
    "\u012eveskite arba nuskenuokite viet\u0105" to "Enter or scan a location",
    "\u012eveskite arba nuskenuokite barkod\u0105" to "Enter or scan a barcode",
    "Kiekis turi b\u016bti didesnis u\u017e 0 (iki 0,01 tikslumu)" to "Quantity must be greater than 0 (up to 0.01 precision)",
    "Aktyvios vietos n\u0117ra" to "No active location",
    "\u0160iame darbe n\u0117ra preki\u0173 be CSV vietos" to "This job has no items without a CSV location",
    "Bendras skai\u010diavimas jau u\u017ebaigtas" to "Counting has already been finished",
    "Skai\u010diavimas u\u017ebaigtas" to "Counting finished",
    "Kiekis negali b\u016bti neigiamas" to "Quantity cannot be negative",
    "Pasirinkta prek\u0117 nerasta s\u0105ra\u0161e" to "The chosen item was not found in the list",
    "Liekama vietoje" to "Staying at the location",
    "At\u0161aukti n\u0117ra ko" to "Nothing to undo",
    "\u0160i vieta jau inventorizuota – atidarykite j\u0105 koregavimui" to "This location has already been counted – reopen it for correction",
    "Vieta neaktyvi – pirmiausia pasirinkite viet\u0105" to "Location is not active – select a location first",
    "Koreguojamas kiekis nerastas" to "The quantity to correct was not found",
    "Pasirinkite pozicij\u0105" to "Choose position",
    "CSV vieta nenurodyta" to "CSV location not specified",
    "At\u0161aukta. Kiekis ne\u012fra\u0161ytas." to "Cancelled. Quantity not recorded.",
    "BARKODO SUSIEJIMO KONFLIKTAS" to "BARCODE MAPPING CONFLICT",
    "Kiekis ne\u012fra\u0161ytas. Pasirinkite teising\u0105 prek\u0117s numer\u012f – susiejimas kei\u010diamas tik patvirtinus." to "Quantity not recorded. Choose the correct item number – the mapping is changed only after confirmation.",
    "Pasirinkta pozicija nebegalioja – nuskenuokite dar kart\u0105" to "The chosen position is no longer valid – scan again",
    "Netinkamas kiekis" to "Invalid quantity",
    "SKAI\u010cIAVIMAS" to "COUNTING",
    "PERK\u0116LIMAS \u012e VIETAS" to "MOVE TO LOCATIONS",
    "RASTA KITOJE VIETOJE" to "FOUND AT ANOTHER LOCATION",
    "LAUKIA PASKIRTIES VIETOS" to "AWAITING DESTINATION",
    "LAUKIA PERK\u0116LIMO" to "AWAITING MOVE",
    "PERKELTA" to "MOVED",
    "FAKTIN\u0116 VIETA" to "ACTUAL LOCATION",
    "CSV VIETA" to "CSV LOCATION",
    "PASIRINKTI PASKIRTIES VIET\u0104" to "SELECT DESTINATION",
    "PASKIRSTYTI KIEK\u012e" to "ALLOCATE QUANTITY",
    "PASKIRSTYTI" to "ALLOCATE",
    "KIEKIS VIR\u0160IJA CSV" to "QUANTITY EXCEEDS CSV",
    "PATVIRTINTI PERK\u0116LIM\u0104" to "CONFIRM MOVE",
    "NETEISINGA PASKIRTIES VIETA" to "WRONG DESTINATION",
    "PREK\u0116 RASTA KITOJE VIETOJE" to "ITEM FOUND AT ANOTHER LOCATION",
    "Ar registruoti prek\u0119 kaip rast\u0105 kitoje vietoje?" to "Register the item as found at another location?",
    "T\u0118STI" to "CONTINUE",
    "Ar t\u0119sti?" to "Continue?",
    "CSV KIEKIS NE\u017dINOMAS" to "CSV QUANTITY UNKNOWN",
    "AT\u0160AUKTI PASKYRIM\u0104" to "CANCEL ALLOCATION",
    "Darbuotojas nepasirinktas" to "No employee selected",
    "Prek\u0117" to "Item",
    "CSV vietos" to "CSV locations",
    "Paskirties vieta" to "Destination",
    "CSV kiekis" to "CSV quantity",
    "Paskirties vietai priskiriamas kiekis" to "Quantity assigned to the destination",
    "Paskirstyta" to "Allocated",
    "Laukia perk\u0117limo" to "Awaiting move",
    "Laukia paskirties vietos" to "Awaiting destination",
    "Paskirta perk\u0117limui" to "Allocated to moves",
    "Nepaskirstyta" to "Unallocated",
    "Perkelta \u012f \u0161i\u0105 viet\u0105" to "Moved to this location",
    "Perkelti" to "To move",
    "Perkelta" to "Moved",
    "Galima paskirstyti" to "Available to allocate",
    "Jau vietoje ir priskirta" to "Already at the location and assigned",
    "Paskirties viet\u0105 pasirinksite paskirstydami kiek\u012f" to "You will choose the destination when allocating the quantity",
    "Kiekis \u012fra\u0161ytas, bet nepaskirstytas – LAUKIA PASKIRTIES VIETOS" to "Quantity recorded but not allocated – AWAITING DESTINATION",
    "\u0160ioje vietoje prek\u0117 kaip rasta kitur neregistruota" to "The item is not registered as found elsewhere at this location",
    "Nepaskirstytas kiekis lieka matomas – j\u012f gal\u0117site paskirstyti v\u0117liau." to "The unallocated quantity stays visible – you can allocate it later.",
    "Prek\u0117 neturi kit\u0173 CSV viet\u0173" to "The item has no other CSV locations",
    "Nuskenuokite paskirties vietos barkod\u0105" to "Scan the destination location barcode",
    "Paskirties vietos barkodas" to "Destination location barcode",
    "Kiekis gr\u012f\u0161 \u012f nepaskirstyt\u0105 (LAUKIA PASKIRTIES VIETOS). Suskai\u010diuotas kiekis nesikeis." to "The quantity will return to unallocated (AWAITING DESTINATION). The counted quantity will not change.",
    "Perk\u0117lim\u0173 n\u0117ra" to "No moves",
    "Perk\u0117limas jau patvirtintas – kiekis nekei\u010diamas" to "The move has already been confirmed – the quantity is not changed",
    "Perk\u0117limas nerastas" to "Move not found",
    "Paskyrimas at\u0161auktas – kiekis laukia paskirties vietos" to "Allocation cancelled – the quantity is awaiting a destination",
    "Telefone yra kitas aktyvus darbas – darbuotojo \u010dia keisti negalima" to "Another job is active on this phone – the employee cannot be changed here",
    "Nenurodytas paskirstomas kiekis" to "No quantity to allocate",
    "Ta pati paskirties vieta nurodyta kelis kartus" to "The same destination was entered more than once",
    "Paskirties vieta nerasta tarp prek\u0117s CSV viet\u0173" to "The destination is not among the item's CSV locations",
    "Prek\u0117s n\u0117ra inventorizacijos s\u0105ra\u0161e" to "The item is not in the inventory list",
    "Nenurodyta faktin\u0117 vieta" to "No actual location specified",
    "Prek\u0117 yra savo CSV vietoje – registruoti kaip rastos kitur negalima" to "The item is at its CSV location – it cannot be registered as found elsewhere",
    "Paskirties pozicija nerasta" to "Destination position not found",
    "Paskirties pozicija priklauso kitai prekei" to "The destination position belongs to another item",
    "Paskirties pozicija be CSV vietos – perkelti negalima" to "The destination position has no CSV location – it cannot be moved there",
    "Paskirties vieta sutampa su radimo vieta" to "The destination is the same as the location where the item was found",
    "Perk\u0117limas jau patvirtintas – jo at\u0161aukti negalima" to "The move has already been confirmed – it cannot be cancelled",
    "Netinkamas perk\u0117limo kiekis" to "Invalid move quantity",
    "\u0160io kiekio perk\u0117limas jau patvirtintas – at\u0161aukti negalima" to "This quantity has already been moved – it cannot be undone",
    "Paskyrimas po veiksmo pakeistas – at\u0161aukti negalima" to "The allocation was changed after this action – it cannot be undone",
    "Ne\u017einomas re\u017eimas" to "Unknown mode",
    "Paskirstyti nepavyko" to "Allocation failed",
    "At\u0161aukti nepavyko" to "Cancelling failed",
    "Patvirtinti nepavyko" to "Confirmation failed",
    "Pozicija nerasta \u0161iame darbe" to "Position not found in this job",
    "Prek\u0117 skai\u010diuojama ne savo CSV vietoje" to "The item is being counted at a location other than its CSV location",
    "Vieta neatidaryta skai\u010diavimui" to "The location is not open for counting",
    "PERSKAI\u010cIUOTI BENDR\u0104 KIEK\u012e" to "RECOUNT TOTAL QUANTITY",
    "\u012e \u0161i\u0105 viet\u0105 jau perkelta \u0161ios prek\u0117s. \u012eveskite bendr\u0105 faktin\u012f kiek\u012f (PERSKAI\u010cIUOTI BENDR\u0104 KIEK\u012e)." to "Items have already been moved to this location. Enter the total actual quantity (RECOUNT TOTAL QUANTITY).",
    "\u012eveskite VIS\u0172 \u0161iuo metu \u0161ioje vietoje esan\u010di\u0173 vienet\u0173 kiek\u012f, \u012fskaitant anks\u010diau perkeltus." to "Enter the quantity of ALL units currently at this location, including those moved here earlier.",
    "Suskai\u010diuota \u0161ioje vietoje" to "Counted at this location",
    "Patvirtinta perkelta \u012f \u0161i\u0105 viet\u0105" to "Confirmed moved to this location",
    "Bendras faktinis kiekis" to "Total actual quantity",
    "\u012e \u0161i\u0105 viet\u0105 jau patvirtintai perkelta \u0161ios prek\u0117s – naudokite PERSKAI\u010cIUOTI BENDR\u0104 KIEK\u012e" to "Items have already been moved to this location with confirmation – use RECOUNT TOTAL QUANTITY",
    "Kiekiai pasikeit\u0117 – atidarykite perskai\u010diavim\u0105 i\u0161 naujo" to "The quantities have changed – open the recount again",
    "\u0160ioje vietoje dalis prek\u0117s kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite j\u0105 atskirai" to "Part of the item's quantity at this location belongs to the position without a CSV location – correct it separately first",
    "Po \u0161io veiksmo \u012f viet\u0105 patvirtintas perk\u0117limas – at\u0161aukti negalima" to "A move into this location was confirmed after this action – it cannot be undone",
    "Perskai\u010diuoti galima tik aktyvioje, skai\u010diuojamoje vietoje" to "Recounting is only possible at the active location being counted",
    "Pozicija be CSV vietos – bendro kiekio perskai\u010diuoti negalima" to "Position without a CSV location – the total cannot be recounted",
    "Perskai\u010diuoti nepavyko" to "Recount failed",
    "NEBAIGTAS PREK\u0116S PERK\u0116LIMAS" to "UNFINISHED ITEM MOVE",
    "Kol perk\u0117limas nepatvirtintas, \u0161ios prek\u0117s skai\u010diuoti ar koreguoti negalima." to "Until the move is confirmed, this item cannot be counted or corrected.",
    "Jei prek\u0117s jau fizi\u0161kai perkeltos, patvirtinkite perk\u0117lim\u0105 nuskenuodami paskirties vietos barkod\u0105." to "If the items have already been physically moved, confirm the move by scanning the destination location barcode.",
    "Kol kitur rastas kiekis nepaskirstytas, \u0161ios prek\u0117s jos CSV vietose skai\u010diuoti ar koreguoti negalima." to "Until the quantity found elsewhere is allocated, this item cannot be counted or corrected at its CSV locations.",
    "Pirmiausia pasirinkite paskirties viet\u0105 ir paskirstykite kiek\u012f PERK\u0116LIMAS \u012e VIETAS re\u017eime." to "First choose the destination and allocate the quantity in MOVE TO LOCATIONS mode.",
    "Radimo vieta" to "Found at",
    "ATIDARYTI PERK\u0116LIMUS" to "OPEN MOVES",
    "Nebaigtas \u0161ios prek\u0117s perk\u0117limas – kol jis nepatvirtintas ar kiekis nepaskirstytas, \u0161ios prek\u0117s \u0161ioje vietoje skai\u010diuoti ar koreguoti negalima" to "Unfinished move of this item – until it is confirmed or the quantity is allocated, this item cannot be counted or corrected at this location",
    "SUDERINTI PERK\u0116LIM\u0104" to "RECONCILE MOVE",
    "DVIPRASMI\u0160KAS PERK\u0116LIMAS" to "AMBIGUOUS MOVE",
    "Prek\u0117 gal\u0117jo jau b\u016bti \u012fskai\u010diuota paskirties vietos skai\u010diavime." to "The item may already have been included in the destination location count.",
    "AR PREK\u0116S FIZI\u0160KAI PERKELTOS?" to "HAVE THE ITEMS BEEN PHYSICALLY MOVED?",
    "Ar prek\u0117s jau fizi\u0161kai perkeltos \u012f paskirties viet\u0105?" to "Have the items already been physically moved to the destination location?",
    "TAIP, PERKELTOS" to "YES, MOVED",
    "NUSKENUOKITE PASKIRTIES VIET\u0104" to "SCAN THE DESTINATION LOCATION",
    "PERSKAI\u010cIUOKITE VIS\u0104 PREK\u0116S KIEK\u012e" to "RECOUNT THE ENTIRE ITEM QUANTITY",
    "\u012eskai\u010diuokite visas \u0161iuo metu \u0161ioje vietoje fizi\u0161kai esan\u010dias prekes, taip pat perkeltas i\u0161 kit\u0173 viet\u0173. \u012eveskite bendr\u0105 faktin\u012f kiek\u012f." to "Include all items physically at this location now, including those moved from other locations. Enter the total actual quantity.",
    "PATVIRTINTI SUDERINIM\u0104" to "CONFIRM RECONCILIATION",
    "SUDERINIMAS NEGALIMAS" to "RECONCILIATION NOT POSSIBLE",
    "SUSKAI\u010cIUOTA I\u0160 VISO" to "COUNTED IN TOTAL",
    "JAU PATVIRTINTI PERK\u0116LIMAI" to "MOVES ALREADY CONFIRMED",
    "NAUJAI PATVIRTINAMI PERK\u0116LIMAI" to "MOVES CONFIRMED NOW",
    "VIETOJE SKAI\u010cIUOTA DALIS" to "PART COUNTED AT THE LOCATION",
    "Rasta vietoje" to "Found at location",
    "Perkeliamas kiekis" to "Quantity to move",
    "Ankstesn\u0117 vietoje skai\u010diuota dalis" to "Previous part counted at the location",
    "Dabartinis faktinis kiekis" to "Current actual quantity",
    "Paskirstoma suderinant" to "Allocated during reconciliation",
    "Suderinimas at\u0161auktas – niekas nepakeista" to "Reconciliation cancelled – nothing changed",
    "\u0160is kiekis suderintas su perk\u0117limu – ankstesnio veiksmo at\u0161aukti negalima" to "This quantity has been reconciled with a move – an earlier action cannot be undone",
    "Duomenys pasikeit\u0117 – prad\u0117kite suderinim\u0105 i\u0161 naujo" to "The data has changed – start the reconciliation again",
    "Perk\u0117limas n\u0117ra dviprasmi\u0161kas – patvirtinkite j\u012f \u012fprastai" to "The move is not ambiguous – confirm it the usual way",
    "\u012e \u0161i\u0105 viet\u0105 laukia ir kit\u0173 \u0161ios prek\u0117s partij\u0173 – pa\u017eym\u0117kite visas fizi\u0161kai perkeltas partijas; nepa\u017eym\u0117tos kelia dvigubo skai\u010diavimo rizik\u0105" to "Other batches of this item are also waiting for this location – select all physically moved batches; unselected ones create a double-counting risk",
    "Likt\u0173 nepaskirstyto \u0161ios prek\u0117s kiekio – pirmiausia j\u012f paskirstykite" to "Unallocated quantity of this item would remain – allocate it first",
    "Paskirties vieta turi b\u016bti suskai\u010diuota ir u\u017ebaigta" to "The destination location must be counted and finished",
    "Nepasirinkta n\u0117 viena partija" to "No batch selected",
    "Ta pati partija pasirinkta kelis kartus" to "The same batch was selected more than once",
    "Paskirties pozicija be CSV vietos – suderinti negalima" to "The destination position has no CSV location – it cannot be reconciled",
    "Suderinimo lygyb\u0117 nesutampa – niekas nepakeista" to "The reconciliation equation does not hold – nothing changed",
    "Suderinti nepavyko" to "Reconciliation failed",
    "BARKODAS NERASTAS" to "BARCODE NOT FOUND",
    "Barkodas nerastas inventorizacijos s\u0105ra\u0161e ir BarcodeMap. Kiekis ne\u012fra\u0161ytas." to "The barcode was not found in the inventory list or in the BarcodeMap. Quantity not recorded.",
    "SUSIETI SU CSV PREKE" to "MAP TO A CSV ITEM",
    "PAPILDOMAI RASTA PREK\u0116" to "EXTRA FOUND ITEM",
    "PATVIRTINTI BARKODO SUSIEJIM\u0104" to "CONFIRM BARCODE MAPPING",
    "\u012eveskite prek\u0117s numer\u012f (ar jo dal\u012f)" to "Enter the item number (or part of it)",
    "Naujas susiejimas bus naudojamas v\u0117lesniems skenavimams." to "The new mapping will be used for later scans.",
    "Anks\u010diau suskai\u010diuoti kiekiai automati\u0161kai neperra\u0161omi." to "Quantities counted earlier are not rewritten automatically.",
    "CSV \u0161iam barkodui nurodo kelias prekes. Vieno bendro BarcodeMap susiejimo saugiai \u012fra\u0161yti negalima – jis nekei\u010diamas, o \u0161iame darbe prek\u0117 bus pasirenkama kiekvien\u0105 kart\u0105." to "The CSV lists several items for this barcode. A single shared BarcodeMap mapping cannot be written safely – it is left unchanged, and in this job the item will be chosen on every scan.",
    "\u0160iame darbe barkodas bus skai\u010diuojamas kaip pasirinkta prek\u0117, nors CSV nurodo kit\u0105." to "In this job the barcode will be counted as the selected item, although the CSV lists another one.",
    "REIKIA PATIKRINTI ANKS\u010cIAU SUSKAI\u010cIUOTAS PREKES" to "EARLIER COUNTED ITEMS MUST BE CHECKED",
    "\u0160ie kiekiai pa\u017eym\u0117ti REIKIA KOREKCIJOS. Bendras suskai\u010diuotas kiekis nesikeis." to "These quantities are marked NEEDS CORRECTION. The total counted quantity will not change.",
    "PALIKTI REIKIA KOREKCIJOS" to "LEAVE AS NEEDS CORRECTION",
    "REIKIA KOREKCIJOS" to "NEEDS CORRECTION",
    "BARKODO SUSIEJIMAS" to "BARCODE MAPPING",
    "I\u0160SAUGOTI BE BARKODO" to "SAVE WITHOUT BARCODE",
    "Barkodas (neprivalomas)" to "Barcode (optional)",
    "Prek\u0117 nerasta inventorizacijos CSV s\u0105ra\u0161e – registruokite j\u0105 kaip PAPILDOMAI RASTA" to "The item was not found in the inventory CSV list – register it as EXTRA FOUND",
    "Susiejimo i\u0161saugoti nepavyko – niekas nepakeista" to "The mapping could not be saved – nothing was changed",
    "Koreguoti nepavyko – niekas nepakeista" to "The correction failed – nothing was changed",
    "Palikta REIKIA KOREKCIJOS" to "Left as NEEDS CORRECTION",
    "I\u0161saugoti nepavyko – niekas ne\u012fra\u0161yta" to "Saving failed – nothing was recorded",
    "Duomenys pasikeit\u0117 – per\u017ei\u016br\u0117kite ir patvirtinkite i\u0161 naujo" to "The data has changed – review and confirm again",
    "Nepakanka informacijos, kuriems vienetams taikyti korekcij\u0105" to "There is not enough information about which units the correction applies to",
    "Kiekis buvo koreguotas ar sujungtas – vienet\u0173 negalima vienareik\u0161mi\u0161kai atskirti" to "The quantity was corrected or merged – the units cannot be separated unambiguously",
    "Dalis kiekio jau panaudota patvirtintame perk\u0117lime ar suderinime – automati\u0161kai keisti negalima" to "Part of the quantity is already used in a confirmed move or reconciliation – it cannot be changed automatically",
    "Dalis kiekio paskirta perk\u0117limui – pirmiausia at\u0161aukite paskyrim\u0105" to "Part of the quantity is assigned to a move – cancel the assignment first",
    "Pasirinkite teisingos prek\u0117s pozicij\u0105 \u0161ioje vietoje" to "Choose the correct item's position at this location",
    "Korekcija jau i\u0161spr\u0119sta" to "The correction has already been resolved",
    "Prek\u0117s numeris privalomas" to "The item number is required",
    "Faktin\u0117 vieta privaloma – pirmiausia pasirinkite viet\u0105" to "The actual location is required – select a location first",
    "Prek\u0117 yra inventorizacijos CSV s\u0105ra\u0161e – skai\u010diuokite j\u0105 \u012fprastai, ne kaip PAPILDOMAI RASTA" to "The item is in the inventory CSV list – count it normally, not as EXTRA FOUND",
    "CSV s\u0105ra\u0161e tokios prek\u0117s nerasta" to "No such item in the CSV list",
    "At\u0161aukta. BarcodeMap ir kiekiai nepakeisti." to "Cancelled. BarcodeMap and quantities not changed.",
    "Nei\u0161spr\u0119sti kiekiai lieka REIKIA KOREKCIJOS – juos gal\u0117site i\u0161spr\u0119sti v\u0117liau." to "Unresolved quantities remain NEEDS CORRECTION – you can resolve them later.",
    "KITA CSV PREK\u0116" to "ANOTHER CSV ITEM",
    "Pasirinkite teising\u0105 prek\u0117s numer\u012f." to "Choose the correct item number.",
    "Nuskenuokite arba \u012fveskite barkod\u0105, kurio susiejim\u0105 norite pakeisti." to "Scan or enter the barcode whose mapping you want to change.",
    "IE\u0160KOTI" to "SEARCH",
    "Nei\u0161spr\u0119st\u0173 korekcij\u0173 n\u0117ra" to "No unresolved corrections",
    "Bendras suskai\u010diuotas kiekis nesikeis; naujo skenavimo \u012fra\u0161o nebus." to "The total counted quantity will not change; no new scan record is created.",
    "BarcodeMap nekei\u010diamas" to "BarcodeMap unchanged",
    "Pasirinkta prek\u0117" to "Selected item",
    "Ankstesn\u0117 prek\u0117" to "Previous item",
    "Nauja prek\u0117" to "New item",
    "Susij\u0119s kiekis" to "Related quantity",
    "PAKOREGUOTA" to "CORRECTED",
    "nepasirinkta" to "not selected",
    "Inventorizacija u\u017ebaigiama – pakeitimai nebegalimi. U\u017ebaikite arba gr\u012f\u017ekite \u012f darb\u0105." to "The inventory is being finished – changes are no longer possible. Finish it or return to work.",
    "Aktyvi vieta dar neu\u017ebaigta – u\u017ebaigim\u0105 reikia patvirtinti" to "The active location is not finished yet – finishing it must be confirmed",
    "\u0160ios prek\u0117s laukia perk\u0117lim\u0173 \u012f kitas vietas – pirmiausia juos fizi\u0161kai perkelkite ir patvirtinkite arba at\u0161aukite paskyrim\u0105 (kitoms vietoms skirti vienetai negali b\u016bti \u012fskai\u010diuoti \u012f \u0161ios vietos bendr\u0105 kiek\u012f)" to "Moves of this item to other locations are pending – first move and confirm them physically or cancel the assignment (units meant for other locations cannot be included in this location's total)",
    "\u0160is kiekis pakoreguotas barkodo korekcija – ankstesnio veiksmo at\u0161aukti negalima" to "This quantity was corrected by a barcode correction – an earlier action cannot be undone",
    "\u012e \u0161i\u0105 viet\u0105 jau patvirtintai perkelta – pirmiausia naudokite PERSKAI\u010cIUOTI BENDR\u0104 KIEK\u012e" to "Units have already been moved to this location (confirmed) – use RECOUNT TOTAL QUANTITY first",
    "Dalis rasto kiekio jau perkelta \u012f kit\u0105 viet\u0105 – fizinis perskai\u010diavimas \u010dia negalimas" to "Part of the found quantity has already been moved to another location – a physical recount is not possible here",
    "Tai INVENTORIZACIJOS rezultat\u0173 failas – jo importuoti kaip naujo darbo negalima. Naudokite original\u0173 sand\u0117lio CSV." to "This is an INVENTORY results file – it cannot be imported as a new job. Use the original warehouse CSV.",
    "Darbas nerastas" to "Job not found",
    "Darbas neu\u017ebaigiamas" to "The job is not being finished",
    "Kiekis negali b\u016bti neigiamas (iki 0,01 tikslumu)" to "The quantity cannot be negative (0.01 precision)",
    "PERSKAI\u010cIUOTI VIETOJE" to "RECOUNT AT LOCATION",
    "Vietoje suskai\u010diuokite abiej\u0173 preki\u0173 vienetus ir \u012fveskite faktinius kiekius." to "Count the units of both items at the location and enter the actual quantities.",
    "ATNAUJINTI FAIL\u0172 S\u0104RA\u0160\u0104" to "REFRESH FILE LIST",
    "CSV / TSV fail\u0173 nerasta" to "No CSV / TSV files found",
    "GR\u012e\u017dTI \u012e DARB\u0104" to "RETURN TO WORK",
    "INVENTORIZACIJA U\u017dBAIGIAMA" to "INVENTORY BEING FINISHED",
    "Klaidingos eilut\u0117s" to "Invalid rows",
    "Naujam darbui reikalingas licencijos leidimas (internetas). Prad\u0117t\u0105 darb\u0105 galima t\u0119sti ir be interneto." to "A new job needs a licence permit (internet). A started job can be continued offline.",
    "Neatlikt\u0173 veiksm\u0173 n\u0117ra." to "There are no unfinished actions.",
    "Nepasirinktas rezultat\u0173 aplankas" to "No results folder selected",
    "N\u0117ra \u0161io stulpelio" to "No such column",
    "Pasirinkite aplank\u0105 su inventorizacijos CSV / TSV failu." to "Choose the folder with the inventory CSV / TSV file.",
    "Pasirinkite stulpel\u012f" to "Choose a column",
    "Pirma eilut\u0117 \u2013 antra\u0161t\u0117" to "The first row is a header",
    "Programa j\u0173 automati\u0161kai neatliks: neperkels, nepaskirstys, nepatikrint\u0173 viet\u0173 nepavers nuliais ir korekcij\u0173 nei\u0161spr\u0119s." to "The app will not do them automatically: it will not move, allocate, turn unchecked locations into zeros or resolve corrections.",
    "REZULTATAI IR U\u017dBAIGIMAS" to "RESULTS AND FINISHING",
    "Rodomos pirmos 1000 eilu\u010di\u0173 – patikslinkite paie\u0161k\u0105" to "Showing the first 1000 rows – refine the search",
    "Suprantu, kad \u0161ie veiksmai neatlikti, ir noriu u\u017ebaigti" to "I understand these actions are not done and want to finish",
    "U\u017dBAIGTI INVENTORIZACIJ\u0104" to "FINISH INVENTORY",
    "U\u017dDARYTI KAMER\u0104" to "CLOSE CAMERA",
    "U\u017ebaigimas nebaigtas – kiekiai i\u0161saugoti, keisti j\u0173 negalima, kol u\u017ebaigsite arba gr\u012f\u0161ite \u012f darb\u0105." to "Finishing is not complete – quantities are saved and cannot be changed until you finish or return to work.",
    "\u25b6  PRAD\u0116TI INVENTORIZACIJ\u0104" to "\u25b6  START INVENTORY",
    "\u2713 Inventorizacija u\u017ebaigta ir archyvuota" to "\u2713 Inventory finished and archived",
    "\ud83c\udfc1  U\u017dBAIGTI INVENTORIZACIJ\u0104" to "\ud83c\udfc1  FINISH INVENTORY",
    "\ud83d\udcc1  PAKEISTI REZULTAT\u0172 APLANK\u0104" to "\ud83d\udcc1  CHANGE RESULTS FOLDER",
    "\ud83d\udcc1  PASIRINKTI IMPORTO APLANK\u0104" to "\ud83d\udcc1  CHOOSE IMPORT FOLDER",
    "\ud83d\udcc1  PASIRINKTI REZULTAT\u0172 APLANK\u0104" to "\ud83d\udcc1  CHOOSE RESULTS FOLDER",
    "\ud83d\udcca  PER\u017dI\u016aR\u0116TI REZULTATUS" to "\ud83d\udcca  VIEW RESULTS",
    "\ud83d\udcbe  TARPINIS TSV EKSPORTAS" to "\ud83d\udcbe  INTERIM TSV EXPORT",
    "\ud83d\udcbe  EKSPORTUOTI TSV" to "\ud83d\udcbe  EXPORT TSV",
    "\ud83d\udcf7  SKENUOTI KAMERA" to "\ud83d\udcf7  SCAN WITH CAMERA",
    "INVENTORIZACIJOS REZULTATAI" to "INVENTORY RESULTS",
    "NEU\u017dBAIGTA \u2013 tarpiniai rezultatai" to "NOT FINISHED – interim results",
    "Paie\u0161ka: prek\u0117, barkodas, vieta" to "Search: item, barcode, location",
    "NAUJA INVENTORIZACIJA" to "NEW INVENTORY",
    "T\u0118STI INVENTORIZACIJ\u0104" to "CONTINUE INVENTORY",
    "PRAD\u0116TI INVENTORIZACIJ\u0104" to "START INVENTORY",
    "Importuoti inventorizacijos CSV ir skai\u010diuoti sand\u0117lio vietas" to "Import the inventory CSV and count warehouse locations",
    "U\u017ebaigimas nebaigtas – t\u0119sti arba gr\u012f\u017eti \u012f darb\u0105" to "Finishing not complete – continue or return to work",
    "U\u017ebaigimas nebaigtas" to "Finishing not complete",
    "NEATLIKTI VEIKSMAI" to "UNFINISHED ACTIONS",
    "Skenuokite prekes" to "Scan items",
    "Aktyvi inventorizacija nerasta" to "No active inventory found",
    "Skai\u010diuojami rezultatai..." to "Calculating results...",
    "Atidaromas archyvas..." to "Opening the archive...",
    "Archyvo \u012fra\u0161as nerastas" to "Archive record not found",
    "Inventorizacijos archyvo duomen\u0173 n\u0117ra" to "No inventory archive data",
    "Pasirinkite rezultat\u0173 aplank\u0105 (Nustatymai arba mygtukas \u017eemiau)" to "Choose the results folder (Settings or the button below)",
    "Pasirinkite rezultat\u0173 aplank\u0105" to "Choose the results folder",
    "Eksportuojamas tarpinis TSV..." to "Exporting interim TSV...",
    "Eksportuojamas TSV..." to "Exporting TSV...",
    "Ruo\u0161iama suvestin\u0117..." to "Preparing the summary...",
    "U\u017ebaigiama inventorizacija..." to "Finishing the inventory...",
    "Tikrinamas failas..." to "Checking the file...",
    "Kuriama inventorizacija (licencijos patikra)..." to "Creating the inventory (licence check)...",
    "Nepavyko perskaityti failo" to "The file could not be read",
    "TSV turinio patikra nepavyko" to "TSV content check failed",
    "Rezultat\u0173 failas" to "Results file",
    "VISI" to "ALL",
    "NEBAIGTA" to "NOT FINAL",
    "PERK\u0116LIMAI" to "MOVES",
    "NEPASKIRSTYTA" to "UNALLOCATED",
    "KOREKCIJOS" to "CORRECTIONS",
    "VIETOS" to "LOCATIONS",
    "U\u017dBAIGTA" to "FINISHED",
    "SKAI\u010cIUOJAMA" to "BEING COUNTED",
    "PERSKAI\u010cIUOTA" to "RECOUNTED",
    "NEBEAKTUALI" to "SUPERSEDED",
    "NEPATIKRINTA" to "NOT CHECKED",
    "CSV VIETA NENURODYTA" to "CSV LOCATION NOT SPECIFIED",
    "VIETA N\u0116RA CSV S\u0104RA\u0160E" to "LOCATION NOT IN CSV LIST",
    "nenurodyta" to "not specified",
    "Neu\u017ebaigtos vietos" to "Unfinished locations",
    "Nepaskirstytas kiekis" to "Unallocated quantity",
    "Nei\u0161spr\u0119stos korekcijos" to "Unresolved corrections",
    "Rodoma" to "Shown",
    "Faktinis" to "Actual",
    "Skirtumas" to "Difference",
    "Preliminarus skirtumas" to "Provisional difference",
    "Perkelta (patvirtinta)" to "Moved (confirmed)",
    "Laukia korekcijos" to "Awaiting correction",
    "CSV eilut\u0117s" to "CSV rows",
    "Rezultat\u0173 TSV" to "Results TSV",
    "Failas" to "File",
    "Be CSV kiekio (NE\u017dINOMAS, ne 0)" to "Without CSV quantity (UNKNOWN, not 0)",
    "Be CSV vietos" to "Without CSV location",
    "Ne\u012ftrauktos EXTRA FOUND eilut\u0117s" to "EXTRA FOUND rows not included",
    "PERTEKLIUS" to "EXCESS",
    "PATIKRINKITE: anks\u010diau \u0161iuo barkodu suskai\u010diuota (automati\u0161kai nekei\u010diama)" to "CHECK: counted earlier with this barcode (not changed automatically)"
)

/** Normalise a language code to "lt"/"en"; any other value gives null. */
fun rackviaNormalizeLanguage(value: String?): String? =
    when (value?.trim()?.lowercase()) {
        "lt" -> "lt"
        "en" -> "en"
        else -> null
    }

/**
 * Translate Rackvia UI text into [lang] ("lt" or "en").
 *
 * * "lt" – the string is returned verbatim (it IS the canonical Lithuanian text).
 * * "en" – the exact table is applied first (as given, then trimmed), then semicolon-separated
 *   status chains, line-by-line translation of multi-line text, the patterns, the
 *   "Label: value" rule and finally phrase-by-phrase translation of texts with " · " or " → ".
 *
 * Text that matches nothing is returned unchanged. Any language other than "en" returns
 * the text unchanged.
 */
fun rackviaTranslate(text: String, lang: String): String =
    rackviaTranslateInner(text, lang).let { t ->
        // English plural agreement: a translated "1 rows" becomes "1 row".
        if (lang == "en" && t != text) rackviaFixEnPlurals(t) else t
    }

/**
 * Singular-forms pass over a finished English translation, applied by [rackviaTranslate].
 * A standalone "1" followed by one of the listed plural nouns gets the singular noun.
 * A "1" preceded by a digit, dot or comma is part of a larger number ("21 entries",
 * "2.1 rows") and keeps the plural form.
 */
fun rackviaFixEnPlurals(text: String): String =
    RACKVIA_EN_ONE_PLURAL.replace(text) { m -> "1 " + RACKVIA_EN_SINGULAR.getValue(m.groupValues[1]) }

/**
 * Core of rackviaTranslate, without the singular pass. The steps run in a fixed order, and the
 * first one that yields a result ends the call. The line split, rackviaTranslateValue and several
 * pattern builders call back into rackviaTranslate rather than into this function. Each nested
 * piece therefore gets its own singular pass before being joined, and the outer call runs the pass
 * once more on the assembled text whenever it differs from the input.
 */
private fun rackviaTranslateInner(text: String, lang: String): String {
    // Blank input, including whitespace only, is returned as is. This also ends the recursion when
    // a line split produces an empty line or a pattern hands over an empty optional group. Every
    // language other than "en" leaves the text untouched here, which makes Lithuanian the identity
    // translation.
    if (lang != "en" || text.isBlank()) return text
    // Exact lookup on the text as given. Keys that keep trailing spaces on purpose, such as "KITA
    // VIETA ", are found here before any trimming.
    RACKVIA_EN[text]?.let { return it }
    // Second try on the trimmed text. The surrounding whitespace is not put back, so "  Taip "
    // comes out as plain "Yes".
    RACKVIA_EN[text.trim()]?.let { return it }

    // Runs before the line split and the patterns, so a semicolon text made entirely of known
    // statuses is handled as one unit. Any other semicolon text gets null here and continues down
    // the ladder. The summary messages with semicolons, such as the locations summary, reach their
    // patterns only through that null.
    rackviaTranslateCompoundStatus(text)?.let { return it }

    // Multi-line texts are translated line by line.
    if (text.contains('\n')) {
        // Placed before the patterns, so the regexes only ever see single-line text. Example:
        // "Gauta: 5\nTaip" splits into "Gauta: 5", which the label rule turns into "Received: 5",
        // and "Taip", which becomes "Yes". They are rejoined as "Received: 5\nYes". Empty lines
        // come back empty, because the isBlank check returns them unchanged.
        return text.split('\n').joinToString("\n") { rackviaTranslate(it, lang) }
    }
    // The pattern list is scanned in order, and only the first regex that matches the whole text
    // is used. Order decides overlaps between a specific and a general form. "Prekė A1 · vieta
    // B-02" is caught by the "Prekė (\S+) · vieta (.+)" entry and becomes "Item A1 · location
    // B-02". If the general "(.+) · vieta (.+)" came first, it would give "Prekė A1 · location
    // B-02". A new specific pattern must go above any general one that could also match its text.
    for ((pattern, build) in RACKVIA_EN_PATTERNS) {
        // matchEntire anchors both ends, so a pattern never matches only part of a longer
        // sentence. A text with extra words before or after a known message falls through to later
        // entries, or to the label and phrase steps.
        val m = pattern.matchEntire(text) ?: continue
        // The builder's result is returned without further checks. Groups the builder passes to
        // rackviaTranslate are translated again through the full ladder, while groups it copies
        // stay in the source language.
        return build(m)
    }
    // "Label: value": translate the label, then the value.
    val colon = text.indexOf(": ")
    // indexOf gives -1 when there is no ": ", and 0 would mean an empty label, so both are
    // excluded. A text whose first ": " lies after index 80 is not split into label and value at
    // all, and it goes on to the phrase step. Only the first ": " counts: with "Vieta: A: B" the
    // label is "Vieta" and the value is "A: B".
    if (colon in 1..80) {
        val label = text.substring(0, colon)
        // LABELS is tried first, then the full exact table. A label found in neither leaves the
        // whole text for the phrase step, or returns it unchanged.
        val labelEn = RACKVIA_EN_LABELS[label] ?: RACKVIA_EN[label]
        if (labelEn != null) {
            // Example: "Vieta: be vietos" has its colon at index 5, so the label "Vieta" gives
            // "Location". The value "be vietos" goes through rackviaTranslateValue, where only the
            // final phrase-table step changes it. The result is "Location: no location".
            val value = text.substring(colon + 2)
            // The separator is rebuilt as ": ". The value runs to the end of the string, so
            // nothing follows it.
            return labelEn + ": " + rackviaTranslateValue(value)
        }
    }
    // The phrase table is only tried on texts with one of these two separators. Example: "120 eil.
    // · Peržiūra ir eksportas" matches no pattern as a whole and has no colon, so it ends here as
    // "120 rows · Review and export".
    if (text.contains(" · ") || text.contains(" → ")) return rackviaTranslatePhrases(text)
    // Unknown text passes through untouched, so a missing table entry shows the Lithuanian
    // original instead of failing or returning an empty string.
    return text
}

/**
 * Semicolon-separated status chain: translated only when it has at least two non-empty
 * parts and every part is a known status.
 */
private fun rackviaTranslateCompoundStatus(text: String): String? {
    // Quick exit for the common case. A text without a semicolon skips the split and returns null,
    // so the ladder continues.
    if (';' !in text) return null
    // Parts are trimmed and empty parts are dropped. "A; ;B" gives the two parts "A" and "B",
    // while "A;" leaves only "A".
    val parts = text.split(";").map { it.trim() }.filter { it.isNotEmpty() }
    // A single status, with or without a trailing semicolon, is not a chain. Returning null leaves
    // it to the exact and pattern steps.
    if (parts.size < 2) return null
    // Every trimmed part must be in RACKVIA_STATUS_EN; a single unknown part makes the whole text
    // fall through. When all parts match, the original text is passed to rackviaExportStatusEn,
    // not the trimmed parts.
    return if (parts.all { it in RACKVIA_STATUS_EN }) rackviaExportStatusEn(text) else null
}

/** Translate one "Label: value" value with the same ladder as top-level texts. */
private fun rackviaTranslateValue(value: String): String {
    // Exact table first, then the value-only table, then a piecewise or full translation. Keys are
    // matched untrimmed here; trimming only happens inside the later rackviaTranslate call.
    RACKVIA_EN[value]?.let { return it }
    RACKVIA_EN_VALUES[value]?.let { return it }
    // Values such as "Taip | Ne" are split on " | " including both spaces. Each segment is
    // translated separately and rejoined with the same separator, giving "Yes | No". A bar without
    // spaces on both sides does not split the value.
    if (value.contains(" | ")) {
        return value.split(" | ").joinToString(" | ") { rackviaTranslate(it, "en") }
    }
    // If the full ladder leaves the value unchanged, the phrase table is tried as a last resort.
    // This covers values without " · " or " → ", which rackviaTranslateInner would never send
    // there, such as "be vietos". A changed value has already had the singular pass inside
    // rackviaTranslate, and the outer call repeats that pass on the whole label text.
    return rackviaTranslate(value, "en").let { if (it != value) it else rackviaTranslatePhrases(value) }
}

/** BarcodeMap report text: substring replacement with the BarcodeMap phrase table, in table order. */
private fun rackviaTranslateBarcodeMap(text: String): String {
    // Starts from the full report text and swaps only the listed Lithuanian phrases. Numbers,
    // quotes, barcodes and separators between them stay exactly as they were.
    var result = text
    // Each pair is applied to the result of the previous ones and replaces all of its occurrences.
    // When two phrases overlap, their order in the table decides which one is translated.
    for ((lt, en) in RACKVIA_EN_BARCODEMAP_PHRASES) result = result.replace(lt, en)
    // No singular pass here. It is applied afterwards by the rackviaTranslate call that reached
    // the BarcodeMap pattern builder.
    return result
}

/**
 * Per-row import validation messages: exact table hits first, then the first matching
 * row error pattern. Unknown strings pass through unchanged.
 */
private fun rackviaTranslateRowError(text: String): String {
    // A whole-message exact hit comes first. "Barkodas – tuščias" is a RACKVIA_EN key and becomes
    // "Barcode – empty" without reaching the regexes.
    RACKVIA_EN[text]?.let { return it }
    // Holds the builder's output. Only one pattern is ever applied, because the loop returns on
    // the first match.
    var t = text
    for ((p, b) in RACKVIA_EN_ROW_ERROR_PATTERNS) {
        // matchEntire requires the whole message to fit. A message with extra text after the known
        // part passes through in Lithuanian.
        p.matchEntire(t)?.let { t = b(it); return t }
    }
    // With no match the original text is returned, and patternRowError still puts "Row N: " before
    // it, so the row number always appears in English.
    return t
}

/** "Column {n}: {value}". */
private fun patternColumnValue(m: MatchResult): String =
    "Column ${m.groupValues[1]}: ${m.groupValues[2]}"

/** Phrase-by-phrase substring replacement with the English phrase table, in table order. */
private fun rackviaTranslatePhrases(text: String): String {
    // Starts from the original and applies RACKVIA_EN_PHRASES pair by pair. Text outside the
    // listed phrases, such as item codes, location codes and numbers, is copied as is.
    var result = text
    // Every occurrence of each key is replaced, in table order, and later keys see earlier output.
    // A key placed after a shorter key that it contains finds nothing left to replace.
    for ((lt, en) in RACKVIA_EN_PHRASES) result = result.replace(lt, en)
    // No singular pass here. For callers reached from rackviaTranslate it runs on the joined
    // result. "1 eil. · Peržiūra ir eksportas" comes out of this function as "1 rows · Review and
    // export", and after the pass as "1 row · Review and export".
    return result
}

// --- tables --------------------------------------------------------------------------

private fun t(vararg pairs: Pair<String, String>): Map<String, String> = pairs.toMap()

/**
 * Regex "PERSKAIČIUOTA: (.+) – (.+) (\S+), (.+) (\S+)". Groups 3 and 5 are the last space-free
 * tokens before the comma and before the end. In "PERSKAIČIUOTA: be vietos – A1 5, B2 7", group 1
 * is "be vietos", group 2 "A1", group 3 "5", group 4 "B2" and group 5 "7".
 */
private fun patternRecounted(m: MatchResult): String {
    // "be vietos" (no location) is translated; the other groups are copied as they are.
    val from = if (m.groupValues[1] == "be vietos") "no location" else m.groupValues[1]
    // The example gives "RECOUNTED: no location – A1 5, B2 7". Group 1 with any other wording,
    // including the capitalised "Be vietos", is copied untranslated.
    return "RECOUNTED: ${from} – ${m.groupValues[2]} ${m.groupValues[3]}, ${m.groupValues[4]} ${m.groupValues[5]}"
}

/**
 * The interim and final TSV messages differ in their first word, and matchEntire makes each
 * pattern accept only its own form. The row count sits in parentheses, so "(1 eil.)" becomes "(1
 * rows)" here. rackviaFixEnPlurals then makes it "(1 row)", because its look-behind only rejects a
 * digit, dot or comma.
 */
private fun patternInterimTsvSaved(m: MatchResult) =
    "Interim TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)"

/**
 * Group 1 is greedy and the count must be in the final parentheses, so a file name with its own
 * parentheses stays whole. "TSV išsaugotas ir patikrintas: x (2).tsv (40 eil.)" gives the file "x
 * (2).tsv" and the count "40".
 */
private fun patternTsvSaved(m: MatchResult) =
    "TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)"

/**
 * The reason after the colon goes through the full ladder again. "Užbaigti nepavyko: Aktyvi sesija
 * nerasta" gives "Finishing failed: Active session not found". An unknown reason stays in
 * Lithuanian behind the English prefix.
 */
private fun patternFinishingFailed(m: MatchResult) =
    "Finishing failed: ${rackviaTranslate(m.groupValues[1], "en")}"

/**
 * Both quantities are single space-free tokens, so decimal commas such as "1,5" survive. A value
 * containing a space makes the regex miss, and the text goes on to later steps.
 */
private fun patternCsvQuantity(m: MatchResult): String {
    // Only the exact word "nežinomas" is replaced by "unknown". Any number, including "0", is
    // copied as it stands, and the actual quantity is always copied.
    val csv = if (m.groupValues[1] == "nežinomas") "unknown" else m.groupValues[1]
    return "CSV quantity: $csv · Actual: ${m.groupValues[2]}"
}

/**
 * Three single-token quantities, copied in their original order. A value with a space in it stops
 * the match.
 */
private fun patternFoundMovedAwaiting(m: MatchResult) =
    "Found: ${m.groupValues[1]} · Moved: ${m.groupValues[2]} · Awaiting: ${m.groupValues[3]}"

/**
 * Group 1 may be empty, so "UŽBAIGTA (archyvas) · " gives "FINISHED (archive) · ". Whatever
 * follows the separator is copied untranslated.
 */
private fun patternFinishedArchive(m: MatchResult) =
    "FINISHED (archive) · ${m.groupValues[1]}"

/**
 * Four integer counts. The "finished / total" pair keeps its order: "Vietos: užbaigta 3 / 10;
 * skaičiuojama 1; nepatikrinta 6" gives "Locations: finished 3 / 10; being counted 1; not checked
 * 6". The semicolons mean the text first passes rackviaTranslateCompoundStatus, which must return
 * null before this entry is tried.
 */
private fun patternLocationsFinished(m: MatchResult) =
    "Locations: finished ${m.groupValues[1]} / ${m.groupValues[2]}; being counted ${m.groupValues[3]}; not checked ${m.groupValues[4]}"

/**
 * Six integer counts in a fixed order. The English uses "NOT FINAL" for NEBAIGTA, the same wording
 * the exact table gives for that word on its own.
 */
private fun patternPositions(m: MatchResult) =
    "Positions: ${m.groupValues[1]} · OK ${m.groupValues[2]} · SHORT ${m.groupValues[3]} · EXCESS ${m.groupValues[4]} · NOT CHECKED ${m.groupValues[5]} · NOT FINAL ${m.groupValues[6]}"

/**
 * Two counts, each of which must be plain digits. A fractional or empty value makes the whole
 * regex miss.
 */
private fun patternExtraFound(m: MatchResult) =
    "Extra found: ${m.groupValues[1]} · Found at another location: ${m.groupValues[2]}"

/**
 * The waiting and confirmed move counts are integers, while the unallocated amount is any single
 * token, so a fractional quantity such as "2,5" is accepted there.
 */
private fun patternMoves(m: MatchResult) =
    "Moves: awaiting ${m.groupValues[1]}, confirmed ${m.groupValues[2]} · Unallocated: ${m.groupValues[3]}"

/**
 * Two integer counts, copied in order between fixed English labels. The text must contain both
 * halves joined by " · " to match.
 */
private fun patternCsvLocationNotSpecified(m: MatchResult) =
    "CSV location not specified: ${m.groupValues[1]} · CSV quantity unknown: ${m.groupValues[2]}"

/**
 * The parenthesised list may be empty and is copied untranslated, so location codes appear exactly
 * as stored.
 */
private fun patternLocationsNeverChecked(m: MatchResult) =
    "Locations never checked: ${m.groupValues[1]} (${m.groupValues[2]})"

/**
 * The count is an integer and the amount in parentheses must be one token; both are copied.
 */
private fun patternPendingMoves(m: MatchResult) =
    "Pending moves: ${m.groupValues[1]} (${m.groupValues[2]})"

/**
 * Same shape as the pending-moves message: an integer count followed by a single-token amount in
 * parentheses.
 */
private fun patternUnresolvedCorrections(m: MatchResult) =
    "Unresolved corrections: ${m.groupValues[1]} (${m.groupValues[2]})"

/**
 * Only the count varies. The parenthetical is fixed text, so a message with any other wording
 * there does not match.
 */
private fun patternItemsWithoutCsvLocation(m: MatchResult) =
    "Items without CSV location not checked: ${m.groupValues[1]} (FINISH COUNTING not done)"

/**
 * The text after the bullet is translated again through rackviaTranslate, so "• Taip" gives "•
 * Yes". This entry comes before the general " · vieta " pattern, so "• X · vieta Y" is taken here,
 * and the inner call turns the rest into "X · location Y".
 */
private fun patternBullet(m: MatchResult) = "• " + rackviaTranslate(m.groupValues[1], "en")

/**
 * The location name may contain spaces. The sentence must end with the full stop to match.
 */
private fun patternActiveLocation(m: MatchResult) =
    "The active location ${m.groupValues[1]} is not finished yet."

/**
 * The location is captured greedily up to the fixed parenthetical, which must close the text.
 */
private fun patternFinishLocation(m: MatchResult) =
    "Finish location ${m.groupValues[1]} (unscanned CSV items there get 0)"

/**
 * Three integer counts, copied as given. The builder does not relate the total to the valid and
 * invalid counts.
 */
private fun patternRows(m: MatchResult) =
    "Rows: ${m.groupValues[1]} · Valid: ${m.groupValues[2]} · Invalid: ${m.groupValues[3]}"

/**
 * The count is copied, and the parenthetical is replaced by fixed English.
 */
private fun patternBarcodeSeveralItems(m: MatchResult) =
    "Barcode for several items: ${m.groupValues[1]} (chosen when scanning)"

/**
 * Same shape as the previous message: one integer count and a fixed parenthetical.
 */
private fun patternCsvBarcodeMapConflicts(m: MatchResult) =
    "CSV and BarcodeMap conflicts: ${m.groupValues[1]} (resolved when scanning)"

/**
 * Group 1 is the invalid count and group 2 the valid count. They appear in the English in the same
 * order as in the source, and the literal full stop after the first count is required.
 */
private fun patternInvalidRowsImport(m: MatchResult) =
    "Invalid rows: ${m.groupValues[1]}. Import only the ${m.groupValues[2]} valid rows? The invalid ones are kept for the report with reasons."

/**
 * "Stulpelis 3" gives "Column 3". The "Stulpelis N: value" form is a different whole-string match,
 * so those two entries never compete.
 */
private fun patternColumn(m: MatchResult) = "Column ${m.groupValues[1]}"

/**
 * The general form, tried after the "Prekė ... · vieta ..." entry. Group 1 is greedy, so only the
 * last " · vieta " is translated: "A · vieta B · vieta C" gives "A · vieta B · location C". Group
 * 1 itself is copied untranslated.
 */
private fun patternLocationSuffix(m: MatchResult) =
    "${m.groupValues[1]} · location ${m.groupValues[2]}"

/**
 * The size must be whole digits. The rest after " · " is copied untranslated.
 */
private fun patternKbSize(m: MatchResult) = "${m.groupValues[1]} KB · ${m.groupValues[2]}"

/**
 * Ignores its match and returns fixed text. It sits above the general previous-mapping entry,
 * which would also match this text and copy "nėra" untranslated.
 */
private fun patternPreviousMappingNone(m: MatchResult) =
    "Previous BarcodeMap mapping: none"

/**
 * The mapping description after the colon is copied as is. The special "nėra" case is taken by the
 * entry above.
 */
private fun patternPreviousMapping(m: MatchResult) =
    "Previous BarcodeMap mapping: ${m.groupValues[1]}"

/**
 * The new mapping text is copied verbatim after the English prefix.
 */
private fun patternNewMapping(m: MatchResult) =
    "New BarcodeMap mapping: ${m.groupValues[1]}"

// Helper functions that turn regex match groups into English message text.
internal fun patternBarcodeMapUnchanged(m: MatchResult): String =
    "BarcodeMap unchanged: " + m.groupValues[1]

/**
 * Everything before the fixed suffix is copied untranslated.
 */
internal fun patternDecisionInThisJob(m: MatchResult): String =
    m.groupValues[1] + " – decision in this job"

/**
 * The suffix form. The prefix form "PAPILDOMAI RASTA – X" is a separate entry with its own
 * builder.
 */
internal fun patternExtraFoundSuffix(m: MatchResult): String =
    m.groupValues[1] + " – EXTRA FOUND"

/**
 * The amount after "be vietos: " must be one token, and the part before the dash is copied.
 */
internal fun patternItemNoLocation(m: MatchResult): String =
    "${m.groupValues[1]} – no location: ${m.groupValues[2]}"

/**
 * "A1 → B2, be vietos: 3 (barkodas 123)" gives "A1 → B2, no location: 3 (barcode 123)". Only an
 * exact "be vietos" in group 3 is translated; a location code there is copied.
 */
internal fun patternItemCorrection(m: MatchResult): String =
    "${m.groupValues[1]} → ${m.groupValues[2]}, ${if (m.groupValues[3] == "be vietos") "no location" else m.groupValues[3]}: ${m.groupValues[4]} (barcode ${m.groupValues[5]})"

/**
 * Both sides of the arrow are copied. Group 1 is greedy, so the split happens at the last " → ".
 */
internal fun patternMapped(m: MatchResult): String =
    "Mapped: ${m.groupValues[1]} → ${m.groupValues[2]}"

/**
 * The barcode is copied, and the rest is fixed English.
 */
internal fun patternBarcodeSavedItemChosenEachScan(m: MatchResult): String =
    "Saved: barcode ${m.groupValues[1]} – the item is chosen on every scan"

/**
 * "PAPILDOMAI RASTA: X +2 (iš viso 5) – A-01" gives "EXTRA FOUND: X +2 (total 5) – A-01". The plus
 * sign is literal in the regex and written back in the output.
 */
internal fun patternExtraFoundAdded(m: MatchResult): String =
    "EXTRA FOUND: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]}) – ${m.groupValues[4]}"

/**
 * The item code is copied into an otherwise fixed sentence. The same sentence without a code is an
 * exact-table key.
 */
internal fun patternItemInCsvList(m: MatchResult): String =
    "Item ${m.groupValues[1]} is in the inventory CSV list – count it normally, not as EXTRA FOUND"

/**
 * The barcode and the item are copied. The item group is greedy up to the fixed tail.
 */
internal fun patternBarcodeAlreadyMapped(m: MatchResult): String =
    "Barcode ${m.groupValues[1]} is already mapped to item ${m.groupValues[2]} – nothing to change"

/**
 * The amount in parentheses must be one token.
 */
internal fun patternQuantityAwaitingCorrection(m: MatchResult): String =
    "Part of this quantity (${m.groupValues[1]}) is awaiting correction – resolve it first"

/**
 * The barcode and the item are copied untranslated. The item capture runs greedily up to the fixed
 * ". Išsaugokite" sentence.
 */
internal fun patternBarcodeMappingConflict(m: MatchResult): String {
// The regex limits group 2 to CSV, BarcodeMap or Sprendimas. Only "Sprendimas" needs new wording
// ("(Sprendimas)" becomes "(job decision)"); the other two source names stay the same in English.
val lbl = if (m.groupValues[2] == "Sprendimas") "job decision" else m.groupValues[2]
    return "BARCODE MAPPING CONFLICT: barcode ${m.groupValues[1]} ($lbl) belongs to item ${m.groupValues[3]}. Save without the barcode or fix the mapping."
}

/**
 * The prefix form. It is also reached through patternLocationStatusSuffix when this phrase follows
 * another text after " – ".
 */
internal fun patternFoundAtAnotherLocation(m: MatchResult): String =
    "FOUND AT ANOTHER LOCATION – ${m.groupValues[1]}"

/**
 * The same as the entry above, for the EXTRA FOUND prefix. It is likewise reachable from
 * patternLocationStatusSuffix.
 */
internal fun patternExtraFoundPrefix(m: MatchResult): String =
    "EXTRA FOUND – ${m.groupValues[1]}"

/**
 * The location excludes colons and commas, so "CSV vieta A-01" matches but "CSV vieta A-01, kiekis
 * 3" does not. This builder is also reached from patternLocationStatusSuffix, for texts such as "X
 * – CSV vieta A-01".
 */
internal fun patternCsvLocation(m: MatchResult): String =
    "CSV location ${m.groupValues[1]}"

/**
 * Group 1 is lazy, so the split is at the first " – " followed by a recognised status, and group 2
 * is translated again. "X – CSV vieta A-01" gives "X – CSV location A-01", and "X – RASTA KITOJE
 * VIETOJE – B" gives "X – FOUND AT ANOTHER LOCATION – B". "X – CSV vieta A-01, kiekis 3" does not
 * match here because of the comma, and it falls through to patternItemCsvLocationQuantity.
 */
internal fun patternLocationStatusSuffix(m: MatchResult): String =
    "${m.groupValues[1]} – ${rackviaTranslate(m.groupValues[2], "en")}"

/**
 * Two single-token quantities copied in order: the entered total first, then the confirmed moves.
 */
internal fun patternReconciliationNotPossible(m: MatchResult): String =
    "RECONCILIATION NOT POSSIBLE: the total quantity (${m.groupValues[1]}) is less than the confirmed moves after reconciliation (${m.groupValues[2]}). Nothing changed."

/**
 * "SUDERINTA: A – B-01: vietoje 2 + perkelta 3 = 5" gives "RECONCILED: A – B-01: at the location 2
 * + moved 3 = 5". The sum is copied as written, not recalculated.
 */
internal fun patternReconciled(m: MatchResult): String =
    "RECONCILED: ${m.groupValues[1]} – ${m.groupValues[2]}: at the location ${m.groupValues[3]} + moved ${m.groupValues[4]} = ${m.groupValues[5]}"

/**
 * Both locations are greedy captures separated by fixed wording. The long closing sentences must
 * match exactly, including every full stop.
 */
internal fun patternAmbiguousMove(m: MatchResult): String =
    "AMBIGUOUS MOVE: at ${m.groupValues[1]} the item was counted after it had been found at ${m.groupValues[2]} – the moved units may already be included. Manual check required; nothing was changed."

/**
 * Group 1 is greedy, so the split is at the last " – ". Texts whose tail after a dash is one of
 * the statuses listed in the patternLocationStatusSuffix regex are taken by that earlier entry
 * instead.
 */
internal fun patternItemTitle(m: MatchResult): String =
    "ITEM ${m.groupValues[1]} – ${m.groupValues[2]}"

/**
 * The entered total and the confirmed-move amount are single tokens, copied in order.
 */
internal fun patternTotalBelowConfirmedMoves(m: MatchResult): String =
    "The entered total quantity (${m.groupValues[1]}) is less than the moves already confirmed to this location (${m.groupValues[2]}). Quantities not changed."

/**
 * The location is greedy up to " – bendras kiekis ", and the total must be one token.
 */
internal fun patternRecountedTotal(m: MatchResult): String =
    "Recounted: ${m.groupValues[1]} – total quantity ${m.groupValues[2]}"

/**
 * The plus sign is literal in the regex and written back in the English. Group 3 is the new total.
 */
internal fun patternFoundAtAnotherLocationAdded(m: MatchResult): String =
    "Found at another location: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})"

/**
 * The destination is copied as it stands.
 */
internal fun patternAwaitingMoveTo(m: MatchResult): String =
    "Awaiting move to ${m.groupValues[1]}"

/**
 * Three single-token amounts in a fixed order: at the location, assigned earlier, and now.
 */
internal fun patternOfWhichAtLocation(m: MatchResult): String =
    "Of which: at the location ${m.groupValues[1]}, assigned earlier ${m.groupValues[2]}, now ${m.groupValues[3]}"

/**
 * "PERKELTA: A-01 → B-02 (3). Vietos kiekis: 5 → 8" gives "MOVED: A-01 → B-02 (3). Location
 * quantity: 5 → 8". The moved amount and both location quantities must be single tokens.
 */
internal fun patternMoved(m: MatchResult): String =
    "MOVED: ${m.groupValues[1]} → ${m.groupValues[2]} (${m.groupValues[3]}). Location quantity: ${m.groupValues[4]} → ${m.groupValues[5]}"

/**
 * The scanned value (.*) may be empty, while the expected location needs at least one character.
 */
internal fun patternWrongDestination(m: MatchResult): String =
    "WRONG DESTINATION: scanned ${m.groupValues[1]}, expected ${m.groupValues[2]}. Move not confirmed."

/**
 * The location may contain spaces. Both fixed sentences must follow it exactly.
 */
internal fun patternLocationStillBeingCounted(m: MatchResult): String =
    "Location ${m.groupValues[1]} is still being counted. Finish it first, then confirm the move."

/**
 * The same shape as the still-being-counted message, with a different fixed tail.
 */
internal fun patternLocationNotCountedYet(m: MatchResult): String =
    "Location ${m.groupValues[1]} has not been counted yet. Count and finish it first, then confirm the move."

/**
 * Old and new quantities, each a single token, are copied around the arrow.
 */
internal fun patternLocationAlreadyCounted(m: MatchResult): String =
    "The location has already been counted. After confirming, its quantity: ${m.groupValues[1]} → ${m.groupValues[2]}. Earlier quantities are kept."

/**
 * The requested and available amounts are single tokens, copied in order.
 */
internal fun patternAllocatingMoreThanAvailable(m: MatchResult): String =
    "Allocating more (${m.groupValues[1]}) than available (${m.groupValues[2]})"

/**
 * The allocated amount must be one token, and the two closing sentences are fixed.
 */
internal fun patternQuantityAllocatedToMoves(m: MatchResult): String =
    "Part of this quantity is already allocated to moves (${m.groupValues[1]}). Cancel the allocation first; a confirmed move cannot be cancelled."

/**
 * The item is captured greedily up to the first fixed full stop sentence.
 */
internal fun patternItemFoundSeveralPositions(m: MatchResult): String =
    "Item ${m.groupValues[1]} found. The CSV list has several possible positions. Choose which one you are counting."

/**
 * Listed above the general "CSV vieta (.+), kiekis" entry, which would also match and copy
 * "nenurodyta" as if it were a location. Only an exact "nežinomas" quantity becomes "unknown".
 */
internal fun patternItemCsvLocationNotSpecified(m: MatchResult): String =
    "${m.groupValues[1]} – CSV location not specified, quantity ${if (m.groupValues[2] == "nežinomas") "unknown" else m.groupValues[2]}"

/**
 * Groups 2 and 3 are greedy and split at the last ", kiekis ". "X – CSV vieta A-01, kiekis
 * nežinomas" gives "X – CSV location A-01, quantity unknown".
 */
internal fun patternItemCsvLocationQuantity(m: MatchResult): String =
    "${m.groupValues[1]} – CSV location ${m.groupValues[2]}, quantity ${if (m.groupValues[3] == "nežinomas") "unknown" else m.groupValues[3]}"

/**
 * The increment must be one token after the literal plus sign, and the total must be one token
 * inside the parentheses.
 */
internal fun patternCountedAdded(m: MatchResult): String =
    "Counted: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})"

/**
 * The location may contain spaces, and the fixed tail must close the text.
 */
internal fun patternLocationReopened(m: MatchResult): String =
    "Location ${m.groupValues[1]} reopened for correction"

/**
 * Location names with spaces are accepted, and "užbaigta" must end the text. The reopened and
 * still-counted messages are separate whole-string matches.
 */
internal fun patternLocationFinishedNotice(m: MatchResult): String =
    "Location ${m.groupValues[1]} finished"

/**
 * The English puts the count first and the location second, the reverse of the source. "Vietoje
 * A-01 liko nenuskenuotų CSV prekių: 3. ..." gives "3 CSV items at A-01 have not been scanned.
 * ...".
 */
internal fun patternCsvItemsAtLocationNotScanned(m: MatchResult): String =
    "${m.groupValues[2]} CSV items at ${m.groupValues[1]} have not been scanned. Moving on will finish the location and set their quantity to 0."

/**
 * The count is the only captured value, and the closing sentence is fixed.
 */
internal fun patternCsvItemsNotScanned(m: MatchResult): String =
    "CSV items not scanned: ${m.groupValues[1]}. Finishing will record 0 for them."

/**
 * The count is the only captured value, and the three sentences after it must match exactly.
 */
internal fun patternItemsWithoutCsvLocationNotScanned(m: MatchResult): String =
    "Items without CSV location not scanned: ${m.groupValues[1]}. Confirming will record 0 for them. Items with locations are not changed."

/**
 * The zone must be a single token. "Zona B2" gives "Zone B2", while "Zona B 2" does not match and
 * goes on to later steps. A text that is only "Zona" does not match either, because the token is
 * required.
 */
internal fun patternZone(m: MatchResult): String =
    "Zone ${m.groupValues[1]}"

/**
 * Accepts any word beginning with "eil" after the count, which covers every form rackviaLtRowsWord
 * yields. "1 eilutė" becomes "1 rows" here and "1 row" after rackviaFixEnPlurals. "21 eilutė"
 * stays "21 rows", because its "1" follows a digit.
 */
internal fun patternRowCount(m: MatchResult): String =
    "${m.groupValues[1]} rows"

/**
 * Group 1 is copied as it is; only the fixed suffix changes.
 */
internal fun patternJobSelectionSuffix(m: MatchResult): String =
    "${m.groupValues[1]} · job selection"

/**
 * The same as the job-selection suffix: the text before " · Nustatymai" is copied unchanged.
 */
internal fun patternSettingsSuffix(m: MatchResult): String =
    "${m.groupValues[1]} · Settings"

/**
 * The count must be digits, and the parenthetical is fixed.
 */
internal fun patternNotSent(m: MatchResult): String =
    "Not sent: ${m.groupValues[1]} (will be sent when online)"

/**
 * Within the job description, only the exact phrase "automatiškai padedamų zonų nėra" is replaced.
 * Zone names and any other words in group 1 are copied, and group 1 may be empty.
 */
internal fun patternCurrentJobFixed(m: MatchResult): String =
    "Current job: ${m.groupValues[1].replace("automatiškai padedamų zonų nėra", "no auto put-away zones")} (fixed at job start)"

/**
 * The count in parentheses is the only captured value, and the trailing colon is part of the
 * match.
 */
internal fun patternZonesFromCsvFiles(m: MatchResult): String =
    "Zones from CSV files imported on this phone (${m.groupValues[1]}):"

/**
 * The row count and the list are copied. The list may be empty and is not translated, so location
 * strings stay as stored.
 */
internal fun patternLocationNotInRouteModel(m: MatchResult): String =
    "WARNING: location does not match the route model (rows: ${m.groupValues[1]}). These items are not lost – they will be suggested at the end of the route: ${m.groupValues[2]}"

/**
 * Both values are copied as written. They are captured greedily around ", skenuojant ".
 */
internal fun patternPutAwayMethodMixed(m: MatchResult): String =
    "Put-away method: mixed (automatic ${m.groupValues[1]}, scanned ${m.groupValues[2]})"

/**
 * The reason may be empty and is copied untranslated.
 */
internal fun patternReceivedModelInvalid(m: MatchResult): String =
    "Received model is invalid and was not activated (previous one remains): ${m.groupValues[1]}"

/**
 * The value must start with a digit and may go on with digits, dots and commas. "Rasta 1,5" gives
 * "Found 1,5", while "Rasta X" does not match. The upper-case "RASTA" on its own is an exact-table
 * key.
 */
internal fun patternFoundQuantity(m: MatchResult): String =
    "Found ${m.groupValues[1]}"

/**
 * Any ending after "dien" is accepted, so every Lithuanian form of the day word matches, and the
 * English always writes "days". "TRIAL – liko 1 diena" becomes "TRIAL – 1 days left", then "TRIAL
 * – 1 day left" in rackviaFixEnPlurals.
 */
internal fun patternTrialDaysLeft(m: MatchResult): String =
    "TRIAL – ${m.groupValues[1]} days left"

/**
 * The date text is copied in whatever format it arrives.
 */
internal fun patternProValidUntil(m: MatchResult): String =
    "PRO – valid until ${m.groupValues[1]}"

/**
 * The same day-count handling as the trial badge: "dien\S*" accepts any form, the English says
 * "days", and a count of 1 becomes "1 day" in the singular pass. The brand name is written
 * literally in both the regex and the output.
 */
internal fun patternFreeTrialEnds(m: MatchResult): String =
    "Your free Warevinto trial ends in ${m.groupValues[1]} days. To continue starting new jobs, arrange a PRO licence."

/**
 * The date must be digits in a four-two-two pattern joined by hyphens, and the day count follows
 * "liko" and the abbreviation "d.". The date-only entry cannot take this longer text, because of
 * matchEntire. A count of 1 gives "1 day left" after the singular pass.
 */
internal fun patternUntilDaysLeft(m: MatchResult): String =
    "until ${m.groupValues[1]} · ${m.groupValues[2]} days left"

/**
 * Accepts only the bare date form, with nothing before "iki" or after the date.
 */
internal fun patternUntilDate(m: MatchResult): String =
    "until ${m.groupValues[1]}"

/**
 * The count in parentheses is the only captured value.
 */
internal fun patternExtraFoundCount(m: MatchResult): String =
    "EXTRA FOUND (${m.groupValues[1]})"

/**
 * Both groups are greedy around " – ", so the split falls at the last dash.
 */
internal fun patternExtraFoundCorrectedMerged(m: MatchResult): String =
    "EXTRA FOUND corrected and merged: ${m.groupValues[1]} – ${m.groupValues[2]}"

/**
 * The item description is copied as it stands.
 */
internal fun patternExtraFoundCorrected(m: MatchResult): String =
    "EXTRA FOUND corrected: ${m.groupValues[1]}"

/**
 * The description is copied, and the prefix is fixed English.
 */
internal fun patternExtraFoundRegistered(m: MatchResult): String =
    "EXTRA FOUND registered: ${m.groupValues[1]}"

/**
 * The description may be empty, giving the prefix alone.
 */
internal fun patternExtraFoundDeleted(m: MatchResult): String =
    "EXTRA FOUND deleted: ${m.groupValues[1]}"

/**
 * The total is everything after " – iš viso ", copied unchanged.
 */
internal fun patternExtraFoundTotal(m: MatchResult): String =
    "EXTRA FOUND: ${m.groupValues[1]} – total ${m.groupValues[2]}"

/**
 * The description may be empty and is copied untranslated.
 */
internal fun patternUndoExtraFound(m: MatchResult): String =
    "Undo extra found item: ${m.groupValues[1]}"

/**
 * The same shape as the undo message above; the text after the colon may be empty.
 */
internal fun patternUndoExtraCorrection(m: MatchResult): String =
    "Undo extra item correction: ${m.groupValues[1]}"

/**
 * The same shape again, for undoing a deletion.
 */
internal fun patternUndoExtraDeletion(m: MatchResult): String =
    "Undo extra item deletion: ${m.groupValues[1]}"

// Regex replacement handlers for the English pattern table. Each one builds an English
// message from the captured groups of a match.

private fun patternLinkWillChangeTo(m: MatchResult): String = "If confirmed, the link will be changed to: ${m.groupValues[1]}"
/**
 * The count is the only captured value.
 */
private fun patternOfWhichExtraFound(m: MatchResult): String = "Of which extra found: ${m.groupValues[1]}"
/**
 * The count is copied, and the parenthetical explanation is fixed English.
 */
private fun patternSkippedExtraFoundRows(m: MatchResult): String = "Skipped EXTRA FOUND rows: ${m.groupValues[1]} (they are not in the item list and are not included in the new job)"
/**
 * The camera reason in parentheses is copied untranslated.
 */
private fun patternRearCameraNotFound(m: MatchResult): String = "Rear camera not found or unavailable (${m.groupValues[1]})"
/**
 * The reason is copied untranslated, the same as for the rear camera message.
 */
private fun patternCameraStartFailed(m: MatchResult): String = "Could not start the camera (${m.groupValues[1]})"
/**
 * The code may be negative, and its sign is kept.
 */
private fun patternCameraError(m: MatchResult): String = "Camera error (code ${m.groupValues[1]})"
/**
 * Old and new values are copied around the arrow.
 */
private fun patternCountedIncreased(m: MatchResult): String = "Counted increased: ${m.groupValues[1]} → ${m.groupValues[2]}"
/**
 * Unlike patternFinishingFailed, the reason is copied without translation.
 */
private fun patternCouldNotDelete(m: MatchResult): String = "Could not delete: ${m.groupValues[1]}"
/**
 * The reason is copied without translation.
 */
private fun patternCouldNotSave(m: MatchResult): String = "Could not save: ${m.groupValues[1]}"
/**
 * A fragment starting with "/ ". The number is the only captured value and must be whole digits.
 */
private fun patternOutOfRows(m: MatchResult): String = "/ ${m.groupValues[1]} rows"
/**
 * The quantity is one token and the row count whole digits. The Lithuanian "eilutę (-es)" becomes
 * the fixed "row(s)", which contains no "rows" word for the singular pass to change.
 */
private fun patternPutAwayAcrossRows(m: MatchResult): String = "Put away ${m.groupValues[1]} across ${m.groupValues[2]} row(s)"
/**
 * The same shape as the put-away message, for distributed quantities.
 */
private fun patternDistributedAcrossRows(m: MatchResult): String = "Distributed ${m.groupValues[1]} across ${m.groupValues[2]} row(s)"
/**
 * Two counts: the rows changed and the rows whose quantities were kept.
 */
private fun patternColumnsChanged(m: MatchResult): String = "Columns changed: ${m.groupValues[1]} rows. Quantities kept (${m.groupValues[2]} rows)."
/**
 * "eil\S+" accepts the accusative forms that rackviaLtRowsAcc produces.
 */
private fun patternImportRowsEnterEmployee(m: MatchResult): String = "Import ${m.groupValues[1]} rows and enter the employee name"
/**
 * "prek\S+" accepts every form rackviaLtItems produces. "(1 prekė)" becomes "(1 items)" and then
 * "(1 item)" in the singular pass.
 */
private fun patternFileImportedEnterEmployee(m: MatchResult): String = "File imported (${m.groupValues[1]} items). Enter the employee name."
/**
 * The shorter form without the employee prompt. matchEntire keeps it apart from the entry above.
 */
private fun patternFileImported(m: MatchResult): String = "File imported (${m.groupValues[1]} items)."
/**
 * Listed above the zone and general "Toliau" forms; the general one would otherwise copy
 * "priskirti vietą" untranslated. The exact text "Toliau: daugiau nebėra" is answered by the exact
 * table before any pattern runs.
 */
private fun patternNextAssignLocation(m: MatchResult): String = "Next: ${m.groupValues[1]} → assign a location"
/**
 * Listed above the general form, because "Toliau: (.+) → (.+)" would also match and leave "(zona
 * X)" untranslated inside group 2.
 */
private fun patternNextWithZone(m: MatchResult): String = "Next: ${m.groupValues[1]} → ${m.groupValues[2]} (zone ${m.groupValues[3]})"
/**
 * The general fallback for "Toliau" texts; both sides of the arrow are copied.
 */
private fun patternNext(m: MatchResult): String = "Next: ${m.groupValues[1]} → ${m.groupValues[2]}"
/**
 * The limit 200 is fixed text in both the regex and the output, and only the count before it is
 * captured.
 */
private fun patternFoundFirstShown(m: MatchResult): String = "Found: ${m.groupValues[1]} (first 200 shown)."
private fun patternFoundCount(m: MatchResult): String = "Found: ${m.groupValues[1]}."
/**
 * Both ends of the arrow are copied. The pattern step runs before the label rule, so this entry
 * takes the text before the "Vieta" label could.
 */
private fun patternLocationFromTo(m: MatchResult): String = "Location: ${m.groupValues[1]} → ${m.groupValues[2]}"
private fun patternLocationChanged(m: MatchResult): String = "LOCATION CHANGED: ${m.groupValues[1]} → ${m.groupValues[2]}"
/**
 * Groups 3 and 5 are optional, and Kotlin's groupValues gives "" for a group that did not take
 * part, so the isNotEmpty checks decide which tails appear. "Zonų: 3 · eilučių: 40 · be zonos: 2"
 * gives "Zones: 3 · rows: 40 · without zone: 2". "Zonų: 3 · eilučių: 40 (slinkite žemyn)" gives
 * "Zones: 3 · rows: 40 (scroll down)".
 */
private fun patternZonesRows(m: MatchResult): String {
    // Group 4 is the count inside the optional group 3. Group 5 is the whole scroll-down tail and
    // is only used as a flag.
    val z = m.groupValues[1]; val r = m.groupValues[2]; val n = m.groupValues[4]; val t = m.groupValues[5]
    return "Zones: $z · rows: $r${if (n.isNotEmpty()) " · without zone: $n" else ""}${if (t.isNotEmpty()) " (scroll down)" else ""}"
}
/**
 * Group 1 is greedy up to the last ": N." and is translated again, while the two counts are copied
 * as digits.
 */
private fun patternImportedRowsSkipped(m: MatchResult): String = "Imported ${rackviaTranslate(m.groupValues[1], "en")}: ${m.groupValues[2]}. Rows skipped: ${m.groupValues[3]}"
/**
 * The count is the only captured value, and the second sentence is fixed.
 */
private fun patternRowsCountedNotPutAway(m: MatchResult): String = "Rows counted but not yet put away: ${m.groupValues[1]}. After switching to ITEM VERIFICATION they will wait in PUTAWAY."
/**
 * "… ir dar 5" gives "… and 5 more". The ellipsis is the single Unicode character, not three dots.
 */
private fun patternAndMore(m: MatchResult): String = "… and ${m.groupValues[1]} more"
/**
 * The location after the fixed prefix is copied.
 */
private fun patternPutAwayTo(m: MatchResult): String = "PUT AWAY TO ${m.groupValues[1]}"
/**
 * The comma form. The dash form ending in the shelf instruction is a separate whole-string match.
 */
private fun patternScannedRequired(m: MatchResult): String = "Scanned ${m.groupValues[1]}, required ${m.groupValues[2]}"
/**
 * The scanned value is copied, and the instruction after the dash is fixed English.
 */
private fun patternScannedScanShelf(m: MatchResult): String = "Scanned ${m.groupValues[1]} – scan the shelf (location) barcode"
/**
 * Group 1 is greedy, so only the last " · liko " is split off. The part before it goes through the
 * phrase table only, not the full ladder. "A1 · suskaičiuota 3 · liko 2" gives "A1 · counted 3 ·
 * left 2".
 */
private fun patternLeftSuffix(m: MatchResult): String = "${rackviaTranslatePhrases(m.groupValues[1])} · left ${m.groupValues[2]}"
/**
 * A fragment starting with "/ ", with a whole-digit count.
 */
private fun patternOutOfCountedRowsPutAway(m: MatchResult): String = "/ ${m.groupValues[1]} counted rows put away"
/**
 * The same fragment shape for counted rows.
 */
private fun patternOutOfRowsCounted(m: MatchResult): String = "/ ${m.groupValues[1]} rows counted"
/**
 * The item code is one token, and this entry is listed above the general " · vieta " entry.
 */
private fun patternItemAtLocation(m: MatchResult): String = "Item ${m.groupValues[1]} · location ${m.groupValues[2]}"
/**
 * The plus sign is kept, and the amount after it may contain spaces.
 */
private fun patternOver(m: MatchResult): String = "Over +${m.groupValues[1]}"
/**
 * The amount must be one token, so "Trūksta archyvo eilučių nuo X" cannot match here and reaches
 * its own entry near the end of the list. The bare word "Trūksta" is an exact-table key.
 */
private fun patternShort(m: MatchResult): String = "Short ${m.groupValues[1]}"
/**
 * The name is copied between the same low and high quotation marks the source uses.
 */
private fun patternEmployeeRemoved(m: MatchResult): String = "Employee „${m.groupValues[1]}“ removed"
/**
 * The file name between the quotation marks is copied.
 */
private fun patternJobFileNotFound(m: MatchResult): String = "Job file „${m.groupValues[1]}“ not found in the import folder – columns cannot be changed"
/**
 * The file name is copied, and it may contain spaces.
 */
private fun patternCouldNotReadJobFile(m: MatchResult): String = "Could not read the job file „${m.groupValues[1]}“"
/**
 * The item row number is the only captured value.
 */
private fun patternJobFileMismatch(m: MatchResult): String = "The job file does not match the imported job (item row ${m.groupValues[1]}) – columns cannot be changed, because quantities could end up on other items."
/**
 * The count is the only captured value.
 */
private fun patternFirstRowsOfEachGroup(m: MatchResult): String = "Showing the first ${m.groupValues[1]} rows of each group by route."
/**
 * The sample may be empty and is copied between the quotation marks.
 */
private fun patternQuantitySampleNotQuantity(m: MatchResult): String = "Quantity column sample „${m.groupValues[1]}“ is not a quantity. Please check."
/**
 * The two spaces before "(pvz." must be present. Only a column name equal to "stulpelis" is
 * translated: "2. stulpelis  (pvz. 12)" gives "2. column  (e.g. 12)". A header name taken from the
 * file is copied as it stands.
 */
private fun patternColumnWithExample(m: MatchResult): String {
    val s = if (m.groupValues[2] == "stulpelis") "column" else m.groupValues[2]
    return "${m.groupValues[1]}. $s  (e.g. ${m.groupValues[3]})"
}
/**
 * The column number is kept, and the word after the ordinal dot is fixed.
 */
private fun patternOrdinalColumn(m: MatchResult): String = "${m.groupValues[1]}. column"
/**
 * The example value after "pvz. " is copied.
 */
private fun patternExample(m: MatchResult): String = "e.g. ${m.groupValues[1]}"
private fun patternColumnNumber(m: MatchResult): String = "Column ${m.groupValues[1]}"
/**
 * The choice after the colon goes through the full ladder, so "Pasirinkite: Barkodas" gives
 * "Choose: Barcode".
 */
private fun patternChoose(m: MatchResult): String = "Choose: ${rackviaTranslate(m.groupValues[1], "en")}"
/**
 * Both numbers are whole digits, copied in order.
 */
private fun patternStep(m: MatchResult): String = "Step ${m.groupValues[1]} of ${m.groupValues[2]}"
/**
 * "Kuriame stulpelyje Barkodas?" gives "Which column has the Barcode?". The field name is
 * translated again, and the question mark is written back.
 */
private fun patternWhichColumn(m: MatchResult): String = "Which column has the ${rackviaTranslate(m.groupValues[1], "en")}?"
/**
 * The text after "jau: " is translated again through rackviaTranslate.
 */
private fun patternAlready(m: MatchResult): String = "already: ${rackviaTranslate(m.groupValues[1], "en")}"
/**
 * Group 3 is the optional " ✓". When it is absent it is "", so the tick is copied only when
 * present.
 */
private fun patternFilled(m: MatchResult): String = "filled ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}"
/**
 * The "· tuščių" form. matchEntire keeps it from being taken by the shorter "užpildyta N iš M"
 * entry above.
 */
private fun patternFilledEmpty(m: MatchResult): String = "filled ${m.groupValues[1]} of ${m.groupValues[2]} · empty: ${m.groupValues[3]}"
/**
 * The same tick handling as patternFilled.
 */
private fun patternValidQuantity(m: MatchResult): String = "valid quantity ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}"
/**
 * The "⚠ " prefix makes this a separate whole-string match from the plain form above.
 */
private fun patternValidQuantityWarning(m: MatchResult): String = "⚠ valid quantity ${m.groupValues[1]} of ${m.groupValues[2]}"
/**
 * The zero is fixed in both texts, and only the total is captured.
 */
private fun patternNotQuantities(m: MatchResult): String = "⚠ not quantities – 0 of ${m.groupValues[1]} valid"
/**
 * Ignores its match and returns fixed text.
 */
private fun patternFoundAndAdded(m: MatchResult): String = "Found and added +1"
/**
 * The count in parentheses is the only captured value.
 */
private fun patternShowMore(m: MatchResult): String = "SHOW MORE (${m.groupValues[1]})"
/**
 * The count is the only captured value, and both sentences are fixed.
 */
private fun patternJobHasRowsWithQuantities(m: MatchResult): String = "The job already has ${m.groupValues[1]} rows with quantities. They will stay in their file rows; the UNDO history will be cleared."
/**
 * Group 2 goes through the phrase table only, so " · "-joined details in it can be translated.
 */
private fun patternWillBeMarkedPutAway(m: MatchResult): String = "Will be marked as put away: ${m.groupValues[1]} rows (${rackviaTranslatePhrases(m.groupValues[2])})."
/**
 * The count of automatically put-away rows is the only captured value.
 */
private fun patternPutawayAutoZones(m: MatchResult): String = "PUTAWAY. Auto zones: put away automatically (${m.groupValues[1]})"
/**
 * This form is told apart from the zones form by "padėta" inside the parentheses.
 */
private fun patternAutoPutawayOnPutAway(m: MatchResult): String = "Auto putaway: ON (put away ${m.groupValues[1]})"
/**
 * This form is told apart by "zonų:" inside the parentheses.
 */
private fun patternAutoPutawayOnZones(m: MatchResult): String = "Auto putaway: ON (zones: ${m.groupValues[1]})"
/**
 * The zone name is copied between the quotation marks.
 */
private fun patternZoneSavedForFutureJobs(m: MatchResult): String = "Zone „${m.groupValues[1]}“ saved for future jobs"
/**
 * The employee name is copied.
 */
private fun patternEmployeeLockedJobAssigned(m: MatchResult): String = "The employee cannot be changed until the job is finished. Job assigned to: ${m.groupValues[1]}"
/**
 * The explanation after the count is copied untranslated and may be empty.
 */
private fun patternRowsInvalidWithColumns(m: MatchResult): String = "With these columns ${m.groupValues[1]} rows are invalid. ${m.groupValues[2]}"
/**
 * Both counts are copied in the order: file rows, then job rows.
 */
private fun patternFileJobRowsMismatch(m: MatchResult): String = "File rows (${m.groupValues[1]}) and job rows (${m.groupValues[2]}) do not match – the file has changed."
/**
 * The noun is chosen here because "invalid" stands between the count and the noun, where
 * rackviaFixEnPlurals, which needs "1 " right before the noun, would not act. Only an exact "1" is
 * singular: "Rasta 1 klaidinga eilutė. Importas negalimas." gives "Found 1 invalid row. ...",
 * while "11" gives "rows". The \S+ endings accept every form rackviaLtInvalidRows produces.
 */
private fun patternFoundInvalidRowsNoImport(m: MatchResult): String {
    val n = m.groupValues[1]; val w = if (m.groupValues[1] == "1") "row" else "rows"
    return "Found $n invalid $w. Import is not possible."
}
/**
 * The "Showing" text is copied and must end with a full stop.
 */
private fun patternTotalShowing(m: MatchResult): String = "Total: ${m.groupValues[1]}. Showing ${m.groupValues[2]}."
/**
 * The message goes through rackviaTranslateRowError. "5 eilutė: Barkodas – tuščias" gives "Row 5:
 * Barcode – empty", and an unknown message is copied after "Row 5: ".
 */
private fun patternRowError(m: MatchResult): String = "Row ${m.groupValues[1]}: ${rackviaTranslateRowError(m.groupValues[2])}"
/**
 * The count is the only captured value, and the parenthetical and closing sentence are fixed.
 */
private fun patternFoundInvalidRowsCancelled(m: MatchResult): String = "Found ${m.groupValues[1]} invalid rows (Received must be >0; quantities must match the chosen mode). Import cancelled."
/**
 * The row count is the only captured value.
 */
private fun patternImportingCsv(m: MatchResult): String = "Importing CSV... ${m.groupValues[1]} rows"
/**
 * The row count is the only captured value.
 */
private fun patternExportingTsv(m: MatchResult): String = "Exporting TSV... ${m.groupValues[1]} rows"

// English message-pattern replacement builders and the Lithuanian plural helpers.
// Used here:
//   fun rackviaTranslate(text: String, lang: String): String
//   private fun rackviaTranslateBarcodeMap(text: String): String
//   private fun rackviaTranslatePhrases(text: String): String

private fun rackviaEnUnrecognizedRows(m: MatchResult): String =
    "The file has ${m.groupValues[1]} unrecognized ${if (m.groupValues[1] == "1") "row" else "rows"}. Import cancelled, previous data kept."

/**
 * The actual and expected counts are copied in that order.
 */
private fun rackviaEnTsvCheckFailed(m: MatchResult): String =
    "TSV content check failed (${m.groupValues[1]} rows, expected ${m.groupValues[2]})"

/**
 * This differs from the "Darbas priskirtas" form only by its closing label, and matchEntire keeps
 * the two apart.
 */
private fun rackviaEnEmployeeLocked(m: MatchResult): String =
    "The employee cannot be changed until the job is finished. Current: ${m.groupValues[1]}"

/**
 * The zone name and the count of rows put away are copied.
 */
private fun rackviaEnZoneAutoPutaway(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ applied: put away automatically (${m.groupValues[2]})"

/**
 * The zone name is copied, and the parenthetical is fixed.
 */
private fun rackviaEnZoneAppliedCurrent(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ applied to the current job (no matching items left to put away)"

/**
 * The zone name is copied into fixed English.
 */
private fun rackviaEnZoneOnPutaway(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ will be applied when switching to PUTAWAY"

/**
 * The zone name is copied into fixed English.
 */
private fun rackviaEnZoneAlreadyListed(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ is already in the list"

/**
 * The text contains a semicolon, so it passes rackviaTranslateCompoundStatus first, which returns
 * null unless every part is in RACKVIA_STATUS_EN. It is listed above the shorter removal message,
 * but matchEntire keeps the two apart anyway.
 */
private fun rackviaEnZoneRemovedFuture(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ removed for future jobs; it stays in the current job until it is finished"

/**
 * Matches only when "pašalinta" closes the text right after the quoted zone.
 */
private fun rackviaEnZoneRemoved(m: MatchResult): String =
    "Zone „${m.groupValues[1]}“ removed"

/**
 * The error text between the prefix and the fixed last sentence is translated again. The greedy
 * capture ends at the last ". Esami susiejimai nepakeisti.".
 */
private fun rackviaEnBarcodeMapImportError(m: MatchResult): String =
    "BarcodeMap import error: ${rackviaTranslate(m.groupValues[1], "en")}. Existing links unchanged."

/**
 * The tail may be empty. An empty group comes back empty from rackviaTranslate, because blank text
 * is returned unchanged.
 */
private fun rackviaEnBarcodeMapNoValidRows(m: MatchResult): String =
    "BarcodeMap not imported: no valid rows. ${rackviaTranslate(m.groupValues[1], "en")}"

/**
 * The report after the dash goes through the BarcodeMap phrase table. "BarcodeMap importas –
 * naujų: 5, jau buvo: 2" gives "BarcodeMap import – new: 5, already existed: 2".
 */
private fun rackviaEnBarcodeMapImported(m: MatchResult): String =
    "BarcodeMap import – ${rackviaTranslateBarcodeMap(m.groupValues[1])}"

/**
 * The export report uses the same BarcodeMap phrase table. Parts that are not listed there, such
 * as a file name, are copied.
 */
private fun rackviaEnBarcodeMapExported(m: MatchResult): String =
    "BarcodeMap exported: ${rackviaTranslateBarcodeMap(m.groupValues[1])}"

/**
 * The row count is the only captured value, and the output uses the fixed "row(s)".
 */
private fun rackviaEnSplitAcrossRows(m: MatchResult): String =
    "Split across ${m.groupValues[1]} row(s)"

/**
 * The barcode is copied, and the instruction is fixed.
 */
private fun rackviaEnBarcodeChoose(m: MatchResult): String =
    "Barcode ${m.groupValues[1]}: choose the correct item and location."

/**
 * "Režimas: SUTIKRINIMAS · Prekių eilutės: 12" gives "Mode: ITEM VERIFICATION · Item rows: 12".
 * Patterns run before the label rule, so this entry wins over the "Režimas" label.
 */
private fun rackviaEnModeItemRows(m: MatchResult): String =
    "Mode: ${rackviaTranslate(m.groupValues[1], "en")} · Item rows: ${m.groupValues[2]}"

/**
 * Both values are copied, each captured greedily around the middle separator.
 */
private fun rackviaEnNotPutAwayOver(m: MatchResult): String =
    "Not put away: ${m.groupValues[1]} · Put away over: ${m.groupValues[2]}"

/**
 * "A1 · Gauta 5 · Suskaičiuota 4 · Padėta 3" gives "A1 · Received 5 · Counted 4 · Put away 3".
 * Group 1 may be empty and goes through the phrase table only.
 */
private fun rackviaEnReceivedCountedPutAway(m: MatchResult): String =
    "${rackviaTranslatePhrases(m.groupValues[1])} · Received ${m.groupValues[2]} · Counted ${m.groupValues[3]} · Put away ${m.groupValues[4]}"

/**
 * The parenthetical goes through the phrase table only.
 */
private fun rackviaEnNoMatchingItems(m: MatchResult): String =
    "There are no matching items left to put away in this job (${rackviaTranslatePhrases(m.groupValues[1])})."

/**
 * The employee name is copied, and the two sentences are fixed.
 */
private fun rackviaEnEmployeeRemoved(m: MatchResult): String =
    "Employee „${m.groupValues[1]}“ will be removed from the list together with their settings and zones. Finished jobs in the archive stay unchanged."

/**
 * The zone list is copied untranslated.
 */
private fun rackviaEnPresetAutoZones(m: MatchResult): String =
    "This unfinished job was started in an earlier version with preset auto zones enabled: ${m.groupValues[1]}."

/**
 * A header with a count only; the trailing colon is part of the match.
 */
private fun rackviaEnCurrentJobZones(m: MatchResult): String =
    "For the current job (${m.groupValues[1]}):"

/**
 * The same header shape for future jobs.
 */
private fun rackviaEnFutureJobZones(m: MatchResult): String =
    "For future jobs (${m.groupValues[1]}):"

/**
 * The same header shape for new jobs.
 */
private fun rackviaEnNewJobZones(m: MatchResult): String =
    "Zones for new jobs (${m.groupValues[1]}):"

/**
 * The two spaces before the parenthesis must match exactly.
 */
private fun rackviaEnZoneThisJobOnly(m: MatchResult): String =
    "„${m.groupValues[1]}“  (this job only)"

/**
 * Again, the two spaces before the parenthesis must match exactly.
 */
private fun rackviaEnZoneFutureOnly(m: MatchResult): String =
    "„${m.groupValues[1]}“  (future jobs only)"

/**
 * The row count is the only captured value, and the two closing sentences are fixed.
 */
private fun rackviaEnBarcodeMultipleItems(m: MatchResult): String =
    "WARNING: ${m.groupValues[1]} rows have a barcode assigned to several item codes. All rows will be imported; you will need to choose the item when scanning."

/**
 * The separators are three spaces, a bar and three spaces. The three-part form has text after the
 * last bar and the two-part form ends with it, so matchEntire keeps them apart.
 */
private fun rackviaEnItemReceivedThree(m: MatchResult): String =
    "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |   ${m.groupValues[3]}"

/**
 * The two-part form must end with the bar, with nothing after it.
 */
private fun rackviaEnItemReceivedTwo(m: MatchResult): String =
    "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |"

/**
 * Both fields are translated separately: "Jau importuotas · 12 eil. · dydis nežinomas" gives
 * "Already imported · 12 rows · size unknown". Group 1 is greedy, so with more separators the
 * split falls at the last " · ".
 */
private fun rackviaEnAlreadyImported(m: MatchResult): String =
    "Already imported · ${rackviaTranslate(m.groupValues[1], "en")} · ${rackviaTranslate(m.groupValues[2], "en")}"

/**
 * The same as the already-imported form. A count of 1 becomes "1 row" in the inner call's singular
 * pass.
 */
private fun rackviaEnNotImported(m: MatchResult): String =
    "Not imported · ${rackviaTranslate(m.groupValues[1], "en")} · ${rackviaTranslate(m.groupValues[2], "en")}"

/**
 * "(1 eil.)" gives "(1 rows)", which the singular pass turns into "(1 row)".
 */
private fun rackviaEnUndoAutoPutaway(m: MatchResult): String =
    "Undo auto putaway (${m.groupValues[1]} rows)"

/**
 * The item code must be one token.
 */
private fun rackviaEnItemChangedDuringPutaway(m: MatchResult): String =
    "Item ${m.groupValues[1]} changed during putaway – changes undone"

/**
 * Reached for multi-word texts that the bare "Trūksta (\S+)" entry above cannot match.
 */
private fun rackviaEnArchiveRowsMissing(m: MatchResult): String =
    "Archive rows missing from ${m.groupValues[1]}"

/**
 * The list of quantities is copied untranslated.
 */
private fun rackviaEnInvalidQuantities(m: MatchResult): String =
    "Invalid quantities found in the import: ${m.groupValues[1]}"

/**
 * The database part is copied, and the two sentences are fixed.
 */
private fun rackviaEnOldDecimalQuantities(m: MatchResult): String =
    "The database ${m.groupValues[1]} has old quantities with 3 decimal places. Migration stopped to avoid rounding."

/**
 * The last entry in the list. Its single-token code means "Prekė X" with more words never lands
 * here, and a text that is only "Prekė" is an exact-table key.
 */
private fun rackviaEnItemLabel(m: MatchResult): String =
    "Item ${m.groupValues[1]}"

// ---------- Lietuvių priesagų taisyklė ----------

private fun rackviaLtForm(n: Int, one: String, few: String, many: String): String {
    // Kotlin's % keeps the sign, so a negative count gives negative remainders that match neither
    // branch and takes the "many" form.
    val mod10 = n % 10
    val mod100 = n % 100
    // The numbers left over, those ending in 0 and the teens, take the "many" form: for example 0,
    // 10, 11, 15, 20 and 100.
    return when {
        // Ends in 1 but not in 11: 1, 21 and 101 take the "one" form, while 11 and 111 do not.
        mod10 == 1 && mod100 != 11 -> one
        // Ends in 2–9 but not in 12–19: 2, 5, 22 and 109 take the "few" form, while 12 and 17 do
        // not.
        mod10 in 2..9 && mod100 !in 12..19 -> few
        else -> many
    }
}

/**
 * The word only, without the count. Each of its forms is accepted by the "(\d+) eil\S+" English
 * pattern.
 */
fun rackviaLtRowsWord(n: Int): String = rackviaLtForm(n, "eilutė", "eilutės", "eilučių")
/**
 * The count plus the accusative form: 3 gives "3 eilutes", 10 gives "10 eilučių" and 21 gives "21
 * eilutę". The "Importuoti N eil\S+ ..." English pattern accepts each of them.
 */
fun rackviaLtRowsAcc(n: Int): String = "$n ${rackviaLtForm(n, "eilutę", "eilutes", "eilučių")}"
/**
 * 1 gives "1 prekė", 4 gives "4 prekės" and 12 gives "12 prekių". The "prek\S+" in the
 * imported-file patterns accepts all three.
 */
fun rackviaLtItems(n: Int): String = "$n ${rackviaLtForm(n, "prekė", "prekės", "prekių")}"
/**
 * The adjective and noun change together, e.g. "2 klaidingos eilutės". The "Rasta N klaiding\S+
 * eil\S+" pattern accepts all three forms.
 */
fun rackviaLtInvalidRows(n: Int): String =
    "$n ${rackviaLtForm(n, "klaidinga eilutė", "klaidingos eilutės", "klaidingų eilučių")}"
/**
 * 1 gives "1 neatpažinta eilutė" and 11 gives "11 neatpažintų eilučių". The "Faile yra N
 * neatpažint\S+ eil\S+" pattern accepts every form.
 */
fun rackviaLtUnrecognizedRows(n: Int): String =
    "$n ${rackviaLtForm(n, "neatpažinta eilutė", "neatpažintos eilutės", "neatpažintų eilučių")}"
