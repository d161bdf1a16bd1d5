/*
 * Extension functions on RackviaScreenState decide whether automatic putaway by zone applies to
 * the current job, and manage zones for the job and for the employee. Under jobZoneConfig "v105",
 * products are put away in batches through rackviaApplyAutoPutaway; under "v141", single products
 * are checked with isLiveAutoZoneProduct and coupleAutoPutaway. Request functions check input and
 * then either set a pending field (zonePendingAdd, zonePendingRemove, autoToggleTarget,
 * placementConfirm) or call the matching commit function directly. Commit functions write through
 * employeeStore, call reloadJobZoneConfig and refresh employeeZones from the store. A batch that
 * changed products is followed by an undo reset, a record recount and saveState.
 */
package com.example.barcodescanner

/**
 * All three must hold. An empty jobZones keeps this false even when the job flag is on.
 */
fun RackviaScreenState.jobAutoZonesActive() =
    jobZoneConfig == "v105" && jobAutoPutawayEnabled && jobZones.isNotEmpty()

/**
 * Applies only in "v105" mode; the product's vieta is matched against the whole jobZones list.
 */
fun RackviaScreenState.shouldAutoPutawayProduct(product: Product) =
    jobAutoZonesActive() && rackviaIsAutoZoneLocation(product.vieta, jobZones)

/**
 * Gives the same result as jobAutoZonesActive, so it is false for "v141" jobs.
 */
fun RackviaScreenState.hasAutoPutawayZonesEnabled() = jobAutoZonesActive()

/**
 * The "v141" counterpart of jobAutoZonesActive, with the same flag and non-empty zone
 * requirements.
 */
fun RackviaScreenState.jobLiveAutoZonesActive() =
    jobZoneConfig == "v141" && jobAutoPutawayEnabled && jobZones.isNotEmpty()

// Tinka, kai darbas v141, zonos ON, prekė nebuvo rasta papildomai (extraFound=false)
// ir jos lokacijos zona yra aktyvaus darbo zonų sąraše.
fun RackviaScreenState.isLiveAutoZoneProduct(product: Product): Boolean {
    if (product.extraFound) return false
    if (!jobLiveAutoZonesActive()) return false
    // A location with no zone from rackviaLocationZone never counts as live.
    val zone = rackviaLocationZone(product.vieta) ?: return false
    return zone in jobZones
}

// Automatinis padėjimas susiejamas tik SUTIKRINIMO ir DĖLIOJIMO režimuose.
fun RackviaScreenState.coupleAutoPutaway(before: Product, after: Product): Product {
    if (workMode != "SUTIKRINIMAS" && workMode != "DĖLIOJIMAS") return after
    // The live check runs on the before product, so its state before the edit decides the
    // coupling.
    return rackviaCoupleAutoPutaway(before, after, isLiveAutoZoneProduct(before))
}

fun RackviaScreenState.autoPutawayStatusLabel(): String {
    // "v141" is checked first, so such a job shows either OFF or its sorted zones, never the zone
    // count or the review label.
    if (jobZoneConfig == "v141") {
        return if (jobLiveAutoZonesActive()) {
            "ON (zonos: ${rackviaSortZones(jobZones).joinToString(", ")})"
        } else "OFF"
    }
    if (hasAutoPutawayZonesEnabled()) return "ON (zonų: ${jobZones.size})"
    return if (jobZoneConfig == "legacy_review") "laukia patvirtinimo" else "OFF"
}

fun RackviaScreenState.applySavitarnaPutawayIfNeeded(): Int {
    // Returns 0 when skipped, -1 on failure, otherwise the number of changed products.
    if (workMode != "DĖLIOJIMAS" || !hasAutoPutawayZonesEnabled()) return 0
    // Copies the zones so the predicate works on a fixed list.
    val zones = jobZones.toList()
    val result = rackviaApplyAutoPutaway(
        localDb = if (dbHasProducts()) localDb else null,
        memoryProducts = products,
        isAutoLocation = { rackviaIsAutoZoneLocation(it, zones) }
    )
    // On error, the recount and saveState below are skipped.
    if (result.error != null) {
        status = "Automatinis padėjimas nepavyko, kiekiai nepakeisti: ${result.error}"
        playErrorFeedback(context)
        return -1
    }
    if (result.changedCount > 0) {
        // A change saved to the database drops the single-item undo fields and marks database undo
        // as available instead.
        if (result.savedToDb) {
            undoIndex = null
            undoProduct = null
            undoText = ""
            undoNewMapBarcode = null
            dbUndoAvailable = true
        }
        dbRecordCount = localDb.countProducts()
        saveState()
    }
    return result.changedCount
}

/**
 * Same tail as applySavitarnaPutawayIfNeeded, for callers that ran rackviaApplyAutoPutaway
 * themselves. It ignores result.error, so callers check it first.
 */
fun RackviaScreenState.afterAutoPutawayResult(result: RackviaAutoPutawayResult) {
    if (result.changedCount > 0) {
        if (result.savedToDb) {
            undoIndex = null
            undoProduct = null
            undoText = ""
            undoNewMapBarcode = null
            dbUndoAvailable = true
        }
        dbRecordCount = localDb.countProducts()
        saveState()
    }
}

/**
 * Returns -1 on failure, the changed count on immediate apply, and 0 when the zone is only stored
 * for the session.
 */
fun RackviaScreenState.addZoneToCurrentJob(zone: String): Int {
    // v105 darbe DĖLIOJIMO metu zona pritaikoma iškart ir atitinkančios prekės padedamos automatiškai.
    if (workMode == "DĖLIOJIMAS" && jobAutoPutawayEnabled &&
        jobZoneConfig == "v105"
    ) {
        // With products in the database, the session zone is written through beforeCommit with the
        // database handle given to it, not by a separate addSessionZone call.
        val result = if (dbHasProducts()) {
            rackviaApplyAutoPutaway(
                localDb = localDb,
                memoryProducts = products,
                isAutoLocation = { rackviaZoneMatches(it, zone) },
                beforeCommit = { database -> employeeStore.insertSessionZoneIn(database, zone) }
            )
        } else {
            // Without database products the zone is saved first. If that throws, no putaway runs
            // and the exception becomes an error result, with "nežinoma" when its message is null.
            runCatching { employeeStore.addSessionZone(zone) }
                .fold(
                    onSuccess = {
                        rackviaApplyAutoPutaway(
                            localDb = null,
                            memoryProducts = products,
                            isAutoLocation = { rackviaZoneMatches(it, zone) }
                        )
                    },
                    onFailure = {
                        RackviaAutoPutawayResult(
                            changedCount = 0,
                            savedToDb = false,
                            error = it.message ?: "nežinoma"
                        )
                    }
                )
        }
        // Reloaded before the error check, so job zone state matches the store even after a
        // failure.
        reloadJobZoneConfig()
        if (result.error != null) {
            status = "Zona nepritaikyta, kiekiai nepakeisti: ${result.error}"
            playErrorFeedback(context)
            return -1
        }
        afterAutoPutawayResult(result)
        return result.changedCount
    }
    // Otherwise the zone is only stored for the session. The return inside onFailure exits
    // addZoneToCurrentJob itself.
    runCatching { employeeStore.addSessionZone(zone) }
        .onSuccess { reloadJobZoneConfig() }
        .onFailure {
            reloadJobZoneConfig()
            status = "Zona dabartiniam darbui neišsaugota: ${it.message ?: "nežinoma"}"
            playErrorFeedback(context)
            return -1
        }
    return 0
}

/**
 * True under exactly the conditions of addZoneToCurrentJob's immediate-apply branch.
 */
fun RackviaScreenState.placementNeedsConfirm(): Boolean =
    workMode == "DĖLIOJIMAS" && jobAutoPutawayEnabled && jobZoneConfig == "v105"

fun RackviaScreenState.countPlacementCandidates(zones: List<String>): Int =
    if (dbHasProducts()) {
        // A store error counts as 0 candidates.
        runCatching { employeeStore.countAutoPutawayCandidates(zones) }.getOrDefault(0)
    } else {
        products.count {
            // A product counts when suskaiciuota exceeds padeta and its location falls in one of
            // the zones.
            it.suskaiciuota > it.padeta && rackviaIsAutoZoneLocation(it.vieta, zones)
        }
    }

fun RackviaScreenState.commitZoneAdd(
    zone: String,
    choice: RackviaZoneAddChoice,
    confirmed: Boolean = false
) {
    val employeeId = currentEmployeeId
    // CANCEL or no selected employee leaves everything, including zoneInput, untouched.
    if (choice == RackviaZoneAddChoice.CANCEL || employeeId.isBlank()) return
    // Without confirmation, only placementConfirm is set with the candidate count. Calling again
    // with confirmed = true gets past this check.
    if (choice == RackviaZoneAddChoice.APPLY_NOW && hasActiveJobForZones() &&
        zone !in jobZones && placementNeedsConfirm() && !confirmed
    ) {
        placementConfirm = RackviaPlacementConfirm(
            zoneToAdd = zone,
            zones = listOf(zone),
            count = countPlacementCandidates(listOf(zone))
        )
        return
    }
    if (choice == RackviaZoneAddChoice.APPLY_NOW &&
        hasActiveJobForZones() &&
        zone !in jobZones
    ) {
        val changed = addZoneToCurrentJob(zone)
        // A negative result means addZoneToCurrentJob already set an error status, so the
        // employee-level save is skipped too.
        if (changed < 0) {
            return
        }
        status = when {
            workMode == "DĖLIOJIMAS" && changed > 0 ->
                "Zona „$zone“ pritaikyta: padėta automatiškai ($changed)"
            workMode == "DĖLIOJIMAS" ->
                "Zona „$zone“ pritaikyta dabartiniam darbui (atitinkančių nepadėtų prekių nėra)"
            else -> "Zona „$zone“ bus pritaikyta pereinant į DĖLIOJIMĄ"
        }
    }
    // The employee-level save runs for both APPLY_NOW and FUTURE_ONLY.
    if (zone !in employeeZones) {
        runCatching { employeeStore.addEmployeeZone(employeeId, zone) }
            .onFailure {
                // If APPLY_NOW already put the zone in jobZones, the message says it was applied
                // to the current job but not saved for future ones.
                status = if (choice == RackviaZoneAddChoice.APPLY_NOW && zone in jobZones) {
                    "Zona pritaikyta dabartiniam darbui, bet neišsaugota būsimiems: ${it.message ?: "nežinoma"}"
                } else {
                    "Zona neišsaugota: ${it.message ?: "nežinoma"}"
                }
                playErrorFeedback(context)
            }
            .onSuccess {
                // On success with APPLY_NOW and an active job, the status from the apply step is
                // kept.
                if (choice == RackviaZoneAddChoice.FUTURE_ONLY || !hasActiveJobForZones()) {
                    status = "Zona „$zone“ išsaugota būsimiems darbams"
                }
            }
    }
    // Reloaded from the store; a read error leaves the list empty.
    employeeZones.clear()
    employeeZones.addAll(
        runCatching { employeeStore.employeeZones(employeeId) }.getOrDefault(emptyList())
    )
    zoneInput = ""
    zoneInputError = ""
}

fun RackviaScreenState.requestAddZone(raw: String) {
    if (currentEmployeeId.isBlank()) {
        zoneInputError = "Pirmiausia pasirinkite darbuotoją"
        return
    }
    // Jobs in "legacy_review" cannot take new zones until the review dialog is handled.
    if (hasActiveJobForZones() && jobZoneConfig == "legacy_review") {
        showLegacyZoneReviewDialog = true
        return
    }
    val clean = rackviaCleanZone(raw)
    // The check gets the raw input, while messages and pending values use the cleaned zone.
    when (rackviaCheckZoneAdd(raw, employeeZones, jobZones, hasActiveJobForZones())) {
        RackviaZoneAddCheck.EMPTY -> zoneInputError = "Įveskite zonos pavadinimą"
        RackviaZoneAddCheck.DUPLICATE -> zoneInputError = "Zona „$clean“ jau yra sąraše"
        RackviaZoneAddCheck.NEW -> {
            zoneInputError = ""
            // With an active job the zone waits for the user's choice. Without one it is saved for
            // future jobs at once.
            if (hasActiveJobForZones()) {
                zonePendingAddOnlyCurrent = false
                zonePendingAdd = clean
            } else {
                commitZoneAdd(clean, RackviaZoneAddChoice.FUTURE_ONLY)
            }
        }
        RackviaZoneAddCheck.ONLY_MISSING_IN_CURRENT_JOB -> {
            zoneInputError = ""
            // Marks a zone the employee already has but the current job lacks.
            zonePendingAddOnlyCurrent = true
            zonePendingAdd = clean
        }
    }
}

fun RackviaScreenState.commitZoneRemove(zone: String, choice: RackviaZoneRemoveChoice) {
    val employeeId = currentEmployeeId
    when (choice) {
        RackviaZoneRemoveChoice.CANCEL -> return
        RackviaZoneRemoveChoice.CURRENT_AND_FUTURE -> {
            // The session zone is removed first. If that fails, the employee zones are not
            // touched.
            if (hasActiveJobForZones() && zone in jobZones) {
                runCatching { employeeStore.removeSessionZone(zone) }
                    .onSuccess { reloadJobZoneConfig() }
                    .onFailure {
                        reloadJobZoneConfig()
                        status = "Zona nepašalinta: ${it.message ?: "nežinoma"}"
                        playErrorFeedback(context)
                        // This return leaves commitZoneRemove, skipping the refresh and the final
                        // status.
                        return
                    }
            }
            if (employeeId.isNotBlank() && zone in employeeZones) {
                runCatching { employeeStore.removeEmployeeZone(employeeId, zone) }
                    .onFailure {
                        status = "Zona nepašalinta iš būsimų darbų: ${it.message ?: "nežinoma"}"
                        playErrorFeedback(context)
                        return
                    }
            }
        }
        RackviaZoneRemoveChoice.FUTURE_ONLY -> {
            if (employeeId.isNotBlank() && zone in employeeZones) {
                runCatching { employeeStore.removeEmployeeZone(employeeId, zone) }
                    .onFailure {
                        status = "Zona nepašalinta iš būsimų darbų: ${it.message ?: "nežinoma"}"
                        playErrorFeedback(context)
                        return
                    }
            }
        }
    }
    // Cleared even when no employee is selected.
    employeeZones.clear()
    if (employeeId.isNotBlank()) {
        employeeZones.addAll(
            runCatching { employeeStore.employeeZones(employeeId) }.getOrDefault(emptyList())
        )
    }
    // FUTURE_ONLY on a zone still in the active job gets a message that it stays until the job
    // ends.
    status = if (choice == RackviaZoneRemoveChoice.FUTURE_ONLY && hasActiveJobForZones() && zone in jobZones) {
        "Zona „$zone“ pašalinta būsimiems darbams; dabartiniame darbe lieka iki jo pabaigos"
    } else {
        "Zona „$zone“ pašalinta"
    }
}

fun RackviaScreenState.requestRemoveZone(zone: String) {
    // With an active job the user chooses the scope; otherwise both scopes are removed at once.
    if (hasActiveJobForZones()) {
        zonePendingRemove = zone
    } else {
        commitZoneRemove(zone, RackviaZoneRemoveChoice.CURRENT_AND_FUTURE)
    }
}

fun RackviaScreenState.setEmployeeAutoPutaway(enable: Boolean): Boolean {
    if (currentEmployeeId.isBlank()) {
        status = "Pirmiausia pasirinkite darbuotoją"
        return false
    }
    // Asking for the current value counts as success without saving.
    if (employeeAutoPutawayEnabled == enable) return true
    employeeAutoPutawayEnabled = enable
    if (!saveEmployeeSettings()) {
        // The in-memory flag is rolled back so it matches what was stored.
        employeeAutoPutawayEnabled = !enable
        return false
    }
    return true
}

fun RackviaScreenState.setJobAutoPutaway(
    enable: Boolean,
    confirmed: Boolean = false
): Boolean {
    // Returns false when there is no job, in "legacy_review", while waiting for confirmation, or
    // on failure.
    if (!hasActiveJobForZones()) return false
    if (jobZoneConfig == "legacy_review") {
        showLegacyZoneReviewDialog = true
        return false
    }
    if (jobAutoPutawayEnabled == enable) return true
    // Putaway runs at once only when enabling in DĖLIOJIMAS with at least one job zone.
    val applyNow = enable && workMode == "DĖLIOJIMAS" && jobZones.isNotEmpty()
    if (applyNow && !confirmed) {
        placementConfirm = RackviaPlacementConfirm(
            zoneToAdd = null,
            zones = jobZones.toList(),
            count = countPlacementCandidates(jobZones.toList())
        )
        return false
    }
    // With database products, the session flag is written through beforeCommit with the database
    // handle given to it.
    if (applyNow && dbHasProducts()) {
        val zones = jobZones.toList()
        val result = rackviaApplyAutoPutaway(
            localDb = localDb,
            memoryProducts = products,
            isAutoLocation = { rackviaIsAutoZoneLocation(it, zones) },
            beforeCommit = { database -> employeeStore.setSessionAutoPutawayEnabledIn(database, true) }
        )
        reloadJobZoneConfig()
        if (result.error != null) {
            status = "Automatinis padėjimas neįjungtas, kiekiai nepakeisti: ${result.error}"
            playErrorFeedback(context)
            return false
        }
        afterAutoPutawayResult(result)
        status = "Automatinis padėjimas: ON (padėta ${result.changedCount})"
        return true
    }
    // Otherwise the flag is saved first. On failure the return exits setJobAutoPutaway with false.
    runCatching { employeeStore.setSessionAutoPutawayEnabled(enable) }
        .onSuccess { reloadJobZoneConfig() }
        .onFailure {
            reloadJobZoneConfig()
            status = "Nepavyko pakeisti: ${it.message ?: "nežinoma"}"
            playErrorFeedback(context)
            return false
        }
    if (applyNow) {
        // A -1 result is clamped to 0 for the message.
        val changedCount = applySavitarnaPutawayIfNeeded().coerceAtLeast(0)
        status = "Automatinis padėjimas: ON (padėta $changedCount)"
    } else {
        status = "Automatinis padėjimas: ${if (enable) "ON" else "OFF"}"
    }
    return true
}

fun RackviaScreenState.requestToggleAutoPutaway() {
    if (currentEmployeeId.isBlank()) {
        status = "Pirmiausia pasirinkite darbuotoją"
        return
    }
    if (!hasActiveJobForZones()) {
        // With no active job, only the employee-level setting flips.
        setEmployeeAutoPutaway(!employeeAutoPutawayEnabled)
        return
    }
    if (jobZoneConfig == "legacy_review") {
        showLegacyZoneReviewDialog = true
        return
    }
    // Holds the opposite of the job flag as the target.
    autoToggleTarget = !jobAutoPutawayEnabled
}

fun RackviaScreenState.commitAutoToggle(
    enable: Boolean,
    currentToo: Boolean,
    confirmed: Boolean = false
) {
    // With currentToo false only the employee setting changes. With true, the employee setting
    // changes only if setJobAutoPutaway succeeded. For example, enabling while confirmation is
    // pending returns false here and leaves the employee setting as it was.
    if (!currentToo || setJobAutoPutaway(enable, confirmed)) {
        val futureSaved = setEmployeeAutoPutaway(enable)
        if (!currentToo && futureSaved) {
            status = "Automatinis padėjimas būsimiems darbams: ${if (enable) "ON" else "OFF"}"
        }
    }
}
