/*
 * Derives storage zones from location codes, orders and diffs zone lists, stores them as JSON
 * arrays, and tracks how much of a product's placed quantity was auto-placed rather than scanned.
 * rackviaLocationZone produces the zone keys, and the sort, diff and import-preselection helpers
 * all order their results with RACKVIA_ZONE_ORDER. rackviaCoupleAutoPutaway keeps padeta and
 * padetaAuto in step with the counted quantity. The placement-method functions sort those two
 * values into one of three RACKVIA_PLACED_* constants.
 */
package com.example.barcodescanner

import java.util.Locale
import org.json.JSONArray

const val RACKVIA_ZONE_HISTORY_SETTINGS = "SETTINGS"
const val RACKVIA_ZONE_HISTORY_JOB = "JOB"
const val RACKVIA_ZONE_CONFIG_V141 = "v141"
const val RACKVIA_PLACED_SCAN = "SKENUOJANT"
const val RACKVIA_PLACED_AUTO = "AUTOMATI\u0160KAI"
const val RACKVIA_PLACED_MIXED = "MI\u0160RUS"

val RACKVIA_DEFAULT_LOCATION_PREFIXES: Set<String> = setOf("I")

private val RACKVIA_ZONE_SEPARATORS = Regex("[^\\p{L}\\p{N}]+")

// Numeric zones first in numeric order, then the rest alphabetically.
val RACKVIA_ZONE_ORDER: Comparator<String> = Comparator { left, right ->
    val leftNumber = left.toLongOrNull()
    val rightNumber = right.toLongOrNull()
    when {
        leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
        leftNumber != null -> -1
        rightNumber != null -> 1
        else -> left.compareTo(right)
    }
}

fun rackviaLocationZone(location: String, prefixes: Set<String> = RACKVIA_DEFAULT_LOCATION_PREFIXES): String? {
    val normalized = location.trim().uppercase(Locale.ROOT)
    val parts = normalized.split(RACKVIA_ZONE_SEPARATORS).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    val zonePart = if (parts.size > 1 && prefixes.contains(parts[0])) {
        parts[1]
    } else {
        parts[0]
    }
    if (!zonePart.all { it.isDigit() }) return zonePart
    // An all-zero part like "000" trims to empty and is mapped to "0".
    return zonePart.trimStart('0').ifEmpty { "0" }
}

fun rackviaSortZones(zones: Collection<String>): List<String> =
    zones.distinct().sortedWith(RACKVIA_ZONE_ORDER)

// When the counted quantity changes in an auto zone, everything beyond the scanned part counts as auto-placed.
fun rackviaCoupleAutoPutaway(before: Product, after: Product, autoZone: Boolean): Product {
    // The product is returned untouched outside auto zones, for extraFound items, or when the
    // count did not change.
    if (!autoZone || after.extraFound || after.suskaiciuota == before.suskaiciuota) return after
    val counted = after.suskaiciuota.coerceAtLeast(0)
    // Scanned is the part of the old padeta that was not auto-placed. Example: padeta 10 and
    // padetaAuto 4 give 6 scanned; a new count of 15 gives padetaAuto 9. A count of 3 gives
    // padetaAuto 0.
    val scanned = (before.padeta - before.padetaAuto.coerceIn(0, before.padeta)).coerceAtLeast(0)
    return after.copy(
        padeta = counted,
        padetaAuto = (counted - scanned).coerceIn(0, counted)
    )
}

fun rackviaPlacementMethod(padeta: Long, padetaAuto: Long): String {
    // Nothing placed yields an empty method, which the label also turns into an empty string.
    if (padeta <= 0) return ""
    val auto = padetaAuto.coerceIn(0, padeta)
    return when {
        auto > 0 && padeta - auto > 0 -> RACKVIA_PLACED_MIXED
        auto > 0 -> RACKVIA_PLACED_AUTO
        else -> RACKVIA_PLACED_SCAN
    }
}

fun rackviaPlacementMethod(product: Product): String =
    if (product.extraFound) "" else rackviaPlacementMethod(product.padeta, product.padetaAuto)

fun rackviaZoneDiff(before: Collection<String>, after: Collection<String>): RackviaZoneDiff {
    // Both lists are deduplicated and ordered by rackviaSortZones.
    val added = rackviaSortZones(after.filterNot { before.contains(it) })
    val removed = rackviaSortZones(before.filterNot { after.contains(it) })
    return RackviaZoneDiff(added = added, removed = removed)
}

fun rackviaPreselectedImportZones(csvZones: Collection<String>, defaults: Collection<String>): List<String> =
    rackviaSortZones(csvZones.filter { defaults.contains(it) })

fun rackviaZonesJson(zones: List<String>): String {
    val array = JSONArray()
    zones.forEach { array.put(it) }
    return array.toString()
}

fun rackviaZonesFromJson(text: String?): List<String> {
    if (text.isNullOrBlank()) return emptyList()
    // Malformed JSON gives an empty list instead of throwing.
    return runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map { array.getString(it) }
    }.getOrDefault(emptyList())
}

fun rackviaPlacementMethodLabel(product: Product): String =
    when (rackviaPlacementMethod(product)) {
        RACKVIA_PLACED_SCAN -> "skenuojant"
        RACKVIA_PLACED_AUTO -> "automati\u0161kai"
        // Example: padeta 10 with padetaAuto 4 shows 4 auto-placed and 6 scanned.
        RACKVIA_PLACED_MIXED -> {
            val auto = product.padetaAuto.coerceIn(0, product.padeta)
            val scan = product.padeta - auto
            "mi\u0161rus (automati\u0161kai ${rackviaFormatQuantity(auto)}, skenuojant ${rackviaFormatQuantity(scan)})"
        }
        else -> ""
    }
