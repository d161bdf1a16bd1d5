package com.example.barcodescanner

// This file holds part 2 of 16 of the RackviaInventoryStore class. It covers job creation with its
// validation and inserts, the lines, skipped rows and import metadata queries, the snapshot and
// results queries, and the location state lookup and switch. Members used here but declared in
// other parts of the class:
//   private fun one(sqlText: String, vararg args: Any?): Long?
//   private fun lastId(): Long
//   fun activeJob(): InvJob?
//   private fun requireActive(jobId: String): InvJob
class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long,
) {

    fun switchLocation(jobId: String, location: String): Unit = sql.tx {
        requireActive(jobId)
        // The location is normalised to its key, and a blank key is rejected before the lookup.
        val key = rackviaInvLocationKey(location)
        if (key.isBlank()) throw InvStoreException("Nenurodyta vieta")
        // Only locations stored for this job can be switched to. Unknown ones are rejected.
        val state = locationState(jobId, key)
            ?: throw InvStoreException("Vietos „$location“ NĖRA šios inventorizacijos atskaitomybėje")
        val now = clock()
        // CHECKED and NEPATIKRINTA both reopen as CURRENT with a fresh opened_at. An already
        // CURRENT location keeps its opened_at and only gets last_used_at updated. No other
        // location's state is changed here.
        when (state) {
            InvLocationState.CHECKED -> sql.exec(
                "UPDATE inv_locations SET state = 'CURRENT', opened_at = ?, last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, now, jobId, key,
            )
            InvLocationState.CURRENT -> sql.exec(
                "UPDATE inv_locations SET last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, jobId, key,
            )
            InvLocationState.NEPATIKRINTA -> sql.exec(
                "UPDATE inv_locations SET state = 'CURRENT', opened_at = ?, last_used_at = ? WHERE job_id = ? AND location_key = ?",
                now, now, jobId, key,
            )
        }
    }

}
