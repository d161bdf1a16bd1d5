package com.example.barcodescanner

/**
 * The result of one location scan in move mode.
 */
sealed class InvMoveOutcome {
    /** The move was confirmed. */
    data class Confirmed(
        val itemNo: String,
        val location: String,
        val qty: Long,
        /** Qty at this location before the move. */
        val before: Long,
        /** Qty at this location after the move. */
        val after: Long
    ) : InvMoveOutcome()

    /** The move to this location was already confirmed. */
    data class AlreadyConfirmed(val location: String) : InvMoveOutcome()

    /** The destination has not been counted; [state] is its current state. */
    data class DestinationNotCounted(
        val location: String,
        val state: InvLocationState
    ) : InvMoveOutcome()

    /** The scanned location is not the expected destination. */
    data class WrongDestination(val expected: String, val scanned: String) : InvMoveOutcome()

    /** The scan cannot be used for a move; [message] says why. */
    data class Invalid(val message: String) : InvMoveOutcome()

    /**
     * The destination cannot be attributed to a single record, so the scan is
     * refused.
     */
    data class AmbiguousDestination(val location: String, val from: String) : InvMoveOutcome()
}
