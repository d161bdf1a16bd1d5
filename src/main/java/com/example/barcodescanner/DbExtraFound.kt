/*
 * Holds one row of a session's extra finds: barkodas, prekesNr, vieta, kiekis, a mapCreated flag
 * and timestamps.
 */
package com.example.barcodescanner

data class DbExtraFound(
    val id: Long,
    val sessionId: String,
    val barkodas: String,
    val prekesNr: String,
    val vieta: String,
    val kiekis: Long,
    val mapCreated: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
