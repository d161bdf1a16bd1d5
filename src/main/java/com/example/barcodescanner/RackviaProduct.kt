/*
 * Decides whether a product's location changed, both in Kotlin and as SQL conditions, and maps
 * session state and UI flags to the screen to show. It also picks which duplicate row a scan
 * should hit, converts between Product and DbProduct, and rebuilds Products from
 * semicolon-separated text. The session functions compare literal strings equal to the SESSION_*
 * constants, so those values must stay in sync.
 */
package com.example.barcodescanner

/**
 * SQL condition that is true when a row's original place is neither empty nor "0" after trimming;
 * NULL counts as empty.
 */
internal const val RACKVIA_CSV_HAD_LOCATIONS_SQL = "TRIM(COALESCE(pradineVieta, '')) NOT IN ('', '0')"
internal const val RACKVIA_LOCATION_CHANGED_SQL = "(TRIM(COALESCE(pradineVieta, '')) != '' AND " +
    "TRIM(COALESCE(pradineVieta, '')) != '0' AND " +
    "LOWER(TRIM(COALESCE(pradineVieta, ''))) != " +
    "LOWER(TRIM(COALESCE(vieta, ''))))"
internal const val SESSION_ACTIVE = "ACTIVE"
internal const val SESSION_COMPLETED = "COMPLETED"
internal const val SESSION_NONE = "NONE"

/**
 * Example: pradineVieta "A1" with vieta "a1" gives false, because the comparison ignores case.
 * When the original place is empty or "0", a change is reported only if the CSV had locations, the
 * product is not extraFound, and the current vieta is set and not "0".
 */
internal fun rackviaLocationChanged(product: Product, csvHadLocations: Boolean = false): Boolean {
    val place = product.pradineVieta.trim()
    if (!place.isEmpty() && place != "0") return !place.equals(product.vieta.trim(), ignoreCase = true)
    if (csvHadLocations && !product.extraFound) {
        val current = product.vieta.trim()
        if (current.isNotEmpty() && current != "0") return true
    }
    return false
}

internal fun rackviaLocationChangedSql(csvHadLocations: Boolean): String {
    val changedFromPlace = "(TRIM(COALESCE(pradineVieta, '')) != '' AND " +
        "TRIM(COALESCE(pradineVieta, '')) != '0' AND " +
        "LOWER(TRIM(COALESCE(pradineVieta, ''))) != " +
        "LOWER(TRIM(COALESCE(vieta, ''))))"
    // Without CSV locations, only a differing non-empty original place counts as a change.
    if (!csvHadLocations) return changedFromPlace

    // Pradinės vietos nebuvo, bet dabar vieta nurodyta.
    val placeWasAdded = "TRIM(COALESCE(pradineVieta, '')) IN ('', '0') AND " +
        "TRIM(COALESCE(vieta, '')) NOT IN ('', '0')"
    // Unlike the Kotlin check, this SQL has no extraFound condition.
    return "($changedFromPlace OR ($placeWasAdded))"
}

internal fun rackviaLocationChangeText(from: String, to: String): String {
    // Blank sides are shown as "0", so (" ", "B2") becomes "0 → B2".
    val before = from.trim().ifBlank { "0" }
    val after = to.trim().ifBlank { "0" }
    return "$before → $after"
}

/**
 * In DĖLIOJIMAS mode, picks the first row not yet fully placed. In INVENTORIZACIJA mode, always
 * picks the first row. In any other mode, picks the first row counted below the received amount.
 * If nothing matches, falls back to the first row; an empty list gives null.
 */
internal fun preferredDuplicateRow(
    items: List<Product>,
    workMode: String,
): Product? {
    if (items.isEmpty()) return null
    return when (workMode) {
        "DĖLIOJIMAS" -> items.firstOrNull { it.padeta < it.suskaiciuota }
        "INVENTORIZACIJA" -> null
        else -> items.firstOrNull { it.suskaiciuota < it.gauta }
    } ?: items.first()
}

/**
 * Any saved mode other than DĖLIOJIMAS, null included, maps to SUTIKRINIMAS.
 */
internal fun commercialActiveWorkMode(savedMode: String?): String =
    when (savedMode) {
        "DĖLIOJIMAS" -> "DĖLIOJIMAS"
        else -> "SUTIKRINIMAS"
    }

/**
 * Naujas darbas galimas tik jei nėra aktyvaus darbo arba aktyvus darbas
 * jau baigtas.
 */
internal fun canImportNewWork(sessionState: String): Boolean =
    sessionState == "NONE" || sessionState == "COMPLETED"

internal fun rackviaScreenFor(
    sessionState: String,
    workScreenOpened: Boolean,
    restoredSessionChoicePending: Boolean,
    completedScreenAcknowledged: Boolean,
    employeeNameRequired: Boolean = false,
    importScreenOpened: Boolean = true,
    sessionLocked: Boolean = false,
): RackviaScreen = when {
    // The branches are checked in order, so an unacknowledged completion outranks every other
    // flag.
    sessionState == "COMPLETED" && !completedScreenAcknowledged -> RackviaScreen.FINISHED
    sessionState == "ACTIVE" && (restoredSessionChoicePending || sessionLocked) -> RackviaScreen.START
    // An acknowledged COMPLETED session also lands here, as does NONE or any unknown state.
    sessionState != "ACTIVE" -> if (importScreenOpened) RackviaScreen.IMPORT else RackviaScreen.HOME
    // The employee name is asked for before mode selection, and only for an ACTIVE session that is
    // neither pending nor locked.
    employeeNameRequired -> RackviaScreen.EMPLOYEE
    !workScreenOpened -> RackviaScreen.MODES
    else -> RackviaScreen.WORK
}

/**
 * A stored ACTIVE or COMPLETED state is kept; otherwise, including null, the session becomes
 * ACTIVE only if data was imported or the database already holds products.
 */
internal fun initialSessionState(storedState: String?, imported: Boolean, dbHasProducts: Boolean): String =
    if (storedState == "ACTIVE" || storedState == "COMPLETED") storedState
    else if (imported || dbHasProducts) "ACTIVE" else "NONE"

/**
 * The location sort key is recomputed from vieta on every conversion. The mode is passed in,
 * because the xPreke and grazinimas flags are not stored as columns.
 */
internal fun Product.toDbProduct(darboRezimas: String) = DbProduct(
    id = dbId,
    barkodas = barkodas,
    prekesNr = prekesNr,
    gauta = gauta,
    vieta = vieta,
    suskaiciuota = suskaiciuota,
    padeta = padeta,
    pavadinimas = pavadinimas,
    kaina = kaina,
    likutisSandelyje = likutisSandelyje,
    darboRezimas = darboRezimas,
    kainosKlaida = kainosKlaida,
    grazinimasPraleista = grazinimasPraleista,
    pradineVieta = pradineVieta,
    locationSortKey = smartLocationKey(vieta),
    padetaAuto = padetaAuto,
)

/**
 * xPreke and grazinimas are derived only from the darboRezimas text, so any other mode clears both
 * flags.
 */
internal fun DbProduct.toProduct(): Product = Product(
    dbId = id,
    barkodas = barkodas,
    prekesNr = prekesNr,
    gauta = gauta,
    vieta = vieta,
    suskaiciuota = suskaiciuota,
    padeta = padeta,
    pradineVieta = pradineVieta,
    pavadinimas = pavadinimas,
    kaina = kaina,
    likutisSandelyje = likutisSandelyje,
    xPreke = darboRezimas == "X PREKĖS",
    grazinimas = darboRezimas == "GRĄŽINIMAS",
    kainosKlaida = kainosKlaida,
    grazinimasPraleista = grazinimasPraleista,
    padetaAuto = padetaAuto,
)

/** Atkuria darbo eilutes iš kabliataškiais atskirto teksto. */
internal fun deserializeProducts(text: String): List<Product> {
    if (text.isBlank()) return emptyList()
    // Lines with fewer than five fields are dropped. Unparseable quantities become 0, and a
    // missing original place falls back to field 3. Flags need exactly "true" or "false" and
    // otherwise default to false.
    return text.lines().mapNotNull { line ->
        val fields = line.split(";")
        if (fields.size < 5) null else Product(
            barkodas = fields[0],
            prekesNr = fields[1],
            gauta = rackviaParseQuantity(fields[2], fractionalAllowed = true) ?: 0L,
            vieta = fields[3],
            suskaiciuota = rackviaParseQuantity(fields[4], fractionalAllowed = true) ?: 0L,
            padeta = rackviaParseQuantity(fields.getOrNull(5), fractionalAllowed = true) ?: 0L,
            pradineVieta = fields.getOrNull(6) ?: fields[3],
            pavadinimas = fields.getOrNull(7) ?: "",
            kaina = fields.getOrNull(8) ?: "",
            likutisSandelyje = fields.getOrNull(9) ?: "",
            xPreke = fields.getOrNull(10)?.toBooleanStrictOrNull() ?: false,
            grazinimas = fields.getOrNull(11)?.toBooleanStrictOrNull() ?: false,
            kainosKlaida = fields.getOrNull(12)?.toBooleanStrictOrNull() ?: false,
            grazinimasPraleista = fields.getOrNull(13)?.toBooleanStrictOrNull() ?: false,
            dbId = fields.getOrNull(14)?.toLongOrNull() ?: 0L,
        )
    }
}
