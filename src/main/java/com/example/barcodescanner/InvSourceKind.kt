package com.example.barcodescanner

/** Тип загруженного источника. */
enum class InvSourceKind { CSV, WAREVINTO_RESULTS_9, WAREVINTO_RESULTS_10 }
