/*
 * Pairs one correction row with its candidate targets and a fingerprint string.
 */
package com.example.barcodescanner

data class InvCorrectionView(
    val row: RackviaInventoryStore.CorrectionRow,
    val targets: List<InvCorrectionTarget>,
    val fingerprint: String
)
