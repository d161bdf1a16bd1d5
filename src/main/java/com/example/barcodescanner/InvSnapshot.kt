package com.example.barcodescanner

/** Materialized state. */
data class InvSnapshot(
    val positions: List<InvPositionRec>,
    val locationStates: Map<String, InvLocationState>,
    val counts: List<InvCountRec>,
    val moves: List<InvMoveRec> = emptyList(),
    val corrections: List<InvCorrectionRec> = emptyList(),
    /** Общий пересчёт завершён. */
    val generalCountFinished: Boolean = false,
) {
    /** location_key позиций с ячейкой. */
    val csvLocationKeys: Set<String> =
        positions.filter { it.hasLocation }.map { it.locationKey }.toSet()
}
