/*
 * Adapts the license coordinator to the InvJobPermits interface. prepare asks the coordinator for
 * a new-job permit keyed by job id and source hash. A grant wraps the coordinator's permit as the
 * handle, and a denial carries rackviaLicenseDenyText output plus the raw reason. The later calls
 * report that permit's outcome back, and the database is fetched only when recording.
 */
package com.example.barcodescanner

import android.database.sqlite.SQLiteDatabase
import com.example.barcodescanner.license.LicenseCoordinator
import com.example.barcodescanner.license.NewJobPermit
import com.example.barcodescanner.license.NewJobPermitResult

/** Android [LicenseCoordinator] pagrįsti darbo leidimai. */
class AndroidInvJobPermits(
    private val coordinator: LicenseCoordinator,
    private val db: () -> SQLiteDatabase,
) : InvJobPermits {

    override fun prepare(jobId: String, sourceSha256: String): InvPermit =
        when (val r = coordinator.prepareNewJob(jobId, sourceSha256)) {
            is NewJobPermitResult.Granted -> InvPermit.Granted(r.permit)
            is NewJobPermitResult.Denied -> {
                val text = rackviaLicenseDenyText(r.reason)
                InvPermit.Denied(text, r.reason)
            }
        }

    override fun recordInTransaction(permit: InvPermit.Granted) {
        // The cast expects the handle created by prepare; any other handle type throws
        // ClassCastException.
        coordinator.recordLocalCommit(db(), permit.handle as NewJobPermit)
    }

    override fun committed(permit: InvPermit.Granted) {
        // The coordinator confirms without the permit, so it is unused here.
        coordinator.confirmImported()
    }

    override fun failed(permit: InvPermit.Granted, error: String) {
        coordinator.importFailed(permit.handle as NewJobPermit, error)
    }
}
