package com.example.barcodescanner.license

import android.database.sqlite.SQLiteDatabase
import android.os.Build
import java.io.File
import java.security.MessageDigest

private const val MAX_EVIDENCE = 5

/**
 * Facade composing transport, stores and the pure gate.
 *
 * Threading contract: callers must invoke from a background thread (network +
 * sqlite).
 */
class LicenseCoordinator(
    private val server: LicenseServerApi,
    private val verifier: JobGrantVerifier,
    private val keys: DeviceKeyProvider,
    private val store: LicenseStore,
    private val installation: LicenseInstallationStore,
    private val appVersionCode: Int,
    /** hex(sha256(ANDROID_ID)); null when no usable ANDROID_ID. */
    private val androidIdSha256: () -> String? = { null },
    private val appVersionName: String = "",
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    /** null when the server implementation has no update endpoints. */
    private val updateServer: UpdateServerApi? = server as? UpdateServerApi,
    private val routeServer: RouteServerApi? = server as? RouteServerApi,
) {

    // Returns null only for Ok. The callers' `!!` sites all sit in branches where the result is
    // not Ok, so there it is never null.
    private fun <T> ServerResult<T>.asDenyOrNull(): DenyReason? = when (this) {
        is ServerResult.Unreachable -> DenyReason.Connection(problem)
        is ServerResult.Rejected -> DenyReason.License(reason, status)
        is ServerResult.Ok -> null
    }

    // ---- registration --------------------------------------------------

    /**
     * The only place registration happens. Reuses the existing device key when
     * its SPKI hash is already bound to the stored installation; otherwise
     * challenge → register.
     */
    private fun ensureRegistered(): Reg = synchronized(REGISTRATION_LOCK) { ensureRegisteredLocked() }

    // Runs under REGISTRATION_LOCK so concurrent callers never register twice.
    private fun ensureRegisteredLocked(): Reg {
        // An existing key is reused only when three things hold: the key exists, an installation
        // id is stored, and the stored key hash equals this key's SPKI hash. Any mismatch falls
        // through to a fresh challenge and register.
        val existing = keys.existing()
        val installationId = installation.installationId()
        if (existing != null && installationId != null &&
            installation.deviceKeySha256() == LicenseBinding.deviceKeySha256(existing.publicKeySpki)
        ) {
            return Reg.Ok(installationId, existing)
        }
        val challenge = when (val r = server.challenge()) {
            is ServerResult.Ok -> r.value
            else -> return Reg.Denied(r.asDenyOrNull()!!)
        }
        val key = try {
            // The server challenge bytes go into key creation. Any exception from it is reported
            // as DeviceKeyUnavailable rather than thrown.
            keys.getOrCreate(challenge.challenge.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            return Reg.Denied(DenyReason.DeviceKeyUnavailable)
        }
        // A non-null value here drives the recovery fields below: the phone reference and the
        // recent grant tokens.
        val lostId = installation.lostInstallationId()
        val request = DeviceRegistrationRequest(
            publicKeySpki = LicenseBase64Url.encode(key.publicKeySpki),
            attestationChain = key.attestationChain().map(LicenseBase64Url::encode),
            // hex(sha256(ANDROID_ID)); omitted unless it is a well-formed
            // lowercase hex digest.
            androidIdSha256 = runCatching { androidIdSha256() }.getOrNull()
                ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) },
            appVersionCode = appVersionCode,
            serverChallenge = challenge.challenge,
            signature = "",
            previousInstallationId = lostId,
            // only sent together with a lost installation id
            previousPhoneRef = if (lostId != null) installation.lastKnownStatus()?.phoneRef else null,
            // recent local grant tokens ride along only on a re-registration after loss
            evidenceGrants = if (lostId != null) {
                // At most MAX_EVIDENCE tokens. A failing store read sends an empty list instead of failing
                // registration.
                runCatching { store.recentGrantTokens(MAX_EVIDENCE) }.getOrDefault(emptyList())
            } else {
                emptyList()
            },
        )
        // The signed text is built from the request while its signature is still empty. The copy
        // fills only that field.
        val signed = request.copy(
            signature = LicenseBase64Url.encode(
                key.sign(LicenseRequestSigning.registerText(request).toByteArray(Charsets.UTF_8))
            ),
        )
        return when (val r = server.registerDevice(signed)) {
            is ServerResult.Ok -> {
                // The binding is saved before the lost marker is cleared. A failure before this
                // point keeps the lost id for the next registration attempt.
                installation.save(r.value.installationId, LicenseBinding.deviceKeySha256(key.publicKeySpki))
                installation.clearLost() // stored only after a successful register response
                Reg.Ok(r.value.installationId, key)
            }
            else -> Reg.Denied(r.asDenyOrNull()!!)
        }
    }

    /** A Rejected DEVICE_NOT_REGISTERED for a stored installation marks it
     * lost so the next registration re-binds it; returns whether it did. */
    private fun lostByServer(result: ServerResult<*>): Boolean {
        val reset = result is ServerResult.Rejected &&
            result.reason == LicenseRejection.DEVICE_NOT_REGISTERED
        if (!reset) return false
        // A rejection with no stored installation has nothing to mark lost.
        if (installation.installationId() == null) return false
        installation.markLost()
        return true
    }

    // ---- new job: reserve -> caller imports/commits -> confirm ---------

    /**
     * Full pipeline for new-card intake. [NewJobPermitResult.Granted] carries
     * a worker-only handle; the caller must import and then
     * [recordLocalCommit] + [confirmImported], or [importFailed]. An ALLOWED
     * reserve that is never confirmed stays RESERVED on disk and is settled by
     * [resolvePending].
     */
    fun prepareNewJob(sessionId: String, sourceSha256: String): NewJobPermitResult =
        prepareNewJob(sessionId, sourceSha256, retried = false)

    private fun prepareNewJob(
        sessionId: String,
        sourceSha256: String,
        retried: Boolean,
    ): NewJobPermitResult {
        // Leftover ops are settled before a new reservation is made.
        resolvePending()
        val reg = ensureRegistered()
        if (reg is Reg.Denied) return NewJobPermitResult.Denied(reg.reason)
        reg as Reg.Ok

        val deviceKeySha = LicenseBinding.deviceKeySha256(reg.key.publicKeySpki)
        val attempt = LicenseGate.newAttempt(
            sessionId = sessionId,
            fileSha256Hex = sourceSha256,
            deviceKeySha256 = deviceKeySha,
        )
        // The op is written as RESERVING before any network call. A crash after the server
        // reserves still leaves a durable row, which resolvePending moves to ABORT_PENDING and
        // aborts.
        store.insertOp(
            LicenseOpRecord(
                opId = attempt.opId, sessionId = sessionId, state = "RESERVING",
                fileBinding = attempt.fileBinding, clientNonce = attempt.clientNonce,
                deviceKeySha256 = deviceKeySha, grantToken = null,
            )
        )
        val challenge = when (val r = server.challenge()) {
            is ServerResult.Ok -> r.value
            else -> {
                // The challenge failed, so reserve was never sent and there is no server slot to
                // release. The op goes straight to ABORTED.
                store.updateOp(attempt.opId, listOf("RESERVING"), "ABORTED", error = "challenge")
                return NewJobPermitResult.Denied(r.asDenyOrNull()!!)
            }
        }
        val reserveResult = server.reserveJob(
            LicenseRequestSigning.signedReserve(
                reg.installationId, attempt, challenge.challenge, reg.key, appVersionCode,
            )
        )
        // A rejection may still carry the current status; remember it.
        val rejectedReservation = reserveResult is ServerResult.Rejected
        // Saves the status carried by a rejection. The safe cast skips Ok and Unreachable results.
        rejectedReservation.let {
            (reserveResult as? ServerResult.Rejected)?.status?.let(installation::saveLastKnownStatus)
        }

        // Retry once after the server reports the installation unknown;
        // `retried` bounds the recovery to one cycle.
        if (!retried && lostByServer(reserveResult)) {
            // The server rejected this reserve, so the first op is closed locally. The recursive
            // call makes a new op and is the only retry, because `retried` is true.
            store.updateOp(attempt.opId, listOf("RESERVING"), "ABORTED", error = "device not registered")
            return prepareNewJob(sessionId, sourceSha256, retried = true)
        }
        return when (val d = LicenseGate.decideNewJob(attempt, reserveResult, verifier)) {
            is NewJobDecision.Allowed -> {
                // Moves the op from RESERVING only and stores the grant token with it.
                store.updateOp(
                    attempt.opId, listOf("RESERVING"),
                    "RESERVED", d.grantToken,
                )
                installation.saveLastKnownStatus(d.status)
                // The source hash is lowercased so that its hex case from the caller does not
                // affect later comparisons.
                NewJobPermitResult.Granted(
                    NewJobPermit(attempt, d.grant, d.grantToken, sourceSha256.lowercase(), d.status)
                )
            }
            is NewJobDecision.Denied -> {
                // A rejected reservation is terminal: ABORTED.
                // Connection failure is unknown, so it stays a pending abort.
                val state = if (rejectedReservation) "ABORTED" else "ABORT_PENDING"
                // The error text is capped at 200 characters.
                store.updateOp(attempt.opId, listOf("RESERVING"), state, error = d.reason.toString().take(200))
                // Tries to release the server slot right away. If that fails, the op stays
                // ABORT_PENDING for a later pass.
                if (state == "ABORT_PENDING") resolvePending()
                NewJobPermitResult.Denied(d.reason)
            }
        }
    }

    /** Must be invoked INSIDE the same local DB transaction that inserts the
     * task rows; a crash before the server commit leaves a LOCAL_COMMITTED op
     * for [resolvePending] to resubmit. */
    fun recordLocalCommit(txDb: SQLiteDatabase, permit: NewJobPermit) {
        store.recordLocalCommitInTransaction(
            txDb = txDb,
            sessionId = permit.attempt.sessionId,
            opId = permit.attempt.opId,
            grantToken = permit.grantToken,
            sourceSha256 = permit.sourceSha256,
            deviceKeySha256 = permit.attempt.deviceKeySha256,
        )
    }

    /** Import failed after RESERVED. Abort the reservation through the signed
     * abort path so the server slot frees now. The failed import itself is
     * not retried. */
    fun importFailed(permit: NewJobPermit, error: String) {
        // Only a RESERVED op is moved to ABORT_PENDING here.
        store.updateOp(
            permit.attempt.opId, listOf("RESERVED"),
            "ABORT_PENDING", error = error.take(200),
        )
        resolvePending()
    }

    /** Local rows committed: LOCAL_COMMITTED -> COMMITTED (best-effort;
     * a later [resolvePending] settles it if this is missed). */
    fun confirmImported() {
        resolvePending()
    }

    /**
     * Settles every non-terminal op under the CURRENT registration and returns
     * how many remain unresolved. Idempotent and safe to call from any
     * callback. Ops whose device key no longer exists or differs from the
     * current one are left as-is.
     */
    fun resolvePending(): Int {
        val pending = store.unresolvedOps()
        if (pending.isEmpty()) return 0
        val installationId = installation.installationId()
        val key = keys.existing()
        for (op in pending) {
            val resolution = LicenseOps.resolutionFor(op.state)
            if (resolution == OpResolution.NONE) continue
            // This runs before the key check below. Interrupted ops therefore become ABORT_PENDING
            // even when they cannot be sent to the server on this pass.
            if (op.state == "RESERVING" || op.state == "RESERVED") {
                // This process will not finish the interrupted import. Make the
                // failed state durable and observable before the network leg so
                // a crash here cannot leave an invisible phantom reservation.
                store.updateOp(
                    op.opId, listOf(op.state), "ABORT_PENDING",
                    error = "interrupted",
                )
            }
            // Ops bound to another key, or found when there is no registration, are skipped and
            // counted as unresolved.
            if (installationId == null || key == null ||
                LicenseBinding.deviceKeySha256(key.publicKeySpki) != op.deviceKeySha256
            ) continue
            // Each op gets its own challenge. A failed challenge leaves the op for the next call.
            val challenge = when (val r = server.challenge()) {
                is ServerResult.Ok -> r.value
                else -> continue
            }
            val fields = mapOf("op_id" to op.opId, "session_id" to op.sessionId)
            val action = if (resolution == OpResolution.SEND_COMMIT) "commit_job" else "abort_job"
            val result = if (resolution == OpResolution.SEND_COMMIT) {
                server.commitJob(
                    LicenseRequestSigning.signedInstallation(
                        action, installationId, challenge.challenge, fields, key
                    )
                )
            } else {
                server.abortJob(
                    LicenseRequestSigning.signedInstallation(
                        action, installationId, challenge.challenge, fields, key
                    )
                )
            }
            (result as? ServerResult.Ok)?.value?.let(installation::saveLastKnownStatus)
            // Null means the outcome is not final, so the op keeps its state for a later pass.
            val newState = LicenseOps.stateAfterServer(resolution, result) ?: continue
            // For abort, the expected state is ABORT_PENDING. That also covers ops that were
            // RESERVING or RESERVED above, because they were already moved to ABORT_PENDING.
            val from = if (resolution == OpResolution.SEND_COMMIT) listOf("LOCAL_COMMITTED") else listOf("ABORT_PENDING")
            store.updateOp(
                op.opId, from, newState,
                error = if (result is ServerResult.Rejected) result.reason.name else "",
            )
        }
        // Re-reads the store so the count reflects the updates made in this pass.
        return store.unresolvedOps().size
    }

    // ---- status / email / IAP ------------------------------------------

    private fun <T> remember(
        result: ServerResult<T>,
        statusOf: (T) -> LicenseStatus?,
    ): ServerResult<T> {
        // Unreachable results carry no status, so nothing is cached for them.
        when (result) {
            is ServerResult.Ok -> statusOf(result.value)?.let(installation::saveLastKnownStatus)
            is ServerResult.Rejected -> result.status?.let(installation::saveLastKnownStatus)
            is ServerResult.Unreachable -> Unit
        }
        return result
    }

    private fun <T> signedCall(
        action: String,
        fields: Map<String, String>,
        call: (SignedInstallationRequest) -> ServerResult<T>,
    ): ServerResult<T> {
        val first = signedCallOnce(action, fields, call)
        // If the server no longer knows the installation, mark it lost and
        // re-run the whole challenge + fresh signature once.
        return if (lostByServer(first)) signedCallOnce(action, fields, call) else first
    }

    private fun <T> signedCallOnce(
        action: String,
        fields: Map<String, String>,
        call: (SignedInstallationRequest) -> ServerResult<T>,
    ): ServerResult<T> {
        val reg = ensureRegistered()
        if (reg is Reg.Denied) {
            // Converts a registration denial into a ServerResult. Reasons other than Connection or
            // License, such as DeviceKeyUnavailable, become INVALID_RESPONSE.
            return when (val d = reg.reason) {
                is DenyReason.Connection -> ServerResult.Unreachable(d.problem)
                is DenyReason.License -> ServerResult.Rejected(d.rejection, d.status)
                else -> ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
            }
        }
        reg as Reg.Ok
        val challenge = when (val r = server.challenge()) {
            is ServerResult.Ok -> r.value
            is ServerResult.Unreachable -> return ServerResult.Unreachable(r.problem)
            is ServerResult.Rejected -> return ServerResult.Rejected(r.reason, r.status)
        }
        val signed = LicenseRequestSigning.signedInstallation(
            action, reg.installationId, challenge.challenge, fields, reg.key,
        )
        return call(signed)
    }

    fun refreshStatus(): ServerResult<LicenseStatus> =
        remember(signedCall("status", versionFields()) { server.status(it) }) { it }

    /** App version, SDK level and, when set, the version name sent with
     * status and update checks. */
    private fun versionFields(): Map<String, String> = buildMap {
        put("app_version", appVersionCode.toString())
        put("sdk_int", sdkInt.toString())
        // The version name is capped at 64 characters and left out when blank.
        appVersionName.takeIf(String::isNotBlank)?.let { put("app_version_name", it.take(64)) }
    }

    // ---- signed update / route / zone ------------------------------------

    /** NOT_CONFIGURED when no update server is available. */
    fun checkForUpdate(): ServerResult<UpdateOffer?> {
        val api = updateServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        return signedCall("update_check", versionFields()) { api.checkUpdate(it) }
    }

    fun reportUpdate(assignmentId: String, event: String, detail: String? = null): ServerResult<Unit> {
        val api = updateServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        val extra = buildMap {
            put("assignment_id", assignmentId)
            put("event", event)
            put("app_version", appVersionCode.toString())
            // Keeps only letters, digits and the listed punctuation, then caps the detail at 200
            // characters. It is left out if nothing remains.
            detail?.filter { it.isLetterOrDigit() || it in " .,:;_-=/()" }
                ?.take(200)?.takeIf(String::isNotBlank)?.let { put("detail", it) }
        }
        return signedCall("update_report", extra) { api.reportUpdate(it) }
    }

    fun checkRoute(currentSha256: String?, engineVersion: Int): ServerResult<RouteCheck> {
        val api = routeServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        return signedCall(
            "route_check",
            buildMap {
                // A null hash is sent as an empty string, so the key is always present in the
                // signed fields.
                put("current_sha256", currentSha256.orEmpty())
                put("engine", engineVersion.toString())
            },
        ) { api.checkRoute(it) }
    }

    fun reportRoute(assignmentId: String, event: String, detail: String? = null): ServerResult<Unit> {
        val api = routeServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        return signedCall(
            "route_report",
            buildMap {
                put("assignment_id", assignmentId)
                put("event", event)
                // Same filter as the update report, except that a double quote is also allowed.
                detail?.filter { it.isLetterOrDigit() || it in " .,:;_-=/()\"" }
                    ?.take(200)?.takeIf(String::isNotBlank)?.let { put("detail", it) }
            },
        ) { api.reportRoute(it) }
    }

    /** Uploads the zone history payload; the signed request carries its SHA-256. */
    fun syncZoneHistory(payload: String): ServerResult<List<String>> {
        val api = routeServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        // Produces 64 lowercase hex characters. Masking with 0xff turns a signed byte into 0..255,
        // so byte -1 becomes "ff" instead of "ffffffff".
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Only the hash is in the signed fields. The payload itself is passed alongside.
        return signedCall("zone_history", mapOf("payload_sha256" to hash)) {
            api.syncZoneHistory(it, payload)
        }
    }

    /** Downloads the offered update into [target]; this method only moves
     * bytes, verifying the file is up to the caller. */
    fun downloadUpdate(
        offer: UpdateOffer,
        target: File,
        cancelled: () -> Boolean,
        progress: (received: Long, total: Long) -> Unit,
    ): ServerResult<Long> {
        val api = updateServer ?: return ServerResult.Unreachable(
            ConnectionProblem.NOT_CONFIGURED
        )
        // This is not a signed call, so downloading never registers or sends a challenge.
        return api.download(offer.downloadPath, target, cancelled, progress)
    }

    // The response status is not cached for email_start. The email is trimmed before it is signed.
    fun requestEmailCode(email: String): ServerResult<EmailCodeSent> =
        signedCall("email_start", mapOf("email" to email.trim())) { server.startEmailVerification(it) }

    fun verifyEmailCode(code: String): ServerResult<LicenseStatus> =
        remember(signedCall("email_verify", mapOf("code" to code.trim())) { server.verifyEmail(it) }) { it }

    fun activatePro(code: String): ServerResult<LicenseStatus> =
        remember(signedCall("pro_activate", mapOf("code" to code.trim())) { server.activatePro(it) }) { it }

    /** The last status cached locally; available offline. */
    fun lastKnownStatus(): LicenseStatus? = installation.lastKnownStatus()

    // ---- open / export local verification (offline) --------------------

    fun checkSessionAccess(sessionId: String): ContinueDecision =
        LicenseGate.decideContinue(
            sessionId = sessionId,
            binding = store.sessionBinding(sessionId),
            deviceKey = keys.existing(),
            verifier = verifier,
        )

    // ---- loss recovery ---------------------------------------------------

    /**
     * Requests a recovery grant re-binding [sessionId] to the current device
     * key. A response without a recovery token means the request awaits admin
     * review.
     */
    fun requestRecovery(sessionId: String, sourceSha256Fallback: String?): RecoveryOutcome {
        // A binding whose source sha was cleared is backfilled from the
        // caller's freshly derived source hash.
        var binding = store.sessionBinding(sessionId)
            ?: return RecoveryOutcome.Denied(
                DenyReason.InvalidGrant(GrantProblem.MISSING),
            )
        // The backfill happens only when the stored sha is blank and the fallback has content. The
        // binding is then re-read so fileBinding uses the new value.
        if (binding.sourceSha256.isBlank() && !sourceSha256Fallback.isNullOrBlank()) {
            store.setSourceShaIfBlank(sessionId, sourceSha256Fallback)
            binding = store.sessionBinding(sessionId)!!
        }
        val reg = ensureRegistered()
        if (reg is Reg.Denied) return RecoveryOutcome.Denied(reg.reason)
        reg as Reg.Ok

        val deviceKeySha = LicenseBinding.deviceKeySha256(reg.key.publicKeySpki)
        // A LEGACY_UNVERIFIED binding's grant cannot be verified on the
        // device; other bindings must carry a valid grant.
        val boundFp: String
        // LEGACY is an opaque sentinel. It is not a fingerprint.
        if (binding.kind == "LEGACY_UNVERIFIED") {
            // No verifiable claims exist; send an opaque sentinel and let the
            // server decide.
            boundFp = "LEGACY"
        } else {
            // The fingerprint is the device key hash from a locally valid grant. Any invalid grant
            // denies with MISSING before any network call.
            boundFp = (verifier.verify(binding.grantToken) as? GrantCheck.Valid)?.grant?.deviceKeySha256
                ?: return RecoveryOutcome.Denied(
                    DenyReason.InvalidGrant(GrantProblem.MISSING),
                )
        }
        val challenge = when (val r = server.challenge()) {
            is ServerResult.Ok -> r.value
            else -> return RecoveryOutcome.Denied(r.asDenyOrNull()!!)
        }
        // checkRecoveryGrant checks this nonce against the returned token.
        val nonce = LicenseGate.newNonce()
        val request = RecoveryRequest(
            installationId = reg.installationId,
            sessionId = sessionId,
            fileBinding = LicenseBinding.fileBinding(binding.sourceSha256, sessionId),
            originalGrantToken = binding.grantToken,
            oldDeviceKeySha256 = boundFp,
            newPublicKeySpki = LicenseBase64Url.encode(reg.key.publicKeySpki),
            newDeviceKeySha256 = deviceKeySha,
            newAttestationChain = reg.key.attestationChain().map(LicenseBase64Url::encode),
            clientNonce = nonce,
            serverChallenge = challenge.challenge,
            signature = "",
        )
        val signed = request.copy(
            signature = LicenseBase64Url.encode(
                reg.key.sign(LicenseRequestSigning.recoveryText(request).toByteArray(Charsets.UTF_8))
            )
        )
        return when (val r = server.requestRecovery(signed)) {
            is ServerResult.Ok -> when (val token = r.value.recoveryToken) {
                // Ok with no token means the request is waiting for admin review.
                null -> RecoveryOutcome.PendingAdminReview
                else -> when (val check = LicenseGate.checkRecoveryGrant(
                    token = token,
                    binding = binding,
                    newDeviceKeySha256 = deviceKeySha,
                    expectedNonce = nonce,
                    verifier = verifier,
                )) {
                    is RecoveryCheck.Invalid -> RecoveryOutcome.Denied(
                        DenyReason.InvalidGrant(check.problem),
                    )
                    is RecoveryCheck.Valid -> {
                        // If the store refuses to apply a grant that has already been verified,
                        // the request is still reported as denied.
                        if (store.applyRecovery(sessionId, token, deviceKeySha)) {
                            RecoveryOutcome.Recovered
                        } else {
                            RecoveryOutcome.Denied(
                                DenyReason.InvalidGrant(GrantProblem.MISSING),
                            )
                        }
                    }
                }
            }
            else -> RecoveryOutcome.Denied(r.asDenyOrNull()!!)
        }
    }

    // The outcome of ensureRegistered: either a usable installation id and key, or a denial
    // reason.
    private sealed class Reg {
        class Ok(val installationId: String, val key: DeviceKey) : Reg()
        class Denied(val reason: DenyReason) : Reg()
    }

    private companion object {
        /**
         * Lives in the companion object, so every coordinator instance in the process shares one
         * registration lock, not just one instance.
         */
        val REGISTRATION_LOCK = Any()
    }
}
