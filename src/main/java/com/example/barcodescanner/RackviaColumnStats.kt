package com.example.barcodescanner

/** Per-column insight gathered across a file's rows. */
data class RackviaColumnStats(
    val samples: List<String> = emptyList(),
    val filled: Int = 0,
    val qtyValid: Int = 0,
    val barcodeLike: Int = 0,
)
