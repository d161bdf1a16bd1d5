package com.example.barcodescanner

/**
 * Задача перемещения.
 */
data class InvTransferTask(
    val state: InvTransferState,
    /** Ключ перемещения; может отсутствовать. */
    val moveId: Long?,
    val itemNo: String,
    val barcode: String,
    /** «было». */
    val fromLocation: String,
    /** «нужно». */
    val toLocation: String,
    /** Позиция назначения; может отсутствовать. */
    val toPositionId: Long?,
    /** «найдено». */
    val found: Long,
    /** «количество». */
    val qty: Long,
    /** Нераспределённое по позициям количество. */
    val unallocated: Long,
    /** Состояние назначения. */
    val destinationState: InvLocationState? = null,
    /** Найдено в месте назначения. */
    val destinationPlaced: Long = 0L,
    /** Ожидаемое количество в месте назначения — null, если не задано. */
    val destinationExpected: Long? = null,
    /** Назначение неоднозначно. */
    val ambiguous: Boolean = false
)
