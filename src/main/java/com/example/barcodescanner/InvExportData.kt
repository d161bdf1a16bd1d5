/*
 * Gathers everything for one inventory export, and derives its results from the snapshot only when
 * they are first read.
 */
package com.example.barcodescanner

data class InvExportData(
    val meta: InvExportMeta,
    val lines: List<InvExportLine>,
    val skipped: List<InvSkippedRow>,
    val snapshot: InvSnapshot,
    val locations: List<InvLocationRec>,
    val moves: List<InvExportMove>,
    val reconciliations: List<RackviaInventoryStore.ReconcileRecord>,
    val corrections: List<RackviaInventoryStore.CorrectionRow>,
    val extras: List<InvExportExtra>
) {
    /**
     * Computed from snapshot on first access and then cached, so later reads reuse the same
     * results without recomputing.
     */
    val results: InvResults by lazy { rackviaInvComputeResults(snapshot) }
}
