/*
 * Immutable snapshot of the extra-found entry form's inputs, validation error and conflict
 * confirmation state.
 */
package com.example.barcodescanner

import androidx.compose.ui.text.input.TextFieldValue

/**
 * focusKey gets a fresh System.nanoTime() only when constructed without one; copy() keeps the old
 * value unless a new one is passed.
 */
data class RackviaExtraForm(
    val editId: Long = 0L,
    val barcode: String,
    val barcodeFromScan: Boolean,
    val prekesNr: String,
    val prekesNrFromMap: Boolean,
    val vieta: String,
    val previousLocations: List<String>,
    val qty: TextFieldValue,
    val error: String = "",
    val conflictCode: String? = null,
    val conflictConfirmed: Boolean = false,
    val focusKey: Long = System.nanoTime()
)
