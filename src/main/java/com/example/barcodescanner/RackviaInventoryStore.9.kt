package com.example.barcodescanner

class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long,
) {
    /** Grąžina priežastį, kodėl korekcijos taikyti negalima, arba `null`, jei ją taikyti galima. */
    fun correctionProblem(jobId: String, r: CorrectionRow, targetPositionId: Long?): String? {
        val fromCountId = r.fromCountId
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        val (foundQty, positionId) = sql.query(
            "SELECT qty, position_id FROM inv_counts WHERE job_id = ? AND count_id = ?",
            jobId, fromCountId,
        ) { it.long(0)!! to it.long(1) }.firstOrNull()
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        // Kiekis, kuris jau buvo koreguotas ar perskaičiuotas, nebeleidžia atskirti vienetų.
        val corrected = one(
            "SELECT COUNT(*) FROM inv_actions WHERE job_id = ? AND count_id = ? AND kind = 'CORRECT'",
            jobId, fromCountId,
        )
        // A null count is treated as 0.
        if ((corrected ?: 0L) > 0L) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        val recounted = one(
            "SELECT COUNT(*) FROM inv_corrections WHERE job_id = ? AND resolution = 'RECOUNTED' AND (from_count_id = ? OR to_count_id = ?)",
            jobId, fromCountId, fromCountId,
        )
        if ((recounted ?: 0L) > 0L) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        // A correction larger than the found row cannot be taken from it.
        if (foundQty < r.qty) {
            return "Kiekis buvo koreguotas ar sujungtas – vienetų negalima vienareikšmiškai atskirti"
        }
        if (positionId != null) {
            val reconciled = one(
                "SELECT COUNT(*) FROM inv_reconciliations WHERE job_id = ? AND position_id = ?",
                jobId, positionId,
            )
            if ((reconciled ?: 0L) > 0L) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            // Both confirmed moves into the source position and moves of the wrong item into this
            // location block the correction.
            if (confirmedInto(jobId, positionId) > 0 || movedIntoItemAt(jobId, r.fromItemKey, r.locationKey) > 0) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            if (moveBlock(jobId, r.fromItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
        } else {
            // Kiekis be pozicijos: likutis po korekcijos turi padengti jau paskirstytą ir paskirtą kiekį.
            val (allocated, assigned) = allocatedFrom(jobId, r.fromItemKey, r.locationKey)
            // Example: found 10 and correcting 4 leaves 6. Allocated 5 passes. Allocated 5 plus
            // assigned 2 gives 7, which is more than 6, so the assignment message is returned. The
            // allocated check comes first so confirmed use gets its own message.
            if (allocated > foundQty - r.qty) {
                return "Dalis kiekio jau panaudota patvirtintame perkėlime ar suderinime – automatiškai keisti negalima"
            }
            if (allocated + assigned > foundQty - r.qty) {
                return "Dalis kiekio paskirta perkėlimui – pirmiausia atšaukite paskyrimą"
            }
        }
        if (targetPositionId == null) {
            if (correctionTargetPositions(jobId, r.toItemKey, r.locationKey).isNotEmpty()) {
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            }
            // This is only checked after no target positions were found for the right item.
            // Without a location key, a new row cannot be placed.
            if (r.locationKey.isEmpty()) return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
            if (moveBlock(jobId, r.toItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
        } else {
            val row = position(jobId, targetPositionId)
                ?: return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            // A target position with an empty location key matches any location. One with a key
            // must match the correction's location.
            if (row.itemKey != r.toItemKey || (row.locationKey.isNotEmpty() && row.locationKey != r.locationKey)) {
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            }
            if (moveBlock(jobId, r.toItemKey, r.locationKey) != null) {
                return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
            }
            // Here a confirmed move into the target leads to a different message that points to
            // recounting the total.
            if (confirmedInto(jobId, targetPositionId) > 0 || movedIntoItemAt(jobId, r.toItemKey, r.locationKey) > 0) {
                return "Į šią vietą jau patvirtintai perkelta šios prekės – naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        }
        return null
    }

    fun applyCorrection(
        jobId: String,
        correctionId: Long,
        targetPositionId: Long?,
        expectedFingerprint: String,
        employeeId: String?,
    ) {
        sql.tx {
            requireActive(jobId)
            val c = corrections(jobId).firstOrNull { it.correctionId == correctionId }
                ?: throw InvStoreException("Korekcija nerasta")
            if (!c.open) throw InvStoreException("Korekcija jau išspręsta")
            // A mismatch means the data differs from what the operator confirmed. This runs before
            // any write.
            if (correctionFingerprint(jobId, correctionId) != expectedFingerprint) {
                // Kažkas pasikeitė po to, kai korekciją matė operatorius.
                throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
            }
            // The checks are repeated inside the transaction, so nothing can change between the
            // check and the writes below.
            correctionProblem(jobId, c, targetPositionId)?.let { throw InvStoreException(it) }

            // 1) Mažinam kiekį originalioje pozicijoje.
            val from = sql.query(
                "SELECT qty, position_id FROM inv_counts WHERE job_id = ? AND count_id = ?",
                jobId, c.fromCountId!!,
            ) { it.long(0)!! to it.long(1) }.single()
            val newQty = from.first - c.qty
            val fromPositionId = from.second
            // Ištuštėjusi pozicija uždarytoje vietoje lieka nuliniu įrašu, jei pozicija turi vietą.
            val wasClosed = locationState(jobId, c.locationKey) == InvLocationState.UZBAIGTA
            // The position row is read before the write and only when the source row will reach
            // zero, belongs to a position, and sits in a location in state UZBAIGTA.
            val posRowBefore = if (newQty == 0L && fromPositionId != null && wasClosed) position(jobId, fromPositionId) else null
            val emptyAfter = newQty == 0L && fromPositionId != null && wasClosed
            // This is true only if that position has its own non-empty location key. An empty or
            // null key counts as not drifted.
            val drifted = posRowBefore != null && !posRowBefore.locationKey.isNullOrEmpty()

            // newQty is never negative here: correctionProblem, rerun above in this transaction,
            // rejects foundQty < qty. For example, found 5 and correcting 5 gives 0, so one of the
            // two branches below runs.
            if (newQty > 0) {
                sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?", newQty, c.fromCountId)
            } else if (emptyAfter && drifted) {
                sql.exec("UPDATE inv_counts SET qty = 0, zero_fixed = 1 WHERE count_id = ?", c.fromCountId)
            } else {
                sql.exec("DELETE FROM inv_counts WHERE count_id = ?", c.fromCountId)
            }

            // 2) Pridedam kiekį teisingai prekei: prie esamo įrašo arba nauju įrašu.
            val existing = countRow(jobId, c.toItemKey, c.locationKey, targetPositionId)
            val newCountId: Long
            if (existing != null) {
                sql.exec(
                    "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                    c.qty, existing.countId,
                )
                newCountId = existing.countId
            } else {
                // The location spelling stored for this job is preferred. The correction's own
                // text is used only when the job has no row for that key.
                val storedLoc = sql.query(
                    "SELECT location FROM inv_locations WHERE job_id = ? AND location_key = ?",
                    jobId, c.locationKey,
                ) { it.str(0)!! }.firstOrNull() ?: c.location
                val itemNo = csvItemNo(jobId, c.toItemNo) ?: c.toItemNo
                sql.exec(
                    """INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed)
                        VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
                    jobId, c.toItemKey, itemNo, storedLoc, c.locationKey, targetPositionId, c.qty,
                )
                newCountId = lastId()
            }
            // Korekcija uždaroma, įsimenant paskutinį darbo veiksmą.
            val maxAction = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            sql.exec(
                """UPDATE inv_corrections SET open = 0, resolution = 'APPLIED', resolved_at = ?,
                           to_count_id = ?, last_action_id = ?, reason = '',
                           employee_id = IFNULL(?, employee_id) WHERE job_id = ? AND correction_id = ? AND open = 1""",
                clock(), newCountId, maxAction, employeeId, jobId, correctionId,
            )
            // Originalus kiekis be pozicijos: paskirstymas negali viršyti likusio rasto kiekio.
            if (fromPositionId == null) requireAllocationWithinFound(jobId, c.fromItemKey, c.locationKey)
        }
    }

    private fun countById(jobId: String, countId: Long): CountById? = sql.query(
        "SELECT count_id, item_key, actual_location_key, position_id, qty FROM inv_counts WHERE job_id = ? AND count_id = ?",
        jobId, countId,
    ) { CountById(it.long(0)!!, it.str(1)!!, it.str(2)!!, it.long(3), it.long(4)!!) }.firstOrNull()

    /** Patikra žingsniui „Perskaičiuoti visą kiekį“. `null` — žingsnis galimas. */
    fun recountProblem(jobId: String, r: CorrectionRow, targetPositionId: Long?): String? {
        // A missing count id and a missing count row give the same message.
        val from = r.fromCountId?.let { countById(jobId, it) }
            ?: return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
        if (from.positionId != null) {
            if (confirmedInto(jobId, from.positionId) > 0 ||
                (from.locationKey.isNotEmpty() && movedIntoItemAt(jobId, from.itemKey, from.locationKey) > 0)) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
            val reconciled = one(
                "SELECT COUNT(*) FROM inv_reconciliations WHERE job_id = ? AND position_id = ?",
                jobId, from.positionId,
            )
            if ((reconciled ?: 0L) > 0L) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        } else if (allocatedFrom(jobId, from.itemKey, from.locationKey).first > 0) {
            return "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
        }
        moveBlock(jobId, from.itemKey, from.locationKey)?.let {
            return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
        }
        if (targetPositionId == null) {
            val idx = correctionTargetPositions(jobId, r.toItemKey, from.locationKey)
            if (idx.isNotEmpty()) return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            // Be vietos rakto negalima nei patikrinti, nei paskirstyti kiekio.
            if (from.locationKey.isEmpty()) return "Nepakanka informacijos, kuriems vienetams taikyti korekciją"
            if (allocatedFrom(jobId, r.toItemKey, from.locationKey).first > 0) {
                return "Dalis rasto kiekio jau perkelta į kitą vietą – fizinis perskaičiavimas čia negalimas"
            }
        } else {
            val row = position(jobId, targetPositionId)
                ?: return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            if (row.itemKey != r.toItemKey || (row.locationKey.isNotEmpty() && row.locationKey != from.locationKey))
                return "Pasirinkite teisingos prekės poziciją šioje vietoje"
            if (confirmedInto(jobId, targetPositionId) > 0 ||
                (from.locationKey.isNotEmpty() && movedIntoItemAt(jobId, r.toItemKey, from.locationKey) > 0)) {
                return "Į šią vietą jau patvirtintai perkelta – pirmiausia naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ"
            }
        }
        moveBlock(jobId, r.toItemKey, from.locationKey)?.let {
            return "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima"
        }
        // Kiti abiejų prekių įrašai šioje vietoje neleidžia perskaičiuoti vienu žingsniu.
        val known = countRow(jobId, r.toItemKey, from.locationKey, targetPositionId)
        // Only the source row and the existing target row may exist for the two items in this
        // location. Any other row blocks a one-step recount.
        val otherParts = sql.query(
            "SELECT count_id FROM inv_counts WHERE job_id = ? AND actual_location_key = ? AND (item_key = ? OR item_key = ?)",
            jobId, from.locationKey, r.fromItemKey, r.toItemKey,
        ) { it.long(0)!! }.filter { it != from.countId && (known == null || it != known.countId) }
        if (otherParts.isNotEmpty()) {
            return "Šioje vietoje dalis prekės kiekio priskirta pozicijai be CSV vietos – pirmiausia pakoreguokite ją atskirai"
        }
        return null
    }

    /** Korekcijos išsprendimas fiziniu perskaičiavimu; visa DB dalis – viena tranzakcija. */
    fun resolveByRecount(
        jobId: String,
        correctionId: Long,
        targetPositionId: Long?,
        fromQty: Long,
        toQty: Long,
        expectedFingerprint: String,
        employeeId: String?,
    ) {
        sql.tx {
            // The store is passed with an explicit qualifier because inside tx the receiver is the
            // transaction scope.
            resolveByRecountStep(this@RackviaInventoryStore, jobId, correctionId, expectedFingerprint, targetPositionId, fromQty, toQty, employeeId)
        }
    }
}
