/*
 * Holds the counters for an inventory result summary: position tallies, move and correction
 * counts, and location progress.
 */
package com.example.barcodescanner

data class InvResultCounts(
    val positions: Int,
    val ok: Int,
    val short: Int,
    val excess: Int,
    val unchecked: Int,
    val undetermined: Int,
    val extras: Int,
    val foundElsewhere: Int,
    val pendingMoves: Int,
    val confirmedMoves: Int,
    val unallocatedQty: Long,
    val noCsvLocation: Int,
    val unknownCsvQty: Int,
    val openCorrections: Int,
    val locationsTotal: Int,
    val locationsDone: Int,
    val locationsInProgress: Int,
    val locationsNeverChecked: Int,
)
