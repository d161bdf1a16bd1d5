package com.example.barcodescanner

/** A file's columns with sample values, ready to show and map. */
class RackviaColumnFileSummary(
    val names: List<String>,
    val stats: List<RackviaColumnStats>,
    val rows: Int,
    val hasHeader: Boolean,
    val suggested: RackviaColumnMapping,
)
