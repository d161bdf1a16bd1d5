package com.example.barcodescanner

class RackviaInventoryStore {

    data class ReconcileResult(val reconcileId: Long, val countedBefore: Long, val countedAfter: Long,
                               val confirmedBefore: Long, val confirmedNew: Long, val total: Long)

    /** Everything a reconcile screen needs for one position at one location, in one snapshot.
     *  currentTotal = counted + confirmedIn. */
    data class ReconcileState(val positionId: Long, val itemNo: String, val itemKey: String, val location: String, val locationKey: String,
                              val locationState: InvLocationState,
                              val expected: Long?, val counted: Long, val confirmedIn: Long, val otherHere: Long,
                              val pending: List<PendingBatch>,
                              val unallocated: List<Pair<String, Long>>,
                              val fingerprint: String,
                              val pendingElsewhere: List<Pair<String, Long>> = emptyList()) {
        /**
         * Derived on each read and declared in the body, so it is left out of equals, hashCode and
         * copy. With counted 5 and confirmedIn 3 it is 8; Long addition wraps silently on
         * overflow.
         */
        val currentTotal: Long get() = counted + confirmedIn
    }

    /** Snapshot for the recount flow.
     *  total = counted + movedIn. */
    data class RecountState(val positionId: Long, val itemNo: String, val location: String, val locationKey: String,
                            val expected: Long?, val counted: Long, val movedIn: Long, val otherHere: Long) {
        /**
         * Also kept out of equals and copy. With counted 7 and movedIn 2 it is 9, and a null
         * expected never affects it.
         */
        val total: Long get() = counted + movedIn
    }

}
