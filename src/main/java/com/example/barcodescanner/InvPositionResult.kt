/*
 * Holds one position's evaluation: state, counted and difference quantities, pending inbound and
 * issues; the last four fields default to null or zero.
 */
package com.example.barcodescanner

/**
 * primary is recomputed on every access from actual, difference and issues via rackviaInvPrimary.
 */
data class InvPositionResult(
    val position: InvPositionRec,
    val state: InvPositionState,
    val actual: Long?,
    val difference: Long?,
    val pendingInbound: Long,
    val issues: List<InvIssue>,
    val provisionalDifference: Long? = null,
    val confirmedInbound: Long = 0L,
    val itemUnallocated: Long = 0L,
    val correctionQty: Long = 0L
) {
    /** Pagrindinis pozicijos rezultatas pagal faktinį kiekį, skirtumą ir problemas. */
    val primary: InvPrimaryResult? get() = rackviaInvPrimary(actual, difference, issues)
}
