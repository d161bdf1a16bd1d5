/*
 * Stores licensing job operations, per-session grant bindings and metadata in SQLite, stamping
 * rows with the injected clock. Operations change state through compare-and-set updates that
 * succeed only while the row is still in an expected state. On import, a RESERVED operation
 * becomes LOCAL_COMMITTED and its session grant is recorded inside the caller's transaction. A
 * binding can later switch to RECOVERED with a new device key hash.
 */
package com.example.barcodescanner.license

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale

class LicenseStore(
    private val helper: SQLiteOpenHelper,
    private val now: () -> Long,
) {
    /**
     * Read from the helper on every access instead of being cached.
     */
    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * LIMIT applies before distinct(), so duplicate tokens can yield fewer than limit, newest
     * first: limit 3 over rows A, A, B gives [A, B].
     */
    fun recentGrantTokens(limit: Int): List<String> =
        db.rawQuery(
            "SELECT grant_token FROM license_job_ops WHERE grant_token IS NOT NULL AND grant_token <> '' ORDER BY created_at DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0))
                }
            }
        }.distinct()

    fun insertOp(op: LicenseOpRecord) {
        val ts = now()
        // insertOrThrow raises an SQLException on a constraint failure rather than returning -1.
        db.insertOrThrow(
            "license_job_ops",
            null,
            ContentValues().apply {
                put("op_id", op.opId)
                put("session_id", op.sessionId)
                put("state", op.state)
                put("file_binding", op.fileBinding)
                put("client_nonce", op.clientNonce)
                put("device_key", op.deviceKeySha256)
                put("grant_token", op.grantToken)
                put("last_error", op.lastError)
                put("created_at", ts)
                put("updated_at", ts)
            },
        )
    }

    /**
     * Succeeds only if the opId row is currently in one of the from states, and returns true only
     * when exactly one row changed.
     */
    fun updateOp(
        opId: String,
        from: Collection<String>,
        to: String,
        grantToken: String? = null,
        error: String = "",
    ): Boolean {
        val values = ContentValues().apply {
            put("state", to)
            put("updated_at", now())
            // Always overwritten, so a call without an error clears any earlier message.
            put("last_error", error)
            // A null grantToken leaves the stored token as it is.
            if (grantToken != null) put("grant_token", grantToken)
        }
        // One placeholder per state: from = [A, B] gives "state IN (?,?)" with args [opId, A, B].
        val states = from.joinToString(",") { "?" }
        return db.update(
            "license_job_ops",
            values,
            "op_id = ? AND state IN ($states)",
            arrayOf(opId) + from.toTypedArray(),
        ) == 1
    }

    fun op(opId: String): LicenseOpRecord? =
        db.rawQuery("SELECT * FROM license_job_ops WHERE op_id = ?", arrayOf(opId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.toOp() else null
        }

    /**
     * op_id breaks ties between equal timestamps, so the order stays stable.
     */
    fun unresolvedOps(): List<LicenseOpRecord> {
        val states = LicenseSchema.OP_UNRESOLVED.joinToString(",") { "?" }
        return db.rawQuery(
            "SELECT * FROM license_job_ops WHERE state IN ($states) ORDER BY created_at, op_id",
            LicenseSchema.OP_UNRESOLVED.toTypedArray(),
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.toOp() else null }.toList() }
    }

    fun opCount(): Int =
        db.rawQuery("SELECT COUNT(*) FROM license_job_ops", null).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    fun recordLocalCommitInTransaction(
        txDb: SQLiteDatabase,
        sessionId: String,
        opId: String,
        grantToken: String,
        sourceSha256: String,
        deviceKeySha256: String,
    ) {
        // The caller owns the transaction, so this update and the insert below commit or roll back
        // together with the import.
        check(txDb.inTransaction()) { "Leidimas įrašomas tik importo transakcijoje" }
        val ts = now()
        val updated = txDb.update(
            "license_job_ops",
            ContentValues().apply {
                put("state", "LOCAL_COMMITTED")
                put("updated_at", ts)
                put("last_error", "")
            },
            "op_id = ? AND session_id = ? AND state = ? AND grant_token = ?",
            arrayOf(opId, sessionId, "RESERVED", grantToken),
        )
        // Zero matches means the op is missing, belongs to another session, is no longer RESERVED
        // or holds another token; the throw stops before the grant insert.
        check(updated == 1) { "Importo operacija nerasta arba jau panaudota" }
        txDb.insertOrThrow(
            "license_session_grants",
            null,
            ContentValues().apply {
                put("session_id", sessionId)
                put("binding_kind", "SERVER_GRANT")
                put("op_id", opId)
                put("grant_token", grantToken)
                put("source_sha256", sourceSha256.lowercase(Locale.ROOT))
                put("device_key", deviceKeySha256)
                put("created_at", ts)
                put("updated_at", ts)
            },
        )
    }

    /**
     * Null source hash and device key become empty strings; a null session_id or binding_kind
     * throws.
     */
    fun sessionBinding(sessionId: String): SessionBinding? =
        db.rawQuery("SELECT * FROM license_session_grants WHERE session_id = ?", arrayOf(sessionId)).use { c ->
            if (!c.moveToFirst()) null else SessionBinding(
                c.str("session_id")!!,
                c.str("binding_kind")!!,
                c.str("op_id"),
                c.str("grant_token"),
                c.str("source_sha256").orEmpty(),
                c.str("device_key").orEmpty(),
                c.str("recovery_token"),
            )
        }

    fun applyRecovery(sessionId: String, recoveryToken: String, newDeviceKeySha256: String): Boolean {
        db.beginTransaction()
        return try {
            // Returning here still runs finally, which ends the transaction without marking it
            // successful.
            val current = sessionBinding(sessionId) ?: return false
            // Repeating a recovery with the same token reports success without rewriting the row.
            if (current.kind == "RECOVERED" && current.recoveryToken == recoveryToken) {
                db.setTransactionSuccessful()
                return true
            }
            val updated = db.update(
                "license_session_grants",
                ContentValues().apply {
                    put("binding_kind", "RECOVERED")
                    put("recovery_token", recoveryToken)
                    put("device_key", newDeviceKeySha256)
                    put("updated_at", now())
                },
                "session_id = ?",
                arrayOf(sessionId),
            )
            if (updated != 1) return false
            db.setTransactionSuccessful()
            true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Writes only when the stored hash is the empty string; otherwise nothing changes and nothing
     * is reported.
     */
    fun setSourceShaIfBlank(sessionId: String, sourceSha256: String) {
        db.update(
            "license_session_grants",
            ContentValues().apply {
                put("source_sha256", sourceSha256.lowercase(Locale.ROOT))
                put("updated_at", now())
            },
            "session_id = ? AND source_sha256 = ''",
            arrayOf(sessionId),
        )
    }

    fun meta(key: String): String? =
        db.rawQuery("SELECT value FROM license_meta WHERE key = ?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Maps SQL NULL to null; an unknown column name throws.
     */
    private fun Cursor.str(name: String): String? {
        val i = getColumnIndexOrThrow(name)
        return if (isNull(i)) null else getString(i)
    }

    /**
     * A null in any column but grant_token or last_error throws at !!, and a null last_error
     * becomes empty.
     */
    private fun Cursor.toOp() = LicenseOpRecord(
        str("op_id")!!,
        str("session_id")!!,
        str("state")!!,
        str("file_binding")!!,
        str("client_nonce")!!,
        str("device_key")!!,
        str("grant_token"),
        str("last_error").orEmpty(),
    )
}
