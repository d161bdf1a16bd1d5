package com.example.barcodescanner

class RackviaInventoryStore {

    /**
     * The trailing fields have defaults, so a row built without them starts with zero quantities,
     * no flags set and an empty location list.
     */
    data class LocationRow(
        val positionId: Long?,
        val itemNo: String,
        val barcode: String,
        val expected: Long?,
        val counted: Long?,
        val zeroFixed: Boolean,
        val noCsvLocation: Boolean,
        val foundElsewhere: Boolean = false,
        val csvLocations: List<String> = emptyList(),
        val movedIn: Long = 0,
        val pendingIn: Long = 0,
        val allocatedOut: Long = 0,
        val extra: Boolean = false
    )

    data class MappingResult(
        val correctionIds: List<Long>,
        val mapChanged: Boolean
    )

    data class MoveBlock(
        val itemNo: String,
        val location: String,
        val pendingIn: Long,
        val unallocated: Long,
        val unallocatedAt: List<String>
    )

    /**
     * Sealed, so a `when` used as an expression over a confirmation result must cover every
     * subclass declared here; adding a new outcome makes such callers fail to compile until they
     * handle it.
     */
    sealed class MoveConfirm {
        data class Confirmed(
            val location: String,
            val before: Long,
            val after: Long,
            val qty: Long
        ) : MoveConfirm()

        data class AlreadyConfirmed(val location: String) : MoveConfirm()
        data class WrongDestination(val expected: String, val scanned: String) : MoveConfirm()

        data class DestinationNotCounted(val location: String, val state: InvLocationState) : MoveConfirm()

        data class Ambiguous(val location: String, val from: String) : MoveConfirm()
    }
}
