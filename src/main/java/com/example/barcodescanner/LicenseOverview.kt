/*
 * Holds read-only fields: a string list, three strings and three Boolean flags.
 */
package com.example.barcodescanner

data class LicenseOverview(
    val lines: List<String>,
    val newJob: String,
    val continueJob: String,
    val archive: String,
    val staleNote: Boolean,
    val offerTrial: Boolean,
    val offerPro: Boolean,
)
