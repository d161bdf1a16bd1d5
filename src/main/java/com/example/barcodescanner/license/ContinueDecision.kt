package com.example.barcodescanner.license

/**
 * Result of deciding whether to continue.
 */
sealed class ContinueDecision {
    /** Continue; [basis] tells why. */
    data class Allowed(val basis: ContinueBasis) : ContinueDecision()

    /** Continuation blocked for [block]. */
    data class Blocked(val block: ContinueBlock) : ContinueDecision()
}
