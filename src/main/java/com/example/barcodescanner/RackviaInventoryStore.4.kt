/*
 * Runs undoLastLambda for one job inside sql.tx and returns its Boolean result.
 */
package com.example.barcodescanner

class RackviaInventoryStore(private val sql: InvSql, private val clock: () -> Long) {

    fun undoLast(jobId: String): Boolean = sql.tx { undoLastLambda(jobId) }
}
