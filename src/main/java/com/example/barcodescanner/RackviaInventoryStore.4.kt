package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long) {

    // ---- rastos kitur ----

    /**
     * Registruoja prekę, rastą ne savo CSV vietoje. Nurodžius paskirties poziciją
     * iškart sukuriamas (arba papildomas) laukiantis perkėlimas į ją.
     */
    fun addFoundElsewhere(
        jobId: String, barcode: String, itemNo: String, actualLocation: String, qty: Long,
        destinationPositionId: Long?
    ): Long = sql.tx {
        val itemKey = rackviaInvItemKey(itemNo)
        val actualKey = rackviaInvLocationKey(actualLocation)
        val rows = positionRows(jobId, itemKey)
        if (rows.isEmpty()) throw InvStoreException("Prekės nėra inventorizacijos sąraše")
        if (actualKey.isEmpty()) throw InvStoreException("Nenurodyta faktinė vieta")
        // An item that has a CSV position at the actual location is in its own place, so it cannot
        // be registered as found elsewhere.
        if (rows.any { it.second == actualKey }) {
            throw InvStoreException("Prekė yra savo CSV vietoje – registruoti kaip rastos kitur negalima")
        }
        // A count with no position id is what marks the row as found elsewhere. It is looked up
        // later with a null position.
        val id = addCountIn(jobId, barcode, itemNo, qty, positionId = null, actualLocation = actualLocation)
        if (destinationPositionId != null) {
            // Perkėlimas susiejamas su ką tik įrašytu veiksmu.
            val (moveId, created) = addPendingMoveIn(jobId, itemKey, actualKey, destinationPositionId, qty)
            // The action records the move it fed, the quantity it added and whether it created the
            // move (1) or only topped up an existing one (0).
            sql.exec(
                "UPDATE inv_actions SET move_id = ?, move_qty = ?, move_created = ? WHERE action_id = ?",
                moveId, qty, if (created) 1L else 0L, id
            )
            // Perkėlimai negali viršyti faktinėje vietoje rasto kiekio.
            requireAllocationWithinFound(jobId, itemKey, actualKey)
        }
        id
    }

    /**
     * Sukuria laukiantį perkėlimą į poziciją arba prideda kiekį prie jau esančio
     * nepatvirtinto perkėlimo iš tos pačios faktinės vietos. Grąžina (move_id, ar sukurtas naujas).
     */
    private fun addPendingMoveIn(jobId: String, itemKey: String, fromKey: String, positionId: Long, qty: Long): Pair<Long, Boolean> {
        val p = position(jobId, positionId)
            ?: throw InvStoreException("Paskirties pozicija nerasta")
        if (p.itemKey != itemKey) throw InvStoreException("Paskirties pozicija priklauso kitai prekei")
        if (p.locationKey.isEmpty()) throw InvStoreException("Paskirties pozicija be CSV vietos – perkelti negalima")
        if (p.locationKey == fromKey) throw InvStoreException("Paskirties vieta sutampa su radimo vieta")
        if (qty <= 0) throw InvStoreException("Netinkamas kiekis")
        // If the destination was counted after the item was found, the move is refused rather than
        // guessed.
        if (destinationCountedAfterFound(jobId, itemKey, fromKey, p.locationKey)) {
            throw InvStoreException(rackviaInvAmbiguousMoveText(p.location, foundLocationName(jobId, itemKey, fromKey)))
        }
        // There is at most one unconfirmed move per job, item, source and position through this
        // path, because later quantities are added to it.
        val pending = sql.query(
            "SELECT move_id, qty FROM inv_moves WHERE job_id = ? AND item_key = ? AND from_location_key = ? " +
                "AND position_id = ? AND confirmed = 0",
            arrayOf<Any?>(jobId, itemKey, fromKey, positionId)
        ) { it.long(0)!! to it.long(1)!! }.firstOrNull()
        if (pending != null) {
            // The overflow check runs before the addition, so the stored qty never wraps.
            if (rackviaWouldOverflowQuantity(pending.second, qty)) {
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            }
            sql.exec("UPDATE inv_moves SET qty = qty + ? WHERE move_id = ?", qty, pending.first)
            return pending.first to false
        }
        sql.exec(
            "INSERT INTO inv_moves (job_id, item_key, from_location_key, position_id, qty, confirmed, " +
                "created_at) VALUES (?, ?, ?, ?, ?, 0, ?)",
            jobId, itemKey, fromKey, positionId, qty, clock()
        )
        // The new move id is read inside the same transaction as the insert.
        return lastId() to true
    }

    /**
     * Paskirsto vietoje rastą kiekį į kelias paskirties pozicijas vienoje transakcijoje.
     * Nulinės dalys praleidžiamos; grąžina sukurtų ar papildytų perkėlimų id.
     */
    fun allocate(
        jobId: String,
        itemNo: String,
        fromLocation: String,
        parts: List<Pair<Long, Long>>,
    ): List<Long> = sql.tx {
        val job = requireActive(jobId)
        val itemKey = rackviaInvItemKey(itemNo)
        val fromKey = rackviaInvLocationKey(fromLocation)
        // Zero parts alone allocate nothing. Negative parts are rejected below.
        if (parts.isEmpty() || parts.all { it.second == 0L }) throw InvStoreException("Nenurodytas paskirstomas kiekis")
        // Each destination may appear only once. Otherwise two parts would silently merge into one
        // pending move.
        if (parts.map { it.first }.toSet().size != parts.size) {
            throw InvStoreException("Ta pati paskirties vieta nurodyta kelis kartus")
        }
        parts.forEach { (_, qty) ->
            if (qty < 0 || (qty > 0 && !rackviaInvValidQuantity(qty, job.fractional))) {
                throw InvStoreException("Netinkamas kiekis")
            }
        }
        val found = countRow(jobId, itemKey, fromKey, null)
            ?: throw InvStoreException("Šioje vietoje prekė kaip rasta kitur neregistruota")
        val (confirmedOut, pendingOut) = allocatedFrom(jobId, itemKey, fromKey)
        // Free quantity is what was found here minus what is already confirmed or pending out. For
        // example, found 500, confirmed 200 and pending 100 leave 200, so a request totalling 300
        // is rejected.
        val free = found.qty - confirmedOut - pendingOut
        val requested = parts.sumOf { it.second }
        if (requested > free) {
            throw InvStoreException("Paskirstoma daugiau (${rackviaFormatQuantity(requested)}) " +
                "nei galima (${rackviaFormatQuantity(free)})")
        }
        // Zero parts are skipped, so the ids follow the order of the non-zero parts only.
        val ids = parts.filter { it.second > 0 }.map { (positionId, qty) ->
            addPendingMoveIn(jobId, itemKey, fromKey, positionId, qty).first
        }
        requireAllocationWithinFound(jobId, itemKey, fromKey)
        ids
    }

    /** Atšaukia dar nepatvirtintą perkėlimą ir atsieja jį nuo veiksmų. */
    fun unassignMove(jobId: String, moveId: Long): Unit {
        sql.tx {
            requireActive(jobId)
            val confirmed = sql.query(
                "SELECT confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?", arrayOf<Any?>(jobId, moveId)
            ) { it.long(0) == 1L }.firstOrNull() ?: throw InvStoreException("Perkėlimas nerastas")
            if (confirmed) throw InvStoreException("Perkėlimas jau patvirtintas – jo atšaukti negalima")
            // Actions are unlinked before the move is deleted, so no action keeps a move_id that
            // no longer exists.
            sql.exec("UPDATE inv_actions SET move_id = NULL, move_qty = 0, move_created = 0 " +
                "WHERE job_id = ? AND move_id = ?", jobId, moveId)
            sql.exec("DELETE FROM inv_moves WHERE job_id = ? AND move_id = ? AND confirmed = 0",
                jobId, moveId)
        }
    }

    /** Patvirtina perkėlimą nuskenavus faktinę paskirties vietą. */
    fun confirmMove(jobId: String, moveId: Long, scannedLocation: String): MoveConfirm = sql.tx {
        requireActive(jobId)
        class MoveRow(
            val itemKey: String, val fromKey: String, val positionId: Long,
            val qty: Long, val confirmed: Boolean
        )
        val move = sql.query(
            "SELECT item_key, from_location_key, position_id, qty, confirmed FROM inv_moves " +
                "WHERE job_id = ? AND move_id = ?", arrayOf<Any?>(jobId, moveId)
        ) {
            MoveRow(it.str(0)!!, it.str(1)!!, it.long(2)!!, it.long(3)!!, it.long(4) == 1L)
        }.firstOrNull() ?: throw InvStoreException("Perkėlimas nerastas")
        val dest = position(jobId, move.positionId)
            ?: throw InvStoreException("Paskirties pozicija nerasta")
        // A repeated confirmation returns a result instead of failing.
        if (move.confirmed) return@tx MoveConfirm.AlreadyConfirmed(dest.location)
        if (move.qty <= 0) throw InvStoreException("Netinkamas perkėlimo kiekis")
        val scanned = rackviaInvLocationKey(scannedLocation)
        // An empty scan never matches, and created moves always have a non-empty destination key.
        if (scanned.isEmpty() || scanned != dest.locationKey) {
            return@tx MoveConfirm.WrongDestination(dest.location, scannedLocation.trim())
        }
        // A location with no stored state counts as unchecked. Only a finished (UZBAIGTA)
        // destination can receive a confirmation.
        val state = locationState(jobId, dest.locationKey) ?: InvLocationState.NEPATIKRINTA
        if (state != InvLocationState.UZBAIGTA) {
            return@tx MoveConfirm.DestinationNotCounted(dest.location, state)
        }
        if (destinationCountedAfterFound(jobId, move.itemKey, move.fromKey, dest.locationKey)) {
            return@tx MoveConfirm.Ambiguous(dest.location, foundLocationName(jobId, move.itemKey, move.fromKey))
        }
        requireAllocationWithinFound(jobId, move.itemKey, move.fromKey)
        // Read before the update. For example, 300 already placed plus a move of 200 reports 300
        // to 500.
        val before = placedAt(jobId, move.positionId)
        // ── patvirtinta ───────────────────────────────────────────────────────
        sql.exec("UPDATE inv_moves SET confirmed = 1, confirmed_at = ? WHERE job_id = ? AND move_id = ? " +
            "AND confirmed = 0", clock(), jobId, moveId)
        MoveConfirm.Confirmed(dest.location, before, before + move.qty, move.qty)
    }

    /** Faktinis tik šios pozicijos kiekis: skenavimai + patvirtinti perkėlimai į ją. */
    fun placedAt(jobId: String, positionId: Long): Long {
        // IFNULL makes an empty sum 0, so no matching rows gives 0 rather than null.
        val scans = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND position_id = ?",
            jobId, positionId) ?: 0L
        val moves = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
                "AND confirmed = 1", jobId, positionId) ?: 0L
        return scans + moves
    }

    /**
     * Paskirties pozicijos kiekio dalys: skenavimai, patvirtinti perkėlimai į ją ir
     * dar nepatvirtinti perkėlimai į ją.
     */
    fun destinationTotals(jobId: String, positionId: Long): Triple<Long, Long, Long> = Triple(
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_counts WHERE job_id = ? AND position_id = ?",
            jobId, positionId) ?: 0L,
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
            "AND confirmed = 1", jobId, positionId) ?: 0L,
        one("SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ? " +
            "AND confirmed = 0", jobId, positionId) ?: 0L
    )

    // ---- koregavimas ----

    /**
     * Nustato naują suskaičiuotą kiekį ir įrašo CORRECT veiksmą; grąžina veiksmo id.
     */
    fun correctCount(
        jobId: String, itemNo: String, positionId: Long?, actualLocation: String, newQty: Long
    ): Long = sql.tx {
        val job = requireActive(jobId)
        // Non-fractional jobs accept only multiples of 100. For example, 250 is rejected while 200
        // is accepted.
        if (newQty < 0 || (!job.fractional && newQty % 100 != 0L)) {
            throw InvStoreException("Netinkamas kiekis")
        }
        val itemKey = rackviaInvItemKey(itemNo)
        val locKey = rackviaInvLocationKey(actualLocation)
        // A finished location must be reopened before its counts change.
        if (locKey.isNotEmpty() && locationState(jobId, locKey) == InvLocationState.UZBAIGTA) {
            throw InvStoreException(
                "Ši vieta jau inventorizuota – atidarykite ją koregavimui")
        }
        if (positionId != null && locKey.isNotEmpty() &&
            moveBlock(jobId, itemKey, locKey) != null
        ) {
            throw InvStoreException("Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar " +
                "kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima")
        }
        if (positionId != null && confirmedInto(jobId, positionId) > 0) {
            throw InvStoreException("Į šią vietą jau patvirtintai perkelta šios prekės – " +
                "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ")
        }
        val row = countRow(jobId, itemKey, locKey, positionId)
            ?: throw InvStoreException("Koreguojamas kiekis nerastas")
        val openCorrection = openCorrectionQtyFrom(jobId, row.countId)
        // The new quantity may not drop below what open corrections taken from this count still
        // hold.
        if (newQty < openCorrection) {
            throw InvStoreException(rackviaInvCorrectionHoldsText(openCorrection))
        }
        // Kai į prekės vietą jau perkelta, kiekio didinti korekcija negalima.
        if (positionId != null && locKey.isNotEmpty() &&
            movedIntoItemAt(jobId, itemKey, locKey) > 0 && newQty > row.qty) {
            throw InvStoreException("Į šią vietą jau patvirtintai perkelta šios prekės – " +
                "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ")
        }
        // An explicit correction clears the zero_fixed flag.
        sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = 0 WHERE count_id = ?",
            newQty, row.countId)
        // The previous quantity, the zero flag and the delta are stored. For example, 300
        // corrected to 200 stores a delta of -100 and a before value of 300.
        sql.exec(
            "INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, " +
                "count_id, qty_delta, before_qty, before_zero)\n               " +
                "VALUES (?, ?, 'CORRECT', '', ?, ?, ?, ?, ?, ?, ?)",
            jobId, clock(), itemKey, locKey, positionId, row.countId,
            newQty - row.qty, row.qty, row.zeroFixed
        )
        val id = lastId()
        // „Rasta kitur“ įrašui: paskirstymas negali viršyti naujo kiekio.
        if (positionId == null) requireAllocationWithinFound(jobId, itemKey, locKey)
        id
    }

    fun undoLast(jobId: String): Boolean = sql.tx { undoLastLambda(jobId) }

    private fun positionRows(jobId: String, itemKey: String): List<Pair<Long, String>> = sql.query(
        "SELECT position_id, location_key FROM inv_positions WHERE job_id = ? AND item_key = ?",
        arrayOf<Any?>(jobId, itemKey)
    ) { it.long(0)!! to it.str(1)!! }
}
