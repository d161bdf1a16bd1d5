/*
 * Groups the position, found-elsewhere and extra results with their summary.
 */
package com.example.barcodescanner

data class InvResults(
    val positions: List<InvPositionResult>,
    val foundElsewhere: List<InvFoundElsewhereResult>,
    val extras: List<InvExtraResult>,
    val summary: InvSummary,
)
