package com.example.barcodescanner.license

/**
 * Decides which call a persisted [LicenseOpRecord] state needs, and what its
 * state becomes after the server answered.
 *
 *   LOCAL_COMMITTED                      -> commit
 *   RESERVING, RESERVED, ABORT_PENDING   -> abort
 *   anything else                        -> no call
 */
internal object LicenseOps {

    /**
     * Exact, case-sensitive match. Unknown states resolve to NONE, so no call is sent.
     */
    fun resolutionFor(state: String): OpResolution = when (state) {
        "LOCAL_COMMITTED" -> OpResolution.SEND_COMMIT
        "RESERVING", "RESERVED", "ABORT_PENDING" -> OpResolution.SEND_ABORT
        else -> OpResolution.NONE
    }

    /** The state a pending row moves to after the server answered [result] to
     *  the call [resolution], or null when the row stays as it is. */
    fun stateAfterServer(resolution: OpResolution, result: ServerResult<*>): String? = when (result) {
        // Rejected operations need recovery.
        is ServerResult.Rejected -> "RECOVERY_REQUIRED"
        // Outage: keep the row.
        is ServerResult.Unreachable -> null
        is ServerResult.Ok -> when (resolution) {
            // Reached only on Ok. A Rejected answer always yields RECOVERY_REQUIRED, even for
            // NONE.
            OpResolution.SEND_COMMIT -> "SERVER_COMMITTED"
            OpResolution.SEND_ABORT -> "ABORTED"
            // No call was sent; keep the row.
            OpResolution.NONE -> null
        }
    }
}
