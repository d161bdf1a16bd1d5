/*
 * Immutable record of a zone list, a count and an optional zone to add.
 */
package com.example.barcodescanner

data class RackviaPlacementConfirm(
    val zoneToAdd: String?,
    val zones: List<String>,
    val count: Int
)
