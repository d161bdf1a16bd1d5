package com.example.barcodescanner

/**
 * Sealed, so a scan's outcome is always one of the subclasses in this file. A `when` over it with
 * no else branch must handle each one, and adding a subclass makes such a `when` fail to compile
 * until it does.
 */
sealed class InvScanOutcome {
    /** The operator has to state the quantity for [target]. */
    data class NeedsQuantity(val target: InvCountTarget) : InvScanOutcome()

    /** The stock was found at a different location; the operator has to confirm the count. */
    data class ConfirmFoundElsewhere(val target: InvCountTarget) : InvScanOutcome()

    /** A move was blocked; [block] describes why. */
    data class MoveBlocked(val block: RackviaInventoryStore.MoveBlock) : InvScanOutcome()

    /** The scan matches several articles; the operator picks one of [items]. */
    data class ChooseItem(val barcode: String, val items: List<String>) : InvScanOutcome()

    /** The article exists at more than one position; the operator picks one of [options]. */
    data class ChoosePosition(
        val barcode: String,
        val itemNo: String,
        val options: List<InvPositionOption>,
    ) : InvScanOutcome()

    /** The operator has to state a location. */
    data object NeedsLocation : InvScanOutcome()

    /** Barcode is not covered by the loaded count list. */
    data class NotInList(val barcode: String, val mappedItemNo: String?) : InvScanOutcome()

    /** A recount is needed — see [RackviaInventoryStore.RecountState]. */
    data class NeedsRecount(val state: RackviaInventoryStore.RecountState, val barcode: String) :
        InvScanOutcome()

    /** The barcode maps to article [mappedItemNo], which conflicts with the CSV items [csvItems]. */
    data class MapConflict(
        val barcode: String,
        val csvItems: List<String>,
        val mappedItemNo: String,
    ) : InvScanOutcome()

    /** The scan was rejected; [message] tells why. */
    data class Invalid(val message: String) : InvScanOutcome()

    /**
     * Only the last three fields have defaults, so callers always pass every field from itemNo to
     * noCsvLocation. Data class equality means two results with the same fields compare equal.
     */
    data class Counted(
        val itemNo: String,
        val location: String,
        val added: Long,
        val total: Long,
        /** null = no expected quantity. */
        val expected: Long?,
        val noCsvLocation: Boolean,
        /** true when the stock was found at another location. */
        val foundElsewhere: Boolean = false,
        /** Non-null when the count was assigned to this article. */
        val assignedTo: String? = null,
        /** Non-null when the operator still has to answer an assignment prompt. */
        val assignPrompt: InvAssignPrompt? = null,
        val ambiguousDestination: String? = null,
    ) : InvScanOutcome()
}
