package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql) {

    /**
     * Builds the reconciliation view for one inventory position, including a fingerprint
     * of the counted, moved and found quantities used to detect stale state on reconcile.
     */
    fun reconcileState(jobId: String, positionId: Long): ReconcileState? {
        val row = position(jobId, positionId) ?: return null
        if (row.locationKey.isEmpty()) return null
        // single() throws unless exactly one row matches, and a null item_no throws.
        val itemNo = sql.query(
            "SELECT item_no FROM inv_positions WHERE job_id = ? AND position_id = ?",
            arrayOf<Any?>(jobId, positionId)
        ) { it.str(0)!! }.single()
        val counted = countRow(jobId, row.itemKey, row.locationKey, positionId)?.qty ?: 0L
        // Same item and location counted under other positions or no position. IFNULL makes no
        // rows yield 0.
        val other = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND item_key = ? AND actual_location_key = ? AND (position_id IS NULL OR position_id <> ?)",
            jobId, row.itemKey, row.locationKey, positionId
        ) ?: 0L
        val pending = moveRows(jobId)
            .filter { it.positionId == positionId && !it.confirmed }
            .map {
                PendingBatch(
                    it.moveId, it.fromLocation, it.fromKey, it.qty,
                    destinationCountedAfterFound(jobId, row.itemKey, it.fromKey, row.locationKey)
                )
            }
        val found = foundElsewhereRows(jobId).filter { it.itemKey == row.itemKey }
        // A location with no stored state is treated as NEPATIKRINTA.
        val state = locationState(jobId, row.locationKey) ?: InvLocationState.NEPATIKRINTA
        // Any change in counts, moves, state or found rows changes this string. Example: counted
        // 5, confirmed 2, other 0 and one pending move 7 of qty 3 give
        // "c=5;m=2;o=0;s=<state>;p=7:3;f=".
        val fingerprint = listOf(
            "c=$counted",
            "m=${confirmedInto(jobId, positionId)}",
            "o=$other",
            "s=$state",
            "p=" + pending.joinToString(",") { "${it.moveId}:${it.qty}" },
            "f=" + found.joinToString(",") { "${it.locationKey}:${it.found}:${it.confirmedOut}:${it.pendingOut}" }
        ).joinToString(";")
        // Unconfirmed moves of the same item that belong to other positions.
        val sameItemMoves = moveRows(jobId)
            .filter { it.itemKey == row.itemKey && !it.confirmed && it.positionId != positionId }
            .map { it.toLocation to it.qty }
        return ReconcileState(
            positionId, itemNo, row.itemKey, row.location, row.locationKey, state, row.expected,
            counted, confirmedInto(jobId, positionId), other, pending,
            found.filter { it.unallocated > 0L }.map { it.location to it.unallocated },
            fingerprint, sameItemMoves
        )
    }

    /**
     * The whole body runs inside one sql.tx transaction.
     */
    fun reconcileMove(jobId: String, positionId: Long, scannedLocation: String, newTotal: Long, selectedMoveIds: List<Long>, newParts: List<Pair<String, Long>>, expectedFingerprint: String, employeeId: String?): ReconcileResult = sql.tx {
        reconcileMoveBody(jobId, positionId, expectedFingerprint, scannedLocation, selectedMoveIds, newParts, newTotal, employeeId)
    }

}
