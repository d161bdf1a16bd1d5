/*
 * Sealed result of a mapping step: Invalid and Stale carry only a message, Planned carries an
 * InvMappingPlan, and Done adds correction rows and a mapChanged flag to that plan.
 */
package com.example.barcodescanner

/** Susiejimo rezultatas. */
sealed class InvMappingOutcome {
    data class Invalid(val message: String) : InvMappingOutcome()
    /** Duomenys pasenę — pakartokit importą. */
    data class Stale(val message: String) : InvMappingOutcome()
    data class Planned(val plan: InvMappingPlan) : InvMappingOutcome()
    data class Done(
        val plan: InvMappingPlan,
        val corrections: List<RackviaInventoryStore.CorrectionRow>,
        val mapChanged: Boolean
    ) : InvMappingOutcome()
}
