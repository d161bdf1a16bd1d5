/*
 * Builds the finish summary from the given records and mode. It passes a check that throws once
 * the scope's job is cancelled, so long work stops early.
 */
package com.example.barcodescanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

suspend fun prepareFinishSummary(
    scope: CoroutineScope,
    state: RackviaScreenState,
    summaryRecordCount: Int,
    summaryMemory: List<Product>,
    summaryMode: String,
    summaryLimit: Int
): RackviaFinishSummary {
    // If the scope has no Job, the check does nothing.
    val finishJob = scope.coroutineContext[Job]
    return state.buildFinishSummary(
        summaryRecordCount,
        summaryMemory,
        summaryMode,
        summaryLimit
    ) { finishJob?.ensureActive() }
}
