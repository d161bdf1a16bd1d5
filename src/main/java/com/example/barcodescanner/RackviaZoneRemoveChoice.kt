/*
 * Enumerates three choices for removing a zone: current and future, future only, or cancel.
 */
package com.example.barcodescanner

enum class RackviaZoneRemoveChoice {
    CURRENT_AND_FUTURE,
    FUTURE_ONLY,
    CANCEL
}
