/*
 * Holds added and removed zones; isEmpty is true only when both lists are empty.
 */
package com.example.barcodescanner

data class RackviaZoneDiff(
    val added: List<String>,
    val removed: List<String>
) {
    val isEmpty: Boolean get() = added.isEmpty() && removed.isEmpty()
}
