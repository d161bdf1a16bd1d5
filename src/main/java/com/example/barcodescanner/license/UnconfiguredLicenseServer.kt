/*
 * Implements the license, update and route server interfaces without any network access. Every
 * method returns the same Unreachable result carrying NOT_CONFIGURED, so callers take their
 * connection-failure branch and never see Ok or Rejected.
 */
package com.example.barcodescanner.license

import java.io.File

/** Sin servidor configurado: toda llamada responde "servidor inalcanzable".
 *  NUNCA finge "licencia válida". */
object UnconfiguredLicenseServer : LicenseServerApi, UpdateServerApi, RouteServerApi {
    /**
     * One shared instance serves every method. Its type is ServerResult<Nothing>, and because
     * ServerResult is covariant (out T), it fits each method's ServerResult<T> return type.
     */
    private val notConfigured = ServerResult.Unreachable(ConnectionProblem.NOT_CONFIGURED)
    override fun challenge() = notConfigured
    override fun registerDevice(request: DeviceRegistrationRequest) = notConfigured
    override fun startEmailVerification(request: SignedInstallationRequest) = notConfigured
    override fun verifyEmail(request: SignedInstallationRequest) = notConfigured
    override fun status(request: SignedInstallationRequest) = notConfigured
    override fun reserveJob(request: JobReserveRequest) = notConfigured
    override fun commitJob(request: SignedInstallationRequest) = notConfigured
    override fun abortJob(request: SignedInstallationRequest) = notConfigured
    override fun activatePro(request: SignedInstallationRequest) = notConfigured
    override fun requestRecovery(request: RecoveryRequest) = notConfigured
    override fun checkUpdate(request: SignedInstallationRequest) = notConfigured
    override fun reportUpdate(request: SignedInstallationRequest) = notConfigured
    /**
     * Returns at once without writing to target and without calling cancelled or progress.
     */
    override fun download(
        path: String,
        target: File,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ) = notConfigured
    override fun checkRoute(request: SignedInstallationRequest) = notConfigured
    override fun reportRoute(request: SignedInstallationRequest) = notConfigured
    /**
     * The payload is ignored, like every request argument in this object.
     */
    override fun syncZoneHistory(request: SignedInstallationRequest, payload: String) = notConfigured
}
