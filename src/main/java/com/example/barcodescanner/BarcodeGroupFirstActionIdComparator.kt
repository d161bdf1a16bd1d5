/*
 * Orders barcode groups ascending by firstActionId, delegating to compareValues, so equal ids
 * compare as zero.
 */
package com.example.barcodescanner

class BarcodeGroupFirstActionIdComparator : Comparator<RackviaInventoryStore.BarcodeGroup> {
    override fun compare(a: RackviaInventoryStore.BarcodeGroup, b: RackviaInventoryStore.BarcodeGroup): Int = compareValues(a.firstActionId, b.firstActionId)
}
