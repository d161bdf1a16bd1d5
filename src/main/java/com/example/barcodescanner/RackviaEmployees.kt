/*
 * Works out how adding or removing a zone changes an employee's saved zones and the active job's
 * zones. The functions return new lists and a changed flag and never write to storage.
 * rackviaCheckZoneAdd sorts raw input into a RackviaZoneAddCheck case so a caller can pick a
 * choice, which rackviaPlanZoneAdd then applies. rackviaEnsureV105Schema creates the employee,
 * zone and meta tables and adds any missing columns to older tables.
 */
package com.example.barcodescanner

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

const val RACKVIA_ZONE_CONFIG_LEGACY_REVIEW = "legacy_review"
const val RACKVIA_ZONE_CONFIG_V105 = "v105"

val RACKVIA_LEGACY_ZONE_KEYS = listOf(
    "autoPadetaAkumai" to "AKUMAI",
    "autoPadetaDirzai" to "DIRŽAI",
    "autoPadetaKasa" to "KASA",
    "autoPadetaSavitarna" to "SAVITARNA",
    "autoPadetaTrosai" to "TROSAI",
    "autoPadetaValytuvai" to "VALYTUVAI"
)

/**
 * Only surrounding whitespace is removed and case is kept, so "a1" and "A1" stay different zones.
 */
fun rackviaCleanZone(raw: String): String = raw.trim()

/**
 * Exact, case-sensitive equality with no prefix matching, so location "A1-01" does not match zone
 * "A1".
 */
fun rackviaZoneMatches(location: String, zone: String): Boolean =
    location == zone

/**
 * An empty location never counts as an auto zone, even if zones holds an empty entry.
 */
fun rackviaIsAutoZoneLocation(location: String, zones: Collection<String>): Boolean =
    location.isNotEmpty() && zones.any { rackviaZoneMatches(location, it) }

fun rackviaCheckZoneAdd(
    raw: String,
    employeeZones: Collection<String>,
    jobZones: Collection<String>,
    hasActiveJob: Boolean
): RackviaZoneAddCheck {
    val zone = rackviaCleanZone(raw)
    if (zone.isEmpty()) return RackviaZoneAddCheck.EMPTY
    // The cleaned zone is compared with list entries as they are stored. Example: employee ["A1"],
    // job [], active job gives ONLY_MISSING_IN_CURRENT_JOB; with job ["A1"] or no active job it
    // gives DUPLICATE.
    return if (employeeZones.any { it == zone }) {
        if (hasActiveJob && jobZones.none { it == zone }) {
            RackviaZoneAddCheck.ONLY_MISSING_IN_CURRENT_JOB
        } else {
            RackviaZoneAddCheck.DUPLICATE
        }
    } else {
        RackviaZoneAddCheck.NEW
    }
}

fun rackviaPlanZoneAdd(
    zoneRaw: String,
    choice: RackviaZoneAddChoice,
    employeeZones: List<String>,
    jobZones: List<String>,
    hasActiveJob: Boolean
): RackviaZonePlan {
    val zone = rackviaCleanZone(zoneRaw)
    if (zone.isEmpty() || choice == RackviaZoneAddChoice.CANCEL) {
        return RackviaZonePlan(employeeZones, jobZones, changed = false)
    }

    // Every choice except CANCEL adds the zone to the employee list. The job list gains it only
    // with APPLY_NOW during an active job. Example: employee [A], job [A], raw " B ", APPLY_NOW,
    // active gives [A, B] and [A, B]; any other choice gives [A, B] and [A].
    val newEmployeeZones = if (zone in employeeZones) employeeZones else employeeZones + zone
    val newJobZones = if (hasActiveJob && choice == RackviaZoneAddChoice.APPLY_NOW && zone !in jobZones) {
        jobZones + zone
    } else {
        jobZones
    }

    return RackviaZonePlan(
        employeeZones = newEmployeeZones,
        jobZones = newJobZones,
        changed = newEmployeeZones != employeeZones || newJobZones != jobZones
    )
}

fun rackviaPlanZoneRemove(
    zone: String,
    choice: RackviaZoneRemoveChoice,
    employeeZones: List<String>,
    jobZones: List<String>,
    hasActiveJob: Boolean
): RackviaZonePlan {
    if (choice == RackviaZoneRemoveChoice.CANCEL) {
        return RackviaZonePlan(employeeZones, jobZones, changed = false)
    }

    // The zone is not trimmed here, so it must equal the stored entry exactly; filter drops every
    // copy of it.
    val newEmployeeZones = employeeZones.filter { it != zone }
    // With an active job, any choice other than CANCEL and FUTURE_ONLY also removes the zone from
    // the job. FUTURE_ONLY edits only the employee list.
    val newJobZones = if (hasActiveJob && choice != RackviaZoneRemoveChoice.FUTURE_ONLY) {
        jobZones.filter { it != zone }
    } else {
        jobZones
    }

    return RackviaZonePlan(
        employeeZones = newEmployeeZones,
        jobZones = newJobZones,
        changed = newEmployeeZones != employeeZones || newJobZones != jobZones
    )
}

/**
 * Locking needs the state to be exactly "ACTIVE" and a non-blank employee name; any other state
 * leaves the change open.
 */
fun rackviaEmployeeChangeLocked(sessionState: String, sessionEmployeeName: String): Boolean =
    sessionState == "ACTIVE" && sessionEmployeeName.isNotBlank()

/**
 * Can run on every open: CREATE TABLE IF NOT EXISTS and the column checks make repeat calls do
 * nothing once the schema is complete.
 */
fun rackviaEnsureV105Schema(db: SQLiteDatabase) {
    // Booleans are stored as 0/1, and the column defaults match the RackviaEmployeeSettings
    // defaults field for field.
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS rackvia_employees (
            id TEXT PRIMARY KEY,
            name TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            last_used_at INTEGER NOT NULL DEFAULT 0,
            auto_putaway_enabled INTEGER NOT NULL DEFAULT 1,
            route_enabled INTEGER NOT NULL DEFAULT 1,
            check_putaway_location INTEGER NOT NULL DEFAULT 1,
            putaway_suggestion INTEGER NOT NULL DEFAULT 0,
            quantity_mode INTEGER NOT NULL DEFAULT 1,
            ok_after_scan INTEGER NOT NULL DEFAULT 1,
            warehouse_has_locations INTEGER NOT NULL DEFAULT 1,
            language TEXT NOT NULL DEFAULT ''
        )
        """.trimIndent()
    )
    // The composite key allows one row per employee and zone pair, so inserting the same pair
    // twice breaks the key.
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS rackvia_employee_zones (
            employee_id TEXT NOT NULL,
            zone TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            PRIMARY KEY (employee_id, zone)
        )
        """.trimIndent()
    )
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS rackvia_session_zones (
            session_id TEXT NOT NULL,
            zone TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            PRIMARY KEY (session_id, zone)
        )
        """.trimIndent()
    )
    db.execSQL("CREATE TABLE IF NOT EXISTS rackvia_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")

    // Older databases: add missing session_meta columns only if that table exists.
    val hasSessionMeta = db.rawQuery(
        "SELECT name FROM sqlite_master WHERE type='table' AND name='session_meta'",
        null
    ).use { it.moveToFirst() }
    if (hasSessionMeta) {
        val sessionColumns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(session_meta)", null).use { cursor ->
            val index = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) sessionColumns.add(cursor.getString(index))
        }
        // Each added column is NOT NULL with a default, which SQLite requires when adding a NOT
        // NULL column to a table that may already hold rows.
        listOf(
            "employee_id" to "TEXT NOT NULL DEFAULT ''",
            "auto_putaway_enabled" to "INTEGER NOT NULL DEFAULT 0",
            "zone_config" to "TEXT NOT NULL DEFAULT ''"
        ).forEach { (column, definition) ->
            if (column !in sessionColumns) {
                db.execSQL("ALTER TABLE session_meta ADD COLUMN $column $definition")
            }
        }
    }
    // CREATE TABLE IF NOT EXISTS leaves an older rackvia_employees table as it is, so its two
    // later columns are checked and added here.
    val employeeColumns = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info(rackvia_employees)", null).use { cursor ->
        val index = cursor.getColumnIndexOrThrow("name")
        while (cursor.moveToNext()) employeeColumns.add(cursor.getString(index))
    }
    if ("warehouse_has_locations" !in employeeColumns) {
        db.execSQL("ALTER TABLE rackvia_employees ADD COLUMN warehouse_has_locations INTEGER NOT NULL DEFAULT 1")
    }
    if ("language" !in employeeColumns) {
        db.execSQL("ALTER TABLE rackvia_employees ADD COLUMN language TEXT NOT NULL DEFAULT ''")
    }
}
