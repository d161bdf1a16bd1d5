package com.example.barcodescanner

class RackviaInventoryStore(
    private val db: DbHelper,
    private val prefs: AppPrefs
) {
    data class BarcodeDecision(
        val barcode: String,
        val kind: String,
        val itemKey: String,
        val itemNo: String
    )

    data class BarcodeGroup(
        val countId: Long,
        val itemKey: String,
        val itemNo: String,
        val location: String,
        val locationKey: String,
        val positionId: Long?,
        val qty: Long,
        val firstActionId: Long
    )

    /**
     * The before and after quantities and resolvedAt default to null and createdAt to 0, so a row
     * can be built from the core fields alone.
     */
    data class CorrectionRow(
        val correctionId: Long,
        val barcode: String,
        val fromItemKey: String,
        val fromItemNo: String,
        val toItemKey: String,
        val toItemNo: String,
        val location: String,
        val locationKey: String,
        val qty: Long,
        val open: Boolean,
        val resolution: String,
        val reason: String,
        val fromCountId: Long?,
        val createdAt: Long = 0L,
        val resolvedAt: Long? = null,
        val fromBefore: Long? = null,
        val fromAfter: Long? = null,
        val toBefore: Long? = null,
        val toAfter: Long? = null
    )

    companion object {
        /**
         * The CHECK on id allows only id 1, so sync_states holds at most one row. IF NOT EXISTS
         * lets this run again on an existing table without failing.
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
