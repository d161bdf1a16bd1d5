/*
 * Record pairing a location name and key with its InvLocationState and inCsv flag.
 */
package com.example.barcodescanner

data class InvLocationRec(
    /** Vietos pavadinimas. */
    val location: String,
    /** Vietos raktas. */
    val locationKey: String,
    val state: InvLocationState,
    val inCsv: Boolean
)
