/*
 * Immutable employee record that pairs an id, a name and a createdAt value with its settings.
 */
package com.example.barcodescanner

data class RackviaEmployee(
    val id: String,
    val name: String,
    val createdAt: Long,
    val settings: RackviaEmployeeSettings
)
