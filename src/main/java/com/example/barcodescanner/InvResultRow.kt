/*
 * Holds one result row for display, with a badge colour, text lines, search text and the filters
 * it matches.
 */
package com.example.barcodescanner

import androidx.compose.ui.graphics.Color

data class InvResultRow(
    val key: String,
    val filters: Set<InvResultFilter>,
    val title: String,
    val badge: String,
    val badgeColor: Color,
    val lines: List<String>,
    val search: String,
)
