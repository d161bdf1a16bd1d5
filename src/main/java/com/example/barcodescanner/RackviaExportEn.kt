/*
 * Gives English text for the tab-separated export: the header row, placement-method names and
 * status values. Any value not found in a map is passed through unchanged.
 */
package com.example.barcodescanner

const val RACKVIA_EXPORT_HEADER_EN =
    "Barcode\tItem No.\tQuantity\tLocation\tCounted\tPut away\tStatus\tOriginal location\tLocation changed"

const val RACKVIA_EXPORT_PLACEMENT_COLUMN_EN = "Put away method"

val RACKVIA_PLACEMENT_METHOD_EN = mapOf(
    "AUTOMATIŠKAI" to "AUTOMATIC",
    "SKENUOJANT" to "SCANNED",
    "MIŠRUS" to "MIXED"
)

val RACKVIA_STATUS_EN = mapOf(
    "OK" to "OK",
    "TRŪKSTA" to "SHORT",
    "PER DAUG" to "OVER",
    "PADĖTA" to "PUT AWAY",
    "PADĖTA DALIS" to "PARTLY PUT AWAY",
    "PADĖTA PER DAUG" to "PUT AWAY OVER",
    "NEPRADĖTA" to "NOT PUT AWAY",
    "ZONA PAKEISTA" to "LOCATION CHANGED",
    "VIETA NEPRISKIRTA" to "NO LOCATION",
    "PAPILDOMAI RASTA" to "EXTRA FOUND"
)

/**
 * With the flag set, the placement column comes after a tab as a tenth column.
 */
fun rackviaExportHeaderEn(withPlacementMethod: Boolean): String =
    if (withPlacementMethod) "$RACKVIA_EXPORT_HEADER_EN\t$RACKVIA_EXPORT_PLACEMENT_COLUMN_EN"
    else RACKVIA_EXPORT_HEADER_EN

fun rackviaPlacementMethodEn(product: Product): String {
    val method = rackviaPlacementMethod(product)
    // A method name that is not in the map is returned as it came.
    return RACKVIA_PLACEMENT_METHOD_EN[method] ?: method
}

/**
 * Statuses are split on ";", trimmed and blanks dropped. Example: "TRŪKSTA; ;ZONA PAKEISTA"
 * becomes "SHORT; LOCATION CHANGED".
 */
fun rackviaExportStatusEn(status: String): String =
    status.split(";")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("; ") { part ->
            RACKVIA_STATUS_EN[part] ?: part
        }

/**
 * Only an exact mode match gives "Putaway"; every other mode, including an empty one, gives
 * "Checking".
 */
fun rackviaExportFilePrefixEn(mode: String): String =
    if (mode == "DĖLIOJIMAS") "Putaway" else "Checking"
