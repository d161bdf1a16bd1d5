/*
 * Moves counted quantities into placed ones for rows whose location the caller's isAutoLocation
 * accepts, and records how much of that placement was automatic. With no database it edits only
 * the in-memory list; otherwise the database transaction does the work and its returned rows are
 * copied into memory by dbId.
 */
package com.example.barcodescanner

import android.database.sqlite.SQLiteDatabase

fun rackviaAutoPutawayUndoText(count: Int): String =
    "Atšaukti automatinį padėjimą ($count eil.)"

fun rackviaApplyAutoPutaway(
    localDb: LocalDatabase?,
    memoryProducts: MutableList<Product>,
    isAutoLocation: (String) -> Boolean,
    beforeCommit: (SQLiteDatabase) -> Unit = {}
): RackviaAutoPutawayResult {
    if (localDb == null) {
        var changed = 0
        for (index in memoryProducts.indices) {
            val product = memoryProducts[index]
            // Rows already placed in full, or beyond, are skipped.
            if (!isAutoLocation(product.vieta) || product.suskaiciuota <= product.padeta) continue
            val additional = product.suskaiciuota - product.padeta
            // Clamping first stops a stale automatic share exceeding what is placed: counted 5,
            // placed 2, auto 3 gives auto 2 + 3 = 5, placed 5.
            val correctedPreviousAutomatic = product.padetaAuto
                .coerceIn(0L, product.padeta)
            memoryProducts[index] = product.copy(
                padeta = product.suskaiciuota,
                padetaAuto = (correctedPreviousAutomatic + additional).coerceIn(
                    0L,
                    product.suskaiciuota
                )
            )
            changed++
        }
        return RackviaAutoPutawayResult(changedCount = changed, savedToDb = false)
    }

    val applied = try {
        localDb.applyAutoPutawayInTransaction(
            ::rackviaAutoPutawayUndoText,
            isAutoLocation,
            beforeCommit
        )
    } catch (error: Exception) {
        // A failing database step is reported, not thrown, and counts no rows.
        return RackviaAutoPutawayResult(
            changedCount = 0,
            savedToDb = false,
            error = error.message ?: error.javaClass.simpleName
        )
    }
    if (applied.isNotEmpty()) {
        val updatedById = applied.associateBy { it.id }
        for (index in memoryProducts.indices) {
            // Rows the database did not return keep their values; matched rows take all three
            // quantities from it.
            val updated = updatedById[memoryProducts[index].dbId] ?: continue
            memoryProducts[index] = memoryProducts[index].copy(
                suskaiciuota = updated.suskaiciuota,
                padeta = updated.padeta,
                padetaAuto = updated.padetaAuto
            )
        }
    }
    return RackviaAutoPutawayResult(changedCount = applied.size, savedToDb = true)
}
