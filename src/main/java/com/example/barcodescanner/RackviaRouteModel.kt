package com.example.barcodescanner

import java.security.MessageDigest
import java.util.Locale

const val WV_ROUTE_FORMAT = "warevinto-route"

const val WV_ROUTE_MAX_BYTES = 64 * 1024

const val WV_ROUTE_ENGINE_VERSION = 1

internal val WV_SEPARATORS = Regex("[^\\p{L}\\p{N}]+")
internal val WV_ZONE_WITH_LETTER = Regex("^(\\d+)([A-Z]+)$")

// ─── Helpers de validación ────────────────────────────────────────────────────

internal val WV_ID = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")

internal val WV_DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

internal val WV_TOKEN = Regex("^[\\p{L}\\p{N}]{1,16}$")

internal val WV_LETTERS = Regex("^[A-Z]{1,3}$")

// ─── Mini-parser JSON ─────────────────────────────────────────────────────────

@Throws(WvJsonException::class)
fun wvParseJson(text: String): Any? = WvJsonReader(text).readDocument()

// ─── Normalización y parseo de ubicaciones ───────────────────────────────────

/** Pasa la zona a mayúsculas y, si es numérica, elimina los ceros a la izquierda. */
fun wvNormalizeZone(z: String): String {
    val s = z.trim().uppercase(Locale.ROOT)
    if (s.isNotEmpty() && s.all { c -> c.isDigit() }) {
        // Leading zeros are dropped, so "007" becomes "7", and an all-zero zone stays "0".
        return s.trimStart('0').ifEmpty { "0" }
    }
    return s
}

/**
 * Parsea una ubicación textual en zona, letras y partes de posición.
 * Admite un prefijo inicial opcional y letras pegadas a la zona (p. ej. 12A).
 */
fun wvParseLocation(location: String, prefixes: Set<String>): WvParsedLocation? {
    val parts = location.trim().uppercase(Locale.ROOT)
        .split(WV_SEPARATORS)
        .filter { s -> s.isNotEmpty() }
        .toMutableList()
    if (parts.isEmpty()) return null
    // A prefix is removed only when more parts follow, so a lone prefix is kept as the zone.
    if (parts.size > 1 && parts[0] in prefixes) parts.removeAt(0)

    var rawZone = parts.removeAt(0)
    // A zone glued to letters, such as "12A", splits into zone "12" and letters "A".
    val m = WV_ZONE_WITH_LETTER.matchEntire(rawZone)
    if (m != null) {
        rawZone = m.groupValues[1]
        parts.add(0, m.groupValues[2])
    }
    val zone = wvNormalizeZone(rawZone)

    // Example: "12A-3" gives zone "12", letters "A" and positions ["3"] when "12A" is not a
    // prefix.
    val hasLetters = parts.firstOrNull()?.all { it in 'A'..'Z' } ?: false
    val letters = if (hasLetters) parts.first() else ""
    val positionParts = if (letters.isNotEmpty()) parts.drop(1) else parts

    return WvParsedLocation(zone, letters, positionParts)
}

fun wvSha256Hex(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    // The mask keeps each byte unsigned, giving two lowercase hex digits per byte and 64 in all.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
