package com.example.barcodescanner.license

/** The server's answer to a reservation: the signed grant token and the current status. */
data class JobReserveResponse(
    val grantToken: String,
    val status: LicenseStatus,
)
