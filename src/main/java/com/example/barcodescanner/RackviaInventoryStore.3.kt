/*
 * Adds a found-elsewhere item count in one transaction, either inserting a new row or adding to
 * the matching one, and returns that row's id.
 */
package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long) {

    fun addFoundElsewhere(
        jobId: String,
        barcode: String,
        itemNo: String,
        qty: Long,
        actualLocation: String,
        destinationPositionId: Long?,
    ): Long = sql.tx {
        val itemKey = rackviaInvItemKey(itemNo)
        val locKey = rackviaInvLocationKey(actualLocation)
        // A non-empty location must be the active job's current location and still being counted,
        // or the call throws.
        if (locKey.isNotEmpty()) {
            val job = requireActive(jobId)
            if (rackviaInvLocationKey(job.activeLocation) != locKey ||
                locationState(jobId, locKey) != InvLocationState.SKAICIUOJAMA
            ) throw InvStoreException("Ignoruota – uždarytas skaičiavimas")
        }
        // Matches job, item key and location key with no position, so repeat scans add into one
        // row.
        val row = countRow(jobId, itemKey, locKey, null)
        if (row == null)
            sql.exec(
                "INSERT INTO inv_counts (job_id, item_key, item_no, actual_location, actual_location_key, position_id, qty, zero_fixed) " +
                    "VALUES (?, ?, ?, ?, ?, NULL, ?, 0)",
                jobId, itemKey, itemNo.trim(), actualLocation.trim(), locKey, qty,
            )
        else {
            if (rackviaWouldOverflowQuantity(row.qty, qty))
                throw InvStoreException("Kiekis viršija leidžiamą ribą")
            sql.exec(
                "UPDATE inv_counts SET qty = qty + ?, zero_fixed = 0 WHERE count_id = ?",
                qty, row.countId,
            )
        }
        // A new row takes lastId() right after its insert, inside the same transaction.
        row?.countId ?: lastId()
    }
}
