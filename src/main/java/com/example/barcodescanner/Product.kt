/*
 * Holds one item's data as an immutable value; only barkodas, prekesNr, gauta and vieta lack
 * defaults, so each constructor call must pass them.
 */
package com.example.barcodescanner

/**
 * Equality compares all 18 fields, dbId included.
 */
data class Product(
    val dbId: Long = 0,
    val barkodas: String,
    val prekesNr: String,
    val gauta: Long,
    val vieta: String,
    val suskaiciuota: Long = 0,
    val padeta: Long = 0,
    val pradineVieta: String = "",
    val pavadinimas: String = "",
    val kaina: String = "",
    val likutisSandelyje: String = "",
    val xPreke: Boolean = false,
    val grazinimas: Boolean = false,
    val kainosKlaida: Boolean = false,
    val grazinimasPraleista: Boolean = false,
    val extraFound: Boolean = false,
    val padetaAuto: Long = 0,
    val placementTracked: Boolean = false
)
