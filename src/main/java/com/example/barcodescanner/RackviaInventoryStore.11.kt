package com.example.barcodescanner

import android.content.Context

/**
 * Every query is scoped by job_id. Item lookups go through rackviaInvItemKey, so callers pass item
 * numbers as scanned or imported.
 */
class RackviaInventoryStore(appContext: Context) {

    private val sql: InvSql = InvSql(appContext)

    // ---- Skaitymas -----------------------------------------------------------

    /** Projekto darbo režimas; jei projektas nerastas — "SKAICIAVIMAS". */
    fun workState(jobId: String): String {
        // A missing job falls back to the default, but an existing row with a NULL work_state
        // gives "" instead.
        val v = sql.query("SELECT work_state FROM inv_jobs WHERE job_id = ?", jobId) { it.str(0) ?: "" }.firstOrNull()
        return v ?: "SKAICIAVIMAS"
    }

    /** Idempotentiškas režimo nustatymas. @throws InvStoreException kvietėjo klaida. */
    fun setWorkState(jobId: String, state: String) {
        // The job is checked before the value. Only these two states are ever written, and writing
        // the current state again changes nothing.
        sql.tx {
            requireActive(jobId)
            if (state != "SKAICIAVIMAS" && state != "PERKELIMAS") throw InvStoreException("Nežinomas režimas")
            sql.exec("UPDATE inv_jobs SET work_state = ? WHERE job_id = ?", state, jobId)
        }
    }

    /**
     * A count with no position is stock found at a location where it was not planned. Only items
     * planned somewhere in this job qualify. The two sums are confirmed and pending moves out of
     * that same actual location. Rows come in count_id order.
     */
    fun foundElsewhereRows(jobId: String): List<FoundRow> = sql.query(
        """SELECT c.item_key, c.item_no, c.actual_location, c.actual_location_key, c.qty,
                  (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = c.job_id AND m.item_key = c.item_key AND m.from_location_key = c.actual_location_key AND m.confirmed = 1),
                  (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = c.job_id AND m.item_key = c.item_key AND m.from_location_key = c.actual_location_key AND m.confirmed = 0)
           FROM inv_counts c
           WHERE c.job_id = ? AND c.position_id IS NULL
             AND EXISTS (SELECT 1 FROM inv_positions p WHERE p.job_id = c.job_id AND p.item_key = c.item_key)
           ORDER BY c.count_id""",
        jobId,
    ) {
        FoundRow(
            itemKey = it.str(0)!!,
            itemNo = it.str(1)!!,
            location = it.str(2)!!,
            locationKey = it.str(3)!!,
            found = it.long(4)!!,
            confirmedOut = it.long(5)!!,
            pendingOut = it.long(6)!!,
        )
    }

    /**
     * The source is shown as the location text from the matching positionless count. When no such
     * count exists it falls back to the raw from_location_key. The inner join drops any move whose
     * target position is missing.
     */
    fun moveRows(jobId: String): List<MoveRow> = sql.query(
        """SELECT m.move_id, m.item_key, p.item_no,
                  IFNULL((SELECT c.actual_location FROM inv_counts c WHERE c.job_id = m.job_id AND c.item_key = m.item_key
                          AND c.actual_location_key = m.from_location_key AND c.position_id IS NULL LIMIT 1), m.from_location_key),
                  m.from_location_key, m.position_id, p.location, p.location_key, m.qty, m.confirmed
           FROM inv_moves m JOIN inv_positions p ON p.job_id = m.job_id AND p.position_id = m.position_id
           WHERE m.job_id = ? ORDER BY m.move_id""",
        jobId,
    ) {
        // Only the value 1 counts as confirmed. Any other value, including NULL, reads as pending.
        MoveRow(
            moveId = it.long(0)!!,
            itemKey = it.str(1)!!,
            itemNo = it.str(2)!!,
            fromRaw = it.str(3)!!,
            fromKey = it.str(4)!!,
            positionId = it.long(5)!!,
            toLocation = it.str(6)!!,
            toKey = it.str(7)!!,
            qty = it.long(8)!!,
            confirmed = it.long(9) == 1L,
        )
    }

    /** Pozicijos, kur šis gaminys turi lokaciją. */
    fun locatedPositions(jobId: String, itemNo: String): List<Triple<Long, String, Long?>> = sql.query(
        "SELECT position_id, location, expected FROM inv_positions WHERE job_id = ? AND item_key = ? AND location_key <> '' ORDER BY first_row",
        jobId, rackviaInvItemKey(itemNo),
    ) { Triple(it.long(0)!!, it.str(1)!!, it.long(2)) }

    /**
     * Pirmas gaminio barkodas iš kortelės (pagal eilutės numerį); jei pagal
     * gaminio kodą nerasta — ieškoma pagal gaminio raktą.
     */
    fun itemBarcode(jobId: String, itemNo: String): String =
        sql.query("SELECT barcode FROM inv_lines WHERE job_id = ? AND item_no = ? ORDER BY row_no LIMIT 1", jobId, itemNo) { it ->
            it.str(0) ?: ""
        }.firstOrNull() ?: (sql.query(
            "SELECT l.barcode FROM inv_lines l JOIN inv_positions p ON p.position_id = l.position_id WHERE l.job_id = ? AND p.item_key = ? ORDER BY l.row_no LIMIT 1",
            jobId, rackviaInvItemKey(itemNo),
        ) { it.str(0) ?: "" }.firstOrNull() ?: "")

    /** Maršrutas, išsaugotas DB. */
    fun routeJson(jobId: String): String = sql.query("SELECT route_json FROM inv_jobs WHERE job_id = ?", jobId) { it.str(0) ?: "" }.firstOrNull() ?: ""

    /**
     * Gaminiai (originaliais raidžių dydžiais), kuriems kortelės eilutėse
     * priklauso šis barkodas — po vieną pagal gaminio raktą.
     */
    fun itemsForBarcode(jobId: String, barcode: String): List<String> {
        // The barcode is trimmed before matching, so a stray space from the scanner still finds
        // it.
        val rows = sql.query("SELECT item_no FROM inv_lines WHERE job_id = ? AND barcode = ? ORDER BY row_no", jobId, barcode.trim()) { it.str(0)!! }
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        // Codes sharing an item key collapse to the first one by row_no. That spelling is the one
        // returned.
        for (v in rows) if (seen.add(rackviaInvItemKey(v))) out.add(v)
        return out
    }

    /** Gaminio kodas, kaip jis įrašytas pozicijose. */
    fun csvItemNo(jobId: String, itemNo: String): String? = sql.query(
        "SELECT item_no FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row LIMIT 1",
        jobId, rackviaInvItemKey(itemNo),
    ) { it.str(0)!! }.firstOrNull()

    /** Pozicijos: [positionId, lokacija, lokacijos raktas]. */
    fun positionsOfItem(jobId: String, itemNo: String): List<Triple<Long, String, String>> = sql.query(
        "SELECT position_id, location, location_key FROM inv_positions WHERE job_id = ? AND item_key = ? ORDER BY first_row",
        jobId, rackviaInvItemKey(itemNo),
    ) { Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!) }

    /**
     * Eilutės vienai lokacijai: planas ∪ be lokacijos planuotos, bet čia
     * suskaičiuotos pozicijos ∪ čia rastos kitur planuotos prekės ∪ papildomos
     * eilutės.
     */
    fun locationRows(jobId: String, locationKey: String): List<LocationRow> {
        // The extra `<> ''` test means an empty key matches no planned position either, so an
        // empty location key yields an empty list overall. The LEFT JOIN keeps positions not yet
        // counted, with counted left null.
        val plan = sql.query(
            """SELECT p.position_id, p.item_no, p.expected, c.qty, c.zero_fixed,
                      (SELECT l.barcode FROM inv_lines l WHERE l.job_id = p.job_id AND l.position_id = p.position_id ORDER BY l.row_no LIMIT 1),
                      (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = p.job_id AND m.position_id = p.position_id AND m.confirmed = 1),
                      (SELECT IFNULL(SUM(m.qty), 0) FROM inv_moves m WHERE m.job_id = p.job_id AND m.position_id = p.position_id AND m.confirmed = 0)
               FROM inv_positions p
               LEFT JOIN inv_counts c ON c.job_id = p.job_id AND c.position_id = p.position_id
               WHERE p.job_id = ? AND p.location_key = ? AND p.location_key <> ''
               ORDER BY p.first_row""",
            jobId, locationKey,
        ) {
            LocationRow(
                positionId = it.long(0)!!, itemNo = it.str(1)!!, barcode = it.str(5) ?: "",
                expected = it.long(2), counted = it.long(3), zeroFixed = it.long(4) == 1L,
                presence = false, foundElsewhere = false, foundAt = null,
                confirmedOut = it.long(6)!!, pendingOut = it.long(7)!!,
                importOut = 0,
            )
        }
        // Tuščiam lokacijos raktui kitų eilučių nėra.
        val liveLocation = locationKey.isNotEmpty()
        // These are positions planned with no location but counted at this one. Their rows are
        // marked presence = true and never carry move totals.
        val unplanned = if (liveLocation) sql.query(
            """SELECT p.position_id, p.item_no, p.expected, c.qty, c.zero_fixed,
                      (SELECT l.barcode FROM inv_lines l WHERE l.job_id = p.job_id AND l.position_id = p.position_id ORDER BY l.row_no LIMIT 1)
               FROM inv_counts c JOIN inv_positions p ON p.position_id = c.position_id AND p.job_id = c.job_id
               WHERE c.job_id = ? AND c.actual_location_key = ? AND p.location_key = ''
               ORDER BY p.first_row""",
            jobId, locationKey,
        ) {
            LocationRow(
                positionId = it.long(0)!!, itemNo = it.str(1)!!, barcode = it.str(5) ?: "",
                expected = it.long(2), counted = it.long(3), zeroFixed = it.long(4) == 1L,
                presence = true, foundElsewhere = false, foundAt = null,
                confirmedOut = 0, pendingOut = 0,
                importOut = 0,
            )
        } else emptyList()
        // These are items counted here without a position but planned at other locations.
        // importOut adds confirmed and pending moves out of here, so the count shows how much of
        // it is already being moved away. foundAt lists where the item is planned.
        val foundHere = if (liveLocation) foundElsewhereRows(jobId).filter { it.locationKey == locationKey }.map { f ->
            LocationRow(
                positionId = null, itemNo = f.itemNo, barcode = itemBarcode(jobId, f.itemNo),
                expected = null, counted = f.found, zeroFixed = false, presence = false,
                foundElsewhere = true, foundAt = locatedPositions(jobId, f.itemNo).map { it.second },
                confirmedOut = 0, pendingOut = 0,
                importOut = f.confirmedOut + f.pendingOut,
            )
        } else emptyList()
        // Papildomos eilutės, priskirtos šiai lokacijai.
        val addedHere = if (liveLocation) extras(jobId).filter { it.locationKey == locationKey }.map { e ->
            LocationRow(
                positionId = null, itemNo = e.itemNo, barcode = e.barcodes.firstOrNull() ?: "",
                expected = null, counted = e.qty, zeroFixed = false, presence = false,
                foundElsewhere = false, foundAt = null, confirmedOut = 0, pendingOut = 0,
                importOut = 0, extra = true,
            )
        } else emptyList()
        // The order is fixed: plan, then unplanned, then found here, then extras.
        return plan + unplanned + foundHere + addedHere
    }

    /** Vieno projekto progresas. */
    fun progress(jobId: String): Progress = Progress(
        totalPositions = one("SELECT COUNT(*) FROM inv_positions WHERE job_id = ?", jobId)!!.toInt(),
        countedPositions = one("SELECT COUNT(DISTINCT position_id) FROM inv_counts WHERE job_id = ? AND position_id IS NOT NULL", jobId)!!.toInt(),
        totalLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1", jobId)!!.toInt(),
        doneLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1 AND state = 'UZBAIGTA'", jobId)!!.toInt(),
        countingLocations = one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1 AND state = 'SKAICIUOJAMA'", jobId)!!.toInt(),
        noLocUnits = one("SELECT COUNT(*) FROM inv_positions WHERE job_id = ? AND location_key = ''", jobId)!!.toInt(),
        noLocUnitsLeft = one(
            "SELECT COUNT(*) FROM inv_positions p WHERE p.job_id = ? AND p.location_key = ''\n                AND NOT EXISTS (SELECT 1 FROM inv_counts c WHERE c.job_id = p.job_id AND c.position_id = p.position_id)",
            jobId,
        )!!.toInt(),
    )

    /**
     * This returns null when nothing was counted for this position at exactly this actual location
     * key.
     */
    fun countedQty(jobId: String, positionId: Long, actualLocationKey: String): Long? = one(
        "SELECT qty FROM inv_counts WHERE job_id = ? AND position_id = ? AND actual_location_key = ?",
        jobId, positionId, actualLocationKey,
    )

    /**
     * Null covers both an unknown position and a position whose expected quantity is NULL.
     */
    fun positionExpected(jobId: String, positionId: Long): Long? = one("SELECT expected FROM inv_positions WHERE job_id = ? AND position_id = ?", jobId, positionId)

    /** Ar projektas turi lokacijų iš CSV? */
    fun hasCsvLocations(jobId: String): Boolean =
        (one("SELECT COUNT(*) FROM inv_locations WHERE job_id = ? AND in_csv = 1", jobId) ?: 0L) > 0L

    /** Ar lokacija įtraukta į CSV aibę? */
    fun isCsvLocation(jobId: String, locationKey: String): Boolean =
        (one("SELECT in_csv FROM inv_locations WHERE job_id = ? AND location_key = ?", jobId, locationKey) ?: 0L) == 1L

    // ---- Veiksmų žurnalas --------------------------------------------------------

    /** Paskutinis veiksmo žurnalo įrašas. */
    fun lastAction(jobId: String): LastAction? = sql.query(
        """SELECT a.item_key, a.location_key, a.qty_delta, a.kind, IFNULL(c.item_no, a.item_key)
           FROM inv_actions a LEFT JOIN inv_counts c ON c.count_id = a.count_id
           WHERE a.job_id = ? ORDER BY a.action_id DESC LIMIT 1""",
        jobId,
    ) {
        // When the action has no linked count row, the label falls back to the item key.
        LastAction(
            countLabel = it.str(4)!!, locationKey = it.str(1)!!,
            qtyDelta = it.long(2)!!, kind = it.str(3)!!,
        )
    }.firstOrNull()

    /**
     * (itemKey, locationKey) -> Σ qty_delta: kiek suskaičiuota skenuojant šį barkodą.
     */
    fun countedViaBarcode(jobId: String, barcode: String): Map<Pair<String, String>, Long> = sql.query(
        "SELECT item_key, location_key, SUM(qty_delta) FROM inv_actions WHERE job_id = ? AND barcode = ? AND kind = 'COUNT' GROUP BY item_key, location_key",
        jobId, barcode.trim(),
    ) { (it.str(0)!! to it.str(1)!!) to it.long(2)!! }.toMap()
}
