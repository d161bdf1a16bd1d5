/*
 * Groups a new-job attempt, its grant, grant token, source SHA-256 hash and licence status.
 */
package com.example.barcodescanner.license

data class NewJobPermit(
    val attempt: NewJobAttempt,
    val grant: JobGrant,
    val grantToken: String,
    val sourceSha256: String,
    val status: LicenseStatus,
)
