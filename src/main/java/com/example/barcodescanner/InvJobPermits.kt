/*
 * Declares how a permit is prepared for a job and its source hash, then reported as committed or
 * failed.
 */
package com.example.barcodescanner

import org.json.JSONException

interface InvJobPermits {
    @Throws(JSONException::class)
    fun prepare(jobId: String, sourceSha256: String): InvPermit

    /**
     * Only the granted form of a permit can be recorded, committed or failed.
     */
    fun recordInTransaction(permit: InvPermit.Granted)

    fun committed(permit: InvPermit.Granted)
    fun failed(permit: InvPermit.Granted, error: String)
}
