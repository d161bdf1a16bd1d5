package com.example.barcodescanner.license

import java.io.File

/** Update endpoints of the licence server. */
interface UpdateServerApi {
    /** Ok(null) when no update is assigned to this installation. */
    fun checkUpdate(request: SignedInstallationRequest): ServerResult<UpdateOffer?>
    fun reportUpdate(request: SignedInstallationRequest): ServerResult<Unit>

    /** Downloads [path] into [target], resuming from its current length; Ok carries the file length. */
    fun download(
        path: String,
        target: File,
        cancelled: () -> Boolean,
        progress: (downloaded: Long, total: Long) -> Unit,
    ): ServerResult<Long>
}
