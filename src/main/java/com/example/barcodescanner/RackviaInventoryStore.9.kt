/*
 * Resolves a correction by recount: it passes its arguments and the store itself to
 * resolveByRecountStep inside a single sql.tx call.
 */
package com.example.barcodescanner

class RackviaInventoryStore(
    private val sql: InvSql,
    private val clock: () -> Long,
) {
    /** Korekcijos išsprendimas fiziniu perskaičiavimu; visa DB dalis – viena tranzakcija. */
    fun resolveByRecount(
        jobId: String,
        correctionId: Long,
        targetPositionId: Long?,
        fromQty: Long,
        toQty: Long,
        expectedFingerprint: String,
        employeeId: String?,
    ) {
        sql.tx {
            // The argument order differs from this method's own: expectedFingerprint comes right
            // after correctionId and before targetPositionId.
            resolveByRecountStep(this@RackviaInventoryStore, jobId, correctionId, expectedFingerprint, targetPositionId, fromQty, toQty, employeeId)
        }
    }
}
