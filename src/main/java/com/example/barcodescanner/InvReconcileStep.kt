package com.example.barcodescanner

/**
 * Reordering these constants changes their ordinals and any ordinal-based comparisons.
 */
internal enum class InvReconcileStep { CHOOSE, PHYSICAL, SCAN, TOTAL, SUMMARY }
