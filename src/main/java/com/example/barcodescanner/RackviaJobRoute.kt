/*
 * Holds a job's sha256 text and label with an optional, nullable route model.
 */
package com.example.barcodescanner

data class RackviaJobRoute(val sha256: String, val label: String, val model: WvRouteModel?)
