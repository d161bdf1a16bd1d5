/*
 * Immutable per-session snapshot of employee, auto-putaway flag and zone setup.
 */
package com.example.barcodescanner

data class RackviaSessionZoneConfig(
    val sessionId: String,
    val employeeId: String,
    val employeeName: String,
    val autoPutawayEnabled: Boolean,
    val zoneConfig: String,
    val zones: List<String>
)
