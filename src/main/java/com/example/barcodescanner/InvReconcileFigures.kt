/*
 * Quantities for one reconcile step, before and after confirmation.
 */
package com.example.barcodescanner

data class InvReconcileFigures(
    val total: Long,
    val confirmedBefore: Long,
    val confirmedNew: Long,
    val countedAfter: Long
) {
    /**
     * Recomputed on each access: 4 confirmed before plus 3 new gives 7.
     */
    val confirmedAfter: Long get() = confirmedBefore + confirmedNew
}
