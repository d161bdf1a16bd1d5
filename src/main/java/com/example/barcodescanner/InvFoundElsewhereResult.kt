/*
 * Holds one item's quantities at the location it turned up in, plus its issues; correctionQty
 * defaults to zero.
 */
package com.example.barcodescanner

data class InvFoundElsewhereResult(
    val itemKey: String,
    val itemNo: String,
    /** Location this item actually turned up in. */
    val actualLocation: String,
    val actualLocationKey: String,
    val found: Long,
    val confirmedOut: Long,
    val pendingOut: Long,
    val unallocated: Long,
    val issues: List<InvIssue>,
    val correctionQty: Long = 0,
)
