/*
 * Pairs employee and job zone lists with a flag that marks a change.
 */
package com.example.barcodescanner

data class RackviaZonePlan(
    val employeeZones: List<String>,
    val jobZones: List<String>,
    val changed: Boolean
)
