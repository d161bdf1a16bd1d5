package com.example.barcodescanner

/** Kind of a skipped import row. */
enum class InvSkipKind { INVALID, RESULTS_EXTRA_FOUND }
