/*
 * Defines the SQL for a sync_states table that stores a queue checksum, sync state, pending
 * operation count and update time.
 */
package com.example.barcodescanner

class RackviaInventoryStore(
    private val db: DbHelper,
    private val prefs: AppPrefs
) {

    companion object {
        /**
         * The id CHECK allows only id 1, so the table holds at most one row, and IF NOT EXISTS
         * lets the statement run again without error.
         */
        val SCHEMA = listOf(
            """
            CREATE TABLE IF NOT EXISTS sync_states (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                queue_checksum TEXT NOT NULL DEFAULT '',
                sync_state TEXT NOT NULL DEFAULT 'UNKNOWN',
                pending_ops INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0
            );
            """.trimIndent()
        )
    }
}
