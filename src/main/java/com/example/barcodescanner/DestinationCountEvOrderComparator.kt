/*
 * Sorts Ev records ascending by order; Double comparison places NaN after every number.
 */
package com.example.barcodescanner

class DestinationCountEvOrderComparator : Comparator<Ev> {
    override fun compare(a: Ev, b: Ev): Int = compareValues(a.order, b.order)
}
