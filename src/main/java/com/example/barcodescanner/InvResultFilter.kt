/*
 * Defines the inventory result filters, each with a label for display.
 */
package com.example.barcodescanner

enum class InvResultFilter(val label: String) {
    ALL("VISI"),
    SHORT("TRŪKSTA"),
    EXCESS("PERTEKLIUS"),
    /**
     * OK uses its own name as its label; every other label is a Lithuanian phrase.
     */
    OK("OK"),
    UNCHECKED("NEPATIKRINTA"),
    UNDETERMINED("NEBAIGTA"),
    EXTRA("PAPILDOMAI RASTA"),
    FOUND("RASTA KITOJE VIETOJE"),
    MOVES("PERKĖLIMAI"),
    UNALLOCATED("NEPASKIRSTYTA"),
    CORRECTIONS("KOREKCIJOS"),
    NO_LOCATION("CSV VIETA NENURODYTA"),
    UNKNOWN_QTY("CSV KIEKIS NEŽINOMAS"),
    LOCATIONS("VIETOS"),
}
