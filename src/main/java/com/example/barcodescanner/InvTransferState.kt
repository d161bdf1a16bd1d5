package com.example.barcodescanner

/** Состояния задачи перемещения; text — текст статуса. */
enum class InvTransferState(val text: String) {
    LAUKIA_PASKIRTIES_VIETOS("LAUKIA PASKIRTIES VIETOS"),
    /**
     * The name differs from text (underscores, no Ė), so show text, not name.
     */
    LAUKIA_PERKELIMO("LAUKIA PERKĖLIMO"),
    PERKELTA("PERKELTA")
}
