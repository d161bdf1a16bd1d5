/*
 * Every call takes a SignedInstallationRequest and yields a ServerResult; syncZoneHistory alone
 * adds a String payload and returns a list of strings.
 */
package com.example.barcodescanner.license

interface RouteServerApi {
    fun checkRoute(request: SignedInstallationRequest): ServerResult<RouteCheck>
    fun reportRoute(request: SignedInstallationRequest): ServerResult<Unit>

    fun syncZoneHistory(request: SignedInstallationRequest, payload: String): ServerResult<List<String>>
}
