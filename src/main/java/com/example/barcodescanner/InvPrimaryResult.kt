/*
 * Four primary outcomes; TRUKSTA's display text keeps the diacritic its constant name drops.
 */
package com.example.barcodescanner

enum class InvPrimaryResult(val text: String) {
    OK("OK"),
    TRUKSTA("TRŪKSTA"),
    PERTEKLIUS("PERTEKLIUS"),
    NEPATIKRINTA("NEPATIKRINTA")
}
