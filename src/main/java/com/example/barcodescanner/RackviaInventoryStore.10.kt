package com.example.barcodescanner

class RackviaInventoryStore(
    driver: SqlDriver,
    private val clock: () -> Long,
) {
    private val sql = InvSql(driver)

    /** Atvirą korekciją išsprendžia perskaičiavimu: nustato šaltinio ir tikslo kiekius ir uždaro korekciją. */
    fun resolveByRecount(
        jobId: String,
        correctionId: Long,
        fingerprint: String,
        toPositionId: Long?,
        fromAfter: Long,
        toAfter: Long,
        employeeId: String?,
    ) {
        // All checks and writes share one transaction, so any InvStoreException below leaves every
        // table unchanged.
        sql.tx {
            val job = requireActive(jobId)
            var toCountId: Long? = null
            val row = corrections(jobId).firstOrNull { it.correctionId == correctionId }
                ?: throw InvStoreException("Korekcija nerasta")
            if (!row.open) throw InvStoreException("Korekcija jau išspręsta")
            // The fingerprint must match what the user reviewed; any change since then forces a
            // fresh confirmation.
            if (correctionFingerprint(jobId, correctionId) != fingerprint)
                throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
            val problem = recountProblem(jobId, row, toPositionId)
            if (problem != null) throw InvStoreException(problem)
            for (q in listOf(fromAfter, toAfter)) {
                // Jobs that are not fractional accept only multiples of 100, so 300 passes and 250
                // is rejected; negatives always fail.
                if (q < 0L || !job.fractional && q % 100L != 0L) throw InvStoreException("Netinkamas kiekis")
            }
            val from = countById(jobId, row.fromCountId!!)!!
            val locationKey = from.locationKey
            // Other open corrections still drawing on the source count, with this one excluded
            // because it is being closed. If they hold 200 and 100, fromAfter must be at least
            // 300.
            val fromHeld = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND open = 1 AND from_count_id = ? AND correction_id <> ?",
                jobId, from.countId, correctionId,
            ) ?: 0L
            if (fromAfter < fromHeld) throw InvStoreException(rackviaInvCorrectionHoldsText(fromHeld))
            val target = countRow(jobId, row.toItemKey, locationKey, toPositionId)
            val targetHeld = if (target != null) openCorrectionQtyFrom(jobId, target.countId) else 0L
            if (toAfter < targetHeld) throw InvStoreException(rackviaInvCorrectionHoldsText(targetHeld))
            // A source count with no position is deleted at zero, while a position-bound count
            // stays at zero. Either way zero_fixed is cleared.
            if (from.positionId == null && fromAfter == 0L) {
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", from.countId)
            } else {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", fromAfter, from.countId)
            }
            // The target follows the same zero rule, and a deleted target leaves toCountId null.
            if (target != null && toPositionId == null && toAfter == 0L) {
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", target.countId)
            } else if (target != null) {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", toAfter, target.countId)
                toCountId = target.countId
            } else if (toAfter > 0L || toPositionId != null) {
                val location = sql.query(
                    "SELECT location FROM inv_locations WHERE job_id = ? AND location_key = ?",
                    jobId, locationKey,
                ) { it.str(0)!! }.firstOrNull() ?: row.location
                val itemNo = csvItemNo(jobId, row.toItemNo) ?: row.toItemNo
                sql.exec(
                    """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                            VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                    jobId, row.toItemKey, itemNo, location, locationKey, toPositionId, toAfter,
                )
                toCountId = lastId()
            }
            // Stores the newest action id at resolution time, or 0 when the job has no actions.
            val lastActionId = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            // The open = 1 filter keeps a second resolution from overwriting the first. to_before
            // is 0 when no target count existed, and a null employeeId keeps the stored employee.
            sql.exec(
                """UPDATE inv_corrections SET open = 0, resolution = 'RECOUNTED', resolved_at = ?, to_count_id = ?, last_action_id = ?, reason = '',
                   from_before = ?, from_after = ?, to_before = ?, to_after = ?, employee_id = IFNULL(?, employee_id)
               WHERE job_id = ? AND correction_id = ? AND open = 1""",
                clock(), toCountId, lastActionId, from.qty, fromAfter, target?.qty ?: 0L, toAfter, employeeId,
                jobId, correctionId,
            )
            // These run after the writes so they see the new quantities; a failure rolls the whole
            // recount back.
            if (from.positionId == null) requireAllocationWithinFound(jobId, from.itemKey, locationKey)
            if (toPositionId == null) requireAllocationWithinFound(jobId, row.toItemKey, locationKey)
        }
    }

    fun addExtra(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        actualLocation: String,
    ): Long = sql.tx {
        val itemKey = rackviaInvItemKey(itemNo)
        if (itemKey.isEmpty()) throw InvStoreException("Prekės numeris privalomas")
        if (rackviaInvLocationKey(actualLocation).isEmpty())
            throw InvStoreException("Faktinė vieta privaloma – pirmiausia pasirinkite vietą")
        // Prekė, jau esanti CSV – skaičiuojam įprastai, ne papildoma.
        if (positionRows(jobId, itemKey).isNotEmpty())
            throw InvStoreException("Prekė yra inventorizacijos CSV sąraše – skaičiuokite ją įprastai, ne kaip PAPILDOMAI RASTA")
        val trimmedBarcode = barcode.trim()
        // A blank barcode skips all conflict checks and is stored empty.
        if (trimmedBarcode.isNotEmpty()) {
            // Тот же набарканный код уже живёт в CSV, импортированном штрихкоде или
            // раньше принятом фактическом решении другой prekės – блокируем до записи.
            val csvItems = itemsForBarcode(jobId, trimmedBarcode)
            if (csvItems.isNotEmpty())
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "CSV", csvItems.joinToString(", ")))
            val imported = barcodeMapValue(trimmedBarcode)
            // An imported mapping to the same item key is not a conflict.
            if (imported != null && rackviaInvItemKey(imported) != itemKey)
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "BarcodeMap", imported))
            val decision = barcodeDecision(jobId, trimmedBarcode)
            if (decision != null && decision.itemKey != itemKey)
                throw InvStoreException(rackviaInvExtraBarcodeConflictText(trimmedBarcode, "Sprendimas", decision.itemNo))
        }
        // A null position is what makes this an extra count.
        addCountIn(jobId, trimmedBarcode, itemNo, qty, null, actualLocation)
    }

    // Skaičiavimai be pozicijos, kurių prekės nėra CSV pozicijose.
    fun extras(jobId: String): List<ExtraRow> = sql.query(
        """SELECT c.count_id, c.item_no, c.item_key, c.actual_location, c.actual_location_key, c.qty FROM inv_counts c
           WHERE c.job_id = ? AND c.position_id IS NULL AND NOT EXISTS (SELECT 1 FROM inv_positions p WHERE p.job_id = c.job_id AND p.item_key = c.item_key)
           ORDER BY c.count_id""",
        jobId,
    ) { r ->
        listOf(r.long(0)!!.toString(), r.str(1)!!, r.str(2)!!, r.str(3)!!, r.str(4)!!) to r.long(5)!!
    }.map { (t, qty) ->
        val (cid, itemNo, itemKey, tuVieta, actualLoc) = t
        // Barcodes come from the action log with empty ones excluded. This runs one query per
        // extra row.
        val bcs = sql.query(
            "SELECT DISTINCT barcode FROM inv_actions WHERE job_id = ? AND count_id = ? AND barcode <> '' ORDER BY barcode",
            jobId, cid.toLong(),
        ) { it.str(0)!! }
        ExtraRow(itemNo, itemKey, tuVieta, actualLoc, qty, bcs)
    }

    /** PAPILDOMAI RASTŲ prekių numeriai, skenuoti su [barcode], po vieną kiekvienam prekės raktui. */
    fun extraItemsForBarcode(jobId: String, barcode: String): List<String> =
        extras(jobId)
            .filter { barcode in it.barcodes }
            .map { it.itemNo }
            .distinctBy(::rackviaInvItemKey)

    /**
     * CSV prekių paieška pagal [rackviaInvItemKey] dalį, iki [limit] prekių; kiekvienai
     * grąžinamas prekės numeris ir jos CSV vietos.
     */
    fun searchCsvItems(jobId: String, query: String, limit: Int = 30): List<Pair<String, List<String>>> {
        val key = rackviaInvItemKey(query)
        // An empty normalized query returns nothing instead of searching.
        if (key.isEmpty()) return emptyList()
        return sql.query(
            "SELECT item_key, MIN(item_no) FROM inv_positions WHERE job_id = ? AND instr(item_key, ?) > 0 GROUP BY item_key ORDER BY item_key LIMIT ?",
            jobId, key, limit,
        ) { it.str(0)!! to it.str(1)!! }.map { (itemKey, itemNo) ->
            itemNo to sql.query(
                "SELECT location FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row",
                jobId, itemKey,
            ) { it.str(0)!! }
        }
    }

    /** Patvirtintų perkėlimų į tos prekės pozicijas [locationKey] vietoje kiekio suma. */
    private fun movedIntoItemAt(jobId: String, itemKey: String, locationKey: String): Long =
        one(
            """SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m JOIN inv_positions p ON p.job_id = m.job_id AND p.position_id = m.position_id
           WHERE m.job_id = ? AND m.confirmed = 1 AND p.item_key = ? AND p.location_key = ?""",
            jobId, itemKey, locationKey,
        ) ?: 0

    /** CSV pozicijos perskaičiavimo duomenys; null, jei pozicijos nėra arba ji be CSV vietos. */
    fun recountState(jobId: String, positionId: Long): RecountState? {
        val (fields, expected) = sql.query(
            "SELECT item_key, item_no, location, location_key, expected FROM inv_positions WHERE job_id = ? AND position_id = ?",
            jobId, positionId,
        ) { listOf(it.str(0)!!, it.str(1)!!, it.str(2)!!, it.str(3)!!) to it.long(4) }.firstOrNull() ?: return null
        val (itemKey, itemNo, location, locationKey) = fields
        if (locationKey.isEmpty()) return null
        val counted = countRow(jobId, itemKey, locationKey, positionId)?.qty ?: 0L
        // Counts of the same item at this location that belong to no position or another position.
        val otherHere = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND item_key = ? AND actual_location_key = ? AND (position_id IS NULL OR position_id <> ?)",
            jobId, itemKey, locationKey, positionId,
        ) ?: 0L
        return RecountState(positionId, itemNo, location, locationKey, expected, counted, confirmedInto(jobId, positionId), otherHere)
    }

    /**
     * Pozicijos tiesioginį kiekį nustato taip, kad su patvirtintais perkėlimais būtų
     * [newTotal]; grąžina įrašyto veiksmo id.
     */
    fun recountTotal(
        jobId: String,
        positionId: Long,
        newTotal: Long,
        expectedCounted: Long,
        expectedMovedIn: Long,
    ): Long = sql.tx {
        val job = requireActive(jobId)
        val state = recountState(jobId, positionId)
            ?: throw InvStoreException("Pozicija be CSV vietos – bendro kiekio perskaičiuoti negalima")
        // Recount is allowed only at the job's active location while that location is in the
        // counting state.
        if (rackviaInvLocationKey(job.activeLocation) != state.locationKey ||
            locationState(jobId, state.locationKey) != InvLocationState.SKAICIUOJAMA
        ) throw InvStoreException("Perskaičiuoti galima tik aktyvioje, skaičiuojamoje vietoje")
        if (newTotal < 0) throw InvStoreException("Netinkamas kiekis")
        if (!job.fractional && newTotal % 100L != 0L) throw InvStoreException("Netinkamas kiekis")
        if (moveBlock(jobId, state.itemNo, state.locationKey) != null)
            throw InvStoreException(
                "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima",
            )
        // Kiekiai turi sutapti su tais, kurie buvo rodyti atidarius perskaičiavimą.
        if (state.counted != expectedCounted || state.movedIn != expectedMovedIn)
            throw InvStoreException("Kiekiai pasikeitė – atidarykite perskaičiavimą iš naujo")
        if (state.otherHere > 0)
            throw InvStoreException("Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai")
        if (newTotal < state.movedIn)
            throw InvStoreException("Įvestas bendras kiekis (${rackviaFormatQuantity(newTotal)}) mažesnis už jau patvirtintus perkėlimus į šią vietą (${rackviaFormatQuantity(state.movedIn)}). Kiekiai nepakeisti.")
        // Only the direct part is stored. With newTotal 1000 and 300 moved in, the count becomes
        // 700.
        val target = newTotal - state.movedIn
        val itemKey = rackviaInvItemKey(state.itemNo)
        val existing = countRow(jobId, itemKey, state.locationKey, positionId)
        // Atvirų korekcijų iš šio skaičiavimo kiekis negali viršyti naujo kiekio.
        if (existing != null) {
            val held = openCorrectionQtyFrom(jobId, existing.countId)
            // Open corrections drawing from this count must still fit in the new direct quantity.
            if (held > target) throw InvStoreException(rackviaInvCorrectionHoldsText(held))
        }
        val countId = if (existing == null) {
            sql.exec(
                """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                   VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                jobId, itemKey, state.itemNo, state.location, state.locationKey, positionId, target,
            )
            lastId()
        } else {
            sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", target, existing.countId)
            existing.countId
        }
        // The action keeps the prior quantity, which is null when the count was new, plus the
        // prior zero flag and the delta. Going from 500 to 700 records a delta of 200.
        sql.exec(
            """INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, count_id, qty_delta, before_qty, before_zero, moved_in)
               VALUES (?, ?, 'CORRECT', '', ?, ?, ?, ?, ?, ?, ?, ?)""",
            jobId, clock(), itemKey, state.locationKey, positionId, countId,
            target - (existing?.qty ?: 0L), existing?.qty, existing?.zeroFixed ?: 0L, state.movedIn,
        )
        // Returns the action id, not the count id.
        lastId()
    }
}
