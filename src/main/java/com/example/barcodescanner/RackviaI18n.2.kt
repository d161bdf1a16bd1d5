package com.example.barcodescanner

import kotlin.text.MatchResult
import kotlin.text.Regex

// English pattern table: each Lithuanian message regex is paired with a function that builds
// the English text from the match. Order matters; the first matching entry wins.
private val RACKVIA_EN_PATTERNS: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    // --- Seka ---
    Regex("""PERSKAIČIUOTA: (.+) – (.+) (\S+), (.+) (\S+)""") to
        { m -> "COUNTED: ${rackviaT(m.groupValues[1])} – ${rackviaT(m.groupValues[2])} ${m.groupValues[3]}, ${rackviaT(m.groupValues[4])} ${m.groupValues[5]}" },
    Regex("""Tarpinis TSV išsaugotas ir patikrintas: (.+) \((\d+) eil\.\)""") to
        { m -> "Intermediate TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)" },
    Regex("""TSV išsaugotas ir patikrintas: (.+) \((\d+) eil\.\)""") to
        { m -> "TSV saved and verified: ${m.groupValues[1]} (${m.groupValues[2]} rows)" },
    Regex("""Užbaigti nepavyko: (.+)""") to
        { m -> "Could not complete: ${m.groupValues[1]}" },
    Regex("""CSV kiekis: (\S+) · Faktinis: (\S+)""") to
        { m -> "Inventory: ${m.groupValues[1]} · Counted: ${m.groupValues[2]}" },
    Regex("""Rasta: (\S+) · Perkelta: (\S+) · Laukia: (\S+)""") to
        { m -> "Found: ${m.groupValues[1]} · Moved: ${m.groupValues[2]} · Pending: ${m.groupValues[3]}" },
    Regex("""UŽBAIGTA \(archyvas\) · (.*)""") to
        { m -> "COMPLETED (archive) · ${m.groupValues[1]}" },
    Regex("""Vietos: užbaigta (\d+) / (\d+); skaičiuojama (\d+); nepatikrinta (\d+)""") to
        { m -> "Locations: completed ${m.groupValues[1]} / ${m.groupValues[2]}; counting ${m.groupValues[3]}; not checked ${m.groupValues[4]}" },
    Regex("""Pozicijos: (\d+) · OK (\d+) · TRŪKSTA (\d+) · PERTEKLIUS (\d+) · NEPATIKRINTA (\d+) · NEBAIGTA (\d+)""") to
        { m -> "Items: ${m.groupValues[1]} · OK ${m.groupValues[2]} · MISSING ${m.groupValues[3]} · OVER ${m.groupValues[4]} · NOT CHECKED ${m.groupValues[5]} · NOT COMPLETED ${m.groupValues[6]}" },
    Regex("""Papildomai rasta: (\d+) · Rasta kitoje vietoje: (\d+)""") to
        { m -> "Extra found: ${m.groupValues[1]} · Found in other locations: ${m.groupValues[2]}" },
    Regex("""Perkėlimai: laukia (\d+), patvirtinta (\d+) · Nepaskirstyta: (\S+)""") to
        { m -> "Moves: pending ${m.groupValues[1]}, confirmed ${m.groupValues[2]} · Not assigned: ${m.groupValues[3]}" },
    Regex("""CSV vieta nenurodyta: (\d+) · CSV kiekis nežinomas: (\d+)""") to
        { m -> "CSV location unspecified: ${m.groupValues[1]} · CSV quantity unknown: ${m.groupValues[2]}" },
    Regex("""Niekada nepatikrintos vietos: (\d+) \((.*)\)""") to
        { m -> "Never checked locations: ${m.groupValues[1]} (${m.groupValues[2]})" },
    Regex("""Laukiantys perkėlimai: (\d+) \((\S+)\)""") to
        { m -> "Pending moves: ${m.groupValues[1]} (${m.groupValues[2]})" },
    Regex("""Neišspręstos korekcijos: (\d+) \((\S+)\)""") to
        { m -> "Unresolved corrections: ${m.groupValues[1]} (${m.groupValues[2]})" },
    Regex("""Prekės be CSV vietos nepatikrintos: (\d+) \(BAIGTI SKAIČIAVIMĄ neatliktas\)""") to
        { m -> "Items without CSV location not checked: ${m.groupValues[1]} (FINISH COUNTING was not performed)" },
    Regex("""• (.+)""") to
        { m -> "• ${rackviaT(m.groupValues[1])}" },
    Regex("""Aktyvi vieta (.+) dar neužbaigta\.""") to
        { m -> "Active location ${m.groupValues[1]} is not finished yet." },
    Regex("""Užbaigti vietą (.+) \(nenuskenuotoms jos CSV prekėms bus 0\)""") to
        { m -> "Finish location ${m.groupValues[1]} (items from its CSV not scanned will get quantity 0)" },
    Regex("""Eilučių: (\d+) · Tinkamų: (\d+) · Klaidingų: (\d+)""") to
        { m -> "Rows: ${m.groupValues[1]} · Valid: ${m.groupValues[2]} · Errors: ${m.groupValues[3]}" },
    Regex("""Barkodas kelioms prekėms: (\d+) \(bus renkama skenuojant\)""") to
        { m -> "Barcode for several items: ${m.groupValues[1]} (will be chosen when scanning)" },
    Regex("""CSV ir BarcodeMap konfliktai: (\d+) \(bus sprendžiama skenuojant\)""") to
        { m -> "CSV and BarcodeMap conflicts: ${m.groupValues[1]} (will be resolved when scanning)" },
    Regex("""Klaidingų eilučių: (\d+)\. Importuoti tik (\d+) tinkamas eilutes\? Klaidingos bus išsaugotos ataskaitai su priežastimis\.""") to
        { m -> "Rows with errors: ${m.groupValues[1]}. Import only the ${m.groupValues[2]} valid rows? Rows with errors will be saved for a report with reasons." },
    Regex("""Stulpelis (\d+): (.*)""") to
        { m -> "Column ${m.groupValues[1]}: ${rackviaT(m.groupValues[2])}" },
    Regex("""Stulpelis (\d+)""") to { m -> "Column ${m.groupValues[1]}" },
    Regex("""(.+) · vieta (.+)""") to { m -> "${m.groupValues[1]} · location ${m.groupValues[2]}" },
    Regex("""(\d+) KB · (.+)""") to { m -> "${m.groupValues[1]} KB · ${m.groupValues[2]}" },
    Regex("""Ankstesnis BarcodeMap susiejimas: nėra""") to { m -> "Previous BarcodeMap link: none" },
    Regex("""Ankstesnis BarcodeMap susiejimas: (.+)""") to
        { m -> "Previous BarcodeMap link: ${m.groupValues[1]}" },
    Regex("""Naujas BarcodeMap susiejimas: (.+)""") to
        { m -> "New BarcodeMap link: ${m.groupValues[1]}" },
    Regex("""BarcodeMap nekeičiamas: (.+)""") to
        { m -> "BarcodeMap is not changed: ${m.groupValues[1]}" },
    Regex("""(.+) – šio darbo sprendimas""") to
        { m -> "${m.groupValues[1]} – this work's decision" },
    Regex("""(.+) – PAPILDOMAI RASTA""") to
        { m -> "${m.groupValues[1]} – EXTRA FOUND" },
    Regex("""(.+) – be vietos: (\S+)""") to
        { m -> "${m.groupValues[1]} – no location: ${m.groupValues[2]}" },
    Regex("""(.+) → (.+), (.+): (\S+) \(barkodas (.+)\)""") to
        { m -> "${m.groupValues[1]} → ${m.groupValues[2]}, ${m.groupValues[3]}: ${m.groupValues[4]} (barcode ${m.groupValues[5]})" },
    Regex("""Susieta: (.+) → (.+)""") to
        { m -> "Linked: ${m.groupValues[1]} → ${m.groupValues[2]}" },
    Regex("""Išsaugota: barkodas (.+) – prekė pasirenkama kiekvieną kartą""") to
        { m -> "Saved: barcode ${m.groupValues[1]} – item is chosen every time" },
    Regex("""PAPILDOMAI RASTA: (.+) \+(\S+) \(iš viso (\S+)\) – (.+)""") to
        { m -> "EXTRA FOUND: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]}) – ${m.groupValues[4]}" },
    Regex("""Prekė (.+) yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA""") to
        { m -> "Item ${m.groupValues[1]} is on the inventory CSV – count it normally, not as EXTRA FOUND" },
    Regex("""Barkodas (.+) jau susietas su preke (.+) – keisti nėra ko""") to
        { m -> "Barcode ${m.groupValues[1]} is already linked to item ${m.groupValues[2]} – nothing to change" },
    Regex("""Šio kiekio dalis \((\S+)\) laukia korekcijos – pirmiausia ją išspręskite""") to
        { m -> "Part of this quantity (${m.groupValues[1]}) is waiting for a correction – resolve it first" },
    Regex("""BARKODO SUSIEJIMO KONFLIKTAS: barkodas (.+) \((CSV|BarcodeMap|Sprendimas)\) priklauso prekei (.+)\. Išsaugokite be barkodo arba sutvarkykite susiejimą\.""") to
        { m -> "BARCODE ASSIGNMENT CONFLICT: barcode ${m.groupValues[1]} (${m.groupValues[2]}) belongs to item ${m.groupValues[3]}. Save without a barcode or fix the link." },
    Regex("""RASTA KITOJE VIETOJE – (.+)""") to
        { m -> "FOUND IN ANOTHER LOCATION – ${m.groupValues[1]}" },
    Regex("""PAPILDOMAI RASTA – (.+)""") to
        { m -> "EXTRA FOUND – ${m.groupValues[1]}" },
    Regex("""CSV vieta ([^:,]+)""") to
        { m -> "CSV location ${m.groupValues[1]}" },
    Regex("""(.+?) – (CSV vieta nenurodyta|CSV vieta [^:,]+|RASTA KITOJE VIETOJE – .+|PAPILDOMAI RASTA – .+)""") to
        { m -> "${m.groupValues[1]} – ${rackviaT(m.groupValues[2])}" },
    Regex("""SUDERINIMAS NEGALIMAS: bendras kiekis \((\S+)\) mažesnis už patvirtintus perkėlimus po suderinimo \((\S+)\)\. Niekas nepakeista\.""") to
        { m -> "RECONCILIATION NOT POSSIBLE: total quantity (${m.groupValues[1]}) is less than the confirmed moves after reconciliation (${m.groupValues[2]}). Nothing changed." },
    Regex("""SUDERINTA: (.+) – (.+): vietoje (\S+) \+ perkelta (\S+) = (\S+)""") to
        { m -> "RECONCILED: ${m.groupValues[1]} – ${m.groupValues[2]}: in place ${m.groupValues[3]} + moved ${m.groupValues[4]} = ${m.groupValues[5]}" },
    Regex("""DVIPRASMIŠKAS PERKĖLIMAS: vietoje (.+) prekė suskaičiuota po to, kai buvo rasta (.+) – perkeliami vienetai jau gali būti įskaičiuoti\. Reikalingas rankinis patikrinimas; niekas nepakeista\.""") to
        { m -> "AMBIGUOUS MOVE: at ${m.groupValues[1]} the item was counted after ${m.groupValues[2]} was found – the moved units may already be counted. Manual check needed; nothing changed." },
    Regex("""PREKĖ (.+) – (.+)""") to
        { m -> "ITEM ${m.groupValues[1]} – ${m.groupValues[2]}" },
    Regex("""Įvestas bendras kiekis \((\S+)\) mažesnis už jau patvirtintus perkėlimus į šią vietą \((\S+)\)\. Kiekiai nepakeisti\.""") to
        { m -> "Entered total quantity (${m.groupValues[1]}) is less than the confirmed moves into this location (${m.groupValues[2]}). Quantities were not changed." },
    Regex("""Perskaičiuota: (.+) – bendras kiekis (\S+)""") to
        { m -> "Recounted: ${m.groupValues[1]} – total quantity ${m.groupValues[2]}" },
    Regex("""Rasta kitoje vietoje: (.+) \+(\S+) \(iš viso (\S+)\)""") to
        { m -> "Found in another location: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})" },
    Regex("""Laukia perkėlimo į (.+)""") to
        { m -> "Waiting to move to ${m.groupValues[1]}" },
    Regex("""Iš jų: vietoje (\S+), anksčiau priskirta (\S+), dabar (\S+)""") to
        { m -> "Of those: in place ${m.groupValues[1]}, previously assigned ${m.groupValues[2]}, now ${m.groupValues[3]}" },
    Regex("""PERKELTA: (.+) → (.+) \((\S+)\)\. Vietos kiekis: (\S+) → (\S+)""") to
        { m -> "MOVED: ${m.groupValues[1]} → ${m.groupValues[2]} (${m.groupValues[3]}). Location quantity: ${m.groupValues[4]} → ${m.groupValues[5]}" },
    Regex("""NETEISINGA PASKIRTIES VIETA: nuskenuota (.*), reikia (.+)\. Perkėlimas nepatvirtintas\.""") to
        { m -> "WRONG DESTINATION LOCATION: scanned ${m.groupValues[1]}, expected ${m.groupValues[2]}. Move not confirmed." },
    Regex("""Vieta (.+) dar skaičiuojama\. Pirmiausia ją užbaikite, tada patvirtinkite perkėlimą\.""") to
        { m -> "Location ${m.groupValues[1]} is still being counted. Finish it first, then confirm the move." },
    Regex("""Vieta (.+) dar neinventorizuota\. Pirmiausia ją suskaičiuokite ir užbaikite, tada patvirtinkite perkėlimą\.""") to
        { m -> "Location ${m.groupValues[1]} is not inventoried yet. Count it and finish it first, then confirm the move." },
    Regex("""Vieta jau inventorizuota\. Patvirtinus jos kiekis: (\S+) → (\S+)\. Ankstesni kiekiai išsaugomi\.""") to
        { m -> "Location is already inventoried. After confirming, its quantity: ${m.groupValues[1]} → ${m.groupValues[2]}. Previous quantities are saved." },
    Regex("""Paskirstoma daugiau \((\S+)\) nei galima \((\S+)\)""") to
        { m -> "Assigning more (${m.groupValues[1]}) than is possible (${m.groupValues[2]})" },
    Regex("""Šio kiekio dalis jau paskirta perkėlimui \((\S+)\)\. Pirmiausia atšaukite paskyrimą; patvirtinto perkėlimo atšaukti negalima\.""") to
        { m -> "Part of this quantity is already assigned to a move (${m.groupValues[1]}). Cancel the assignment first; a confirmed move cannot be cancelled." },
    Regex("""Rasta prekė (.+)\. CSV sąraše yra kelios galimos pozicijos\. Pasirinkite, kurią skaičiuojate\.""") to
        { m -> "Found item ${m.groupValues[1]}. The CSV list has several possible positions. Choose the one you are counting." },
    Regex("""(.+) – CSV vieta nenurodyta, kiekis (.+)""") to
        { m -> "${m.groupValues[1]} – CSV location unspecified, quantity ${m.groupValues[2]}" },
    Regex("""(.+) – CSV vieta (.+), kiekis (.+)""") to
        { m -> "${m.groupValues[1]} – CSV location ${m.groupValues[2]}, quantity ${m.groupValues[3]}" },
    Regex("""Suskaičiuota: (.+) \+(\S+) \(iš viso (\S+)\)""") to
        { m -> "Counted: ${m.groupValues[1]} +${m.groupValues[2]} (total ${m.groupValues[3]})" },
    Regex("""Vieta (.+) atidaryta koregavimui""") to
        { m -> "Location ${m.groupValues[1]} is open for correction" },
    Regex("""Vieta (.+) užbaigta""") to
        { m -> "Location ${m.groupValues[1]} is finished" },
    Regex("""Vietoje (.+) liko nenuskenuotų CSV prekių: (\d+)\. Perėjus vieta bus užbaigta, o jų kiekis bus 0\.""") to
        { m -> "At ${m.groupValues[1]} there are ${m.groupValues[2]} non-scanned CSV items. When you move on, the location is finished and their quantity is 0." },
    Regex("""Nenuskenuotų CSV prekių: (\d+)\. Užbaigus joms bus užfiksuotas 0\.""") to
        { m -> "Non-scanned CSV items: ${m.groupValues[1]}. They will be recorded as 0 when finished." },
    Regex("""Prekių be CSV vietos nenuskenuota: (\d+)\. Patvirtinus joms bus užfiksuotas 0\. Vietų turinčios prekės nekeičiamos\.""") to
        { m -> "Items without a CSV location not scanned: ${m.groupValues[1]}. They will be recorded as 0 when confirmed. Items that have a location are not changed." },
    Regex("""Zona (\S+)""") to { m -> "Zone ${m.groupValues[1]}" },
    Regex("""(\d+) eil\S+""") to { m -> "${m.groupValues[1]} rows" },
    Regex("""(.+) · darbo pasirinkimas""") to { m -> "${m.groupValues[1]} · work selection" },
    Regex("""(.+) · Nustatymai""") to { m -> "${m.groupValues[1]} · Settings" },
    Regex("""Neišsiųsta įrašų: (\d+) \(bus išsiųsta atsiradus ryšiui\)""") to
        { m -> "Unsent entries: ${m.groupValues[1]} (will be sent when connection is available)" },
    Regex("""Dabartinis darbas: (.*) \(užfiksuota darbo pradžioje\)""") to
        { m -> "Current work: ${m.groupValues[1]} (recorded at the start of the work)" },
    Regex("""Zonos iš šiame telefone importuotų CSV \((\d+)\):""") to
        { m -> "Zones from CSVs imported on this phone (${m.groupValues[1]}):" },
    Regex("""DĖMESIO: vieta neatitinka maršruto modelio \(eilučių: (\d+)\)\. Šios prekės neprarandamos – jos bus siūlomos maršruto gale: (.*)""") to
        { m -> "ATTENTION: location does not match the route pattern (rows: ${m.groupValues[1]}). These items are not lost – they will be suggested at the end of the route: ${m.groupValues[2]}" },
    Regex("""Padėjimo būdas: mišrus \(automatiškai (.+), skenuojant (.+)\)""") to
        { m -> "Placement method: mixed (automatically ${m.groupValues[1]}, scanning ${m.groupValues[2]})" },
    Regex("""Gautas modelis netinkamas, neaktyvuotas \(lieka ankstesnis\): (.*)""") to
        { m -> "Received pattern is invalid, not activated (previous one stays): ${m.groupValues[1]}" },
    Regex("""Rasta ([0-9][0-9.,]*)""") to { m -> "Found ${m.groupValues[1]}" },
    // --- Likęs UI ---
    Regex("""TRIAL – liko (\d+) dien\S*""") to { m -> "TRIAL – ${m.groupValues[1]} days left" },
    Regex("""PRO – galioja iki (.+)""") to { m -> "PRO – valid until ${m.groupValues[1]}" },
    Regex("""Jūsų nemokama „Warevinto“ versija galios dar (\d+) dien\S*\. Norėdami toliau pradėti naujus darbus, pasirūpinkite PRO licencija\.""") to
        { m -> "Your free Warevinto version will expire in ${m.groupValues[1]} days. To continue starting new work, please get the PRO license." },
    Regex("""iki (\d{4}-\d{2}-\d{2}) · liko (\d+) d\.""") to
        { m -> "until ${m.groupValues[1]} · ${m.groupValues[2]} d. left" },
    Regex("""iki (\d{4}-\d{2}-\d{2})""") to { m -> "until ${m.groupValues[1]}" },
    Regex("""PAPILDOMAI RASTA \((\d+)\)""") to { m -> "EXTRA FOUND (${m.groupValues[1]})" },
    Regex("""PAPILDOMAI RASTA pataisyta ir sujungta: (.+) – (.+)""") to
        { m -> "EXTRA FOUND corrected and merged: ${m.groupValues[1]} – ${m.groupValues[2]}" },
    Regex("""PAPILDOMAI RASTA pataisyta: (.+)""") to
        { m -> "EXTRA FOUND corrected: ${m.groupValues[1]}" },
    Regex("""PAPILDOMAI RASTA užregistruota: (.+)""") to
        { m -> "EXTRA FOUND registered: ${m.groupValues[1]}" },
    Regex("""PAPILDOMAI RASTA ištrinta: (.*)""") to
        { m -> "EXTRA FOUND deleted: ${m.groupValues[1]}" },
    Regex("""PAPILDOMAI RASTA: (.+) – iš viso (.+)""") to
        { m -> "EXTRA FOUND: ${m.groupValues[1]} – total ${m.groupValues[2]}" },
    Regex("""Atšaukti papildomą radinį: (.*)""") to
        { m -> "Cancel the extra finding: ${m.groupValues[1]}" },
    Regex("""Atšaukti papildomo radinio taisymą: (.*)""") to
        { m -> "Cancel correction of the extra finding: ${m.groupValues[1]}" },
    Regex("""Atšaukti papildomo radinio ištrynimą: (.*)""") to
        { m -> "Cancel deletion of the extra finding: ${m.groupValues[1]}" },
    Regex("""Patvirtinus susiejimas bus pakeistas į: (.*)""") to
        { m -> "After confirming, the link will be changed to: ${m.groupValues[1]}" },
    Regex("""Iš jų papildomai rasta: (\d+)""") to
        { m -> "Of them extra found: ${m.groupValues[1]}" },
    Regex("""Praleista PAPILDOMAI RASTA eilučių: (\d+) \(jų nėra prekių sąraše, į naują darbą jos neįtraukiamos\)""") to
        { m -> "Skipped EXTRA FOUND rows: ${m.groupValues[1]} (not in the item list, not added to the new work)" },
    Regex("""Galinė kamera nerasta arba nepasiekiama \((.+)\)""") to
        { m -> "Rear camera not found or unavailable (${m.groupValues[1]})" },
    Regex("""Kameros nepavyko paleisti \((.+)\)""") to
        { m -> "Could not start the camera (${m.groupValues[1]})" },
    Regex("""Kameros klaida \(kodas (-?\d+)\)""") to
        { m -> "Camera error (code ${m.groupValues[1]})" },
    Regex("""Suskaičiuota padidinta: (.+) → (.+)""") to
        { m -> "Quantity increased: ${m.groupValues[1]} → ${m.groupValues[2]}" },
    Regex("""Nepavyko ištrinti: (.+)""") to
        { m -> "Could not delete: ${m.groupValues[1]}" },
    Regex("""Nepavyko išsaugoti: (.+)""") to
        { m -> "Could not save: ${m.groupValues[1]}" },
    Regex("""/ (\d+) eilučių""") to { m -> "/ ${m.groupValues[1]} rows" },
    Regex("""Padėta (\S+) per (\d+) eilutę \(-es\)""") to
        { m -> "Placed ${m.groupValues[1]} across ${m.groupValues[2]} row(s)" },
    Regex("""Paskirstyta (\S+) per (\d+) eilutę \(-es\)""") to
        { m -> "Assigned ${m.groupValues[1]} across ${m.groupValues[2]} row(s)" },
    Regex("""Stulpeliai pakeisti: (\d+) eilučių\. Kiekiai išliko \((\d+) eil\.\)\.""") to
        { m -> "Columns changed: ${m.groupValues[1]} rows. Quantities kept (${m.groupValues[2]} rows)." },
    Regex("""Importuoti (\d+) eil\S+ ir įvesti darbuotojo vardą""") to
        { m -> "Imported ${m.groupValues[1]} rows and enter the worker name" },
    Regex("""Failas importuotas \((\d+) prek\S+\)\. Įveskite darbuotojo vardą\.""") to
        { m -> "File imported (${m.groupValues[1]} items). Enter the worker name." },
    Regex("""Failas importuotas \((\d+) prek\S+\)\.""") to
        { m -> "File imported (${m.groupValues[1]} items)." },
    Regex("""Toliau: (.+) → priskirti vietą""") to
        { m -> "Next: ${m.groupValues[1]} → assign a location" },
    Regex("""Toliau: (.+) → (.+) \(zona (.+)\)""") to
        { m -> "Next: ${m.groupValues[1]} → ${m.groupValues[2]} (zone ${m.groupValues[3]})" },
    Regex("""Toliau: (.+) → (.+)""") to
        { m -> "Next: ${m.groupValues[1]} → ${m.groupValues[2]}" },
    Regex("""Rasta: (\d+) \(rodomos pirmos 200\)\.""") to
        { m -> "Found: ${m.groupValues[1]} (first 200 shown)." },
    Regex("""Rasta: (\d+)\.""") to { m -> "Found: ${m.groupValues[1]}." },
    Regex("""Vieta: (.+) → (.+)""") to
        { m -> "Location: ${m.groupValues[1]} → ${m.groupValues[2]}" },
    Regex("""ZONA PAKEISTA: (.+) → (.+)""") to
        { m -> "ZONE CHANGED: ${m.groupValues[1]} → ${m.groupValues[2]}" },
    Regex("""Zonų: (\d+) · eilučių: (\d+)( · be zonos: (\d+))?( \(slinkite žemyn\))?""") to
        { m ->
            val b2 = m.groupValues[2]
            // Group 3 is the optional "without zone" part, group 4 its count
            val b3 = if (m.groupValues[3].isNotEmpty()) " · without zone: ${m.groupValues[4]}" else ""
            // Group 5 is the optional " (slinkite žemyn)" suffix; it is numbered 5, not 4, because
            // the count group sits inside group 3. Kotlin gives an empty string for an optional
            // group that did not take part in the match, and this group holds literal text
            // whenever it does, so isNotEmpty() tells whether the suffix was present. For example,
            // "Zonų: 3 · eilučių: 40 (slinkite žemyn)" leaves groups 3 and 4 empty and yields
            // "Zones: 3 · rows: 40 (scroll down)". Adding or removing a capturing group earlier in
            // this pattern shifts these indices.
            val b5 = if (m.groupValues[5].isNotEmpty()) " (scroll down)" else ""
            "Zones: ${m.groupValues[1]} · rows: $b2$b3$b5"
        },
    Regex("""Importuota (.+): (\d+)\. Praleista eilučių: (\d+)""") to
        { m -> "Imported ${m.groupValues[1]}: ${m.groupValues[2]}. Skipped rows: ${m.groupValues[3]}" },
    Regex("""Suskaičiuotų, bet dar nepadėtų eilučių: (\d+)\. Perjungus į SUTIKRINIMĄ jos liks laukti DĖLIOJIME\.""") to
        { m -> "Counted rows not yet placed: ${m.groupValues[1]}. Switching to CONFIRMATION they will remain waiting in PLACEMENT." },
    Regex("""… ir dar (\d+)""") to { m -> "… and ${m.groupValues[1]} more" },
    Regex("""DĖTI Į (.+)""") to { m -> "PUT IN ${m.groupValues[1]}" },
    Regex("""Nuskenuota (.+), reikia (.+)""") to
        { m -> "Scanned ${m.groupValues[1]}, expected ${m.groupValues[2]}" },
    Regex("""Nuskenuota (.+) – nuskenuokite lentynos \(vietos\) barkodą""") to
        { m -> "Scanned ${m.groupValues[1]} – scan the shelf (location) barcode" },
    Regex("""(.+) · liko (.+)""") to
        { m -> "${m.groupValues[1]} · ${m.groupValues[2]} left" },
    Regex("""/ (\d+) suskaičiuotų padėta""") to
        { m -> "/ ${m.groupValues[1]} counted placed" },
    Regex("""/ (\d+) eilučių suskaičiuota""") to
        { m -> "/ ${m.groupValues[1]} rows counted" },
    Regex("""Prekė (\S+) · vieta (.+)""") to
        { m -> "Item ${m.groupValues[1]} · location ${m.groupValues[2]}" },
    Regex("""Viršyta \+(.+)""") to
        { m -> "Exceeded +${m.groupValues[1]}" },
    Regex("""Trūksta (\S+)""") to
        { m -> "Missing ${m.groupValues[1]}" },
    Regex("""Darbuotojas „(.+)“ pašalintas""") to
        { m -> "Worker \"${m.groupValues[1]}\" removed" },
    Regex("""Darbo failas „(.+)“ nerastas importavimo aplanke – stulpelių keisti negalima""") to
        { m -> "Work file \"${m.groupValues[1]}\" not found in the import folder – columns cannot be changed" },
    Regex("""Nepavyko perskaityti darbo failo „(.+)“""") to
        { m -> "Could not read work file \"${m.groupValues[1]}\"" },
    Regex("""Darbo failas nesutampa su importuotu darbu \((\d+) prekės eilutė\) – stulpelių keisti negalima, nes kiekiai galėtų atitekti kitoms prekėms\.""") to
        { m -> "Work file does not match the imported work (${m.groupValues[1]} item rows) – columns cannot be changed, because quantities could be attributed to other items." },
    Regex("""Rodomos pirmos (\d+) kiekvienos grupės eilutės pagal maršrutą\.""") to
        { m -> "Showing the first ${m.groupValues[1]} row(s) of each group in route order." },
    Regex("""Kiekio stulpelio pavyzdys „(.*)“ – ne kiekis\. Patikrinkite\.""") to
        { m -> "Quantity column example \"${m.groupValues[1]}\" is not a quantity. Please check it." },
    Regex("""(\d+)\. (.+)  \(pvz\. (.+)\)""") to
        { m -> "${m.groupValues[1]}. ${m.groupValues[2]}  (e. g. ${m.groupValues[3]})" },
    Regex("""(\d+)\. stulpelis""") to
        { m -> "Column ${m.groupValues[1]}" },
    Regex("""pvz\. (.+)""") to
        { m -> "e. g. ${m.groupValues[1]}" },
    Regex("""Stulpelis (\d+)""") to
        { m -> "Column ${m.groupValues[1]}" },
    Regex("""Pasirinkite: (.+)""") to
        { m -> "Choose: ${m.groupValues[1]}" },
    Regex("""Žingsnis (\d+) iš (\d+)""") to
        { m -> "Step ${m.groupValues[1]} of ${m.groupValues[2]}" },
    Regex("""Kuriame stulpelyje (.+)\?""") to
        { m -> "In which column is ${m.groupValues[1]}?" },
    Regex("""jau: (.+)""") to
        { m -> "already: ${m.groupValues[1]}" },
    Regex("""užpildyta (\d+) iš (\d+)( ✓)?""") to
        { m -> "filled ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}" },
    Regex("""užpildyta (\d+) iš (\d+) · tuščių: (\d+)""") to
        { m -> "filled ${m.groupValues[1]} of ${m.groupValues[2]} · empty: ${m.groupValues[3]}" },
    Regex("""kiekis tinka (\d+) iš (\d+)( ✓)?""") to
        { m -> "quantity fits: ${m.groupValues[1]} of ${m.groupValues[2]}${m.groupValues[3]}" },
    Regex("""⚠ kiekis tinka (\d+) iš (\d+)""") to
        { m -> "⚠ quantity fits: ${m.groupValues[1]} of ${m.groupValues[2]}" },
    Regex("""⚠ ne kiekiai – tinka 0 iš (\d+)""") to
        { m -> "⚠ not quantities – 0 of ${m.groupValues[1]} fit" },
    Regex("""Rasta ir pridėta \+1""") to
        { m -> "Found and added +1" },
    Regex("""RODYTI DAUGIAU \((\d+)\)""") to
        { m -> "SHOW MORE (${m.groupValues[1]})" },
    Regex("""Darbe jau yra (\d+) eilučių su kiekiais\. Jie išliks savo failo eilutėse; ATŠAUKTI istorija bus išvalyta\.""") to
        { m -> "The work already has ${m.groupValues[1]} rows with quantities. They will be kept in their file rows; the UNDO history will be cleared." },
    Regex("""Bus pažymėta padėta: (\d+) eil\. \((.+)\)\.""") to
        { m -> "Placed rows will be marked: ${m.groupValues[1]} row(s) (${m.groupValues[2]})." },
    Regex("""DĖLIOJIMAS\. Automatinės zonos: padėta automatiškai \((\d+)\)""") to { m -> "PLACEMENT. Automatic zones: placed automatically (${m.groupValues[1]})" },
    Regex("""Automatinis padėjimas: ON \(padėta (\d+)\)""") to { m -> "Automatic placement: ON (${m.groupValues[1]} placed)" },
    Regex("""Automatinis padėjimas: ON \(zonų: (\d+)\)""") to { m -> "Automatic placement: ON (${m.groupValues[1]} zones)" },
    Regex("""Zona „(.+)“ išsaugota būsimiems darbams""") to
        { m -> "Zone \"${m.groupValues[1]}\" saved for future work" },
    Regex("""Darbuotojo keisti negalima, kol darbas neužbaigtas\. Darbas priskirtas: (.+)""") to
        { m -> "The worker cannot be changed while the work is not completed. Work assigned to: ${m.groupValues[1]}" },
    Regex("""Su šiais stulpeliais (\d+) eilučių netinkamos\. (.*)""") to
        { m -> "${m.groupValues[1]} rows are invalid with these columns. ${m.groupValues[2]}" },
    Regex("""Failo eilučių \((\d+)\) ir darbo eilučių \((\d+)\) skaičius nesutampa – failas pasikeitė\.""") to
        { m -> "The number of file rows (${m.groupValues[1]}) and work rows (${m.groupValues[2]}) does not match – the file changed." },
    Regex("""Rasta (\d+) klaiding\S+ eil\S+\. Importas negalimas\.""") to
        { m -> "Found ${m.groupValues[1]} incorrect row(s). Import is not possible." },
    Regex("""Viso: (\d+)\. Rodoma (.+)\.""") to
        { m -> "Total: ${m.groupValues[1]}. Showing ${m.groupValues[2]}." },
    Regex("""(\d+) eilutė: (.+)""") to
        { m -> "Row ${m.groupValues[1]}: ${m.groupValues[2]}" },
    Regex("""Rasta (\d+) neteisingų eilučių \(Gauta turi būti >0; kiekiai turi atitikti pasirinktą režimą\)\. Importas atšauktas\.""") to
        { m -> "Found ${m.groupValues[1]} incorrect row(s) (Received must be >0; quantities must match the selected mode). Import cancelled." },
    Regex("""Importuojama CSV\.\.\. (\d+) eilučių""") to
        { m -> "Importing CSV... ${m.groupValues[1]} rows" },
    Regex("""Eksportuojama TSV\.\.\. (\d+) eilučių""") to
        { m -> "Exporting TSV... ${m.groupValues[1]} rows" },
    Regex("""Faile yra (\d+) neatpažint\S+ eil\S+\. Importas atšauktas, ankstesni duomenys išsaugoti\.""") to
        { m -> "The file has ${m.groupValues[1]} unrecognized row(s). Import cancelled, previous data saved." },
    Regex("""TSV turinio patikra nepavyko \((\d+) eilučių, tikėtasi (\d+)\)""") to
        { m -> "TSV content verification failed (${m.groupValues[1]} rows, expected ${m.groupValues[2]})" },
    Regex("""Darbuotojo keisti negalima, kol darbas neužbaigtas\. Dabartinis: (.+)""") to
        { m -> "The worker cannot be changed while the work is not completed. Current: ${m.groupValues[1]}" },
    Regex("""Zona „(.+)“ pritaikyta: padėta automatiškai \((\d+)\)""") to
        { m -> "Zone \"${m.groupValues[1]}\" applied: placed automatically (${m.groupValues[2]})" },
    Regex("""Zona „(.+)“ pritaikyta dabartiniam darbui \(atitinkančių nepadėtų prekių nėra\)""") to
        { m -> "Zone \"${m.groupValues[1]}\" applied to the current work (there are no matching unplaced items)" },
    Regex("""Zona „(.+)“ bus pritaikyta pereinant į DĖLIOJIMĄ""") to
        { m -> "Zone \"${m.groupValues[1]}\" will be applied when moving to PLACEMENT" },
    Regex("""Zona „(.+)“ jau yra sąraše""") to
        { m -> "Zone \"${m.groupValues[1]}\" is already in the list" },
    Regex("""Zona „(.+)“ pašalinta būsimiems darbams; dabartiniame darbe lieka iki jo pabaigos""") to
        { m -> "Zone \"${m.groupValues[1]}\" removed for future work; it stays in the current work until it ends" },
    Regex("""Zona „(.+)“ pašalinta""") to
        { m -> "Zone \"${m.groupValues[1]}\" removed" },
    Regex("""BarcodeMap importo klaida: (.+)\. Esami susiejimai nepakeisti\.""") to
        { m -> "BarcodeMap import error: ${m.groupValues[1]}. Existing links were not changed." },
    Regex("""BarcodeMap neimportuotas: nėra tinkamų eilučių\. (.*)""") to
        { m -> "BarcodeMap was not imported: there are no valid rows. ${m.groupValues[1]}" },
    Regex("""BarcodeMap importas – (.+)""") to
        { m -> "BarcodeMap import – ${m.groupValues[1]}" },
    Regex("""BarcodeMap eksportuotas: (.+)""") to
        { m -> "BarcodeMap exported: ${m.groupValues[1]}" },
    Regex("""Suskirstyta į (\d+) eilutę \(-es\)""") to
        { m -> "Split into ${m.groupValues[1]} row(s)" },
    Regex("""Barkodas (.+): pasirinkite teisingą prekę ir vietą\.""") to
        { m -> "Barcode ${m.groupValues[1]}: choose the correct item and location." },
    Regex("""Režimas: (.+) · Prekių eilutės: (\d+)""") to
        { m -> "Mode: ${m.groupValues[1]} · Item rows: ${m.groupValues[2]}" },
    Regex("""Nepadėta: (.+) · Per daug padėta: (.+)""") to
        { m -> "Not placed: ${m.groupValues[1]} · Too much placed: ${m.groupValues[2]}" },
    Regex("""(.*) · Gauta (.+) · Suskaičiuota (.+) · Padėta (.+)""") to
        { m -> "${m.groupValues[1]} · Received ${m.groupValues[2]} · Counted ${m.groupValues[3]} · Placed ${m.groupValues[4]}" },
    Regex("""Atitinkančių nepadėtų prekių šiame darbe nėra \((.+)\)\.""") to
        { m -> "No matching unplaced items in this work (${m.groupValues[1]})." },
    Regex("""Darbuotojas „(.+)“ bus pašalintas iš sąrašo kartu su jo nustatymais ir zonomis\. Užbaigti darbai archyve lieka nepakeisti\.""") to
        { m -> "Worker \"${m.groupValues[1]}\" will be removed from the list together with their settings and zones. Completed work in the archive will stay unchanged." },
    Regex("""Šis neužbaigtas darbas pradėtas ankstesne versija, kurioje buvo įjungtos iš anksto nustatytos automatinės zonos: (.+)\.""") to
        { m -> "This unfinished work was started in an earlier version that had preset automatic zones: ${m.groupValues[1]}." },
    Regex("""Dabartiniam darbui \((\d+)\):""") to
        { m -> "For the current work (${m.groupValues[1]}):" },
    Regex("""Būsimiems darbams \((\d+)\):""") to
        { m -> "For future work (${m.groupValues[1]}):" },
    Regex("""Zonos naujiems darbams \((\d+)\):""") to
        { m -> "Zones for new work (${m.groupValues[1]}):" },
    Regex("""„(.+)“  \(tik šiam darbui\)""") to
        { m -> "\"${m.groupValues[1]}\"  (for this work only)" },
    Regex("""„(.+)“  \(tik būsimiems\)""") to
        { m -> "\"${m.groupValues[1]}\"  (for future only)" },
    Regex("""DĖMESIO: (\d+) eilučių turi barkodą, priskirtą keliems prekės kodams\. Visos eilutės bus importuotos; skenuojant reikės pasirinkti prekę\.""") to
        { m -> "ATTENTION: ${m.groupValues[1]} rows have a barcode assigned to several item codes. All rows will be imported; you will have to choose the item when scanning." },
    Regex("""(.*)   \|   Gauta: (.*)   \|   (.*)""") to
        { m -> "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |   ${m.groupValues[3]}" },
    Regex("""(.*)   \|   Gauta: (.*)   \|""") to
        { m -> "${m.groupValues[1]}   |   Received: ${m.groupValues[2]}   |" },
    Regex("""Jau importuotas · (.+) · (.+)""") to
        { m -> "Already imported · ${m.groupValues[1]} · ${m.groupValues[2]}" },
    Regex("""Neimportuotas · (.+) · (.+)""") to
        { m -> "Not imported · ${m.groupValues[1]} · ${m.groupValues[2]}" },
    Regex("""Atšaukti automatinį padėjimą \((\d+) eil\.\)""") to
        { m -> "Cancel automatic placement (${m.groupValues[1]} rows)" },
    Regex("""Prekė (\S+) pasikeitė padėjimo metu – pakeitimai atšaukti""") to
        { m -> "Item ${m.groupValues[1]} changed during placement – changes cancelled" },
    Regex("""Trūksta archyvo eilučių nuo (.+)""") to
        { m -> "Archive rows are missing from ${m.groupValues[1]}" },
    Regex("""Importe rasta neleistinų kiekių: (.+)""") to
        { m -> "Invalid quantities found in the import: ${m.groupValues[1]}" },
    Regex("""DB (.+) yra senų kiekių su 3 skaitmenimis po kablelio\. Migracija sustabdyta, kad nebūtų apvalinimo\.""") to
        { m -> "DB ${m.groupValues[1]} has legacy quantities with 3 decimal places. Migration was stopped to avoid rounding." },
    Regex("""Prekė (\S+)""") to { m -> "Item ${m.groupValues[1]}" },
)
