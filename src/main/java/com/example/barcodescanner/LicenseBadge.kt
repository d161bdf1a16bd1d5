package com.example.barcodescanner

/** Licencijos būsenos žymė: tekstas, papildoma informacija ir rūšis. */
data class LicenseBadge(val label: String, val detail: String?, val kind: LicenseBadgeKind)
