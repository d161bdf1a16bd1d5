package com.example.barcodescanner

class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long,
) {
    /**
     * Suderina į paskirties poziciją perkeltas partijas ir kitur rastus kiekius su įvestu bendru kiekiu.
     *
     * [fingerprint] turi sutapti su dabartine suderinimo būsena.
     */
    fun reconcileMove(
        jobId: String,
        positionId: Long,
        fingerprint: String,
        destination: String,
        moveIds: List<Long>,
        foundAllocations: List<Pair<String, Long>>,
        quantity: Long,
        employeeId: String,
    ): ReconcileResult = transaction { reconcileMoveInTransaction(jobId, positionId, fingerprint, destination, moveIds, foundAllocations, quantity, employeeId) }

    /**
     * The caller wraps this in one transaction, so any exception, including those raised after the
     * writes start, undoes every insert and update made here.
     */
    private fun reconcileMoveInTransaction(
        jobId: String,
        positionId: Long,
        fingerprint: String,
        destination: String,
        moveIds: List<Long>,
        foundAllocations: List<Pair<String, Long>>,
        quantity: Long,
        employeeId: String,
    ): ReconcileResult {
        val job = requireActive(jobId)
        val state = reconcileState(jobId, positionId)
            ?: throw InvStoreException("Paskirties pozicija be CSV vietos – suderinti negalima")
        // A mismatch means the data changed since the state was shown, so nothing is written.
        if (state.fingerprint != fingerprint) throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        if (state.locationState != InvLocationState.UZBAIGTA)
            throw InvStoreException("Paskirties vieta turi būti suskaičiuota ir užbaigta")
        val destKey = rackviaInvLocationKey(destination)
        // An empty key is rejected even when the state key is also empty.
        if (destKey.isEmpty() || destKey != state.locationKey)
            throw InvStoreException(rackviaInvMoveText(InvMoveOutcome.WrongDestination(state.location, destination.trim())))
        if (moveIds.isEmpty() && foundAllocations.isEmpty())
            throw InvStoreException("Nepasirinkta nė viena partija")
        // Duplicate IDs would confirm and count one move twice.
        if (moveIds.toSet().size != moveIds.size)
            throw InvStoreException("Ta pati partija pasirinkta kelis kartus")
        // 1) pasirinktos partijos turi būti tarp į šią vietą laukiančių
        val pendingById = state.pending.associateBy { it.moveId }
        moveIds.forEach {
            pendingById[it] ?: throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        }
        // visos į šią vietą laukiančios šios prekės partijos turi būti pažymėtos
        if (state.pending.any { it.moveId !in moveIds })
            throw InvStoreException("Į šią vietą laukia ir kitų šios prekės partijų – pažymėkite visas fiziškai perkeltas partijas; nepažymėtos kelia dvigubo skaičiavimo riziką")
        // 2) neturi būti šios prekės perkėlimų, laukiančių kitose vietose
        if (state.pendingElsewhere.isNotEmpty())
            throw InvStoreException(
                "Šios prekės laukia perkėlimų į kitas vietas – pirmiausia juos fiziškai perkelkite ir patvirtinkite arba atšaukite paskyrimą (kitoms vietoms skirti vienetai negali būti įskaičiuoti į šios vietos bendrą kiekį)"
            )
        // 3) kitur rasti kiekiai sumuojami pagal radimo vietą ir tikrinami su nepaskirstytu kiekiu
        foundAllocations.forEach {
            if (!rackviaInvValidQuantity(it.second, job.fractional))
                throw InvStoreException("Netinkamas kiekis")
        }
        // Entries that resolve to the same location key are summed, so 200 and 300 for one key are
        // checked as 500 against that source.
        val perSource = foundAllocations.groupBy { rackviaInvLocationKey(it.first) }
            .mapValues { (_, list) -> list.sumOf { it.second } }
        val foundAgg = foundElsewhereRows(jobId)
            .filter { it.itemKey == state.itemKey }
            .associate { it.locationKey to it.unallocated }
        for ((key, qty) in perSource) {
            if (key == state.locationKey) throw InvStoreException("Paskirties vieta sutampa su radimo vieta")
            val available = foundAgg[key]
                ?: throw InvStoreException("Šioje vietoje prekė kaip rasta kitur neregistruota")
            if (qty > available) throw InvStoreException(
                "Paskirstoma daugiau (${rackviaFormatQuantity(qty)}) nei galima (${rackviaFormatQuantity(available)})"
            )
        }
        // Every found-elsewhere amount for this item must be fully allocated. Example: 500
        // available at one source with 300 allocated leaves 200 and rejects. Over-allocation was
        // already rejected above, so the clamp only keeps each term at zero or more.
        val unallocated = foundAgg.entries.sumOf { (key, available) ->
            (available - (perSource[key] ?: 0L)).coerceAtLeast(0L)
        }
        if (unallocated > 0)
            throw InvStoreException("Liktų nepaskirstyto šios prekės kiekio – pirmiausia jį paskirstykite")
        // 4) šioje vietoje neturi būti kiekio, priskirto pozicijai be CSV vietos
        if (state.otherHere > 0)
            throw InvStoreException(
                "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
            )
        // suderinti galima tik kai bent viena partija dviprasmiška ARBA
        // paskirties vieta suskaičiuota po radimo; kitaip perkėlimas
        // patvirtinamas įprastai
        val ambiguous = moveIds.any { pendingById[it]!!.ambiguous }
            || perSource.keys.any { destinationCountedAfterFound(jobId, state.itemKey, it, state.locationKey) }
        // Every selected ID passed the step 1 lookup, so each pendingById access finds an entry.
        if (!ambiguous)
            throw InvStoreException("Perkėlimas nėra dviprasmiškas – patvirtinkite jį įprastai")
        // 5) įvestas bendras kiekis negali būti mažesnis už patvirtintus ir naujai įnešamus vienetus
        if (quantity < 0 || (!job.fractional && quantity % 100 != 0L))
            throw InvStoreException("Netinkamas kiekis")
        val pendingQty = moveIds.sumOf { pendingById[it]!!.qty }
        val entered = pendingQty + perSource.values.sum()
        val confirmedBefore = state.confirmedIn
        val confirmedAfter = confirmedBefore + entered
        if (quantity < confirmedAfter)
            throw InvStoreException(rackviaInvReconcileTooLowText(quantity, confirmedAfter))
        // This is the share of the entered total left for the count row. Example: confirmedIn 200,
        // selected pending 300 and found elsewhere 100 give confirmedAfter 600; an entered
        // quantity of 1000 sets the counted row to 400.
        val countedAfter = quantity - confirmedAfter
        // The highest action ID is captured before any write and stored with the reconciliation.
        val lastActionIdBefore = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
        // ─ visos sąlygos patikrintos – rašymas ─
        val now = clock()
        // pasirinktos laukiančios partijos patvirtinamos
        for (id in moveIds) {
            sql.exec(
                "UPDATE inv_moves SET confirmed = 1, confirmed_at = ? WHERE job_id = ? AND move_id = ? AND confirmed = 0",
                now, jobId, id,
            )
            // The re-read aborts when the move row is gone or not confirmed after the update.
            val checked = one("SELECT confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?", jobId, id)
            if (checked != 1L) throw InvStoreException("Duomenys pasikeitė – pradėkite suderinimą iš naujo")
        }
        // kitur rasti kiekiai įrašomi kaip patvirtinti perkėlimai
        val insertedMoveIds = perSource.map { (key, qty) ->
            sql.exec(
                "INSERT INTO inv_moves (job_id, item_key, from_location_key, position_id, qty, confirmed, created_at, confirmed_at) VALUES (?, ?, ?, ?, ?, 1, ?, ?)",
                jobId, state.itemKey, key, positionId, qty, now, now,
            )
            // The ID must be read right after its own insert, before the next statement runs.
            lastId()
        }
        // paskirties pozicijos suskaičiuotas kiekis pakeičiamas likučiu
        val existing = countRow(jobId, state.itemKey, state.locationKey, positionId)
        val countId: Long
        if (existing == null) {
            sql.exec(
                """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                        VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                jobId, state.itemKey, state.itemNo, state.location, state.locationKey, positionId, countedAfter,
            )
            val inserted = lastId()
            countId = inserted
        } else {
            // atviros korekcijos iš šio skaičiavimo įrašo negali viršyti
            // naujo suskaičiuoto kiekio
            val open = openCorrectionQtyFrom(jobId, existing.countId)
            // Open corrections drawn from this count row must still fit within the reduced count.
            if (open > countedAfter)
                throw InvStoreException(rackviaInvCorrectionHoldsText(open))
            sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", countedAfter, existing.countId)
            countId = existing.countId
        }
        // paskirstymai neturi viršyti rasto kiekio
        for (key in (moveIds.map { pendingById[it]!!.fromKey } + perSource.keys).distinct()) {
            requireAllocationWithinFound(jobId, state.itemKey, key)
        }
        // The count row plus all confirmed moves into the position must equal the entered total; a
        // mismatch throws and rolls back the writes above.
        if (countedAfter + confirmedInto(jobId, positionId) != quantity)
            throw InvStoreException("Suderinimo lygybė nesutampa – niekas nepakeista")
        val fromLocations = moveIds.map { pendingById[it]!!.let { p -> p.fromLocation to p.qty } } +
            perSource.map { (key, qty) -> foundLocationName(jobId, state.itemKey, key) to qty }
        sql.exec(
            """INSERT INTO inv_reconciliations (job_id, item_key, position_id, destination_location, destination_key, from_locations, move_ids,
                   count_id, counted_before, counted_after, confirmed_before, confirmed_new, total_entered, last_action_id, employee_id, created_at)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, state.itemKey, positionId, state.location, state.locationKey,
            fromLocations.joinToString(";") { "${it.first}:${it.second}" },
            (moveIds + insertedMoveIds).joinToString(","),
            countId, state.counted, countedAfter, confirmedBefore, entered, quantity,
            lastActionIdBefore, employeeId, now,
        )
        // This ID belongs to the reconciliation insert just above, so nothing may run between
        // them.
        return ReconcileResult(lastId(), state.counted, countedAfter, confirmedBefore, entered, quantity)
    }

    /**
     * Records come in creation order; the employee may be null.
     */
    fun reconciliations(jobId: String): List<ReconcileRecord> = sql.query(
        """SELECT reconcile_id, position_id, destination_location, from_locations, move_ids, counted_before, counted_after,
                  confirmed_before, confirmed_new, total_entered, employee_id, created_at FROM inv_reconciliations WHERE job_id = ? ORDER BY reconcile_id""",
        jobId,
    ) { r -> ReconcileRecord(r.long(0)!!, r.long(1)!!, r.str(2)!!, r.str(3)!!, r.str(4)!!, r.long(5)!!, r.long(6)!!, r.long(7)!!, r.long(8)!!, r.long(9)!!, r.str(10), r.long(11)!!) }

    /**
     * Returns 0 when the count row has no open corrections.
     */
    private fun openCorrectionQtyFrom(jobId: String, countId: Long): Long =
        one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND open = 1 AND from_count_id = ?",
            jobId, countId,
        ) ?: 0L

    // --- paieška ------------------------------------------------------------------

    fun barcodeMapValue(barcode: String): String? =
        sql.query("SELECT prekesNr FROM barcode_map WHERE barkodas = ? LIMIT 1", barcode) { it.str(0) }
            .firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Returns null when this job has no decision for the barcode.
     */
    fun barcodeDecision(jobId: String, barcode: String): BarcodeDecision? =
        sql.query(
            "SELECT barcode, kind, item_key, item_no FROM inv_barcode_decisions WHERE job_id = ? AND barcode = ?",
            jobId, barcode,
        ) { BarcodeDecision(it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!) }.firstOrNull()

}
