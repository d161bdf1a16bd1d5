/*
 * Holds one product record as an immutable value, with equality, copy and toString generated from
 * its fields.
 */
package com.example.barcodescanner

/**
 * Every property has a default, so callers may pass only the fields they know; darboRezimas starts
 * as SUTIKRINIMAS.
 */
data class DbProduct(
    val id: Long = 0,
    val barkodas: String = "",
    val prekesNr: String = "",
    val gauta: Long = 0,
    val vieta: String = "",
    val suskaiciuota: Long = 0,
    val padeta: Long = 0,
    val pavadinimas: String = "",
    val kaina: String = "",
    val likutisSandelyje: String = "",
    val darboRezimas: String = "SUTIKRINIMAS",
    val kainosKlaida: Boolean = false,
    val grazinimasPraleista: Boolean = false,
    val pradineVieta : String = "",
    val locationSortKey: String = "",
    val padetaAuto : Long = 0,
)
