/*
 * Holds one employee's scanner preferences as seven boolean switches plus a language string, each
 * with a default.
 */
package com.example.barcodescanner

data class RackviaEmployeeSettings(
    val autoPutawayEnabled: Boolean = true,
    val routeEnabled: Boolean = true,
    val checkPutawayLocation: Boolean = true,
    val putawaySuggestion: Boolean = false,
    val quantityMode: Boolean = true,
    val okAfterScan: Boolean = true,
    val warehouseHasLocations: Boolean = true,
    val language: String = ""
)
