/*
 * Fetches distinct product locations for a filter from the employee store; any thrown error yields
 * an empty list.
 */
package com.example.barcodescanner

internal fun csvLocationPickerLocations(
    state: RackviaScreenState,
    filter: String
): List<String> = runCatching { state.employeeStore.distinctProductLocations(filter, 60) }.getOrElse { emptyList() }
