/*
 * Snapshot of one counting session: the job, the active location with its rows, progress and last
 * action; mode defaults to a fixed string and both counters default to zero.
 */
package com.example.barcodescanner

data class InvCountingView(
    val job: InvJob,
    val activeLocation: String,
    val activeInCsv: Boolean,
    val rows: List<RackviaInventoryStore.LocationRow>,
    val remaining: Int,
    val progress: RackviaInventoryStore.Progress,
    val lastAction: RackviaInventoryStore.LastAction?,
    val mode: String = "SKAICIAVIMAS",
    val pendingMoves: Int = 0,
    val unallocatedRows: Int = 0
)
