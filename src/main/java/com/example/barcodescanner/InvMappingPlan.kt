package com.example.barcodescanner

/**
 * Describes what mapping a barcode to an item would touch: the mapping before
 * and after, the barcode's decision and the affected groups.
 */
data class InvMappingPlan(
    val barcode: String,
    val targetItemNo: String,          // the item the barcode is mapped to
    val csvItems: List<String>,        // the CSV items offered as choices
    val mapBefore: String?,            // the current mapping, or null
    val mapAfter: String?,             // the mapping after a confirm, or null
    val decisionKind: String?,
    val decisionBefore: RackviaInventoryStore.BarcodeDecision?,
    val affected: List<RackviaInventoryStore.BarcodeGroup>,
    val fingerprint: String
) {
    /** True when the decision kind asks for a CSV item choice per scan. */
    val perScanChoice: Boolean get() = decisionKind == "CSV_CHOICE"
}
