class RackviaInventoryStore(private val sql: InvSql) {

    /** Atšaukia paskutinį užduoties veiksmą; grąžina false, jei veiksmų nėra. */
    fun undoLast(callMs: Long, jobId: String): Boolean = impl(callMs) {
        requireActive(jobId)
        class LastAction(
            val id: Long,
            val countId: Long,
            val delta: Long,
            val before: Long?,
            val beforeZero: Long,
            val moveId: Long?,
            val moveQty: Long,
            val moveCreated: Boolean,
            val movedIn: Long?,
            val barcode: String,
        )
        class CountState(val qty: Long, val itemKey: String, val locKey: String, val positionId: Long?)
        val action = sql.query(
            "SELECT action_id, count_id, qty_delta, before_qty, before_zero, move_id," +
            " move_qty, move_created, moved_in, barcode FROM inv_actions" +
            " WHERE job_id = ? ORDER BY action_id DESC LIMIT 1", arrayOf<Any?>(jobId)
        ) {
            LastAction(
                it.long(0)!!, it.long(1)!!, it.long(2)!!, it.long(3), it.long(4)!!, it.long(5),
                it.long(6)!!, it.long(7) == 1L, it.long(8), it.str(9) ?: ""
            )
        }.firstOrNull() ?: return@impl false
        val id = action.id; val countId = action.countId; val delta = action.delta
        val before = action.before; val beforeZero = action.beforeZero; val moveId = action.moveId
        val moveQty = action.moveQty
        val movedIn = action.movedIn; val barcode = action.barcode
        val count = sql.query(
            "SELECT qty, item_key, actual_location_key, position_id FROM inv_counts" +
            " WHERE count_id = ? AND job_id = ?", arrayOf<Any?>(countId, jobId)
        ) {
            CountState(it.long(0)!!, it.str(1)!!, it.str(2)!!, it.long(3))
        }.firstOrNull() ?: throw InvStoreException("Atšaukiamas kiekis nerastas")
        // Pozicija po šio veiksmo jau suderinta su perkėlimu.
        count.positionId?.let { pos ->
            val reMax = one(
                "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_reconciliations" +
                " WHERE job_id = ? AND position_id = ?", jobId, pos
            ) ?: -1L
            // A reconciliation whose last_action_id is at least this action's id already includes
            // it.
            if (reMax >= id) throw InvStoreException(
                "Šis kiekis suderintas su perkėlimu – ankstesnio veiksmo atšaukti negalima")
        }
        // Kiekis po šio veiksmo jau pakeistas pritaikyta ar perskaičiuota korekcija.
        val correctionAfter = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_corrections WHERE job_id = ?" +
            " AND resolution IN ('APPLIED', 'RECOUNTED')" +
            " AND (from_count_id = ? OR to_count_id = ?)",
            jobId, countId, countId
        ) ?: -1L
        if (correctionAfter >= id) throw InvStoreException(
            "Šis kiekis pakoreguotas barkodo korekcija – ankstesnio veiksmo atšaukti negalima")
        // The count must still hold exactly what this action left. For example, before 3 and delta
        // 2 require qty 5, and a missing before counts as 0.
        if (count.qty != (before ?: 0L) + delta) throw InvStoreException(
            "Kiekis po veiksmo pakeistas – atšaukti negalima")
        val openFrom = openCorrectionQtyFrom(jobId, countId)
        val hasCycleHold = barcode.isNotEmpty() && (one(
            "SELECT COUNT(*) FROM inv_corrections WHERE job_id = ? AND open = 1" +
                " AND from_count_id = ? AND barcode = ?",
            jobId, countId, barcode
        ) ?: 0L) > 0L
        // Atviros korekcijos kiekis turi likti po atšaukimo.
        if (openFrom > 0L && !(!hasCycleHold && (before ?: 0L) >= openFrom))
            throw InvStoreException(rackviaInvCorrectionHoldsText(openFrom))
        if (count.positionId != null) {
            if (count.locKey.isNotEmpty() &&
                moveBlock(jobId, count.itemKey, count.locKey) != null) throw InvStoreException(
                "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima")
        }
        // Į vietą patvirtintas kiekis turi sutapti su užfiksuotu veiksmo metu.
        if (count.positionId != null) {
            val confirmed = confirmedInto(jobId, count.positionId)
            // movedIn is the confirmed amount recorded when the action ran; null means none, so
            // any confirmed amount now blocks the undo.
            if ((movedIn == null && confirmed > 0L) ||
                (movedIn != null && movedIn != confirmed)
            ) throw InvStoreException(
                "Po šio veiksmo į vietą patvirtintas perkėlimas – atšaukti negalima")
        }
        if (moveId != null && moveQty > 0L) {
            val mv = sql.query(
                "SELECT qty, confirmed FROM inv_moves WHERE job_id = ? AND move_id = ?",
                arrayOf<Any?>(jobId, moveId)
            ) { Pair(it.long(0)!!, it.long(1) == 1L) }.firstOrNull()
            // If the move row is gone, only the count and the action are rolled back.
            if (mv != null) {
                if (mv.second) throw InvStoreException(
                    "Šio kiekio perkėlimas jau patvirtintas – atšaukti negalima")
                // If the move holds less than this action added, it was changed later.
                if (mv.first < moveQty) throw InvStoreException(
                    "Paskyrimas po veiksmo pakeistas – atšaukti negalima")
                // An exact match removes the move row. Otherwise only this action's share is taken
                // back, so qty 5 minus moveQty 2 leaves 3.
                if (mv.first == moveQty)
                    sql.exec(
                        "DELETE FROM inv_moves WHERE move_id = ? AND confirmed = 0", moveId)
                else
                    sql.exec(
                        "UPDATE inv_moves SET qty = qty - ? WHERE move_id = ? AND confirmed = 0",
                        moveQty, moveId)
            }
        }
        // A null before means this action created the count row, so undo removes it.
        if (before == null) sql.exec("DELETE FROM inv_counts WHERE count_id = ?", countId)
        else sql.exec("UPDATE inv_counts SET qty = ?, zero_fixed = ? WHERE count_id = ?",
            before, beforeZero, countId)
        // Once this row is deleted, the next undo picks the previous action of the job.
        sql.exec("DELETE FROM inv_actions WHERE action_id = ?", id)
        // A count found outside a position must still cover what has been allocated from it after
        // the reduction.
        if (count.positionId == null)
            requireAllocationWithinFound(jobId, count.itemKey, count.locKey)
        true
    }

    // ---- perkėlimai -------------------------------------------------------------------

    fun confirmedInto(jobId: String, positionId: Long): Long {
        return one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ?" +
            " AND confirmed = 1", jobId, positionId
        ) ?: 0L
    }

    /**
     * Nebaigto prekės perkėlimo į vietą blokas: nepatvirtinti perkėlimai į poziciją ir
     * nepaskirstyti kitur rasti kiekiai; null, jei tokių nėra.
     */
    fun moveBlock(jobId: String, itemNo: String, locationKey: String): MoveBlock? {
        if (locationKey.isEmpty()) return null
        val itemKey = rackviaInvItemKey(itemNo)
        val position = sql.query(
            "SELECT position_id, item_no, location FROM inv_positions WHERE job_id = ?" +
            " AND item_key = ? AND location_key = ?", arrayOf<Any?>(jobId, itemKey, locationKey)
        ) {
            Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!)
        }.firstOrNull() ?: return null
        val pending = one(
            "SELECT IFNULL(SUM(qty), 0) FROM inv_moves WHERE job_id = ? AND position_id = ?" +
            " AND confirmed = 0", jobId, position.first
        ) ?: 0L
        val from = foundElsewhereRows(jobId).filter {
            it.itemKey == itemKey && it.unallocated > 0L
        }
        // No pending moves and no unallocated found amounts mean there is no block.
        if (pending == 0L && from.isEmpty()) return null
        return MoveBlock(
            position.second,
            position.third,
            pending,
            from.sumOf { it.unallocated },
            from.map { it.location }
        )
    }

    /**
     * Falls back to the key when no found row has a non-blank location name.
     */
    private fun foundLocationName(jobId: String, itemKey: String, fromKey: String): String {
        return sql.query(
            "SELECT actual_location FROM inv_counts WHERE job_id = ? AND item_key = ?" +
            " AND actual_location_key = ? AND position_id IS NULL",
            arrayOf<Any?>(jobId, itemKey, fromKey)
        ) { it.str(0) ?: "" }.firstOrNull()?.let { s -> if (s.isBlank()) null else s }
            ?: fromKey
    }

    /**
     * Ar paskirties vietoje skaičiuota ar koreguota po seniausio dar nepaskirstyto rasto kiekio.
     * Jei rasto kiekio istorija nesutampa su jo kiekiu, grąžina true.
     */
    private fun destinationCountedAfterFound(
        jobId: String, itemKey: String, fromKey: String, destKey: String
    ): Boolean {
        val lastDestinationAction = one(
            "SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ? AND item_key = ?" +
                " AND location_key = ? AND position_id IS NOT NULL",
            jobId, itemKey, destKey
        ) ?: 0L
        val lastPvmActionRef = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_reconciliations WHERE job_id = ?" +
                " AND item_key = ? AND destination_key = ?",
            jobId, itemKey, destKey
        ) ?: -1L
        val lastNoPositionResult = one(
            "SELECT IFNULL(MAX(last_action_id), -1) FROM inv_corrections WHERE job_id = ?" +
                " AND location_key = ? AND ((resolution = 'APPLIED' AND to_item_key = ?) OR" +
                " (resolution = 'RECOUNTED' AND (to_item_key = ? OR from_item_key = ?)))",
            jobId, destKey, itemKey, itemKey, itemKey
        ) ?: -1L
        // With no destination action, reconciliation or correction, nothing can come after a found
        // amount.
        if (lastDestinationAction == 0L && lastPvmActionRef < 0L && lastNoPositionResult < 0L)
            return false
        val current = countRow(jobId, itemKey, fromKey, null) ?: return false
        val events = sql.query(
            "SELECT action_id, qty_delta FROM inv_actions WHERE job_id = ? AND count_id = ?",
            arrayOf<Any?>(jobId, current.countId)
        ) { Triple(it.long(0)!!.toDouble(), it.long(1)!!, it.long(0)!!) } +
            sql.query(
                "SELECT last_action_id, qty, scan_action_id, from_count_id, to_count_id FROM inv_corrections" +
                " WHERE job_id = ? AND resolution = 'APPLIED' AND (from_count_id = ? OR to_count_id = ?)",
                arrayOf<Any?>(jobId, current.countId, current.countId)
            ) {
                // A correction moving quantity away from this count subtracts its qty, and one
                // moving quantity into it adds.
                val delta = if (it.long(3) == current.countId) -it.long(1)!! else it.long(1)!!
                // Applied corrections sort by last_action_id plus 0.5, so each follows the scan
                // action with the same id and comes before the next one; its ref is the scan
                // action it belongs to.
                Triple(it.long(0)!! + 0.5, delta, it.long(2)!!)
            }
        val residual = mutableListOf<LongArray>() // likę teigiami kiekiai su jų veiksmų refais
        for ((_, delta, ref) in events.sortedBy { it.first }) {
            if (delta > 0L) {
                // Residual entries stay ordered by ref, oldest first; a new positive amount goes
                // before the first entry with a larger ref.
                val at = residual.indexOfFirst { it[0] > ref }.takeIf { it >= 0 } ?: residual.size
                residual.add(at, longArrayOf(ref, delta))
            } else {
                var need = -delta
                // Decreases take from the newest remaining amount first. For example, +3 (ref 10),
                // +2 (ref 12) and then -4 leave 1 at ref 10.
                while (need > 0 && residual.isNotEmpty()) {
                    val tail = residual.last()
                    val took = minOf(need, tail[1])
                    tail[1] -= took
                    need -= took
                    if (tail[1] == 0L) residual.removeAt(residual.size - 1)
                }
            }
        }
        // If replaying the history does not give the stored quantity, the order cannot be trusted,
        // so the answer is true.
        if (residual.sumOf { it[1] } != current.qty) return true
        // Paskirstymas sunaudoja seniausius rastus kiekius.
        var consume = allocatedFrom(jobId, itemKey, fromKey).first
        // Allocations use up the oldest found amounts first, the reverse of how decreases are
        // applied.
        while (consume > 0L && residual.isNotEmpty()) {
            val head = residual.first()
            val took = minOf(consume, head[1])
            head[1] -= took
            consume -= took
            if (head[1] == 0L) residual.removeAt(0)
        }
        // When allocation covers every found amount, nothing is left unallocated and the answer is
        // false.
        val oldestFound = residual.firstOrNull()?.get(0) ?: return false
        // A destination action must have a strictly larger id, while reconciliation and correction
        // refs also count when they are equal. The -1 defaults mean there are none.
        return lastDestinationAction > oldestFound || (lastPvmActionRef >= 0L && lastPvmActionRef >= oldestFound) ||
            (lastNoPositionResult >= 0L && lastNoPositionResult >= oldestFound)
    }

    /** Ar rasto kiekio paskirstymas į paskirties poziciją nevienareikšmis. */
    fun allocationAmbiguous(
        jobId: String, itemNo: String, fromLocation: String, destinationPositionId: Long
    ): Boolean {
        val dest = position(jobId, destinationPositionId) ?: return false
        return destinationCountedAfterFound(
            jobId, rackviaInvItemKey(itemNo), rackviaInvLocationKey(fromLocation), dest.locationKey)
    }
}
