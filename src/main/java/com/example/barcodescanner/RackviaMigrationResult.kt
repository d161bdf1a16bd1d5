/*
 * Immutable record of a migration's outcome: whether it ran, employees created, and two
 * active-session flags.
 */
package com.example.barcodescanner

data class RackviaMigrationResult(
    val performed: Boolean,
    val employeesCreated: Int,
    val activeSessionEmployeeLinked: Boolean,
    val activeSessionNeedsReview: Boolean
)
