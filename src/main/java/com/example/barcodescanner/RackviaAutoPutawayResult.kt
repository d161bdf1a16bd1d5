/*
 * Rows changed by auto-putaway, whether the database holds them, and any error.
 */
package com.example.barcodescanner

data class RackviaAutoPutawayResult(
    val changedCount: Int,
    val savedToDb: Boolean,
    val error: String? = null
)
