/*
 * Correction target: nullable position id, label, and optional problem texts.
 */
package com.example.barcodescanner

data class InvCorrectionTarget(
    val positionId: Long?,
    val label: String,
    val problem: String?,
    val recountProblem: String? = null,
)
