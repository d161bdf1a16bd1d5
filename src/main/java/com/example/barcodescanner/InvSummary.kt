package com.example.barcodescanner

/**
 * Итоги работы по активному Заданию.
 * excessPositions — сверх ожидаемого.
 */
data class InvSummary(
    val positions: Int,
    val shortagePositions: Int,
    val excessPositions: Int,
    val unverifiedPositions: Int,
    val unknownExpectedPositions: Int,
    val noLocationPositions: Int,
    val extraRows: Int,
    val pendingMoveQty: Long,
    val openCorrections: Int,
    val notInventoriedLocations: List<String>,
    val inProgressLocations: List<String>,
    /** Шт., не распределённые по позициям. */
    val unallocatedQty: Long = 0L,
    /** Позиций, заведённых вручную. */
    val provisionalPositions: Int = 0
)
