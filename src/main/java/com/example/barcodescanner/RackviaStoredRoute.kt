/*
 * Holds a stored route: its hash, raw JSON, parsed model, assignment ID and "name (vversion)"
 * label.
 */
package com.example.barcodescanner

data class RackviaStoredRoute(
    val sha256: String,
    val json: String,
    val model: WvRouteModel,
    val assignmentId: String
) {
    val label: String get() = "${model.name} (v${model.version})"
}
