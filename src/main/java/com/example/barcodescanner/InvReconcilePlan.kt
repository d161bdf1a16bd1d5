/*
 * Bundles a reconcile state from the inventory store with a barcode and a list of string–number
 * pairs.
 */
package com.example.barcodescanner

data class InvReconcilePlan(
    val state: RackviaInventoryStore.ReconcileState,
    val barcode: String,
    val newParts: List<Pair<String, Long>>,
)
