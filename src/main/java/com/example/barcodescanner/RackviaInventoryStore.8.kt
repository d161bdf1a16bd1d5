package com.example.barcodescanner

class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long
) {
    /**
     * Barkodo grupės pagal priskaitymą (count_id): priskaityti kiekiai ir pritaikytos pataisos į jį,
     * atėmus pritaikytas pataisas iš jo ir, jei [subtractOpen], atviras korekcijas. Grąžinamos tik
     * teigiamo kiekio grupės.
     */
    fun barcodeGroups(jobId: String, barcode: String, subtractOpen: Boolean = false): List<BarcodeGroup> {
        // Counts that only received quantity through applied corrections have no COUNT actions, so
        // both sources are merged. distinct() keeps a count that appears in both from being summed
        // twice.
        val countIds = (sql.query(
            "SELECT DISTINCT count_id FROM inv_actions WHERE job_id = ? AND kind = 'COUNT' AND barcode = ?",
            arrayOf(jobId, barcode)
        ) { it.long(0)!! } + sql.query(
            "SELECT DISTINCT to_count_id FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                    "AND resolution = 'APPLIED' AND to_count_id IS NOT NULL",
            arrayOf(jobId, barcode)
        ) { it.long(0)!! }).distinct()
        val groups = ArrayList<BarcodeGroup>()
        for (countId in countIds) {
            // A count id with no inv_counts row is skipped, so its quantity appears in no group.
            val position = sql.query(
                "SELECT item_key, item_no, actual_location, actual_location_key, position_id " +
                        "FROM inv_counts WHERE job_id = ? AND count_id = ?",
                arrayOf(jobId, countId)
            ) { r ->
                listOf(r.str(0)!!, r.str(1)!!, r.str(2)!!, r.str(3)!!) to r.long(4)
            }.firstOrNull() ?: continue
            val counted = one(
                "SELECT IFNULL(SUM(qty_delta), 0) FROM inv_actions WHERE job_id = ? AND count_id = ? " +
                        "AND kind = 'COUNT' AND barcode = ?",
                jobId, countId, barcode
            ) ?: 0L
            val applied = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                        "AND resolution = 'APPLIED' AND to_count_id = ?",
                jobId, barcode, countId
            ) ?: 0L
            val taken = one(
                "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                        "AND resolution = 'APPLIED' AND from_count_id = ?",
                jobId, barcode, countId
            ) ?: 0L
            val open = if (subtractOpen) {
                one(
                    "SELECT IFNULL(SUM(qty), 0) FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                            "AND open = 1 AND from_count_id = ?",
                    jobId, barcode, countId
                ) ?: 0L
            } else 0L
            // This is 0 when the group exists only through applied corrections, so such groups
            // sort before any scanned group.
            val firstAction = one(
                "SELECT IFNULL(MIN(action_id), 0) FROM inv_actions WHERE job_id = ? AND count_id = ? " +
                        "AND kind = 'COUNT' AND barcode = ?",
                jobId, countId, barcode
            ) ?: 0L
            // Group quantity example: counted 5 + applied 2 − taken 3 − open 1 = 3.
            groups.add(
                BarcodeGroup(
                    countId, position.first[0], position.first[1], position.first[2], position.first[3],
                    position.second, counted + applied - taken - open, firstAction
                )
            )
        }
        // Groups whose quantity nets to zero or below are dropped. The order is by first scan, not
        // by count id.
        return groups.filter { it.qty > 0 }.sortedBy { it.firstActionId }
    }

    /** Barkodo susiejimo, sprendimo, grupių ir korekcijų būsenos antspaudas: [applyBarcodeResolution]
     *  vykdoma tik jam nepasikeitus nuo peržiūros. */
    fun barcodeFingerprint(jobId: String, barcode: String): String {
        val decision = barcodeDecision(jobId, barcode)
        // Open corrections are not subtracted here. They enter the fingerprint separately through
        // the corrections list, so opening or changing one also changes the fingerprint.
        val groups = barcodeGroups(jobId, barcode)
        val corrections = sql.query(
            "SELECT correction_id, open, qty FROM inv_corrections WHERE job_id = ? AND barcode = ? " +
                    "ORDER BY correction_id",
            arrayOf(jobId, barcode)
        ) { r -> "${r.long(0)}:${r.long(1)}:${r.long(2)}" }
        // With no decision this renders as "dec=null". Both fingerprint sides build it the same
        // way, so it still compares equal.
        return "map=${barcodeMapValue(barcode)};dec=${decision?.let { "${it.kind}:${it.itemKey}" }};" +
                "g=${groups.joinToString(",") { "${it.countId}:${it.itemKey}:${it.qty}" }};" +
                "r=${corrections.joinToString(",")}"
    }

    /**
     * Barkodo sprendimo pritaikymas vienoje [InvSql.tx] operacijoje: patikrinamas antspaudas,
     * prireikus atnaujinamas barkodo→prekės susiejimas ([mapAfter], null = palikti kaip yra; įrašomas
     * tik jei keičiasi prekė), įrašomas arba išvalomas sprendimas ([decisionKind]: "ITEM",
     * "CSV_CHOICE" arba null), atviros korekcijos pažymimos SUPERSEDED, o ne CSV_CHOICE atveju
     * kitų prekių grupėms sukuriamos atviros korekcijos į pasirinktą prekę.
     */
    fun applyBarcodeResolution(
        jobId: String,
        barcode: String,
        targetItemNo: String,
        mapAfter: String?,
        decisionKind: String?,
        expectedFingerprint: String,
        employeeId: String?
    ): MappingResult = sql.tx {
        requireActive(jobId)
        // Every read and write below uses the trimmed barcode, so the expected fingerprint must
        // have been built from the trimmed value.
        val bc = barcode.trim()
        if (bc.isEmpty()) throw InvStoreException("Nenurodytas barkodas")
        val targetKey = rackviaInvItemKey(targetItemNo)
        if (targetKey.isEmpty()) throw InvStoreException("Nenurodytas prekės numeris")
        // Būsena pasikeitė po peržiūros — atmetama
        if (barcodeFingerprint(jobId, bc) != expectedFingerprint) {
            throw InvStoreException("Duomenys pasikeitė – peržiūrėkite ir patvirtinkite iš naujo")
        }
        // Susiejimas turi sutapti su pasirinkimu; sprendimo rūšis turi galioti
        if (mapAfter != null && rackviaInvItemKey(mapAfter) != targetKey) {
            throw InvStoreException("Netinkamas susiejimas")
        }
        if (decisionKind != null && decisionKind != "ITEM" &&
            decisionKind != "CSV_CHOICE"
        ) {
            throw InvStoreException("Netinkamas sprendimas")
        }
        // One timestamp is shared by the mapping, the decision, the superseded rows and the new
        // corrections.
        val now = clock()
        val currentMapped = barcodeMapValue(bc)
        // A mapping whose item key already equals the target is left untouched, even if its stored
        // text differs. mappingTouched is then false.
        val mappingTouched = mapAfter != null &&
                (currentMapped == null || rackviaInvItemKey(currentMapped) != targetKey)
        if (mappingTouched) {
            sql.exec(
                "INSERT OR REPLACE INTO barcode_map (barkodas, prekesNr, createdAt) VALUES (?, ?, ?)",
                bc, mapAfter!!.trim(), now
            )
        }
        // Sprendimas: išvalomas arba įrašomas
        if (decisionKind == null) {
            sql.exec("DELETE FROM inv_barcode_decisions WHERE job_id = ? AND barcode = ?", jobId, bc)
        } else {
            sql.exec(
                "INSERT OR REPLACE INTO inv_barcode_decisions " +
                        "(job_id, barcode, kind, item_key, item_no, employee_id, decided_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)",
                jobId, bc, decisionKind, targetKey, targetItemNo.trim(), employeeId, now
            )
        }
        // Atviri šio barkodo atvejai tampa SUPERSEDED
        sql.exec(
            "UPDATE inv_corrections SET open = 0, resolution = 'SUPERSEDED', resolved_at = ? " +
                    "WHERE job_id = ? AND barcode = ? AND open = 1",
            now, jobId, bc
        )
        // With CSV_CHOICE no corrections are created, so the result's id list is empty.
        val createdIds = if (decisionKind == "CSV_CHOICE") {
            emptyList<Long>()
        } else {
            // Kitų prekių grupės perkeliamos į pasirinktą prekę naujomis atviromis korekcijomis
            val lastActionId = one("SELECT IFNULL(MAX(action_id), 0) FROM inv_actions WHERE job_id = ?", jobId) ?: 0L
            // Groups are read after the open corrections were superseded. Only APPLIED corrections
            // affect the sums, so superseding does not change the group quantities. The target
            // item's own group is excluded.
            barcodeGroups(jobId, bc).filter { it.itemKey != targetKey }.map { g ->
                sql.exec(
                    "INSERT INTO inv_corrections (job_id, barcode, from_item_key, to_item_key, " +
                            "location_key, qty, open, created_at, from_item_no, to_item_no, location, " +
                            "from_count_id, last_action_id, scan_action_id, employee_id) " +
                            "VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?)",
                    jobId, bc, g.itemKey, targetKey, g.locationKey, g.qty, now,
                    g.itemNo, targetItemNo.trim(), g.location, g.countId, lastActionId,
                    g.firstActionId, employeeId
                )
                // Ids are collected in group order, which is first-scan order.
                lastId()
            }
        }
        // The flag reports only whether barcode_map was written.
        MappingResult(createdIds, mappingTouched)
    }

    // --- Skaityti srautą -----------------------------------------------------------------------

    fun corrections(jobId: String, openOnly: Boolean = false): List<CorrectionRow> =
        sql.query(
            "SELECT correction_id, barcode, from_item_key, from_item_no, to_item_key, to_item_no, " +
                    "       location, location_key, qty, open, resolution, reason, from_count_id, " +
                    "       created_at, resolved_at, from_before, from_after, to_before, to_after " +
                    "FROM inv_corrections WHERE job_id = ? ${if (openOnly) "AND open = 1" else ""} " +
                    "ORDER BY correction_id",
            arrayOf(jobId)
        ) { r ->
            CorrectionRow(
                correctionId = r.long(0)!!, barcode = r.str(1)!!,
                fromItemKey = r.str(2)!!, fromItemNo = r.str(3).orEmpty().ifBlank { r.str(2)!! },
                toItemKey = r.str(4)!!, toItemNo = r.str(5).orEmpty().ifBlank { r.str(4)!! },
                location = r.str(6).orEmpty().ifBlank { r.str(7)!! }, locationKey = r.str(7)!!,
                qty = r.long(8)!!, open = r.long(9) == 1L, resolution = r.str(10).orEmpty(),
                reason = r.str(11).orEmpty(), fromCountId = r.long(12), createdAt = r.long(13) ?: 0,
                resolvedAt = r.long(14), fromBefore = r.long(15), fromAfter = r.long(16),
                toBefore = r.long(17), toAfter = r.long(18)
            )
        }

    /**
     * An unknown state string makes valueOf throw, and that failure aborts the whole listing.
     */
    fun locations(jobId: String): List<InvLocationRec> =
        sql.query(
            "SELECT location, location_key, state, in_csv FROM inv_locations WHERE job_id = ? " +
                    "ORDER BY location_key", arrayOf(jobId)
        ) { r ->
            InvLocationRec(r.str(0)!!, r.str(1)!!, InvLocationState.valueOf(r.str(2)!!), r.long(3) == 1L)
        }

    /**
     * If move_id repeats, toMap keeps the last row. confirmed_at is null for unconfirmed moves.
     */
    fun moveTimes(jobId: String): Map<Long, Pair<Long, Long?>> =
        sql.query(
            "SELECT move_id, created_at, confirmed_at FROM inv_moves WHERE job_id = ?", arrayOf(jobId)
        ) { r -> r.long(0)!! to (r.long(1)!! to r.long(2)) }.toMap()

    // --- Korekcijos spręsti ----------------------------------------------------------------------

    /**
     * Korekcijos būsenos antspaudas: atvirumas, kiekis, šaltinio priskaitymo kiekis ir tikslinės
     * prekės priskaitymai toje vietoje. Nerastai korekcijai — "none".
     */
    fun correctionFingerprint(jobId: String, correctionId: Long): String {
        // All corrections of the job are loaded and filtered in memory. A missing id yields
        // "none", which never equals a real fingerprint.
        val c = corrections(jobId).firstOrNull { it.correctionId == correctionId } ?: return "none"
        // fromQty is null when the correction has no source count or that count row is gone. It
        // then renders as "f=null".
        val fromQty = c.fromCountId?.let {
            one("SELECT qty FROM inv_counts WHERE job_id = ? AND count_id = ?", jobId, it)
        }
        val targets = sql.query(
            "SELECT count_id, qty FROM inv_counts WHERE job_id = ? AND item_key = ? AND " +
                    "actual_location_key = ? ORDER BY count_id", arrayOf(jobId, c.toItemKey, c.locationKey)
        ) { "${it.long(0)}:${it.long(1)}" }
        return "o=${c.open};q=${c.qty};f=$fromQty;t=${targets.joinToString(",")}"
    }

    /**
     * Tikslinės prekės pozicijos (id ir vieta), kurių vieta nežinoma arba sutampa su [locationKey].
     */
    fun correctionTargetPositions(jobId: String, toItemKey: String, locationKey: String): List<Pair<Long, String>> =
        sql.query(
            "SELECT position_id, location, location_key FROM inv_positions WHERE job_id = ? AND item_key = ? " +
                    "ORDER BY first_row", arrayOf(jobId, toItemKey)
        ) { Triple(it.long(0)!!, it.str(1)!!, it.str(2)!!) }
            .filter { it.third.isEmpty() || (locationKey.isNotEmpty() && it.third == locationKey) }
            .map { it.first to it.second }

    /** Nustato atviros korekcijos priežastį. */
    fun setCorrectionReason(jobId: String, correctionId: Long, reason: String) {
        // Only open corrections are updated. For a closed or unknown id nothing changes and no
        // error is raised.
        sql.tx {
            sql.exec(
                "UPDATE inv_corrections SET reason = ? WHERE job_id = ? AND correction_id = ? AND open = 1",
                reason, jobId, correctionId
            )
        }
    }
}
