package com.example.barcodescanner

// Fixed Lithuanian error and confirmation texts used by the inventory flows.

const val INV_CORRECTION_UNTRACEABLE = "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
/**
 * The texts below name the blocking condition and the required next step. Nothing in this file
 * enforces those conditions.
 */
const val INV_CORRECTION_MOVED = "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
const val INV_RECOUNT_REQUIRED = "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
const val INV_RECOUNT_OTHER_PARTS = "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
const val INV_CORRECTION_RECOUNT_FOUND_MOVED = "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
const val INV_CORRECTION_RECOUNT_MOVED = "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
const val INV_CORRECTION_CHOOSE_POSITION = "Pasirinkite teisingos prekės poziciją šioje vietoje"
const val INV_CORRECTION_MIXED = "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
const val INV_CORRECTION_DONE = "Korekcija jau išspręsta"
const val INV_RECONCILE_STALE = "Duomenys pasikeitė – pradėkite suderinimą iš naujo"
const val INV_RECONCILE_UNALLOCATED_LEFT = "Liktų nepaskirstyto šios prekės kiekio – pirmiausia jį paskirstykite"
const val INV_RECOUNT_STALE = "Kiekiai pasikeitė – atidarykite perskaičiavimą iš naujo"
/**
 * Blocks counting or correcting this item at this location until the move is confirmed or its
 * quantity is allocated.
 */
const val INV_MOVE_BLOCKED = "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
const val INV_CORRECTION_ALLOCATED = "Dalis kiekio paskirta perkėlimui – pirmiausia atšaukite paskyrimą"
/**
 * Units meant for other locations must not be counted into this location's total, so those moves
 * are resolved first.
 */
const val INV_RECONCILE_PENDING_ELSEWHERE = "Šios prekės laukia perkėlimų į kitas vietas – pirmiausia juos fiziškai perkelkite ir patvirtinkite arba atšaukite paskyrimą (kitoms vietoms skirti vienetai negali būti įskaičiuoti į šios vietos bendrą kiekį)"
const val INV_RECONCILE_DESTINATION_NOT_DONE = "Paskirties vieta turi būti suskaičiuota ir užbaigta"
/**
 * Unmarked batches are called out because they risk double counting.
 */
const val INV_RECONCILE_OTHER_PENDING = "Į šią vietą laukia ir kitų šios prekės partijų – pažymėkite visas fiziškai perkeltas partijas; nepažymėtos kelia dvigubo skaičiavimo riziką"
const val INV_RECONCILE_NOT_AMBIGUOUS = "Perkėlimas nėra dviprasmiškas – patvirtinkite jį įprastai"
const val INV_RECONCILED_NO_UNDO = "Šis kiekis suderintas su perkėlimu – ankstesnio veiksmo atšaukti negalima"
const val INV_CORRECTED_NO_UNDO = "Šis kiekis pakoreguotas barkodo korekcija – ankstesnio veiksmo atšaukti negalima"
const val INV_FINISH_ACTIVE_LOCATION = "Aktyvi vieta dar neužbaigta – užbaigimą reikia patvirtinti"
const val INV_JOB_FINISHING = "Inventorizacija užbaigiama – pakeitimai nebegalimi. Užbaikite arba grįžkite į darbą."
const val INV_MAPPING_STALE = "Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo"
const val INV_EXTRA_ITEM_REQUIRED = "Prekės numeris privalomas"
const val INV_EXTRA_IN_CSV = "Prekė yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA"
const val INV_EXTRA_LOCATION_REQUIRED = "Faktinė vieta privaloma – pirmiausia pasirinkite vietą"

/**
 * Formats the held quantity with rackviaFormatQuantity, like the other quantity texts here.
 */
fun rackviaInvCorrectionHoldsText(qty: Long): String =
    "Šio kiekio dalis (${rackviaFormatQuantity(qty)}) laukia korekcijos – pirmiausia ją išspręskite"

/**
 * Inserts barcode, source and itemNo as given. The text offers two ways out: save without the
 * barcode, or fix the mapping.
 */
fun rackviaInvExtraBarcodeConflictText(barcode: String, source: String, itemNo: String): String =
    "BARKODO SUSIEJIMO KONFLIKTAS: barkodas $barcode ($source) priklauso prekei $itemNo. " +
        "Išsaugokite be barkodo arba sutvarkykite susiejimą."

/**
 * The text tells the user nothing was changed, so show it only when the reconcile is rejected
 * without writing.
 */
fun rackviaInvReconcileTooLowText(total: Long, confirmedAfter: Long): String =
    "SUDERINIMAS NEGALIMAS: bendras kiekis (${rackviaFormatQuantity(total)}) mažesnis už " +
        "patvirtintus perkėlimus po suderinimo (${rackviaFormatQuantity(confirmedAfter)}). Niekas nepakeista."

/**
 * Also says nothing was changed and asks for a manual check.
 */
fun rackviaInvAmbiguousMoveText(destination: String, from: String): String =
    "DVIPRASMIŠKAS PERKĖLIMAS: vietoje $destination prekė suskaičiuota po to, kai buvo " +
        "rasta $from – perkeliami vienetai jau gali būti įskaičiuoti. Reikalingas " +
        "rankinis patikrinimas; niekas nepakeista."
