/*
 * Creates the device-local licensing tables on an already-open SQLite database and, on first
 * creation, adopts a session from an older table. ensureSchema can run on every open, because each
 * CREATE uses IF NOT EXISTS. Only when the meta table was absent beforehand does it call
 * markLegacyActiveSession and write the schema version. The op-state CHECK is built from
 * OP_STATES, while the binding-kind CHECK spells out the same strings as the BINDING_ constants by
 * hand, so a new value must be added in both places.
 */
package com.example.barcodescanner.license

import android.database.sqlite.SQLiteDatabase

/**
 * DDL and schema version of the device-local licensing model: job operations,
 * per-session grant bindings and a small key/value meta table.
 */
object LicenseSchema {
    const val TABLE_JOB_OPS = "license_job_ops"
    const val TABLE_SESSION_GRANTS = "license_session_grants"
    const val TABLE_META = "license_meta"
    /**
     * Written to the meta table only when the schema is first created, so an existing database
     * keeps whatever version it already recorded.
     */
    const val SCHEMA_VERSION = 1

    // Operation states.
    const val OP_RESERVING = "RESERVING"
    const val OP_RESERVED = "RESERVED"
    const val OP_LOCAL_COMMITTED = "LOCAL_COMMITTED"
    const val OP_SERVER_COMMITTED = "SERVER_COMMITTED"
    const val OP_ABORT_PENDING = "ABORT_PENDING"
    const val OP_ABORTED = "ABORTED"
    const val OP_RECOVERY_REQUIRED = "RECOVERY_REQUIRED"

    // Session binding kinds.
    const val BINDING_SERVER_GRANT = "SERVER_GRANT"
    const val BINDING_RECOVERED = "RECOVERED"
    const val BINDING_LEGACY_UNVERIFIED = "LEGACY_UNVERIFIED"

    /** Operation states that are not yet resolved. */
    val OP_UNRESOLVED = listOf(OP_RESERVING, OP_RESERVED, OP_LOCAL_COMMITTED, OP_ABORT_PENDING)
    /**
     * Supplies the CHECK list for the state column; an existing table keeps its old constraint,
     * since CREATE TABLE IF NOT EXISTS never alters it.
     */
    val OP_STATES = listOf(
        OP_RESERVING, OP_RESERVED, OP_LOCAL_COMMITTED, OP_SERVER_COMMITTED,
        OP_ABORT_PENDING, OP_ABORTED, OP_RECOVERY_REQUIRED
    )

    /** Idempotent DDL + legacy backfill for an already-open database. */
    fun ensureSchema(db: SQLiteDatabase) {
        // Must be read before the meta table is created below; checked afterwards, the table would
        // always exist and the backfill would never run.
        val fresh = !tableExists(db, TABLE_META)
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_JOB_OPS (
                op_id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL,
                state TEXT NOT NULL CHECK (state IN (${OP_STATES.joinToString(",") { "'$it'" }})),
                file_binding TEXT NOT NULL,
                client_nonce TEXT NOT NULL,
                device_key TEXT NOT NULL,
                grant_token TEXT,
                last_error TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Indexes the state column so lookups by state, such as for the OP_UNRESOLVED set, avoid a
        // full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS ${TABLE_JOB_OPS}_state ON $TABLE_JOB_OPS(state)")
        // Grant/recovery binding per session.
        db.execSQL(
            """
CREATE TABLE IF NOT EXISTS $TABLE_SESSION_GRANTS (
    session_id TEXT PRIMARY KEY,
    binding_kind TEXT NOT NULL CHECK (binding_kind IN
        ('SERVER_GRANT','RECOVERED','LEGACY_UNVERIFIED')),
    op_id TEXT,
    grant_token TEXT,
    source_sha256 TEXT NOT NULL DEFAULT '',
    device_key TEXT NOT NULL DEFAULT '',
    recovery_token TEXT,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    CHECK (binding_kind != 'SERVER_GRANT' OR grant_token IS NOT NULL),
    CHECK (binding_kind != 'RECOVERED' OR recovery_token IS NOT NULL)
)
            """.trimIndent()
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE_META (key TEXT PRIMARY KEY, value TEXT NOT NULL)"
        )
        // Runs at most once per database, because the meta table now exists and later calls
        // compute fresh as false.
        if (fresh) {
            // Adopt the session that was ACTIVE at migration time with an
            // explicit legacy marker.
            markLegacyActiveSession(db)
            db.execSQL(
                "INSERT OR REPLACE INTO $TABLE_META (key, value) VALUES ('schema_version', '$SCHEMA_VERSION')"
            )
        }
    }

    /**
     * Does nothing unless an old session_meta table exists and its row with id 1 is ACTIVE with a
     * non-empty session_id.
     */
    private fun markLegacyActiveSession(db: SQLiteDatabase) {
        if (!tableExists(db, "session_meta")) return
        val sessionId = db.rawQuery(
            "SELECT session_id FROM session_meta WHERE id = 1 AND state = 'ACTIVE' AND session_id != ''",
            null
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return
        // LEGACY_UNVERIFIED passes both CHECKs without a grant or recovery token. OR IGNORE leaves
        // an existing binding for that session untouched, and the zero timestamps mark the row as
        // backfilled.
        db.execSQL(
            "INSERT OR IGNORE INTO $TABLE_SESSION_GRANTS (session_id, binding_kind, created_at, updated_at) VALUES (?, 'LEGACY_UNVERIFIED', 0, 0)",
            arrayOf(sessionId)
        )
        db.execSQL(
            "INSERT OR REPLACE INTO $TABLE_META (key, value) VALUES ('legacy_session', ?)",
            arrayOf(sessionId)
        )
    }

    /**
     * True only for a table with exactly this name; an index or view with the same name does not
     * count.
     */
    fun tableExists(db: SQLiteDatabase, name: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(name)
        ).use { it.moveToFirst() }
}
