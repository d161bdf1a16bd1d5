package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long) {

    /**
     * The whole switch runs in one transaction, so if any step throws, the completion of the
     * previous location is rolled back too.
     */
    fun switchLocation(jobId: String, location: String) = sql.tx {
        val job = requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        if (key.isEmpty()) throw InvStoreException("Nenurodyta vieta")
        val state = locationState(jobId, key)
        // A completed location cannot be re-entered through a switch; reopenLocation is the only
        // way back to counting.
        if (state == InvLocationState.UZBAIGTA)
            throw InvStoreException("Ši vieta jau inventorizuota – atidarykite ją koregavimui")
        // Jau atidaryta kita vieta baigiama, įeinant į naują.
        val activeKey = rackviaInvLocationKey(job.activeLocation)
        // Leaving a location that is still SKAICIUOJAMA completes it, which writes zero rows for
        // its uncounted positions. An already completed active location is skipped, so its
        // completed_at stays as it was.
        if (activeKey.isNotEmpty() && activeKey != key &&
            locationState(jobId, activeKey) == InvLocationState.SKAICIUOJAMA
        ) completeLocationIn(jobId, activeKey)
        // A null state means the location has no inv_locations row yet, so it is created here with
        // in_csv = 0.
        if (state == null) {
            sql.exec(
                "INSERT INTO inv_locations (job_id, location_key, location, state, in_csv) " +
                    "VALUES (?, ?, ?, 'SKAICIUOJAMA', 0)",
                jobId, key, location.trim(),
            )
        } else {
            sql.exec(
                "UPDATE inv_locations SET state = 'SKAICIUOJAMA' " +
                    "WHERE job_id = ? AND location_key = ?",
                jobId, key,
            )
        }
        // The trimmed text is stored, not the key. Readers normalise it again with
        // rackviaInvLocationKey.
        sql.exec("UPDATE inv_jobs SET active_location = ? WHERE job_id = ?", location.trim(), jobId)
    }

    /**
     * Užbaigia vietą: neskaičiuotoms jos pozicijoms įrašomos eilutės su
     * kiekiu 0 (zero_fixed = 1), o jei ji buvo aktyvi – aktyvi vieta
     * išvaloma.
     */
    private fun completeLocationIn(jobId: String, key: String) {
        // Only positions with no inv_counts row at all are owed a zero. A position that already
        // has a row, even one with qty 0, is left as it is.
        val owed = sql.query(
            """
            SELECT p.position_id, p.item_key, p.item_no, p.location FROM inv_positions p
            WHERE p.job_id = ? AND p.location_key = ?
              AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)
            """.trimIndent(),
            jobId, key,
        ) { r -> listOf(r.long(0)!!.toString(), r.str(1)!!, r.str(2)!!, r.str(3)!!) }
        for ((pos, itemKey, itemNo, loc) in owed) {
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, 0, 1)",
                jobId, itemKey, itemNo, loc, key, pos.toLong(),
            )
        }
        sql.exec(
            "UPDATE inv_locations SET state = 'UZBAIGTA', completed_at = ? " +
                "WHERE job_id = ? AND location_key = ?",
            clock(), jobId, key,
        )
        val active = sql.query("SELECT active_location FROM inv_jobs WHERE job_id = ?", jobId) {
            it.str(0).orEmpty()
        }.firstOrNull().orEmpty()
        // Active and given locations are compared by normalised key, so differences in spacing or
        // case that the key removes still match. The active location is cleared only if it is the
        // one being completed.
        if (active.isNotEmpty() && rackviaInvLocationKey(active) == key)
            sql.exec("UPDATE inv_jobs SET active_location = '' WHERE job_id = ?", jobId)
    }

    fun completeLocation(jobId: String, location: String) = sql.tx {
        requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        // A location that was never opened (null state) is rejected just like a completed one.
        if (locationState(jobId, key) != InvLocationState.SKAICIUOJAMA)
            throw InvStoreException("Vieta neskaičiuojama – užbaigti nėra ko")
        completeLocationIn(jobId, key)
    }

    /** Atidaro užbaigtą vietą koregavimui. */
    fun reopenLocation(jobId: String, location: String) = sql.tx {
        val job = requireActive(jobId)
        val key = rackviaInvLocationKey(location)
        if (locationState(jobId, key) != InvLocationState.UZBAIGTA)
            throw InvStoreException("Vieta neužbaigta")
        val activeKey = rackviaInvLocationKey(job.activeLocation)
        // Prieš atidarant užbaigtą vietą baigiama kita atidaryta vieta.
        if (activeKey.isNotEmpty() && activeKey != key &&
            locationState(jobId, activeKey) == InvLocationState.SKAICIUOJAMA
        ) completeLocationIn(jobId, activeKey)
        // Clearing completed_at marks the location as no longer complete.
        sql.exec(
            "UPDATE inv_locations SET state = 'SKAICIUOJAMA', completed_at = NULL " +
                "WHERE job_id = ? AND location_key = ?",
            jobId, key,
        )
        sql.exec("UPDATE inv_jobs SET active_location = ? WHERE job_id = ?", location.trim(), jobId)
    }

    /**
     * Baigia bendrą skaičiavimą: neskaičiuotoms pozicijoms be vietos
     * įrašomos eilutės su kiekiu 0 (zero_fixed = 1).
     */
    fun finishGeneralCount(jobId: String) = sql.tx {
        requireActive(jobId)
        // The general count covers only positions with an empty location_key.
        val owed = sql.query(
            """
            SELECT p.position_id, p.item_key, p.item_no FROM inv_positions p
            WHERE p.job_id = ? AND p.location_key = ''
              AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)
            """.trimIndent(),
            jobId,
        ) { r -> Triple(r.long(0)!!, r.str(1)!!, r.str(2)!!) }
        for ((pos, key, itemNo) in owed)
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, '', '', ?, 0, 1)",
                jobId, key, itemNo, pos,
            )
        // The flag is set even when there were no uncounted positions.
        sql.exec(
            "UPDATE inv_jobs SET general_count_finished = 1 WHERE job_id = ?",
            jobId,
        )
    }

    private fun position(jobId: String, positionId: Long): PositionRow? = sql.query(
        "SELECT item_key, location_key, location, expected FROM inv_positions " +
            "WHERE job_id = ? AND position_id = ?",
        jobId, positionId,
    ) { r -> PositionRow(r.str(0)!!, r.str(1)!!, r.str(2)!!, r.long(3)) }.firstOrNull()

    private fun countRow(
        jobId: String,
        itemKey: String,
        locKey: String,
        positionId: Long?,
    ): CountRow? {
        val sql2: String
        val args: Array<Any?>
        // In SQL, "position_id = NULL" never matches, so rows without a position need their own IS
        // NULL query. Rows with and without a position are kept apart.
        if (positionId == null) {
            sql2 = "SELECT count_id, qty, zero_fixed FROM inv_counts WHERE job_id = ? AND item_key = ? " +
                "AND actual_location_key = ? AND position_id IS NULL"
            args = arrayOf(jobId, itemKey, locKey)
        } else {
            sql2 = "SELECT count_id, qty, zero_fixed FROM inv_counts WHERE job_id = ? AND item_key = ? " +
                "AND actual_location_key = ? AND position_id = ?"
            args = arrayOf(jobId, itemKey, locKey, positionId)
        }
        // If several rows match, only the first one is used.
        return sql.query(sql2, *args) { r ->
            CountRow(r.long(0)!!, r.long(1)!!, r.long(2)!!)
        }.firstOrNull()
    }

    /** Šios prekės kiekis nurodytoje faktinėje vietoje (null – nerasta). */
    fun foundQty(jobId: String, itemNo: String, locationKey: String): Long? =
        countRow(jobId, rackviaInvItemKey(itemNo), locationKey, null)?.qty

    /**
     * Patvirtinto ir dar nepatvirtinto perkėlimo kiekiai iš vienos
     * vietos.
     */
    fun allocatedFrom(jobId: String, itemNo: String, fromLocationKey: String): Pair<Long, Long> {
        val rows = sql.query(
            "SELECT qty, confirmed FROM inv_moves WHERE job_id = ? AND item_key = ? AND from_location_key = ?",
            jobId, rackviaInvItemKey(itemNo), fromLocationKey,
        ) { r -> Pair(r.long(0)!!, r.long(1) == 1L) }
        // Only confirmed == 1 counts as confirmed; any other value is pending. Example: rows (5,
        // 1) and (3, 0) give (5, 3).
        val confirmed = rows.filter { it.second }.sumOf { it.first }
        val pending = rows.filter { !it.second }.sumOf { it.first }
        return Pair(confirmed, pending)
    }

    /**
     * Tikrina, kad perkėlimams paskirtas kiekis neviršytų rasto kiekio,
     * o korekcijos laikomas kiekis nebūtų paskirtas perkėlimui.
     */
    private fun requireAllocationWithinFound(jobId: String, itemKey: String, locKey: String) {
        val row = countRow(jobId, itemKey, locKey, null)
        val found = row?.qty ?: 0L
        val (confirmed, pending) = allocatedFrom(jobId, itemKey, locKey)
        val allocated = confirmed + pending
        // Allocated here includes both confirmed and pending moves.
        if (allocated > found)
            throw InvStoreException(
                "Šio kiekio dalis jau paskirta perkėlimui (${rackviaFormatQuantity(allocated)}). " +
                    "Pirmiausia atšaukite paskyrimą; patvirtinto perkėlimo atšaukti negalima.",
            )
        val locked = row?.let { openCorrectionQtyFrom(jobId, it.countId) } ?: 0L
        // Example: found 10, allocated 7, held by correction 4. Only 6 is free, and 7 > 6, so this
        // throws.
        if (locked > 0 && allocated > found - locked)
            throw InvStoreException(rackviaInvCorrectionHoldsText(locked))
    }

    /** Korekcijos prašomas (laukiantis) kiekis šiai krūvai (0, jei jokio). */
    fun heldByCorrection(jobId: String, itemNo: String, locationKey: String): Long =
        countRow(jobId, rackviaInvItemKey(itemNo), locationKey, null)?.let { openCorrectionQtyFrom(jobId, it.countId) } ?: 0L

    /**
     * Prideda suskaičiuotą kiekį prie esamos eilutės arba sukuria naują
     * ir įrašo COUNT veiksmą.
     */
    private fun addCountIn(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        positionId: Long?,
        actualLocation: String,
    ): Long {
        val job = requireActive(jobId)
        if (!rackviaInvValidQuantity(qty, job.fractional))
            throw InvStoreException("Netinkamas kiekis")
        val itemKey = rackviaInvItemKey(itemNo)
        if (itemKey.isEmpty()) throw InvStoreException("Nenurodytas prekės numeris")
        val locKey = rackviaInvLocationKey(actualLocation)
        if (positionId != null) {
            val position = position(jobId, positionId)
                ?: throw InvStoreException("Pozicija nerasta šiame darbe")
            if (position.itemKey != itemKey)
                throw InvStoreException("Pozicija priklauso kitai prekei")
            // A position with an empty location_key may be counted in any location.
            if (position.locationKey.isNotEmpty() && position.locationKey != locKey)
                throw InvStoreException("Prekė skaičiuojama ne savo CSV vietoje")
            if (locKey.isNotEmpty() && moveBlock(jobId, itemKey, locKey) != null)
                throw InvStoreException(
                    "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, " +
                        "šios prekės šioje vietoje skaičiuoti ar koreguoti negalima",
                )
            if (confirmedInto(jobId, positionId) > 0 ||
                locKey.isNotEmpty() && movedIntoItemAt(jobId, itemKey, locKey) > 0
            ) throw InvStoreException(
                "Į šią vietą jau patvirtintai perkelta šios prekės – " +
                    "naudokite PERSKAIČIUOTI BENDRĄ KIEKĮ",
            )
        }
        // An empty location key means a general count, which needs no active or open location.
        if (locKey.isNotEmpty()) {
            if (rackviaInvLocationKey(job.activeLocation) != locKey)
                throw InvStoreException("Vieta neaktyvi – pirmiausia pasirinkite vietą")
            if (locationState(jobId, locKey) != InvLocationState.SKAICIUOJAMA)
                throw InvStoreException("Vieta neatidaryta skaičiavimui")
        }
        val row = countRow(jobId, itemKey, locKey, positionId)
        val countId: Long
        if (row == null) {
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, 0)",
                jobId, itemKey, itemNo.trim(), actualLocation.trim(), locKey, positionId, qty,
            )
            countId = lastId()
        } else {
            // The overflow check runs before the addition, so a failing scan leaves the row
            // unchanged.
            if (rackviaWouldOverflowQuantity(row.qty, qty))
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            // A real scan adds to the quantity and resets zero_fixed to 0, so a row that began as
            // an automatic zero becomes an ordinary count.
            sql.exec(
                "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                qty, row.countId,
            )
            countId = row.countId
        }
        // before_qty is null when this scan created the row. before_zero records whether the row
        // was an automatic zero before this scan.
        sql.exec(
            "INSERT INTO inv_actions (job_id, created_at, kind, barcode, item_key, location_key, position_id, count_id, qty_delta, before_qty, before_zero) " +
                "VALUES (?, ?, 'COUNT', ?, ?, ?, ?, ?, ?, ?, ?)",
            jobId, clock(), barcode.trim(), itemKey, locKey, positionId, countId, qty, row?.qty,
            row?.zeroFixed ?: 0L,
        )
        // This returns the id of the inserted action, not the count row id.
        return lastId()
    }

    /** Įprastas skenavimas. */
    fun addCount(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        positionId: Long?,
        actualLocation: String,
    ): Long = sql.tx { addCountIn(jobId, barcode, itemNo, qty, positionId, actualLocation) }

    fun addFoundElsewhere(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        actualLocation: String,
        destinationPositionId: Long?,
    ): Long = sql.tx {
        val itemKey = rackviaInvItemKey(itemNo)
        val locKey = rackviaInvLocationKey(actualLocation)
        if (locKey.isNotEmpty()) {
            val job = requireActive(jobId)
            if (rackviaInvLocationKey(job.activeLocation) != locKey ||
                locationState(jobId, locKey) != InvLocationState.SKAICIUOJAMA
            ) throw InvStoreException("Ignoruota – uždarytas skaičiavimas")
        }
        val row = countRow(jobId, itemKey, locKey, null)
        if (row == null)
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, NULL, ?, 0)",
                jobId, itemKey, itemNo.trim(), actualLocation.trim(), locKey, qty,
            )
        else {
            if (rackviaWouldOverflowQuantity(row.qty, qty))
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            sql.exec(
                "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                qty, row.countId,
            )
        }
        lastId()
    }
}
