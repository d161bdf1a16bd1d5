/*
 * Carries one upcoming putaway as three strings: prekesNr, barkodas and vieta.
 */
package com.example.barcodescanner

data class RackviaUpcomingPutaway(val prekesNr: String, val barkodas: String, val vieta: String)
