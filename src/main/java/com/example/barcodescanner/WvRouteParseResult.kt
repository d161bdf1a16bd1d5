/*
 * Holds a parsed route model with its errors; ok needs both.
 */
package com.example.barcodescanner

class WvRouteParseResult(val model: WvRouteModel?, val errors: List<String>) {
    val ok: Boolean get() = model != null && errors.isEmpty()
}
