package com.example.barcodescanner

class RackviaInventoryStore {

    private data class CountById(
        val countId: Long,
        val itemKey: String,
        val locationKey: String,
        val positionId: Long?,
        val qty: Long
    )

    private data class CountRow(val countId: Long, val qty: Long, val zeroFixed: Long)

    data class LastAction(
        val itemNo: String,
        val locationKey: String,
        val delta: Long,
        val kind: String
    )

    data class FoundRow(
        val itemKey: String,
        val itemNo: String,
        val location: String,
        val locationKey: String,
        val found: Long,
        val confirmedOut: Long,
        val pendingOut: Long
    ) {
        /**
         * Recomputed on each read and never clamped, so it goes negative when outgoing exceeds
         * found: found 5, confirmed 4, pending 3 gives -2.
         */
        val unallocated: Long get() = found - confirmedOut - pendingOut
    }

    data class ExtraRow(
        val itemNo: String,
        val itemKey: String,
        val location: String,
        val locationKey: String,
        val qty: Long,
        val barcodes: List<String>
    )
}
