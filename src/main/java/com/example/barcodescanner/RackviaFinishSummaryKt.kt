@file:JvmName("RackviaFinishSummaryKt")

package com.example.barcodescanner

/**
 * Route order: by route key, then by database id, then by product number.
 */
internal val rackviaRouteEntryOrder = Comparator<RackviaRouteEntry> { first, second ->
    compareValues(first.key, second.key)
        .takeIf { it != 0 }
        ?: compareValues(first.product.dbId, second.product.dbId).takeIf { it != 0 }
        ?: compareValues(first.product.prekesNr, second.product.prekesNr)
}

/**
 * Feeds every product from [source] once through one bounded top-N collector
 * per predicate and returns the collected lists in predicate order.
 */
fun rackviaRouteIssuesOnePass(
    source: (((Product) -> Unit) -> Unit),
    predicates: List<(Product) -> Boolean>,
    limit: Int,
    checkCancelled: () -> Unit = {},
    routeModel: WvRouteModel? = null
): List<List<Product>> {
    // One collector per predicate, so each result list lines up with its predicate by index.
    val engines = predicates.map { predicate ->
        RackviaRouteTopN(limit, predicate, routeModel)
    }

    // The source drives iteration; cancellation is checked before each product, and each product
    // reaches every collector in a single pass.
    source { product ->
        checkCancelled()
        engines.forEach { engine -> engine.offer(product) }
    }

    // Results come back in predicate order, each bounded by limit.
    return engines.map { engine -> engine.result() }
}

/**
 * Whether a Rackvia product has no location: blank or the literal "0".
 */
fun rackviaHasNoLocation(product: Product): Boolean =
    product.vieta.isBlank() || product.vieta.trim() == "0"

/**
 * A missing location only counts as an issue when the job uses locations.
 */
fun rackviaNoLocationIssue(product: Product, jobHasLocations: Boolean): Boolean =
    jobHasLocations && rackviaHasNoLocation(product)
