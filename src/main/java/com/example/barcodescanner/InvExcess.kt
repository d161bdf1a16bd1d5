/*
 * Works out how far a position's total quantity exceeds its expected quantity.
 */
package com.example.barcodescanner

data class InvExcess(
    val positionId: Long,
    val location: String,
    val expected: Long,
    val countedThere: Long,
    val assignedBefore: Long,
    val adding: Long
) {
    val total: Long
        get() = countedThere + assignedBefore + adding

    /**
     * Negative when the total falls short, for example expected 10 and total 8 gives -2.
     */
    val excess: Long
        get() = total - expected
}
