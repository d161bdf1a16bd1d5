package com.example.barcodescanner

/**
 * Итог записи EXTRA-итема.
 */
sealed class InvExtraOutcome {
    /**
     * Only Done carries counts; the other outcomes hold just a number or message, so callers
     * branch on the subclass first.
     */
    data class Done(
        val itemNo: String,
        val location: String,
        /** Новое значение added после записи. */
        val added: Long,
        /** Новое значение total после записи. */
        val total: Long,
        val withBarcode: Boolean
    ) : InvExtraOutcome()

    /** Номер уже есть в выгрузке. */
    data class InCsv(val itemNo: String) : InvExtraOutcome()

    /** Проверка не прошла — текст для скана. */
    data class Invalid(val message: String) : InvExtraOutcome()

    /** Баркод принадлежит другому номеру. */
    data class BarcodeConflict(val message: String) : InvExtraOutcome()
}
