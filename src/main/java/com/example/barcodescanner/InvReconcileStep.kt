/*
 * Lists the five reconcile steps, CHOOSE through SUMMARY, with ordinals fixed by declaration
 * order.
 */
package com.example.barcodescanner

enum class InvReconcileStep { CHOOSE, PHYSICAL, SCAN, TOTAL, SUMMARY }
