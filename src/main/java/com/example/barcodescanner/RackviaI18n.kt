/**
 * Rackvia UI language tables: Lithuanian source texts and their English counterparts.
 */
package com.example.barcodescanner

const val APP_BRAND_NAME = "Warevinto"
/**
 * The brand is written literally instead of using APP_BRAND_NAME, so a rename has to change both
 * constants.
 */
const val APP_DB_OPEN_ERROR_TEXT = "Nepavyko atidaryti Warevinto duomenų bazės"

/**
 * ISO 639-1 code for Lithuanian, the language of the source texts.
 */
const val RACKVIA_LANG_LT = "lt"
/**
 * ISO 639-1 code for English, the language of the counterpart texts.
 */
const val RACKVIA_LANG_EN = "en"

/**
 * Lithuanian text with no English pair in these tables.
 */
const val RACKVIA_UNFINISHED_SESSION_TEXT = "Dabartinė sesija dar nebaigta. Kad neprarastumėte suskaičiuotų ir padėtų prekių duomenų, ją pirmiausia reikia išsaugoti ir uždaryti. Tik tada galėsite importuoti kitą failą."
/**
 * Lithuanian text with no English pair in these tables.
 */
const val RACKVIA_REPEATED_IMPORT_TEXT = "Toks pats failo turinys šiame telefone jau buvo sėkmingai importuotas. Ar tikrai norite pradėti naują darbą su tais pačiais duomenimis?"
/**
 * The label carries both languages, so the language switch stays readable whichever language is
 * active.
 */
const val RACKVIA_LANGUAGE_LABEL = "Kalba / Language"

/**
 * Keys must stay the same as the alternation in RACKVIA_EN_ONE_PLURAL. A plural added to only one
 * of the two is never matched, or matched with no singular to put in its place. The lookbehind
 * keeps counts like "11 rows", "2.1 days" or "0,1 items" plural.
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
 * This is an ordered list, not a map. A phrase containing a shorter one comes first, e.g. ".
 * DĖMESIO: DB yra " before "DĖMESIO: ". Applied in list order, a swap would turn the longer phrase
 * into ". WARNING: DB yra " and its Lithuanian tail would stay untranslated. " eil." becomes
 * singular " row" here, unlike the plural in RACKVIA_EN_PHRASES.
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
 * Patterns are unanchored, so they also match inside a longer message. The separator is an en dash
 * "–", so a message written with a plain hyphen will not match. Each '(.*)' is greedy. In "kodus:
 * X ir Y ir Z" the last pattern captures "X ir Y" and "Z", splitting at the last " ir ". The
 * [Gg]/[Ss]/[Pp] classes accept the text at the start of a sentence or in the middle.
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
 * "nepasirinktas" ends with "pasirinktas", and the two translate to opposite meanings. "-" maps to
 * itself, so the dash placeholder reads the same in both languages.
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
 * " eil. · Peržiūra ir eksportas" must stay before " eil." for the same ordering reason. Here "
 * eil." becomes " rows", so "1 eil." yields "1 rows", which is the form RACKVIA_EN_ONE_PLURAL
 * matches.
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
 * Several Lithuanian spellings share one English text. "Dėti liko", "Liko padėti" and "Liko dėti"
 * all become "Left to put away", and "Nepadyta"/"Nepadėta" both become "Not put away". The English
 * text therefore cannot be mapped back to a single source. Upper-case forms such as "PERTEKLIUS"
 * and "DARBUOTOJAS" have their own entries beside the capitalised ones.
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
