/*
 * Enumerates three choices for adding a zone: now, future only, or cancel.
 */
package com.example.barcodescanner

enum class RackviaZoneAddChoice {
    APPLY_NOW,
    FUTURE_ONLY,
    CANCEL
}
