package com.example.barcodescanner

/** Stored route: its JSON, the SHA-256 of it and a display label. */
data class InvRouteSnapshot(
    val sha256: String,
    val json: String,
    val label: String,
)
