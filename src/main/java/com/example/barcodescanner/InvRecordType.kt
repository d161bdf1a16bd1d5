/*
 * Names the kinds of inventory record, giving each a fixed pair of display labels.
 */
package com.example.barcodescanner

/** lt = įrašo tipo pavadinimas lietuviškai; en = pavadinimas angliškai. */
enum class InvRecordType(val lt: String, val en: String) {
    /**
     * CSV uses the same text in both languages.
     */
    CSV("CSV", "CSV"),
    DUPLICATE("DUBLIKATAS", "DUPLICATE"),
    REJECTED("ATMESTA", "REJECTED"),
    /**
     * The constant is SKIPPED_EXTRA, but both of its labels say only skipped.
     */
    SKIPPED_EXTRA("PRALEISTA", "SKIPPED"),
    FOUND_ELSEWHERE("RASTA KITOJE VIETOJE", "FOUND AT ANOTHER LOCATION"),
    MOVED("PERKELTA", "MOVED"),
    /**
     * AWAITING_MOVE and AWAITING_DESTINATION are separate states, each with its own pair of
     * labels.
     */
    AWAITING_MOVE("LAUKIA PERKĖLIMO", "AWAITING MOVE"),
    AWAITING_DESTINATION("LAUKIA PASKIRTIES VIETOS", "AWAITING DESTINATION"),
    EXTRA_FOUND("PAPILDOMAI RASTA", "EXTRA FOUND"),
    CORRECTION("KOREKCIJA", "CORRECTION"),
    RECONCILIATION("SUDERINIMAS", "RECONCILIATION"),
}
