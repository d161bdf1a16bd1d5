/*
 * Each constant carries a fixed Lithuanian label string in text.
 */
package com.example.barcodescanner

enum class InvActiveWork(val text: String) {
    CHECKING("SUTIKRINIMAS"),
    PUTAWAY("DĖLIOJIMAS"),
    INVENTORY("INVENTORIZACIJA"),
    OTHER("neužbaigtas darbas")
}
