package com.example.barcodescanner

/** Per-item allocation view. */
data class InvAllocationView(
    val itemNo: String,
    val barcode: String,
    val fromLocation: String,
    val found: Long,
    val confirmedOut: Long,
    val pendingOut: Long,
    val destinations: List<InvDestination>,
    val held: Long = 0
) {
    /** What's left for allocation = found - confirmed - pending - held. */
    val available: Long get() = found - confirmedOut - pendingOut - held
}
