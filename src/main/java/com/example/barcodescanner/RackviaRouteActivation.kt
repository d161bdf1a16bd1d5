/*
 * Route activation outcome: either the stored route with a changed flag, or a rejection reason.
 */
package com.example.barcodescanner

sealed class RackviaRouteActivation {
    data class Activated(
        val route: RackviaStoredRoute,
        val changed: Boolean,
    ) : RackviaRouteActivation()

    data class Rejected(val reason: String) : RackviaRouteActivation()
}
