/*
 * Drives one inventory-counting job on top of RackviaInventoryStore: choosing and completing the
 * active location, turning barcode scans into counts or found-elsewhere quantities, allocating and
 * confirming transfers, reconciling mixed piles, and resolving barcode mappings, corrections and
 * extra items. Methods that act on the active location first call job(), which throws
 * InvStoreException when the store's active job is not this jobId. Outcomes that ask for a
 * confirmation, a choice or a quantity are answered by repeating the same call with the matching
 * flag or value, and the store write happens only on that repeated call. Many store failures are
 * caught and turned into Invalid, Blocked or Stale outcomes. The only state kept here is the
 * lazily parsed route model and an in-memory set of found-elsewhere confirmations tied to one
 * location key.
 */
package com.example.barcodescanner

/**
 * barcodeMap supplies an external barcode-to-item mapping; the default maps nothing, so with it
 * scans resolve only through the CSV list and stored barcode decisions.
 */
class RackviaInventoryCounter(
    private val store: RackviaInventoryStore,
    private val jobId: String,
    private val barcodeMap: (String) -> String? = { null },
) {
    // Result of resolve: Go carries the item and position to count or record, and Stop carries an
    // outcome that scan returns to the caller unchanged.
    private sealed class Resolution {
        class Go(val target: InvCountTarget) : Resolution()
        class Stop(val outcome: InvScanOutcome) : Resolution()
    }

    // Returns the store's active job only when it belongs to this counter's jobId and throws
    // otherwise, so no method here acts on another job's active location.
    private fun job(): InvJob {
        val active = store.activeJob()
        return if (active != null && active.jobId == jobId) active else {
            throw InvStoreException("Aktyvus inventorizacijos darbas nerastas")
        }
    }

    // Location key of the active location; an empty key means no location is active, and the
    // isEmpty checks throughout the class rely on that.
    private fun activeKey(job: InvJob = job()): String =
        rackviaInvLocationKey(job.activeLocation)

    // Number of CSV rows at the given location still waiting to be counted. An empty key gives 0
    // without asking the store.
    private fun remainingAt(key: String): Int {
        if (key.isEmpty()) return 0
        // Nesuskaičiuotos šios vietos CSV pozicijos.
        val pending = store.locationRows(jobId, key).count {
            // Only CSV rows still to count: rows without a CSV location, rows found elsewhere and
            // rows already counted are excluded. view() uses the same predicate for
            // remaining.
            !it.noCsvLocation && !it.foundElsewhere && it.counted == null
        }
        return pending
    }

    // ---------------------------------------------------------------- būklė

    fun usesRouteModel(): Boolean = routeModel != null

    // Parsed on first use and then cached for the life of this counter, so later changes to the
    // stored route JSON are not picked up by this instance. Blank JSON or any parse failure gives
    // null, which makes usesRouteModel false and is passed as null to rackviaJobRouteKey.
    private val routeModel: WvRouteModel? by lazy {
        store.routeJson(jobId).takeIf { it.isNotBlank() }?.let { json ->
            runCatching { WvRouteModelParser.parse(json).model }.getOrNull()
        }
    }

    // Snapshot for the counting screen. rows is empty when no location is active, and remaining
    // applies the same uncounted-CSV-row predicate as remainingAt, so the screen and the
    // leave/complete checks agree on the number.
    fun view(): InvCountingView {
        val job = job()
        val key = activeKey(job)
        val rows = if (key.isEmpty()) emptyList() else store.locationRows(jobId, key)
        val transferRows = store.moveRows(jobId)
        // pendingMoves counts only move rows not yet confirmed, and unallocatedRows counts
        // found-elsewhere rows that still have some quantity without a destination.
        return InvCountingView(
            job = job,
            activeLocation = job.activeLocation,
            activeInCsv = key.isNotEmpty() && store.isCsvLocation(jobId, key),
            rows = rows,
            remaining = rows.count { !it.noCsvLocation && !it.foundElsewhere && it.counted == null },
            progress = store.progress(jobId),
            lastAction = store.lastAction(jobId),
            mode = store.workState(jobId),
            pendingMoves = transferRows.count { !it.confirmed },
            unallocatedRows = store.foundElsewhereRows(jobId).count { it.unallocated > 0L },
        )
    }

    // --------------------------------------------------------------- vietos

    fun selectLocation(
        raw: String,
        leaveConfirmed: Boolean = false,
        reopenConfirmed: Boolean = false,
    ): InvLocationOutcome {
        // Checks run in a fixed order and each one returns before anything is written: an empty
        // key is invalid, re-selecting the active location changes nothing, leaving a location
        // with uncounted CSV rows needs leaveConfirmed, and entering a completed location needs
        // reopenConfirmed. Because every call repeats all checks, the caller answering
        // ConfirmReopen must pass leaveConfirmed again. Example: A active with 3 uncounted rows
        // and B completed: the first call gives ConfirmLeave(remaining = 3), the second with
        // leaveConfirmed gives ConfirmReopen, and the third with both flags reopens B.
        val trimmed = raw.trim()
        val key = rackviaInvLocationKey(trimmed)
        if (key.isEmpty()) return InvLocationOutcome.Invalid("Įveskite arba nuskenuokite vietą")
        val job = job()
        val currentKey = activeKey(job)
        // Unchanged writes nothing and keeps the found-elsewhere confirmations of the current
        // location.
        if (currentKey == key) return InvLocationOutcome.Unchanged(job.activeLocation)
        val remaining = remainingAt(currentKey)
        if (currentKey.isNotEmpty() && remaining > 0 && !leaveConfirmed) {
            // target carries the trimmed input, so the caller can repeat the same selection with
            // leaveConfirmed set.
            return InvLocationOutcome.ConfirmLeave(
                previous = job.activeLocation,
                remaining = remaining,
                target = trimmed,
            )
        }
        val targetState = store.locationState(jobId, key)
        if (targetState == InvLocationState.UZBAIGTA && !reopenConfirmed) {
            return InvLocationOutcome.ConfirmReopen(location = trimmed)
        }
        // Null when no location was active before, so completedPrevious only ever names a real
        // previous location.
        val previous = job.activeLocation.takeIf { currentKey.isNotEmpty() }
        // A completed location goes through reopenLocation instead of switchLocation, and the
        // outcome reports it as reopened.
        if (targetState == InvLocationState.UZBAIGTA) {
            store.reopenLocation(jobId, trimmed)
        } else {
            store.switchLocation(jobId, trimmed)
        }
        // Found-elsewhere confirmations belong to a single location, so they are dropped once the
        // active location changes.
        clearFoundConfirmations()
        return InvLocationOutcome.Active(
            location = trimmed,
            inCsv = store.isCsvLocation(jobId, key),
            completedPrevious = previous,
            reopened = targetState == InvLocationState.UZBAIGTA,
        )
    }

    // Needs an active location. With uncounted CSV rows left it returns NeedsConfirm carrying
    // their count and completes only when called again with confirmed; completing also drops the
    // found-elsewhere confirmations.
    fun completeActiveLocation(confirmed: Boolean = false): InvConfirmOutcome {
        val job = job()
        val key = activeKey(job)
        if (key.isEmpty()) return InvConfirmOutcome.Invalid("Aktyvios vietos nėra")
        val remaining = remainingAt(key)
        if (remaining > 0 && !confirmed) return InvConfirmOutcome.NeedsConfirm(remaining)
        store.completeLocation(jobId, job.activeLocation)
        clearFoundConfirmations()
        return InvConfirmOutcome.Done("Vieta ${job.activeLocation} užbaigta")
    }

    // ---------------------------------------------------------- nuskaitymas

    /** Kitur rastų prekių patvirtinimai aktyvioje vietoje (prekės raktas, vietos raktas). */
    private val foundConfirmations = HashSet<Pair<String, String>>()
    // Location key the confirmation set was filled for; pairs in the set are only honoured while
    // this equals the active key. Both fields live in memory only, so a newly created counter
    // starts with no confirmations.
    private var foundConfirmationsFor = ""

    // Clears the set and its owner key together, so no earlier pair can be matched against a later
    // location.
    private fun clearFoundConfirmations() {
        foundConfirmations.clear()
        foundConfirmationsFor = ""
    }

    // Turns one scan into a count, a found-elsewhere quantity or an outcome asking for more input.
    // resolve first picks the item and position; a position that already received confirmed
    // transfers is sent to a recount of its total; a found-elsewhere item needs confirmation once
    // per item and location; quantity entry without a value returns NeedsQuantity; only after all
    // that is the quantity validated and written. The caller answers each question by repeating
    // the call with chosenItemNo, chosenPositionId, foundConfirmed or quantity.
    fun scan(
        barcode: String,
        quantityOn: Boolean,
        quantity: Long? = null,
        chosenItemNo: String? = null,
        chosenPositionId: Long? = null,
        foundConfirmed: Boolean = false,
    ): InvScanOutcome {
        val code = barcode.trim()
        if (code.isEmpty()) return InvScanOutcome.Invalid("Įveskite arba nuskenuokite barkodą")
        val job = job()
        val currentKey = activeKey(job)
        val target = when (val resolution = resolve(job, code, chosenItemNo, chosenPositionId)) {
            is Resolution.Go -> resolution.target
            is Resolution.Stop -> return resolution.outcome
        }
        // Į poziciją jau patvirtintai perkelta – reikia perskaičiuoti bendrą kiekį.
        if (!target.foundElsewhere) {
            // resolve only returns a target that is not found elsewhere with the id of the chosen
            // position, so the non-null assertion holds on this branch.
            val positionId = target.positionId!!
            // Once confirmed transfers have landed in this position, a plain scan is not added to
            // it: the caller gets NeedsRecount with the recount state and the scanned code, or
            // Invalid when the store has no recount state for the position.
            if (store.confirmedInto(jobId, positionId) > 0L) {
                val state = store.recountState(jobId, positionId)
                    ?: return InvScanOutcome.Invalid(
                        "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite " +
                            "PERSKAIČIUOTI BENDRĄ KIEKĮ"
                    )
                return InvScanOutcome.NeedsRecount(state, code)
            }
        }
        if (target.foundElsewhere && !foundConfirmed) {
            // The confirmation is skipped only when the store already holds a found quantity for
            // the item at this location and foundConfirmedHere agrees; passing foundConfirmed from
            // the caller skips it as well.
            val alreadyConfirmedHere =
                store.foundQty(jobId, target.itemNo, currentKey) != null &&
                    foundConfirmedHere(target.itemNo, currentKey)
            if (!alreadyConfirmedHere) return InvScanOutcome.ConfirmFoundElsewhere(target)
        }
        // Without quantity entry each scan adds RACKVIA_QUANTITY_SCALE, the scaled value of one
        // whole unit; with quantity entry but no value the caller is asked for one.
        val value = when {
            !quantityOn -> RACKVIA_QUANTITY_SCALE
            quantity != null -> quantity
            else -> return InvScanOutcome.NeedsQuantity(target)
        }
        // Whether the value is acceptable depends on the job's fractional flag; an unacceptable
        // value returns Invalid before anything is written.
        if (!rackviaInvValidQuantity(value, job.fractional)) {
            return InvScanOutcome.Invalid(
                "Kiekis turi būti didesnis už 0 (iki 0,01 tikslumu)"
            )
        }
        if (!target.foundElsewhere) {
            val positionId = target.positionId!!
            // After addCount the total is read back from the store so Counted shows the
            // accumulated quantity of the position at this location, falling back to the scanned
            // value when the store returns null.
            store.addCount(jobId, code, target.itemNo, value, positionId, job.activeLocation)
            val total = store.countedQty(jobId, positionId, currentKey) ?: value
            return InvScanOutcome.Counted(
                target.itemNo,
                job.activeLocation,
                value,
                total,
                target.expected,
                target.noCsvLocation,
            )
        }
        // Perkėlimas priskiriamas automatiškai tik vienareikšmei paskirties pozicijai be pertekliaus.
        val destinationPositionId = target.destinationPositionId
        // Ambiguity is only asked of the store when there is a destination, and the excess is only
        // evaluated for an unambiguous destination.
        val ambiguous = destinationPositionId != null &&
            store.allocationAmbiguous(jobId, target.itemNo, job.activeLocation, destinationPositionId)
        val excess = if (ambiguous || destinationPositionId == null) null
            else excessFor(destinationPositionId, target.csvLocation, value)
        // The found quantity is assigned to its destination automatically only when a destination
        // exists, the store does not report the allocation as ambiguous and adding it causes no
        // excess over the position's expected quantity; in every other case it is stored without a
        // destination.
        val autoAssign = destinationPositionId != null && excess == null && !ambiguous
        store.addFoundElsewhere(
            jobId, code, target.itemNo, value, job.activeLocation,
            if (autoAssign) destinationPositionId else null,
        )
        // The set is reset when it belongs to another location, then this item is recorded as
        // confirmed here, so the next scan of it at this location can skip ConfirmFoundElsewhere.
        if (foundConfirmationsFor != currentKey) {
            clearFoundConfirmations()
        }
        foundConfirmationsFor = currentKey
        foundConfirmations.add(rackviaInvItemKey(target.itemNo) to currentKey)
        // Total found for the item at this location, read back after the write and falling back to
        // the scanned value.
        val total = store.foundQty(jobId, target.itemNo, currentKey) ?: value
        val prompt = if (excess != null) {
            // The prompt lets the caller decide about the quantity that exceeds the destination;
            // the assertion holds because an excess is only computed when a destination exists.
            InvAssignPrompt(target.itemNo, job.activeLocation, destinationPositionId!!, value, excess)
        } else null
        // The trailing arguments mark the result as found elsewhere and pass the CSV location only
        // when it was assigned automatically and, separately, only when the destination was
        // ambiguous.
        return InvScanOutcome.Counted(
            target.itemNo,
            job.activeLocation,
            value,
            total,
            target.expected,
            false,
            true,
            target.csvLocation.takeIf { autoAssign },
            prompt,
            target.csvLocation.takeIf { ambiguous },
        )
    }

    // True only when the set belongs to this location key, contains the item-location pair, and
    // the store still reports the location as SKAICIUOJAMA; a location in any other state asks for
    // confirmation again.
    private fun foundConfirmedHere(itemNo: String, key: String) =
        foundConfirmationsFor == key &&
            foundConfirmations.contains(rackviaInvItemKey(itemNo) to key) &&
            store.locationState(jobId, key) == InvLocationState.SKAICIUOJAMA

    /** Nustato skaičiuojamą prekę ir poziciją pagal nuskenuotą barkodą. */
    private fun resolve(
        j: InvJob,
        code: String,
        chosenItemNo: String?,
        chosenPositionId: Long?,
    ): Resolution {
        // A stored barcode decision is read first; when one exists the external mapping is not
        // consulted at all.
        val listed = store.itemsForBarcode(jobId, code)
        val decision = store.barcodeDecision(jobId, code)
        // A blank mapping counts as no mapping.
        val mapped = if (decision != null) null else barcodeMap(code)?.trim()?.takeIf { it.isNotBlank() }
        val mappedKey = mapped?.let(::rackviaInvItemKey)
        // First conflict check: the mapped item is none of the CSV items listed for this barcode,
        // so all listed items are reported against it.
        if (mapped != null && listed.isNotEmpty() && listed.none { rackviaInvItemKey(it) == mappedKey }) {
            return Resolution.Stop(
                InvScanOutcome.MapConflict(barcode = code, csvItems = listed, mappedItemNo = mapped)
            )
        }
        // Išsaugotas sprendimas ITEM turi pirmenybę prieš sąrašą ir susiejimą.
        val candidateItems = when (decision?.kind) {
            "ITEM" -> listOfNotNull(store.csvItemNo(jobId, decision!!.itemNo))
            else -> listed.ifEmpty { mapped?.let { listOfNotNull(store.csvItemNo(jobId, it)) }.orEmpty() }
        }
        // An ITEM decision whose item is not in the CSV, or a mapped item that is not in the CSV
        // when nothing is listed, leaves no candidates and the barcode is reported as not in the
        // list.
        if (candidateItems.isEmpty()) {
            return Resolution.Stop(InvScanOutcome.NotInList(barcode = code, mappedItemNo = mapped))
        }
        // A chosen item must match one candidate by item key. Several candidates without a choice
        // return ChooseItem, and the caller repeats the scan with chosenItemNo.
        val itemNo = if (chosenItemNo != null) {
            candidateItems.firstOrNull { rackviaInvItemKey(it) == rackviaInvItemKey(chosenItemNo) }
                ?: return Resolution.Stop(InvScanOutcome.Invalid("Pasirinkta prekė nerasta sąraše"))
        } else if (candidateItems.size > 1) {
            return Resolution.Stop(InvScanOutcome.ChooseItem(barcode = code, items = candidateItems))
        } else {
            candidateItems.single()
        }
        // Second conflict check: the mapped item is among the listed ones (checked above), but the
        // item chosen from several listed items differs from it.
        if (mapped != null && listed.isNotEmpty() && rackviaInvItemKey(itemNo) != mappedKey) {
            return Resolution.Stop(
                InvScanOutcome.MapConflict(barcode = code, csvItems = listOf(itemNo), mappedItemNo = mapped)
            )
        }
        val currentKey = activeKey(j)
        // Positions are triples of position id, CSV location text and location key; an empty key
        // marks a position without a CSV location.
        val positions = store.positionsOfItem(jobId, itemNo)
        if (positions.isEmpty()) {
            return Resolution.Stop(InvScanOutcome.NotInList(barcode = code, mappedItemNo = mapped))
        }
        // Without an active location a scan can only go on when the job has no CSV locations at
        // all.
        if (currentKey.isEmpty() && store.hasCsvLocations(jobId)) {
            return Resolution.Stop(InvScanOutcome.NeedsLocation)
        }
        // Position listed at the active location, if any; a move block for the item at this
        // location stops the scan with MoveBlocked.
        val active = positions.firstOrNull { it.third.isNotEmpty() && it.third == currentKey }
        if (active != null) {
            val blockedMove = store.moveBlock(jobId, itemNo, currentKey)
            if (blockedMove != null) return Resolution.Stop(InvScanOutcome.MoveBlocked(blockedMove))
        }
        // Same recount redirection as in scan, applied here to the position at the active location
        // before any position choice is offered.
        if (active != null && store.confirmedInto(jobId, active.first) > 0L) {
            val state = store.recountState(jobId, active.first)
                ?: return Resolution.Stop(
                    InvScanOutcome.Invalid(
                        "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite " +
                            "PERSKAIČIUOTI BENDRĄ KIEKĮ"
                    )
                )
            return Resolution.Stop(InvScanOutcome.NeedsRecount(state, code))
        }
        // Candidate rules: a position at the active location plus one without a CSV location gives
        // those two; only the active one gives it alone; only one without a CSV location gives it
        // plus all located positions; neither gives all located positions, and noCsvLocation
        // records that the item has no position here. Example: P1 at A and P2 without a location
        // while C is active gives candidates P2 and P1, so the caller must choose; P2 is then
        // counted at C, while P1 turns the scan into found elsewhere with P1 as destination.
        val empty = positions.firstOrNull { it.third.isEmpty() }
        val located = positions.filter { it.third.isNotEmpty() }
        val noCsvLocation = active == null && empty == null
        val candidates = when {
            active != null && empty != null -> positions.filter { it == active || it == empty }
            active != null -> listOf(active)
            empty != null -> positions.filter { it == empty || it.third.isNotEmpty() }
            else -> located
        }
        // A chosenPositionId outside the current candidates returns Invalid so the caller scans
        // again. With noCsvLocation and no choice nothing is picked, and the item becomes found
        // elsewhere.
        val chosen = when {
            chosenPositionId != null ->
                candidates.firstOrNull { it.first == chosenPositionId }
                    ?: return Resolution.Stop(
                        InvScanOutcome.Invalid("Pasirinkta pozicija nebegalioja – nuskenuokite dar kartą")
                    )
            noCsvLocation -> null
            // More than one candidate returns ChoosePosition listing each position's CSV location
            // and expected quantity; the caller repeats the scan with chosenPositionId.
            candidates.size > 1 ->
                return Resolution.Stop(
                    InvScanOutcome.ChoosePosition(
                        barcode = code,
                        itemNo = itemNo,
                        options = candidates.map { destination ->
                            InvPositionOption(
                                positionId = destination.first,
                                itemNo = itemNo,
                                csvLocation = destination.second,
                                expected = store.positionExpected(jobId, destination.first),
                            )
                        },
                    )
                )
            else -> candidates.single()
        }
        // A chosen position without a CSV location, or the one at the active location, is counted
        // directly here.
        if (chosen != null && (chosen.third.isEmpty() || chosen.third == currentKey)) {
            return Resolution.Go(
                InvCountTarget(
                    barcode = code,
                    itemNo = itemNo,
                    positionId = chosen.first,
                    csvLocation = chosen.second,
                    actualLocation = j.activeLocation,
                    expected = store.positionExpected(jobId, chosen.first),
                    counted = store.countedQty(jobId, chosen.first, currentKey),
                )
            )
        }
        // Otherwise the item is found elsewhere. The destination is the chosen located position
        // or, failing that, the item's only located position; with several located positions and
        // no choice there is no destination and csvLocation is empty. Example: positions at A and
        // B while C is active gives csv = null, so scan stores the quantity without a destination.
        val csv = chosen ?: located.singleOrNull()
        return Resolution.Go(
            InvCountTarget(
                barcode = code,
                itemNo = itemNo,
                positionId = null,
                csvLocation = csv?.second.orEmpty(),
                actualLocation = j.activeLocation,
                expected = csv?.let { store.positionExpected(jobId, it.first) },
                counted = store.foundQty(jobId, itemNo, currentKey),
                foundElsewhere = true,
                csvLocations = located.map { it.second },
                destinationPositionId = csv?.first,
                chosenPositionId = chosen?.first,
            )
        )
    }

    // Builds the excess figures for adding a quantity to a position, counting moved-in and
    // confirmed transfers together as already assigned. Returns null when the position has no
    // expected quantity or when InvExcess.total stays within the expected quantity.
    private fun excessFor(positionId: Long, location: String, adding: Long): InvExcess? {
        val expected = store.positionExpected(jobId, positionId) ?: return null
        val (countedThere, movedIn, confirmed) = store.destinationTotals(jobId, positionId)
        val excess = InvExcess(
            positionId = positionId,
            location = location,
            expected = expected,
            countedThere = countedThere,
            assignedBefore = movedIn + confirmed,
            adding = adding,
        )
        return excess.takeIf { it.total > expected }
    }

    // ------------------------------------------------------ paskirstymas

    fun allocationView(itemNo: String, fromLocation: String): InvAllocationView? {
        // Returns null when the item has no found-elsewhere quantity at fromLocation, which
        // allocate reports as Invalid. Destinations are the item's located positions except the
        // source location itself, each with what was counted there and what moved-in and confirmed
        // transfers already assign to it.
        val fromKey = rackviaInvLocationKey(fromLocation)
        val found = store.foundQty(jobId, itemNo, fromKey) ?: return null
        // The quantity already sent out of this location comes back in two parts, reported as
        // confirmedOut and pendingOut.
        val (allocated, held) = store.allocatedFrom(jobId, itemNo, fromKey)
        val destinations = store.locatedPositions(jobId, itemNo)
            .filter { rackviaInvLocationKey(it.second) != fromKey }
            .map { destination ->
                val totals = store.destinationTotals(jobId, destination.first)
                InvDestination(
                    positionId = destination.first,
                    location = destination.second,
                    expected = destination.third,
                    countedThere = totals.first,
                    assignedBefore = totals.second + totals.third,
                )
            }
        // The item number is switched to its CSV form when the item is in the CSV, and that form
        // is used for the barcode lookup.
        val csvItem = store.csvItemNo(jobId, itemNo) ?: itemNo
        return InvAllocationView(
            itemNo = csvItem,
            barcode = store.itemBarcode(jobId, csvItem),
            fromLocation = fromLocation.trim(),
            found = found,
            confirmedOut = allocated,
            pendingOut = held,
            destinations = destinations,
            held = store.heldByCorrection(jobId, itemNo, fromKey),
        )
    }

    /** Paskirsto kitur rastą kiekį į prekės CSV pozicijas. */
    fun allocate(
        itemNo: String,
        fromLocation: String,
        parts: List<Pair<Long, Long>>,
        excessConfirmed: Boolean = false,
    ): InvAllocOutcome {
        // All validation runs before any write, and each failure returns without changing the
        // store: zero parts are dropped, the rest must be valid positive quantities on distinct
        // known destinations, and their sum must not exceed the view's available quantity.
        // Example: parts (7, 0), (9, a), (9, b) with valid a and b: position 7 is dropped and the
        // call fails because 9 appears twice.
        val view = allocationView(itemNo, fromLocation)
            ?: return InvAllocOutcome.Invalid("Šioje vietoje prekė kaip rasta kitur neregistruota")
        val job = job()
        // Zero quantities are ignored rather than rejected; a list with only zeros is reported as
        // specifying nothing.
        val clean = parts.filter { it.second != 0L }
        if (clean.isEmpty()) return InvAllocOutcome.Invalid("Nenurodytas paskirstomas kiekis")
        if (clean.any { it.second < 0L || !rackviaInvValidQuantity(it.second, job.fractional) }) {
            return InvAllocOutcome.Invalid("Kiekis turi būti didesnis už 0 (iki 0,01 tikslumu)")
        }
        if (clean.map { it.first }.toSet().size != clean.size) {
            return InvAllocOutcome.Invalid("Ta pati paskirties vieta nurodyta kelis kartus")
        }
        val destinations = view.destinations.associateBy { it.positionId }
        if (clean.any { it.first !in destinations }) {
            return InvAllocOutcome.Invalid("Paskirties vieta nerasta tarp prekės CSV vietų")
        }
        val total = clean.sumOf { it.second }
        if (total > view.available) {
            return InvAllocOutcome.Invalid(
                "Paskirstoma daugiau (${rackviaFormatQuantity(total)}) nei galima " +
                    "(${rackviaFormatQuantity(view.available)})"
            )
        }
        // The first destination the store reports as ambiguous stops the whole allocation with
        // Ambiguous for that part, and none of the other parts are written either.
        clean.firstOrNull { store.allocationAmbiguous(jobId, itemNo, fromLocation, it.first) }?.let {
            val destination = destinations.getValue(it.first)
            return InvAllocOutcome.Ambiguous(
                view.itemNo, view.fromLocation, it.first, destination.location, it.second
            )
        }
        // Only destinations with an expected quantity can exceed; those without one are listed
        // after success as unknownExpected.
        val excesses = clean.mapNotNull { (positionId, qty) ->
            val destination = destinations.getValue(positionId)
            val expected = destination.expected ?: return@mapNotNull null
            InvExcess(
                positionId = positionId,
                location = destination.location,
                expected = expected,
                countedThere = destination.countedThere,
                assignedBefore = destination.assignedBefore,
                adding = qty,
            ).takeIf { it.total > expected }
        }
        // Exceeding parts are returned for confirmation, and the caller repeats the call with
        // excessConfirmed to write them.
        if (excesses.isNotEmpty() && !excessConfirmed) {
            return InvAllocOutcome.NeedsExcessConfirm(excesses)
        }
        return try {
            store.allocate(jobId, itemNo, fromLocation, clean)
            val withoutCsv = clean.mapNotNull { (positionId, _) ->
                destinations.getValue(positionId).location.takeIf { destinations.getValue(positionId).expected == null }
            }
            InvAllocOutcome.Done(
                message = "Paskirstyta: ${view.itemNo} ${rackviaFormatQuantity(total)}",
                unknownExpected = withoutCsv,
            )
        } catch (e: InvStoreException) {
            InvAllocOutcome.Invalid(e.message ?: "Paskirstyti nepavyko")
        }
    }

    // Reverses an assignment so its quantity waits for a destination again; store failures become
    // Invalid with the store's message.
    fun unassign(moveId: Long): InvConfirmOutcome = try {
        store.unassignMove(jobId, moveId)
        InvConfirmOutcome.Done("Paskyrimas atšauktas – kiekis laukia paskirties vietos")
    } catch (e: InvStoreException) {
        InvConfirmOutcome.Invalid(e.message ?: "Atšaukti nepavyko")
    }

    fun mode(): String = store.workState(jobId)

    fun setMode(mode: String) = store.setWorkState(jobId, mode)

    // Route ordering key from the cached route model; a missing barcode is passed as an empty
    // string.
    private fun routeKey(location: String, itemNo: String, barcode: String?): String? =
        rackviaJobRouteKey(routeModel, location, itemNo, barcode.orEmpty())

    /** Perkėlimo užduotys: nepaskirstyti kiekiai, laukiantys ir atlikti perkėlimai. */
    fun transferTasks(): List<InvTransferTask> {
        // Builds the transfer list in three blocks: unallocated found quantities, then unconfirmed
        // moves, then confirmed moves. The first block is sorted by the source route key and then
        // the item number, the move blocks by destination route key, source route key and move id.
        // compareBy puts a null route key before any non-null one.
        val found = store.foundElsewhereRows(jobId)
        // Barcodes are cached for this call only, so each item number costs one store lookup
        // however many tasks mention it.
        val barcodes = HashMap<String, String>()
        fun barcodeOf(itemNo: String) =
            barcodes.getOrPut(itemNo) { store.itemBarcode(jobId, itemNo) }
        // Found rows indexed by item key and source location key give each move the found and
        // unallocated quantity of its source; a move without such a row shows 0 for both.
        val foundByKey = found.associateBy { it.itemKey to it.locationKey }
        val unassigned = found.filter { it.unallocated > 0L }.map {
            InvTransferTask(
                moveId = null,
                state = InvTransferState.LAUKIA_PASKIRTIES_VIETOS,
                itemNo = it.itemNo,
                barcode = barcodeOf(it.itemNo),
                fromLocation = it.location,
                toLocation = "",
                toPositionId = null,
                found = it.found,
                qty = it.unallocated,
                unallocated = it.unallocated,
            )
        }.sortedWith(compareBy(
            { routeKey(it.fromLocation, it.itemNo, it.barcode) },
            { it.itemNo },
        ))
        // The destination state falls back to NEPATIKRINTA when the store has none, and ambiguity
        // is only asked of the store for moves not yet confirmed.
        val assigned = store.moveRows(jobId).map { move ->
            val foundRow = foundByKey[move.itemKey to move.fromKey]
            InvTransferTask(
                moveId = move.moveId,
                state = if(move.confirmed) InvTransferState.PERKELTA
                    else InvTransferState.LAUKIA_PERKELIMO,
                itemNo = move.itemNo,
                barcode = barcodeOf(move.itemNo),
                fromLocation = move.fromLocation,
                toLocation = move.toLocation,
                toPositionId = move.positionId,
                found = foundRow?.found ?: 0L,
                qty = move.qty,
                unallocated = foundRow?.unallocated ?: 0L,
                destinationState = store.locationState(jobId, move.toKey)
                    ?: InvLocationState.NEPATIKRINTA,
                destinationPlaced = store.placedAt(jobId, move.positionId),
                destinationExpected = store.positionExpected(jobId, move.positionId),
                ambiguous = !move.confirmed &&
                        store.allocationAmbiguous(jobId, move.itemNo, move.fromLocation, move.positionId),
            )
        }
        // sortedWith applies only to the filtered moves, not to the sum, so the unassigned block
        // keeps its own order and stays in front.
        val pending = unassigned + assigned.filter { it.state == InvTransferState.LAUKIA_PERKELIMO }
            .sortedWith(compareBy(
                { routeKey(it.toLocation, it.itemNo, it.barcode) },
                { routeKey(it.fromLocation, it.itemNo, it.barcode) },
                { it.moveId ?: 0L },
            ))
        return pending + assigned.filter { it.state == InvTransferState.PERKELTA }
            .sortedWith(compareBy(
                { routeKey(it.toLocation, it.itemNo, it.barcode) },
                { routeKey(it.fromLocation, it.itemNo, it.barcode) },
                { it.moveId ?: 0L },
            ))
    }

    // The move is looked up first only to get its item number for the Confirmed outcome; an
    // unknown id returns Invalid before the store is asked. Each store confirmation result maps
    // onto the matching InvMoveOutcome.
    fun confirmTransfer(moveId: Long, scannedLocation: String): InvMoveOutcome {
        if (scannedLocation.isBlank()) return InvMoveOutcome.Invalid("Nuskenuokite paskirties vietos barkodą")
        val move = store.moveRows(jobId).firstOrNull { it.moveId == moveId }?.itemNo
            ?: return InvMoveOutcome.Invalid("Perkėlimas nerastas")
        return try {
            when (val outcome = store.confirmMove(jobId, moveId, scannedLocation)) {
                is RackviaInventoryStore.MoveConfirm.Confirmed -> InvMoveOutcome.Confirmed(
                    move, outcome.location, outcome.qty, outcome.before, outcome.after,
                )
                is RackviaInventoryStore.MoveConfirm.WrongDestination ->
                    InvMoveOutcome.WrongDestination(outcome.expected, outcome.scanned)
                is RackviaInventoryStore.MoveConfirm.AlreadyConfirmed ->
                    InvMoveOutcome.AlreadyConfirmed(outcome.location)
                is RackviaInventoryStore.MoveConfirm.DestinationNotCounted ->
                    InvMoveOutcome.DestinationNotCounted(outcome.location, outcome.state)
                is RackviaInventoryStore.MoveConfirm.Ambiguous ->
                    InvMoveOutcome.AmbiguousDestination(outcome.location, outcome.from)
            }
        } catch (e: InvStoreException) {
            InvMoveOutcome.Invalid(e.message ?: "Patvirtinti nepavyko")
        }
    }

    // ----------------------------------------- sumaišyto krūvelės suderinimas

    fun reconcilePlan(destinationPositionId: Long, newParts: List<Pair<String, Long>> = emptyList()): InvReconcilePlan? {
        // Returns null when the store has no reconcile state for the destination; new parts keep
        // their quantities with trimmed source locations.
        val state = store.reconcileState(jobId, destinationPositionId) ?: return null
        return InvReconcilePlan(
            state = state,
            barcode = store.itemBarcode(jobId, state.itemNo),
            newParts = newParts.map { (location, qty) -> location.trim() to qty },
        )
    }

    // Returns the first blocking reason as text, or null when the reconcile may go ahead. Order:
    // the destination must be completed; something must be selected; all moves pending into this
    // destination must be selected; no moves may be pending to other locations; no unallocated
    // quantity may remain; nothing may sit here on a position without a CSV location; and finally
    // the case must be ambiguous.
    fun reconcileSelectionProblem(plan: InvReconcilePlan, selected: Set<Long>): String? {
        val inventory = plan.state
        if (inventory.locationState != InvLocationState.UZBAIGTA) {
            return "Paskirties vieta turi būti suskaičiuota ir užbaigta"
        }
        if (selected.isEmpty() && plan.newParts.isEmpty()) return "Nepasirinkta nė viena partija"
        for (pending in inventory.pending) {
            if (pending.moveId !in selected) {
                return "Į šią vietą laukia ir kitų šios prekės partijų – " +
                    "pažymėkite visas fiziškai perkeltas partijas; nepažymėtos kelia " +
                    "dvigubo skaičiavimo riziką"
            }
        }
        if (inventory.pendingElsewhere.isNotEmpty()) {
            return "Šios prekės laukia perkėlimų į kitas vietas – pirmiausia juos fiziškai " +
                "perkelkite ir patvirtinkite arba atšaukite paskyrimą (kitoms vietoms " +
                "skirti vienetai negali būti įskaičiuoti į šios vietos bendrą kiekį)"
        }
        // New parts are summed per source location key, and each location's leftover is clamped at
        // zero, so surplus at one location does not offset a shortfall at another. Example:
        // unallocated A 5 and B 2 with a new part A 7 leaves max(5 − 7, 0) + 2 = 2, so the
        // selection is refused.
        val partQty = plan.newParts.groupBy { rackviaInvLocationKey(it.first) }
            .mapValues { it.value.sumOf { part -> part.second } }
        val unallocated = inventory.unallocated.sumOf { (location, qty) ->
            (qty - (partQty[rackviaInvLocationKey(location)] ?: 0L)).coerceAtLeast(0)
        }
        if (unallocated > 0L) {
            return "Liktų nepaskirstyto šios prekės kiekio – pirmiausia jį paskirstykite"
        }
        if (inventory.otherHere > 0L) {
            return "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – " +
                "pirmiausia pakoreguokite ją atskirai"
        }
        // The reconcile path is only allowed for ambiguous cases: a selected pending move flagged
        // ambiguous, or a new part whose source the store reports as ambiguous for this
        // destination; otherwise the normal move confirmation is required.
        if (inventory.pending.any { it.moveId in selected && it.ambiguous }) {
            return null
        }
        val score = plan.newParts.any {
            store.allocationAmbiguous(jobId, inventory.itemNo, it.first, inventory.positionId)
        }
        if (score) return null
        return "Perkėlimas nėra dviprasmiškas – patvirtinkite jį įprastai"
    }

    /** Patikrina, ar nuskenuota suderinamos pozicijos vieta. */
    fun reconcileScanProblem(plan: InvReconcilePlan, scanned: String): String? {
        // Returns null only when the scanned text has a non-empty key equal to the destination's
        // key; a blank scan therefore gets the wrong-destination text.
        val scannedKey = rackviaInvLocationKey(scanned)
        return when {
            scannedKey.isNotEmpty() && scannedKey == plan.state.locationKey -> null
            else -> rackviaInvMoveText(
                InvMoveOutcome.WrongDestination(plan.state.location, scanned.trim())
            )
        }
    }

    // The local countedAfter holds everything moved in, and the returned countedAfter is what
    // remains of the total for counting. Example: total 20, already confirmed 5, selected pending
    // moves 6 plus new parts 2 gives selectedQty 8 and countedAfter 20 − (5 + 8) = 7. A negative
    // result means the total is below what was moved in.
    fun reconcileFigures(plan: InvReconcilePlan, selected: Set<Long>, total: Long): InvReconcileFigures {
        val selectedQty = plan.state.pending
            .filter { it.moveId in selected }
            .sumOf { it.qty } + plan.newParts.sumOf { it.second }
        val countedAfter = plan.state.confirmedIn + selectedQty
        return InvReconcileFigures(
            total = total,
            confirmedBefore = plan.state.confirmedIn,
            confirmedNew = selectedQty,
            countedAfter = total - countedAfter,
        )
    }

    fun reconcileTotalProblem(plan: InvReconcilePlan, selected: Set<Long>, total: Long): String? {
        // Negative totals are invalid, and a job that is not fractional also rejects totals that
        // are not a multiple of RACKVIA_QUANTITY_SCALE, since && binds tighter than ||. job()
        // throws when the job is no longer active.
        if (total < 0L || !job().fractional && total % RACKVIA_QUANTITY_SCALE != 0L) return "Netinkamas kiekis"
        val figures = reconcileFigures(plan, selected, total)
        // A total below the confirmed and selected moved-in quantity is refused with a message
        // built from the total.
        return if (figures.countedAfter < 0L)
            rackviaInvReconcileTooLowText(total, figures.confirmedAfter)
        else null
    }

    fun reconcile(
        plan: InvReconcilePlan,
        selected: Set<Long>,
        scanned: String,
        total: Long,
        employeeId: String?,
    ): InvReconcileOutcome = try {
        // Performs the reconcile in the store; the selection, scan and total checks above are not
        // repeated here. Selected ids are filtered through the plan's pending moves, so ids that
        // are not in the plan are dropped, and the plan's fingerprint is passed along with them.
        val result = store.reconcileMove(
            jobId = jobId,
            destinationPositionId = plan.state.positionId,
            scannedDestination = scanned,
            totalQty = total,
            confirmedMoveIds = plan.state.pending.map { it.moveId }.filter { it in selected },
            newParts = plan.newParts,
            fingerprint = plan.state.fingerprint,
            employeeId = employeeId,
        )
        // confirmedAfter adds the newly confirmed quantity to what was confirmed before the
        // reconcile.
        InvReconcileOutcome.Done(
            itemNo = plan.state.itemNo,
            destination = plan.state.location,
            countedBefore = result.countedBefore,
            countedAfter = result.countedAfter,
            confirmedAfter = result.confirmedBefore + result.confirmedNew,
            total = result.total,
        )
    } catch (e: InvStoreException) {
        // Only the exact changed-data text from the store becomes Stale; every other store failure
        // becomes Invalid with its message.
        val text = e.message ?: "Suderinti nepavyko"
        if (text == "Duomenys pasikeitė – pradėkite suderinimą iš naujo") {
            InvReconcileOutcome.Stale(text)
        } else {
            InvReconcileOutcome.Invalid(text)
        }
    }

    /** Pakeičia prekės suskaičiuotą kiekį aktyvioje vietoje. */
    fun correct(positionId: Long?, itemNo: String, newQuantity: Long): InvConfirmOutcome {
        // Sets the counted quantity of the item at the active location. Zero is accepted and only
        // negatives are refused here; anything else is left to the store, whose failures become
        // Invalid.
        val job = job()
        if (newQuantity < 0L) return InvConfirmOutcome.Invalid("Kiekis negali būti neigiamas")
        return try {
            store.correctCount(jobId, itemNo, positionId, job.activeLocation, newQuantity)
            InvConfirmOutcome.Done("Pakoreguota: $itemNo")
        } catch (e: InvStoreException) {
            InvConfirmOutcome.Invalid(e.message ?: "Koreguoti nepavyko")
        }
    }

    /** Prekės perkėlimo blokas aktyvioje vietoje. */
    fun moveBlockFor(itemNo: String) =
        store.moveBlock(jobId, itemNo, activeKey())

    // ------------------------------------------- bendro kiekio perskaičiavimas

    fun recountInfo(positionId: Long) = store.recountState(jobId, positionId)

    // Sends the counted and moved-in figures that were shown to the user together with the new
    // total; zero is accepted, negatives are refused, and store failures become Invalid.
    fun recount(shown: RackviaInventoryStore.RecountState, newTotal: Long): InvConfirmOutcome {
        if (newTotal < 0L) return InvConfirmOutcome.Invalid("Kiekis negali būti neigiamas")
        return try {
            store.recountTotal(jobId, shown.positionId, newTotal, shown.counted, shown.movedIn)
            InvConfirmOutcome.Done(
                "Perskaičiuota: ${shown.itemNo} – bendras kiekis ${rackviaFormatQuantity(newTotal)}"
            )
        } catch (e: InvStoreException) {
            InvConfirmOutcome.Invalid(e.message ?: "Perskaičiuoti nepavyko")
        }
    }

    fun undo(): Boolean = store.undoLast(jobId)

    // Applies only to jobs that have positions without a CSV location, and only once per job;
    // unscanned positions of that kind need confirmed. Example: 4 such positions with 1 unscanned
    // gives NeedsConfirm(count = 1), and the repeated call with confirmed finishes the count.
    fun finishGeneralCount(confirmed: Boolean = false): InvConfirmOutcome {
        val job = job()
        val progress = store.progress(jobId)
        if (progress.noLocationPositions == 0) {
            return InvConfirmOutcome.Invalid("Šiame darbe nėra prekių be CSV vietos")
        }
        if (job.generalCountFinished) {
            return InvConfirmOutcome.Invalid("Bendras skaičiavimas jau užbaigtas")
        }
        if (progress.noLocationUnscanned > 0 && !confirmed) {
            return InvConfirmOutcome.NeedsConfirm(count = progress.noLocationUnscanned)
        }
        store.finishGeneralCount(jobId)
        return InvConfirmOutcome.Done("Skaičiavimas užbaigtas")
    }

    // ----------------------------------------------------------- susiejimai

    /** Sudaro barkodo susiejimo planą nieko neįrašydamas. */
    fun planMapping(barcode: String, targetItemNo: String): InvMappingOutcome {
        // Only reads the store and returns a plan for applyMapping; nothing is written here, and
        // store failures become Invalid.
        val code = barcode.trim()
        if (code.isEmpty()) return InvMappingOutcome.Invalid("Įveskite arba nuskenuokite barkodą")
        val target = store.csvItemNo(jobId, targetItemNo)
            ?: return InvMappingOutcome.Invalid(
                "Prekė nerasta inventorizacijos CSV sąraše – registruokite ją kaip PAPILDOMAI RASTA"
            )
        val targetKey = rackviaInvItemKey(target)
        return try {
            val fingerprint = store.barcodeFingerprint(jobId, code)
            val listed = store.itemsForBarcode(jobId, code)
            val listedKeys = listed.map(::rackviaInvItemKey)
            val previousMap = store.barcodeMapValue(code)
            val previousKey = previousMap?.let(::rackviaInvItemKey)

            // Choosing the decision and map change: no CSV items gives no decision and a map to
            // the target unless it already points there; CSV items that include other items give
            // CSV_CHOICE with the map untouched when the target is among them, otherwise an ITEM
            // decision plus a map to the target; CSV items that are all the target give no
            // decision and redirect only an existing map that points elsewhere. Example: CSV items
            // X and Y with target X gives CSV_CHOICE; CSV item X with target Z and no map gives
            // ITEM and a map to Z.
            val (decision, mapAfter) = when {
                listed.isEmpty() -> null to target.takeIf { previousKey != targetKey }
                listedKeys.any { it != targetKey } -> {
                    if (listedKeys.contains(targetKey)) "CSV_CHOICE" to null
                    else "ITEM" to target.takeIf { previousKey != targetKey }
                }
                else -> null to target.takeIf { previousMap != null && previousKey != targetKey }
            }
            // Affected groups are the barcode's groups; outside CSV_CHOICE the groups already on
            // the target item are left out.
            val groups = if (decision == "CSV_CHOICE") {
                store.barcodeGroups(jobId, code, false)
            } else {
                store.barcodeGroups(jobId, code, false)
                    .filterNot { it.itemKey == targetKey }
            }
            val decisionBefore = store.barcodeDecision(jobId, code)
            // The plan counts as unchanged when the map stays, the decision kind stays, and for a
            // decision the stored one already points at the target item.
            val unchanged = mapAfter == null &&
                decision == decisionBefore?.kind &&
                (decision == null || decisionBefore?.itemKey == targetKey)
            if (unchanged && groups.isEmpty()) {
                // Nieko keisti nereikia, nebent šiam barkodui dar yra atvirų korekcijų.
                val hasOpenCorrections = store.corrections(jobId, true)
                    .any { it.barcode == code }
                if (!hasOpenCorrections) {
                    return InvMappingOutcome.Invalid(rackviaInvMappingUnchangedText(code, target))
                }
            }
            InvMappingOutcome.Planned(
                InvMappingPlan(
                    barcode = code,
                    targetItemNo = target,
                    csvItems = listed,
                    mapBefore = previousMap,
                    mapAfter = mapAfter,
                    decisionKind = decision,
                    decisionBefore = decisionBefore,
                    affected = groups,
                    fingerprint = fingerprint,
                )
            )
        } catch (e: InvStoreException) {
            InvMappingOutcome.Invalid(
                e.message ?: "Susiejimo išsaugoti nepavyko – niekas nepakeista"
            )
        }
    }

    // Applies the plan together with its fingerprint and returns the corrections the store created
    // for it. The exact changed-data text becomes Stale, other store failures Invalid with their
    // message, and any other exception a generic Invalid.
    fun applyMapping(plan: InvMappingPlan, employeeId: String?): InvMappingOutcome = try {
        val result = store.applyBarcodeResolution(
            jobId,
            plan.barcode,
            plan.targetItemNo,
            plan.mapAfter,
            plan.decisionKind,
            plan.fingerprint,
            employeeId,
        )
        // Corrections are read back and kept only when their id is among those returned by this
        // apply.
        val corrections = store.corrections(jobId)
            .filter { it.correctionId in result.correctionIds }
        InvMappingOutcome.Done(plan, corrections, result.mapChanged)
    } catch (e: InvStoreException) {
        if (e.message == "Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo") {
            InvMappingOutcome.Stale("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
        } else {
            InvMappingOutcome.Invalid(e.message ?: "Susiejimo išsaugoti nepavyko – niekas nepakeista")
        }
    } catch (e: Exception) {
        InvMappingOutcome.Invalid("Susiejimo išsaugoti nepavyko – niekas nepakeista")
    }

    // ------------------------------------------------------ korekcijos

    fun openCorrections(): List<RackviaInventoryStore.CorrectionRow> =
        store.corrections(jobId, true)

    // Returns null for an unknown correction id. Without target positions for the item at the
    // correction's location there is one option without a position, labelled by whether the item
    // is in the CSV; otherwise there is one option per position, labelled by its stored CSV
    // location. Each option carries the store's problem and recount-problem texts, and the view
    // keeps the correction's fingerprint for the later apply.
    fun correctionView(correctionId: Long): InvCorrectionView? {
        val row = store.corrections(jobId).firstOrNull { it.correctionId == correctionId }
            ?: return null
        val positions = store.correctionTargetPositions(jobId, row.toItemKey, row.locationKey)
        val hasCsvPosition = store.csvItemNo(jobId, row.toItemNo) != null
        val options = if (positions.isEmpty()) {
            val meaning = if (hasCsvPosition) InvIssue.RASTA_KITOJE_VIETOJE.text else InvIssue.PAPILDOMAI_RASTA.text
            listOf(
                InvCorrectionTarget(
                    positionId = null,
                    label = "$meaning – ${row.location}",
                    problem = store.correctionProblem(jobId, row, null),
                    recountProblem = store.recountProblem(jobId, row, null),
                )
            )
        } else {
            positions.map { (positionId, stored) ->
                val label = if (stored.isBlank()) "CSV vieta nenurodyta" else "CSV vieta $stored"
                InvCorrectionTarget(
                    positionId = positionId,
                    label = label,
                    problem = store.correctionProblem(jobId, row, positionId),
                    recountProblem = store.recountProblem(jobId, row, positionId),
                )
            }
        }
        return InvCorrectionView(row, options, store.correctionFingerprint(jobId, correctionId))
    }

    // The exact changed-data text becomes Stale; any other store failure is saved as the
    // correction's reason and reported as Blocked, and other exceptions give a generic Blocked.
    fun applyCorrection(view: InvCorrectionView, targetPositionId: Long?, employeeId: String?): InvCorrectionOutcome = try {
        store.applyCorrection(jobId, view.row.correctionId, targetPositionId, view.fingerprint, employeeId)
        InvCorrectionOutcome.Done(rackviaInvCorrectionDoneText(view.row))
    } catch (e: InvStoreException) {
        if (e.message == "Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo") {
            InvCorrectionOutcome.Stale("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
        } else {
            // runCatching keeps a failing reason write from replacing the original error in the
            // Blocked outcome.
            runCatching { store.setCorrectionReason(jobId, view.row.correctionId, e.message ?: "") }
            InvCorrectionOutcome.Blocked(e.message ?: "Koreguoti nepavyko – niekas nepakeista")
        }
    } catch (e: Exception) {
        InvCorrectionOutcome.Blocked("Koreguoti nepavyko – niekas nepakeista")
    }

    // Both quantities are required and must be non-negative, and jobs that are not fractional need
    // whole multiples of RACKVIA_QUANTITY_SCALE; zero is accepted. Store failures map to Stale or
    // Blocked as in applyCorrection, without saving a reason.
    fun recountCorrection(
        view: InvCorrectionView,
        targetPositionId: Long?,
        fromQty: Long?,
        toQty: Long?,
        employeeId: String?,
    ): InvCorrectionOutcome {
        val job = job()
        if (
            fromQty == null ||
            toQty == null ||
            fromQty < 0L ||
            toQty < 0L ||
            !job.fractional && (fromQty % RACKVIA_QUANTITY_SCALE != 0L || toQty % RACKVIA_QUANTITY_SCALE != 0L)
        ) {
            return InvCorrectionOutcome.Blocked("Kiekis negali būti neigiamas (iki 0,01 tikslumu)")
        }
        return try {
            store.resolveByRecount(
                jobId, view.row.correctionId, targetPositionId, fromQty, toQty,
                view.fingerprint, employeeId,
            )
            InvCorrectionOutcome.Done(rackviaInvRecountDoneText(view.row, fromQty, toQty))
        } catch (e: InvStoreException) {
            if (e.message == "Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo") {
                InvCorrectionOutcome.Stale("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
            } else {
                InvCorrectionOutcome.Blocked(e.message ?: "Koreguoti nepavyko – niekas nepakeista")
            }
        } catch (e: Exception) {
            InvCorrectionOutcome.Blocked("Koreguoti nepavyko – niekas nepakeista")
        }
    }

    // Keeps the correction open by recording a reason text; store failures become Invalid.
    fun leaveCorrection(correctionId: Long, reason: String = "Palikta REIKIA KOREKCIJOS"): InvConfirmOutcome = try {
            store.setCorrectionReason(jobId, correctionId, reason)
            InvConfirmOutcome.Done("Palikta REIKIA KOREKCIJOS")
        } catch (e: InvStoreException) {
            InvConfirmOutcome.Invalid(e.message ?: "Koreguoti nepavyko – niekas nepakeista")
        }

    // ------------------------------------------------ papildomai rastos prekės

    /** Registruoja prekę, kurios nėra inventorizacijos CSV sąraše. */
    fun registerExtra(barcode: String, itemNo: String, quantity: Long?): InvExtraOutcome {
        // Checks run in order: the item key must be non-empty, a location must be active, and an
        // item already in the CSV returns InCsv with its CSV number and writes nothing; only then
        // is a quantity required and validated.
        val job = job()
        val item = itemNo.trim()
        if (rackviaInvItemKey(item).isEmpty()) return InvExtraOutcome.Invalid("Prekės numeris privalomas")
        val location = activeKey(job)
            .takeIf { it.isNotEmpty() }
            ?: return InvExtraOutcome.Invalid("Faktinė vieta privaloma – pirmiausia pasirinkite vietą")
        store.csvItemNo(jobId, item)?.let { return InvExtraOutcome.InCsv(it) }
        val qty = quantity ?: return InvExtraOutcome.Invalid("Įveskite kiekį")
        if (!rackviaInvValidQuantity(qty, job.fractional)) {
            return InvExtraOutcome.Invalid("Kiekis turi būti didesnis už 0 (iki 0,01 tikslumu)")
        }
        return try {
            store.addExtra(jobId, barcode, item, qty, job.activeLocation)
            // The reply shows the item's stored extra total at this location, matched by item key
            // and location key, falling back to the entered quantity.
            val saved = store.extras(jobId).firstOrNull {
                it.itemKey == rackviaInvItemKey(item) && it.locationKey == location
            }?.qty ?: qty
            InvExtraOutcome.Done(item, job.activeLocation, qty, saved, barcode.isNotBlank())
        } catch (e: InvStoreException) {
            // Store failures are told apart by their text: a message with the barcode-conflict
            // prefix becomes BarcodeConflict, the exact in-CSV text becomes InCsv, and anything
            // else Invalid, with a generic message when blank.
            val message = e.message.orEmpty()
            when {
                message.startsWith("BARKODO SUSIEJIMO KONFLIKTAS") ->
                    InvExtraOutcome.BarcodeConflict(message)
                message == "Prekė yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA" ->
                    InvExtraOutcome.InCsv(item)
                else -> InvExtraOutcome.Invalid(message.ifBlank { "Išsaugoti nepavyko – niekas neįrašyta" })
            }
        } catch (e: Exception) {
            InvExtraOutcome.Invalid("Išsaugoti nepavyko – niekas neįrašyta")
        }
    }

    // Unlike resolve, reports the external mapping even when a stored decision exists, next to the
    // CSV items, the decision and the extra items for the trimmed barcode.
    fun barcodeInfo(barcode: String): InvBarcodeInfo {
        val code = barcode.trim()
        val listed = store.itemsForBarcode(jobId, code)
        return InvBarcodeInfo(
            barcode = code,
            csvItems = listed,
            mappedItemNo = barcodeMap(code)?.trim()?.takeIf { it.isNotBlank() },
            decision = store.barcodeDecision(jobId, code),
            extraItems = store.extraItemsForBarcode(jobId, code),
        )
    }

    // Each search result pair from the store becomes an option in the same order.
    fun searchCsvItems(query: String): List<InvCsvItemOption> =
        store.searchCsvItems(jobId, query).map { InvCsvItemOption(it.first, it.second) }
}
