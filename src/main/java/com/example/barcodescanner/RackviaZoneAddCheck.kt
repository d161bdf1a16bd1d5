/*
 * Enumerates the four results a zone-add check can report, including duplicates.
 */
package com.example.barcodescanner

enum class RackviaZoneAddCheck {
    EMPTY,
    DUPLICATE,
    NEW,
    ONLY_MISSING_IN_CURRENT_JOB
}
