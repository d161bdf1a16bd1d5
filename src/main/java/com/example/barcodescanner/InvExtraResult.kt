package com.example.barcodescanner

/**
 * Итог распознавания сканированного EXTRA-итема.
 */
data class InvExtraResult(
    val itemKey: String,
    val itemNo: String,
    val actualLocation: String,
    /** Сколько единиц прибавить. */
    val qty: Long,
    /** Найденные проверками проблемы. */
    val issues: List<InvIssue>,
    /** Число оспоренных единиц, убранных из [qty]; 0 — правки не было. */
    val correctionQty: Long = 0L
) {
    /** Сколько единиц попадёт в учёт: [qty] минус оспоренные [correctionQty]. */
    val confirmedQty: Long get() = qty - correctionQty
}
