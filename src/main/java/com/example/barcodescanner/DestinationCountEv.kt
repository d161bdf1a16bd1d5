/*
 * Immutable record pairing a Double order with Long delta and ref values;
 * DestinationCountEvOrderComparator sorts these by order.
 */
package com.example.barcodescanner

data class Ev(
    val order: Double,
    val delta: Long,
    val ref: Long
)
