package com.example.barcodescanner

import java.util.Locale

// ============================================================================
// Inventorizacijos grynoji logika: CSV pozicijų grupavimas pagal
// (PREKĖS_NR, vieta), pozicijos būsena, skirtumų skaičiavimas ir
// inventorizacijos įspėjimai. Skirtumas skaičiuojamas TIK galutinai
// suskaičiuotoms pozicijoms.
// ============================================================================

// Prekės raktas — prekė yra PREKĖS_NR, didžiosios ir mažosios raidės = viena prekė.
fun rackviaInvItemKey(itemNo: String): String = itemNo.trim().uppercase(Locale.ROOT)

// Vietos raktas: TOKS pats rackviaLocationKey kaip visoje programoje.
fun rackviaInvLocationKey(location: String): String = rackviaLocationKey(location)

// Grupuoja CSV eilutes į pozicijas. Tas pats (PREKĖS_NR, vieta) →
// viena pozicija su sumuotu kiekiu. Jei bent vienos grupės eilutės kiekis
// nežinomas, visos pozicijos kiekis laikomas nežinomu. Tuščias prekės numeris
// arba neigiamas kiekis sustabdo visą importą.
fun rackviaInvGroupPositions(lines: List<InvSourceLine>): List<InvPositionDraft> {
    data class Acc(
        val itemNo: String,
        val location: String,
        var sum: Long,
        var unknown: Boolean,
        val rows: MutableList<Int>,
    )
    // Insertion order keeps positions in the order their first CSV row appears.
    val acc = LinkedHashMap<Pair<String, String>, Acc>()
    for (ln in lines) {
        val k = rackviaInvItemKey(ln.itemNo) to rackviaInvLocationKey(ln.location)
        /**
         * The key is trimmed, so a blank item number is rejected too.
         */
        require(k.first.isNotEmpty()) { "Eilutė ${ln.rowNo}: nėra prekės numerio" }
        val a = acc.getOrPut(k) {
            // The displayed item and location text come from the group's first row; later
            // spellings are dropped.
            Acc(ln.itemNo.trim(), ln.location.trim(), 0L, false, mutableListOf())
        }
        a.rows += ln.rowNo
        when {
            // The sum keeps growing from the other rows, but the output is null once any row is
            // unknown.
            ln.expected == null -> a.unknown = true
            // A negative quantity throws even in a group already marked unknown, so the whole
            // import fails.
            ln.expected < 0L -> throw IllegalArgumentException(
                "Eilutė ${ln.rowNo}: neigiamas kiekis",
            )
            else -> a.sum = Math.addExact(a.sum, ln.expected)
        }
    }
    return acc.map { (k, a) ->
        InvPositionDraft(
            itemKey = k.first,
            itemNo = a.itemNo,
            location = a.location,
            locationKey = k.second,
            expected = if (a.unknown) null else a.sum,
            rows = a.rows.toList(),
        )
    }
}

// CSV eilučių vaidmenys: pirmoji eilutė pozicijoje yra grupės eilutė, kartotinės
// žymimos kaip DUPLICATE.
fun rackviaInvLineRoles(positions: List<InvPositionDraft>): Map<Int, InvLineRole> {
    val m = HashMap<Int, InvLineRole>()
    for (p in positions) {
        p.rows.forEachIndexed { i, row ->
            m[row] = if (i == 0) InvLineRole.GROUP else InvLineRole.DUPLICATE
        }
    }
    return m
}

// Pagrindinis statusas: nesuskaičiuota → NEPATIKRINTA, kitaip pagal skirtumo ženklą.
// Kai skirtumo nėra, PERTEKLIUS įspėjimas vis tiek rodomas kaip statusas;
// kitu atveju statuso nėra.
fun rackviaInvPrimary(
    actual: Long?, difference: Long?, issues: List<InvIssue>,
): InvPrimaryResult? = when {
    actual == null -> InvPrimaryResult.NEPATIKRINTA
    difference != null && difference < 0 -> InvPrimaryResult.TRUKSTA
    difference != null && difference > 0 -> InvPrimaryResult.PERTEKLIUS
    difference != null -> InvPrimaryResult.OK
    InvIssue.PERTEKLIUS in issues -> InvPrimaryResult.PERTEKLIUS
    else -> null
}

/**
 * Sorting by ordinal gives the same issue order whatever order they were added in.
 */
private fun sortedIssues(s: Set<InvIssue>): List<InvIssue> = s.sortedBy { it.ordinal }

// Skirtumų skaičiavimas ir įspėjimai. difference != null TIK kai pozicija
// galutinai suskaičiuota ir nelaukia jokių perkėlimų; kitu atveju skirtumas
// su laukiamais perkėlimais pateikiamas atskirai.
fun rackviaInvComputeResults(s: InvSnapshot): InvResults {
    val positionKeys = s.positions.map { it.itemKey }.toSet()
    val openCorr = s.corrections.filter { it.open }
    // Both the source and the target item of an open correction are marked as needing correction.
    val correctionKeys = openCorr.flatMap { listOf(it.fromItemKey, it.toItemKey) }.toSet()
    val corrByPos = openCorr.filter { it.fromPositionId != null }
        .groupBy { it.fromPositionId!! }.mapValues { e -> e.value.sumOf { it.qty } }
    val corrByLoc = openCorr.filter { it.fromPositionId == null }
        .groupBy { it.fromItemKey to it.fromLocationKey }.mapValues { e -> e.value.sumOf { it.qty } }
    // Atvirų korekcijų kiekis: pozicijai — pagal jos id, kitaip — pagal
    // (prekės raktas, vietos raktas).
    fun correctionQtyAt(positionId: Long?, itemKey: String, locationKey: String): Long {
        if (positionId != null) return corrByPos[positionId] ?: 0L
        return corrByLoc[itemKey to locationKey] ?: 0L
    }
    val countsByPos = s.counts.filter { it.positionId != null }.groupBy { it.positionId!! }
    val movesByPos = s.moves.groupBy { it.positionId }
    val movesByKey = s.moves.groupBy { it.itemKey to it.fromLocationKey }
    val csv = s.csvLocationKeys.isNotEmpty()
    val extraGroups = s.counts.filter { it.positionId == null }
        .groupBy { it.itemKey to it.actualLocationKey }

    // 1) Matavimai be pozicijos: CSV esanti prekė — rasta kitoje vietoje,
    // kitaip — papildomai rasta.
    val foundElsewhere = mutableListOf<InvFoundElsewhereResult>()
    val extras = mutableListOf<InvExtraResult>()
    for ((key, recs) in extraGroups) {
        val (itemKey, locKey) = key
        val sum = recs.sumOf { it.qty }
        val head = recs.first()
        // Without a CSV location list, no place is ever reported as missing from it.
        val outsideCsv = csv && locKey !in s.csvLocationKeys
        if (itemKey in positionKeys) {
            val mvs = movesByKey[itemKey to locKey] ?: emptyList()
            val confirmedQty = mvs.filter { it.confirmed }.sumOf { it.qty }
            val pendingQty = mvs.filter { !it.confirmed }.sumOf { it.qty }
            val correctionQty = correctionQtyAt(null, itemKey, locKey)
            // This can go negative when allocations exceed the counted sum. Consumers clamp it at
            // 0. For example, 10 counted, correction 2, confirmed 5 and pending 1 leave 2.
            val unallocated = sum - correctionQty - confirmedQty - pendingQty
            val issues = mutableSetOf(InvIssue.RASTA_KITOJE_VIETOJE)
            if (outsideCsv) issues += InvIssue.VIETA_NERA_CSV_SARASE
            if (pendingQty > 0) issues += InvIssue.LAUKIA_PERKELIMO
            if (unallocated > 0) issues += InvIssue.LAUKIA_PASKIRTIES_VIETOS
            if (itemKey in correctionKeys) issues += InvIssue.REIKIA_KOREKCIJOS
            foundElsewhere += InvFoundElsewhereResult(
                itemKey, head.itemNo, head.actualLocation, locKey, sum,
                confirmedQty, pendingQty, unallocated,
                sortedIssues(issues),
                correctionQty,
            )
        } else {
            val issues = mutableSetOf(InvIssue.PAPILDOMAI_RASTA)
            if (outsideCsv) issues += InvIssue.VIETA_NERA_CSV_SARASE
            if (itemKey in correctionKeys) issues += InvIssue.REIKIA_KOREKCIJOS
            extras += InvExtraResult(
                itemKey, head.itemNo, head.actualLocation, sum,
                sortedIssues(issues),
                correctionQtyAt(null, itemKey, locKey),
            )
        }
    }
    // Kitose vietose rastas, dar niekur nepaskirstytas kiekis pagal prekę.
    val foundUnallocated = foundElsewhere.groupBy { it.itemKey }.mapValues { (_, list) ->
        list.sumOf { it.unallocated.coerceAtLeast(0L) }
    }

    // 2) Pozicijos rezultatai.
    val positions = s.positions.map { p ->
        val posCounts = countsByPos[p.positionId].orEmpty()
        // Null means not counted; a count of 0 stays 0.
        val actual: Long? = if (posCounts.isEmpty()) null else posCounts.sumOf { it.qty }
        val posMoves = movesByPos[p.positionId].orEmpty()
        val confirmedQty = posMoves.filter { it.confirmed }.sumOf { it.qty }
        val pendingQty = posMoves.filter { !it.confirmed }.sumOf { it.qty }
        // Every located position of the same item gets the item's full unallocated total, so with
        // two CSV locations the same found quantity appears in both and makes both wait.
        val foreignQty = if (p.hasLocation) foundUnallocated[p.itemKey] ?: 0L else 0L
        val locState = if (p.hasLocation) {
            s.locationStates[p.locationKey] ?: InvLocationState.NEPATIKRINTA
        } else null
        // Positions without a location follow the general count's finished flag.
        val finished = if (p.hasLocation) locState == InvLocationState.UZBAIGTA else s.generalCountFinished
        // When the id is non-null the location key is never read, so the empty string has no
        // effect.
        val posCorrection = correctionQtyAt(p.positionId, p.itemKey, "")
        // Suskaičiuotas kiekis minus korekcijos plius patvirtinti perkėlimai;
        // nieko nesuskaičiavus baigtoje vietoje laikoma 0.
        val projectedActual: Long? = if (actual == null && confirmedQty == 0L) {
            // A finished place with no counts and no confirmed moves projects 0, so the whole
            // expected quantity becomes a shortage. Otherwise 8 counted, correction 2 and 3
            // confirmed give 9.
            if (finished) 0L else null
        } else {
            (actual ?: 0L) - posCorrection + confirmedQty
        }
        val state = when {
            // A finished location wins over any counting state.
            finished -> InvPositionState.UZBAIGTA
            locState == InvLocationState.SKAICIUOJAMA || projectedActual != null -> InvPositionState.SKAICIUOJAMA
            else -> InvPositionState.NEPATIKRINTA
        }
        // Pozicija laukia perkėlimo arba paskirties vietos kitur rastam kiekiui.
        val awaiting = pendingQty > 0 || foreignQty > 0
        val issues = mutableSetOf<InvIssue>()
        if (!p.hasLocation) issues += InvIssue.CSV_VIETA_NENURODYTA
        if (p.expected == null) issues += InvIssue.CSV_KIEKIS_NEZINOMAS
        if (p.itemKey in correctionKeys) issues += InvIssue.REIKIA_KOREKCIJOS
        if (posMoves.isNotEmpty()) issues += InvIssue.RASTA_KITOJE_VIETOJE
        if (pendingQty > 0) issues += InvIssue.LAUKIA_PERKELIMO
        if (foreignQty > 0) issues += InvIssue.LAUKIA_PASKIRTIES_VIETOS
        if (projectedActual == null) issues += InvIssue.NEPATIKRINTA
        val hasDiff = finished && p.expected != null && projectedActual != null
        // The final difference is withheld while anything is pending. With projected 7, pending 2
        // and expected 10, the difference is null and the provisional difference is -1.
        val difference = if (hasDiff && !awaiting) projectedActual!! - p.expected!! else null
        // Laukiant perkėlimų skirtumas skaičiuojamas su dar nepatvirtintais perkėlimais.
        val provisionalDifference = if (hasDiff && awaiting) {
            projectedActual!! + pendingQty - p.expected!!
        } else {
            null
        }
        if (difference != null && difference < 0) issues += InvIssue.TRUKSTA
        if (difference != null && difference > 0) issues += InvIssue.PERTEKLIUS
        // Surplus is flagged while still waiting, because the projected quantity alone already
        // exceeds expected; rackviaInvPrimary then shows PERTEKLIUS with a null difference.
        if (hasDiff && awaiting && projectedActual!! > p.expected!!) issues += InvIssue.PERTEKLIUS

        InvPositionResult(
            p,
            state,
            projectedActual,
            difference,
            pendingQty,
            sortedIssues(issues),
            provisionalDifference,
            confirmedQty,
            foreignQty,
            posCorrection,
        )
    }

    // 3) Santrauka.
    val locations = s.positions.filter { it.hasLocation }.distinctBy { it.locationKey }
    // Locations with no recorded state count as not yet checked.
    val vietuLiko = locations
        .filter { (s.locationStates[it.locationKey] ?: InvLocationState.NEPATIKRINTA) == InvLocationState.NEPATIKRINTA }
        .map { it.location }
    val vietuSkaiciuojamu = locations
        .filter { s.locationStates[it.locationKey] == InvLocationState.SKAICIUOJAMA }
        .map { it.location }
    val summary = InvSummary(
        positions.size,
        positions.count { InvIssue.TRUKSTA in it.issues },
        positions.count { InvIssue.PERTEKLIUS in it.issues },
        positions.count { InvIssue.NEPATIKRINTA in it.issues },
        positions.count { InvIssue.CSV_KIEKIS_NEZINOMAS in it.issues },
        positions.count { !it.position.hasLocation },
        extras.size,
        s.moves.filter { !it.confirmed }.sumOf { it.qty },
        s.corrections.count { it.open },
        vietuLiko,
        vietuSkaiciuojamu,
        foundElsewhere.sumOf { it.unallocated.coerceAtLeast(0L) },
        positions.count { it.provisionalDifference != null },
    )
    return InvResults(positions, foundElsewhere, extras, summary)
}

// Vietos pozicijos, kurioms dar nėra nė vieno matavimo.
fun rackviaInvRemainingAtLocation(s: InvSnapshot, locationKey: String): List<InvPositionRec> {
    // Any count linked to a position marks it done, even a zero quantity.
    val doneIds = s.counts.mapNotNull { it.positionId }.toSet()
    return s.positions.filter {
        it.locationKey == locationKey &&
            locationKey.isNotEmpty() &&
            it.positionId !in doneIds
    }
}

// Kiekis turi būti teigiamas; nedalomų prekių kiekis turi būti 100 kartotinis.
fun rackviaInvValidQuantity(qty: Long, fractional: Boolean): Boolean =
    qty > 0 && (fractional || qty % RACKVIA_QUANTITY_SCALE == 0L)
