/*
 * Carries one session's values immutably; unlike DbProduct, every field must be supplied.
 */
package com.example.barcodescanner

data class DbSessionMetadata(
    val state: String,
    val sessionId: String,
    val startedAt: Long,
    val sourceFile: String,
    val employeeName: String,
    val workMode: String,
    val fractionalQuantities: Boolean
)
