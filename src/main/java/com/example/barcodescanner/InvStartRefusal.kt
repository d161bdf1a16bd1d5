package com.example.barcodescanner

/** Структурированные причины отказа Старта, чтобы UI показал проверку/диалог, а не тост. */
enum class InvStartRefusal {
    ACTIVE_WORK,            // есть активная инвентаризация
    MAPPING_INVALID,        // REGION/LOCATIONS не распознаны
    NO_VALID_ROWS,          // нет строк с распознанной локацией
    NEEDS_RESULTS_FILE_CONFIRMATION, // нужно подтвердить выбор RESULTS_FILE
    NEEDS_SKIP_CONFIRMATION, // нужно явное подтверждение пропуска строк
    FILE_CHANGED,           // файл отличается от выбранного в предпросмотре
    LICENSE_DENIED,         // нет лицензии
    /**
     * Catch-all for refusals that none of the specific reasons above describes.
     */
    ERROR
}
