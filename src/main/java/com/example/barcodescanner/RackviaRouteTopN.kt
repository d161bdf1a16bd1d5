package com.example.barcodescanner

import java.util.PriorityQueue

/**
 * Ribinis kaupiklis: laiko tik [limit] pirmųjų pagal maršruto tvarką produktų,
 * o ne visą likutį.
 */
class RackviaRouteTopN(
    private val limit: Int,
    private val predicate: (Product) -> Boolean,
    private val routeModel: WvRouteModel? = null,
) {
    // Atvirkštinė tvarka: eilės viršuje – paskutinis pagal maršrutą įrašas.
    private val queue = PriorityQueue<RackviaRouteEntry>(limit + 1) { a, b ->
        rackviaRouteEntryOrder.compare(b, a)
    }

    fun offer(product: Product) {
        if (!predicate(product)) return
        val entry = RackviaRouteEntry(
            rackviaJobRouteKey(
                routeModel,
                product.vieta,
                product.prekesNr,
                product.barkodas,
            ),
            product,
        )
        when {
            queue.size < limit -> queue.add(entry)
            // The new entry replaces the head only if it sorts strictly before it, so on a tie the
            // entry already held stays.
            rackviaRouteEntryOrder.compare(entry, queue.peek()) < 0 -> {
                queue.poll()
                queue.add(entry)
            }
        }
    }

    /**
     * A heap is not sorted when iterated, so the copy is sorted explicitly.
     */
    fun result(): List<Product> =
        queue.toList().sortedWith(rackviaRouteEntryOrder).map { it.product }
}
