package com.example.barcodescanner

class RackviaInventoryStore {
    /**
     * Data-class equality compares every field, so two rows with the same moveId but different
     * confirmed flags are unequal. Compare moveId when only identity matters.
     */
    data class MoveRow(
        val moveId: Long,
        val itemKey: String,
        val itemNo: String,
        val fromLocation: String,
        val fromKey: String,
        val positionId: Long,
        val toLocation: String,
        val toKey: String,
        val qty: Long,
        val confirmed: Boolean
    )

    data class PendingBatch(
        val moveId: Long,
        val fromLocation: String,
        val fromKey: String,
        val qty: Long,
        val ambiguous: Boolean
    )

    /**
     * Private to this store. expected is nullable, so a position may have no expected quantity.
     */
    private data class PositionRow(
        val itemKey: String,
        val locationKey: String,
        val location: String,
        val expected: Long?
    )

    data class Progress(
        val positions: Int,
        val countedPositions: Int,
        val csvLocations: Int,
        val completedLocations: Int,
        val inProgressLocations: Int,
        val noLocationPositions: Int,
        val noLocationUnscanned: Int
    )

    /**
     * employeeId is the only nullable field; every other value must be supplied to build a record.
     */
    data class ReconcileRecord(
        val reconcileId: Long,
        val positionId: Long,
        val destination: String,
        val fromLocations: String,
        val moveIds: String,
        val countedBefore: Long,
        val countedAfter: Long,
        val confirmedBefore: Long,
        val confirmedNew: Long,
        val total: Long,
        val employeeId: String?,
        val createdAt: Long
    )

}
