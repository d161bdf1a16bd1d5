/*
 * Bundles employee names, the last one used, employee settings and enabled legacy zones as one
 * immutable value.
 */
package com.example.barcodescanner

data class RackviaLegacySettings(
    val employeeNames: List<String>,
    val lastEmployeeName: String,
    val settings: RackviaEmployeeSettings,
    val enabledLegacyZones: List<String>,
)
