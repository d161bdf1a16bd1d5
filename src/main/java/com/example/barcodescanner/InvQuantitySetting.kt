package com.example.barcodescanner

/** Inventorizacijos kiekio nustatymo skaitymas ir rašymas. */
interface InvQuantitySetting {
    fun read(): Boolean
    /**
     * write returns a nullable String, so callers must handle null.
     */
    fun write(on: Boolean): String?
}
