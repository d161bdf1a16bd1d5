/*
 * Keeps warehouse employees, their default zones and the single-row active-session assignment in
 * SQLite, and runs a one-time migration from older settings. Reads go through readEmployees or
 * direct rawQuery calls. Multi-step writes run inside tx, so a failed check() or require() rolls
 * back every change made in that block. The session row is always addressed as id = 1. Assignment
 * uses a conditional UPDATE on an empty employee_name, so a session can be claimed once and cannot
 * be reassigned while it stays ACTIVE. Methods ending in In take the caller's connection and open
 * no transaction of their own.
 */
package com.example.barcodescanner

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

/**
 * Every query and update in the class goes through the writable database of the given
 * LocalDatabase.
 */
class RackviaEmployeeStore(private val localDb: LocalDatabase) {

    /**
     * readEmployees reads this column list by position (0 to 10), so a change to its order must
     * also change the cursor indices there.
     */
    private val employeeColumns =
        "id, name, created_at, auto_putaway_enabled, route_enabled, check_putaway_location, " +
            "putaway_suggestion, quantity_mode, ok_after_scan, warehouse_has_locations, language"

    /**
     * Each access asks LocalDatabase for its writable database again; tx keeps one reference for
     * the length of a transaction.
     */
    private val database: SQLiteDatabase
        get() = localDb.writableDatabase

    /**
     * Commits only when block returns normally. Any exception skips setTransactionSuccessful, so
     * endTransaction rolls back and the exception still reaches the caller.
     */
    private fun <T> tx(block: (SQLiteDatabase) -> T): T {
        val d = database
        d.beginTransaction()
        try {
            val result = block(d)
            d.setTransactionSuccessful()
            return result
        } finally {
            d.endTransaction()
        }
    }

    /**
     * The settings flags are stored as 0 or 1 and read back as true only when the stored value is
     * exactly 1.
     */
    private fun Boolean.toInt(): Int = if (this) 1 else 0

    /**
     * Holds only the eight settings columns. Inserts add id, name and timestamps on top of it;
     * updateSettings uses it unchanged, so name and timestamps stay untouched there.
     */
    private fun settingsValues(settings: RackviaEmployeeSettings): ContentValues = ContentValues().also {
        it.put("auto_putaway_enabled", settings.autoPutawayEnabled.toInt())
        it.put("route_enabled", settings.routeEnabled.toInt())
        it.put("check_putaway_location", settings.checkPutawayLocation.toInt())
        it.put("putaway_suggestion", settings.putawaySuggestion.toInt())
        it.put("quantity_mode", settings.quantityMode.toInt())
        it.put("ok_after_scan", settings.okAfterScan.toInt())
        it.put("warehouse_has_locations", settings.warehouseHasLocations.toInt())
        it.put("language", settings.language)
    }

    /**
     * The where text is appended to the SELECT as written, and any values go through args as ?
     * bindings. A null language becomes an empty string.
     */
    private fun readEmployees(where: String, args: Array<String>?): List<RackviaEmployee> =
        database.rawQuery("SELECT $employeeColumns FROM rackvia_employees $where", args).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        RackviaEmployee(
                            id = c.getString(0),
                            name = c.getString(1),
                            createdAt = c.getLong(2),
                            settings = RackviaEmployeeSettings(
                                autoPutawayEnabled = c.getInt(3) == 1,
                                routeEnabled = c.getInt(4) == 1,
                                checkPutawayLocation = c.getInt(5) == 1,
                                putawaySuggestion = c.getInt(6) == 1,
                                quantityMode = c.getInt(7) == 1,
                                okAfterScan = c.getInt(8) == 1,
                                warehouseHasLocations = c.getInt(9) == 1,
                                language = c.getString(10) ?: ""
                            )
                        )
                    )
                }
            }
        }

    /** Darbuotojų sąrašas pirmiausia pagal naujausią naudojimą. */
    fun listEmployees(): List<RackviaEmployee> =
        readEmployees("ORDER BY last_used_at DESC, created_at ASC, id ASC", null)

    /**
     * A blank id returns null without running a query.
     */
    fun getEmployee(id: String): RackviaEmployee? =
        if (id.isBlank()) null
        else readEmployees("WHERE id = ?", arrayOf(id)).firstOrNull()

    /** Case-insensitive paieška pagal vardą. */
    fun findByName(name: String): RackviaEmployee? {
        // Cleans the name the same way createOrGet and rename do, so lookups and stored names
        // compare in the same form.
        val cleanName = rackviaCleanEmployeeName(name)
        if (cleanName.isBlank()) return null
        // Compares in Kotlin over the full list, ignoring case. If two rows differ only by case,
        // the one listEmployees ranks first (most recently used) wins.
        return listEmployees().firstOrNull { it.name.equals(cleanName, ignoreCase = true) }
    }

    /** Grąžina esamą tokio vardo (case-insensitive) įrašą arba sukuria naują. */
    fun createOrGet(
        name: String,
        settings: RackviaEmployeeSettings = RackviaEmployeeSettings(),
        now: Long = System.currentTimeMillis()
    ): RackviaEmployee {
        // An input that is blank after cleaning fails require() before any transaction opens.
        val cleanName = rackviaCleanEmployeeName(name)
        require(cleanName.isNotBlank()) { "Vardas privalomas" }
        // Lookup and insert run in one transaction. An existing match returns through return@tx,
        // which still commits an empty transaction. Its stored settings are returned and the
        // settings argument is ignored.
        return tx { d ->
            findByName(cleanName)?.let { return@tx it }
            val id = UUID.randomUUID().toString()
            val values = settingsValues(settings).apply {
                put("id", id)
                put("name", cleanName)
                put("created_at", now)
                // last_used_at equals created_at, so a new employee sorts at the top of
                // listEmployees straight away.
                put("last_used_at", now)
            }
            d.insertOrThrow("rackvia_employees", null, values)
            // Built from the inputs rather than read back, so the object matches what was just
            // written.
            RackviaEmployee(id, cleanName, now, settings)
        }
    }

    /**
     * Grąžina darbuotojo įrašą pagal ID; jei jo nėra, sukuria minimalų įrašą su
     * numatytaisiais nustatymais.
     */
    fun ensureEmployeeRecord(id: String, name: String, now: Long = System.currentTimeMillis()): RackviaEmployee {
        // Returns an existing row as stored, whatever name is passed.
        require(id.isNotBlank()) { "Darbuotojo ID privalomas" }
        getEmployee(id)?.let { return it }
        // A name that is blank after cleaning is stored as the fixed fallback text, and no name
        // lookup is done before the insert.
        val cleanName = rackviaCleanEmployeeName(name).ifBlank { "Darbuotojas" }
        val d = database
        val values = settingsValues(RackviaEmployeeSettings()).apply {
            put("id", id)
            put("name", cleanName)
            put("created_at", now)
            put("last_used_at", now)
        }
        d.insertOrThrow("rackvia_employees", null, values)
        // Reads the new row back, so the caller gets the defaults as the database stored them.
        return checkNotNull(getEmployee(id))
    }

    fun rename(id: String, newName: String) {
        val cleanName = rackviaCleanEmployeeName(newName)
        require(cleanName.isNotBlank()) { "Vardas privalomas" }
        tx { d ->
            val collision = listEmployees().firstOrNull {
                it.id != id && it.name.equals(cleanName, ignoreCase = true)
            }
            // A clash with another employee's name fails here, before the UPDATE runs.
            require(collision == null) { "Toks vardas jau naudojamas" }
            val values = ContentValues().apply { put("name", cleanName) }
            val updated = d.update("rackvia_employees", values, "id = ?", arrayOf(id))
            // An unknown id updates 0 rows. check() then throws and tx rolls back.
            check(updated == 1) { "Darbuotojas nerastas" }
        }
    }

    /** Nuolatiniai darbuotojo nustatymai. */
    fun updateSettings(id: String, settings: RackviaEmployeeSettings) {
        // Overwrites all eight settings columns. last_used_at is not changed, so the list order
        // stays the same.
        val updated = database.update(
            "rackvia_employees",
            settingsValues(settings),
            "id = ?",
            arrayOf(id)
        )
        // This write runs outside tx. check() reports an unknown id, but there is nothing to roll
        // back.
        check(updated == 1) { "Darbuotojas nerastas: nustatymai neišsaugoti" }
    }

    /**
     * The update count is not checked, so an unknown id leaves the table unchanged without any
     * error.
     */
    fun touch(id: String, now: Long = System.currentTimeMillis()) {
        database.update(
            "rackvia_employees",
            ContentValues().apply { put("last_used_at", now) },
            "id = ?",
            arrayOf(id)
        )
    }

    // --- Darbuotojo numatytosios zonos (kopijuojamos į sesijos zonas priskiriant sesijai) ---

    fun employeeZones(id: String): List<String> =
        database.rawQuery(
            "SELECT zone FROM rackvia_employee_zones WHERE employee_id = ? ORDER BY created_at, zone",
            arrayOf(id)
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Checking before inserting makes repeat calls with the same employee and zone add no second
     * row. The method runs on the caller's connection and transaction.
     */
    private fun insertEmployeeZone(d: SQLiteDatabase, id: String, zone: String, now: Long) {
        val exists = d.rawQuery(
            "SELECT 1 FROM rackvia_employee_zones WHERE employee_id = ? AND zone = ?",
            arrayOf(id, zone)
        ).use { it.moveToFirst() }
        if (!exists) {
            d.insertOrThrow(
                "rackvia_employee_zones",
                null,
                ContentValues().apply {
                    put("employee_id", id)
                    put("zone", zone)
                    put("created_at", now)
                }
            )
        }
    }

    fun addEmployeeZone(id: String, zoneRaw: String, now: Long = System.currentTimeMillis()) {
        // The zone is cleaned before the empty check, so input that cleans down to nothing is
        // rejected.
        val zone = rackviaCleanZone(zoneRaw)
        require(zone.isNotEmpty()) { "Tuščia zona" }
        tx { d ->
            check(getEmployee(id) != null) { "Darbuotojas nerastas" }
            insertEmployeeZone(d, id, zone, now)
        }
    }

    /**
     * zone is used as given, so it must already match the cleaned form that addEmployeeZone
     * stored. A missing row deletes nothing.
     */
    fun removeEmployeeZone(id: String, zone: String) {
        database.delete(
            "rackvia_employee_zones",
            "employee_id = ? AND zone = ?",
            arrayOf(id, zone)
        )
    }

    // --- Sesijos priskyrimas ir sesijos zonų/nustatymų valdymas ---

    fun sessionConfig(): RackviaSessionZoneConfig? =
        database.rawQuery(
            "SELECT session_id, employee_id, employee_name, auto_putaway_enabled, zone_config FROM session_meta WHERE id = 1",
            null
        ).use { c ->
            if (!c.moveToFirst()) null
            else {
                // The session id read here also drives the separate sessionZones query. A blank id
                // yields an empty zone list.
                val sessionId = c.getString(0)
                RackviaSessionZoneConfig(
                    sessionId,
                    c.getString(1),
                    c.getString(2),
                    c.getInt(3) == 1,
                    c.getString(4),
                    sessionZones(sessionId)
                )
            }
        }

    fun sessionZones(sessionId: String): List<String> {
        // A blank session id returns an empty list without querying.
        if (sessionId.isBlank()) return emptyList()
        return database.rawQuery(
            "SELECT zone FROM rackvia_session_zones WHERE session_id = ? ORDER BY created_at, zone",
            arrayOf(sessionId)
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    }

    /**
     * Priskiria darbuotoją aktyviai sesijai. Priskyrimas nekeičiamas, kol darbas neužbaigtas:
     * jei sesijai darbuotojas jau priskirtas, metama klaida.
     */
    fun assignEmployeeToActiveSession(
        employee: RackviaEmployee,
        now: Long = System.currentTimeMillis()
    ) {
        // Reading the active row and claiming it happen in one transaction, so a failed claim
        // leaves the session, its zones and last_used_at unchanged.
        tx { d ->
            val active = d.rawQuery(
                "SELECT session_id, zone_config FROM session_meta WHERE id = 1 AND state = 'ACTIVE'",
                null
            ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null }
            checkNotNull(active) { "Aktyvi sesija nerasta: darbuotojas neišsaugotas" }
            val (sessionId, zoneConfig) = active
            // For a session whose zone_config is "v141", only the name and id are written.
            // auto_putaway_enabled, zone_config and the session's zones keep their current values.
            if (zoneConfig == "v141") {
                // CAS neleis pakeisti jau priskirto darbuotojo; zonos ir nustatymai nekopijuojami.
                val sessionValues = ContentValues().apply {
                    put("employee_name", employee.name)
                    put("employee_id", employee.id)
                }
                // Matches only while the row is ACTIVE and employee_name is still empty. If
                // someone is already assigned, or the row has left ACTIVE, 0 rows match.
                val claimed = d.update(
                    "session_meta",
                    sessionValues,
                    "id = 1 AND state = 'ACTIVE' AND employee_name = ''",
                    null
                )
                // With 0 claimed rows, check() throws and tx rolls back, so last_used_at is not
                // touched either.
                check(claimed == 1) { "Šiam darbui darbuotojas jau priskirtas – keisti negalima, kol darbas neužbaigtas" }
                d.update(
                    "rackvia_employees",
                    ContentValues().apply { put("last_used_at", now) },
                    "id = ?",
                    arrayOf(employee.id)
                )
            } else {
                // "legacy_review" is kept so the review is still pending; any other value,
                // including an empty one, becomes "v105".
                val nextConfig = if (zoneConfig == "legacy_review") "legacy_review" else "v105"
                // Atominis CAS: darbuotojas priskiriamas tik tada, kai sesijai dar niekas nepriskirtas.
                val sessionValues = ContentValues().apply {
                    put("employee_name", employee.name)
                    put("employee_id", employee.id)
                    put("auto_putaway_enabled", employee.settings.autoPutawayEnabled.toInt())
                    put("zone_config", nextConfig)
                }
                // This is the same conditional claim as the "v141" branch, but it also copies the
                // employee's auto-putaway flag and writes the new zone_config.
                val claimed = d.update(
                    "session_meta",
                    sessionValues,
                    "id = 1 AND state = 'ACTIVE' AND employee_name = ''",
                    null
                )
                check(claimed == 1) { "Šiam darbui darbuotojas jau priskirtas – keisti negalima, kol darbas neužbaigtas" }
                // Darbuotojo numatytosios zonos pakeičia sesijos zonas.
                if (sessionId.isNotBlank()) {
                    // The employee's zones fully replace the session's zones rather than merging
                    // with them. Every copied row gets the same created_at (now), so sessionZones
                    // falls back to ordering by zone. For example, employee zones [B, A] are read
                    // back for the session as [A, B].
                    d.delete("rackvia_session_zones", "session_id = ?", arrayOf(sessionId))
                    for (zone in employeeZones(employee.id)) {
                        d.insertOrThrow(
                            "rackvia_session_zones",
                            null,
                            ContentValues().apply {
                                put("session_id", sessionId)
                                put("zone", zone)
                                put("created_at", now)
                            }
                        )
                    }
                }
                // Marking the employee as recently used only happens after a successful claim.
                d.update(
                    "rackvia_employees",
                    ContentValues().apply { put("last_used_at", now) },
                    "id = ?",
                    arrayOf(employee.id)
                )
            }
        }
    }

    /** Vykdoma per pateiktą duomenų bazės ryšį, kviečiančiojo transakcijoje. */
    fun insertSessionZoneIn(d: SQLiteDatabase, zone: String, now: Long = System.currentTimeMillis()) {
        // Resolves the active session inside the caller's transaction, so the id cannot change
        // between this read and the insert.
        val sessionId = d.rawQuery(
            "SELECT session_id FROM session_meta WHERE id = 1 AND state = 'ACTIVE'",
            null
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        check(!sessionId.isNullOrBlank()) { "Aktyvi sesija nerasta: zona neišsaugota" }
        val exists = d.rawQuery(
            "SELECT 1 FROM rackvia_session_zones WHERE session_id = ? AND zone = ?",
            arrayOf(sessionId, zone)
        ).use { it.moveToFirst() }
        // Skipping an existing session and zone pair makes repeat adds add no second row. zone is
        // stored as given; addSessionZone cleans it first.
        if (!exists) {
            d.insertOrThrow(
                "rackvia_session_zones",
                null,
                ContentValues().apply {
                    put("session_id", sessionId)
                    put("zone", zone)
                    put("created_at", now)
                }
            )
        }
    }

    /**
     * Cleans and rejects empty input before opening a transaction.
     */
    fun addSessionZone(zoneRaw: String) {
        val zone = rackviaCleanZone(zoneRaw)
        require(zone.isNotEmpty()) { "Tuščia zona" }
        tx { d -> insertSessionZoneIn(d, zone) }
    }

    fun removeSessionZone(zone: String) {
        tx { d ->
            val sessionId = d.rawQuery(
                "SELECT session_id FROM session_meta WHERE id = 1 AND state = 'ACTIVE'",
                null
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            // A missing or inactive session throws. Deleting a zone that is not in the session
            // deletes nothing and raises no error.
            check(!sessionId.isNullOrBlank()) { "Aktyvi sesija nerasta" }
            d.delete(
                "rackvia_session_zones",
                "session_id = ? AND zone = ?",
                arrayOf(sessionId, zone)
            )
        }
    }

    /** Vykdoma per pateiktą duomenų bazės ryšį, kviečiančiojo transakcijoje. */
    fun setSessionAutoPutawayEnabledIn(d: SQLiteDatabase, enabled: Boolean) {
        // Only an ACTIVE row is updated, and the count check turns a missing session into an
        // exception that rolls back the caller's transaction.
        val updated = d.update(
            "session_meta",
            ContentValues().apply { put("auto_putaway_enabled", enabled.toInt()) },
            "id = 1 AND state = 'ACTIVE'",
            null
        )
        check(updated == 1) { "Aktyvi sesija nerasta" }
    }

    fun setSessionAutoPutawayEnabled(enabled: Boolean) {
        tx { d -> setSessionAutoPutawayEnabledIn(d, enabled) }
    }

    /** Pažymi `legacy_review` sesiją kaip peržiūrėtą (`v105`). */
    fun acknowledgeLegacyReview() {
        // Only changes the row when its zone_config is "legacy_review". Session state is not
        // checked, and any other value leaves the row as it was.
        database.update(
            "session_meta",
            ContentValues().apply { put("zone_config", "v105") },
            "id = 1 AND zone_config = ?",
            arrayOf("legacy_review")
        )
    }

    // --- Esamų produktų lokacijos ---

    fun distinctProductLocations(filter: String, limit: Int): List<String> {
        // A filter that is blank after trimming adds no condition, so every distinct non-empty
        // location is returned, up to limit.
        val needle = filter.trim()
        // Filtravimas `instr()`, ne LIKE.
        val sql = buildString {
            append("SELECT DISTINCT vieta FROM products WHERE vieta != ''")
            // instr matches a case-sensitive substring, so % and _ in the filter match literally
            // instead of acting as wildcards.
            if (needle.isNotEmpty()) append(" AND instr(vieta, ?) > 0")
            // limit is written into the SQL text as a number, not bound as an argument.
            append(" ORDER BY vieta LIMIT ").append(limit)
        }
        val args = if (needle.isNotEmpty()) arrayOf(needle) else null
        return database.rawQuery(sql, args).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
    }

    /** Kiek produktų nurodytose zonose dar galima auto-padėti. */
    fun countAutoPutawayCandidates(zones: Collection<String>): Int {
        // Empty strings are dropped and duplicates removed. For example, ["A", "A", ""] becomes
        // ["A"], which builds "IN (?)" with one argument.
        val cleanZones = zones.filter { it.isNotEmpty() }.distinct()
        // No usable zones returns 0 without a query, which also avoids an empty IN list.
        if (cleanZones.isEmpty()) return 0
        val placeholders = cleanZones.joinToString(",") { "?" }
        // Counts products whose suskaiciuota is still greater than padeta in the listed locations.
        return database.rawQuery(
            "SELECT COUNT(*) FROM products WHERE suskaiciuota > padeta AND vieta IN ($placeholders)",
            cleanZones.toTypedArray()
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    // --- Trynimas ir migracija iš v104 nustatymų ---

    /** Pašalina darbuotoją ir jo zonas; aktyvios sesijos darbuotojo pašalinti negalima. */
    fun deleteEmployee(id: String) {
        // The guard and both deletes share one transaction, so a failure at any step restores the
        // employee's zones.
        tx { d ->
            val protectedSession = d.rawQuery(
                "SELECT 1 FROM session_meta WHERE id = 1 AND state = 'ACTIVE' AND employee_id = ?",
                arrayOf(id)
            ).use { it.moveToFirst() }
            // An employee bound to the ACTIVE session row throws before anything is deleted.
            check(!protectedSession) { "Šio darbuotojo darbas neužbaigtas – pašalinti negalima" }
            d.delete("rackvia_employee_zones", "employee_id = ?", arrayOf(id))
            // Deletion of an unknown id affects 0 rows. check() then throws and tx rolls back the
            // zone delete as well.
            val deleted = d.delete("rackvia_employees", "id = ?", arrayOf(id))
            check(deleted == 1) { "Darbuotojas nerastas" }
        }
    }

    /**
     * Only the presence of the marker row counts; its stored value is not read.
     */
    fun migrationDone(): Boolean =
        database.rawQuery(
            "SELECT value FROM rackvia_meta WHERE key = 'employees_migrated_v105'",
            null
        ).use { it.moveToFirst() }

    /**
     * Vieną kartą iš v104 nustatymų sukuria darbuotojus, pririša aktyvią sesiją prie darbuotojo
     * ir, jei buvo įjungtų senų zonų, pažymi sesiją `legacy_review`. Viskas vienoje transakcijoje.
     */
    fun migrateFromV104IfNeeded(
        legacy: RackviaLegacySettings,
        now: Long = System.currentTimeMillis()
    ): RackviaMigrationResult {
        // Once the marker exists, the method returns a result with no changes and opens no
        // transaction.
        if (migrationDone()) return RackviaMigrationResult(false, 0, false, false)
        return tx { d ->
            val clean = (listOf(legacy.lastEmployeeName) + legacy.employeeNames)
                .map(::rackviaCleanEmployeeName)
                .filter { it.isNotBlank() }

            // Reads the session row in any state; the ACTIVE check comes later.
            val activeSession = d.rawQuery(
                "SELECT state, employee_name, employee_id FROM session_meta WHERE id = 1",
                null
            ).use { c -> if (c.moveToFirst()) Triple(c.getString(0), c.getString(1), c.getString(2)) else null }
            // Aktyvios sesijos vardas taip pat tampa darbuotoju.
            val activeName = activeSession
                ?.takeIf { it.first == "ACTIVE" }
                ?.second
                ?.let(::rackviaCleanEmployeeName)
                .orEmpty()
            // lastEmployeeName comes first, then the saved names, then the active session's name.
            // Blank names are dropped.
            val allNames = (clean + listOfNotNull(activeName.ifBlank { null }))

            var created = 0
            // index counts every name in allNames, including ones skipped because they already
            // exist.
            allNames.forEachIndexed { index, name ->
                if (findByName(name) == null) {
                    val id = UUID.randomUUID().toString()
                    // Ankstesni sąraše gauna naujesnį last_used_at.
                    val lastUsed = now - index
                    // For example, with now = 1000 and names [Jonas, Ona], last_used_at is 1000
                    // and 999, so the earlier name ranks higher in listEmployees.
                    d.insertOrThrow(
                        "rackvia_employees",
                        null,
                        settingsValues(legacy.settings).apply {
                            put("id", id)
                            put("name", name)
                            put("created_at", now)
                            put("last_used_at", lastUsed)
                        }
                    )
                    // Counts only inserted rows, so names that already existed do not raise
                    // created.
                    created += 1
                }
            }

            var sessionActivated = false
            var reviewRequired = false
            // Pririšama tik aktyvi sesija be priskirto employee_id.
            if (
                activeSession?.first == "ACTIVE" &&
                activeSession.third.isBlank()
            ) {
                // Any enabled legacy zone marks the session for review and sets reviewRequired in
                // the result.
                val hasLegacyZones = legacy.enabledLegacyZones.isNotEmpty()
                reviewRequired = hasLegacyZones
                val values = ContentValues().apply {
                    put("zone_config", if (hasLegacyZones) "legacy_review" else "v105")
                }
                if (activeName.isNotBlank()) {
                    // Aktyvios sesijos darbuotojas perima sesiją su jo nustatymais.
                    val employee = findByName(activeName)!!
                    values.put("employee_id", employee.id)
                    values.put("auto_putaway_enabled", employee.settings.autoPutawayEnabled.toInt())
                    // sessionActivated is true only when a named employee takes the session.
                    sessionActivated = true
                } else if (!hasLegacyZones) {
                    // Be aktyvaus vardo ir be įjungtų zonų – zone_config išvalomas.
                    values.put("zone_config", "")
                }
                // Runs only for an ACTIVE session with a blank employee_id. Other sessions keep
                // their zone_config and assignment.
                d.update("session_meta", values, "id = 1", null)
            }
            // The marker is written in the same transaction as the employees, so if any step
            // fails, the marker is rolled back too and the migration runs again on the next call.
            d.insertOrThrow(
                "rackvia_meta",
                null,
                ContentValues().apply {
                    put("key", "employees_migrated_v105")
                    put("value", now.toString())
                }
            )
            // Reports that the migration ran, how many employees were created, whether an employee
            // took the session, and whether a review is needed.
            RackviaMigrationResult(true, created, sessionActivated, reviewRequired)
        }
    }
}
