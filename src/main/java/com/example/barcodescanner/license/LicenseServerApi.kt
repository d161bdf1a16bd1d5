/*
 * Declares the client's calls to the licensing server, each returning a ServerResult that wraps a
 * typed payload. Most calls take a SignedInstallationRequest; challenge takes no argument, and
 * registration, job reservation and recovery use their own request types.
 */
package com.example.barcodescanner.license

import org.json.JSONException

/** The licensing server contract. */
interface LicenseServerApi {
    fun challenge(): ServerResult<ServerChallenge>
    fun registerDevice(request: DeviceRegistrationRequest): ServerResult<DeviceRegistration>
    fun startEmailVerification(request: SignedInstallationRequest): ServerResult<EmailCodeSent>
    fun verifyEmail(request: SignedInstallationRequest): ServerResult<LicenseStatus>
    fun activatePro(request: SignedInstallationRequest): ServerResult<LicenseStatus>
    fun status(request: SignedInstallationRequest): ServerResult<LicenseStatus>
    /**
     * This is the only call marked to throw JSONException, which makes it a checked exception for
     * Java callers.
     */
    @Throws(JSONException::class)
    fun reserveJob(request: JobReserveRequest): ServerResult<JobReserveResponse>
    fun commitJob(request: SignedInstallationRequest): ServerResult<LicenseStatus>
    fun abortJob(request: SignedInstallationRequest): ServerResult<LicenseStatus>
    fun requestRecovery(request: RecoveryRequest): ServerResult<RecoveryResponse>
}
