/*
 * An immutable offer descriptor where json is the only nullable field.
 */
package com.example.barcodescanner.license

data class RouteOffer(
    val assignmentId: String,
    val modelId: String,
    val version: Int,
    val name: String,
    val sha256: String,
    val json: String?,
)
