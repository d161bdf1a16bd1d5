/*
 * Passes a scanned move reconciliation to reconcileMoveBody inside the block given to sql.tx,
 * returning its ReconcileResult.
 */
package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql) {


    fun reconcileMove(jobId: String, positionId: Long, scannedLocation: String, newTotal: Long, selectedMoveIds: List<Long>, newParts: List<Pair<String, Long>>, expectedFingerprint: String, employeeId: String?): ReconcileResult = sql.tx {
        // Argument order differs from reconcileMove's own: expectedFingerprint moves up to third,
        // newTotal down to seventh.
        reconcileMoveBody(jobId, positionId, expectedFingerprint, scannedLocation, selectedMoveIds, newParts, newTotal, employeeId)
    }

}
