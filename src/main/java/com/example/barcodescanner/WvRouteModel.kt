/*
 * Builds lookup tables from the ordered route steps once, at construction, and then turns location
 * strings into sort keys that follow the walking route. Each parsed location resolves to a Pos by
 * trying exact zone-and-letter rules first, then zone rules, then numeric zone ranges. locationKey
 * encodes that Pos as zero-padded text, so plain string sorting gives route order. matches uses
 * the same lookup, while describe and validityProblem read only the constructor values.
 */
package com.example.barcodescanner

import java.util.Locale

/** Sudarytas maršruto modelis. Tvarkos raktai yra natūralūs,
 *  todėl 32 eina prieš 115, o ne abėcėlės tvarka. */
class WvRouteModel(
    val id: String,
    val version: Int,
    val name: String,
    val engine: Int,
    val validFrom: String?,
    val validUntil: String?,
    val notes: String,
    val prefixes: Set<String>,
    val lettersLast: Set<String>,
    val steps: List<WvRouteStep>
) {
    /**
     * Fields are compared in the order step, major, fixedMinor, sub inside locationKey; dir is the
     * letter order used when the minor value comes from the location's own letter.
     */
    private class Pos(
        val step: Int,
        val major: Long,
        val dir: WvLetterOrder?,
        val fixedMinor: Long?,
        val sub: Int
    )

    /**
     * Keyed by zone alone or by zone plus letter; a zone or face listed again in a later step
     * overwrites the earlier entry.
     */
    private val zoneRules = HashMap<String, Pos>()
    private val faceRules = HashMap<WvFace, Pos>()
    private val ranges = ArrayList<Pair<Int, WvRouteStep.NumericRange>>()

    init {
        steps.forEachIndexed { stepIndex, step ->
            when (step) {
                is WvRouteStep.Zones -> {
                    step.zones.forEachIndexed { zoneIndex, zone ->
                        zoneRules[zone] = Pos(stepIndex, zoneIndex.toLong(), step.letters, null, 1)
                    }
                    // Attached faces take the anchor's zone index and letter value with sub 0, so
                    // they sort just before the anchor location, which gets sub 1. An anchor zone
                    // missing from the list gives indexOf -1, which pad clamps to 0.
                    step.attach.forEach { (face, anchor) ->
                        val zoneIndex = step.zones.indexOf(anchor.zone).toLong()
                        faceRules[face] = Pos(
                            stepIndex,
                            zoneIndex,
                            null,
                            letterValue(anchor.letter, step.letters),
                            0
                        )
                    }
                }
                is WvRouteStep.Points -> {
                    // Each point's index becomes major with minor fixed at 0, and faces sharing a
                    // point follow their order in it, counted from 1.
                    step.points.forEachIndexed { pointIndex, faces ->
                        faces.forEachIndexed { faceIndex, face ->
                            faceRules[face] = Pos(
                                stepIndex,
                                pointIndex.toLong(),
                                null,
                                0,
                                faceIndex + 1
                            )
                        }
                    }
                }
                is WvRouteStep.Aisles -> {
                    step.aisles.forEachIndexed { aisleIndex, aisleZones ->
                        val direction = if (step.alternate && aisleIndex % 2 == 1)
                            step.letters.flip() else step.letters
                        // Section becomes sub, which ranks after the letter value, so within one
                        // aisle locations order by letter first and section second.
                        aisleZones.forEachIndexed { sectionIndex, zone ->
                            zoneRules[zone] = Pos(
                                stepIndex,
                                aisleIndex.toLong(),
                                direction,
                                null,
                                sectionIndex + 1
                            )
                        }
                    }
                }
                is WvRouteStep.NumericRange -> ranges.add(stepIndex to step)
            }
        }
    }

    private fun WvLetterOrder.flip() =
        if (this == WvLetterOrder.ASC) WvLetterOrder.DESC else WvLetterOrder.ASC

    /**
     * Reads up to three characters as base-27 digits clamped to 1..26, so "B" gives 2 and "AB"
     * gives 1*27+2 = 29. Descending order maps v to 99999 - v, and letters in lettersLast gain
     * 100000 so they follow all others while staying within the 7-digit minor field.
     */
    private fun letterValue(letter: String, order: WvLetterOrder): Long {
        var value = 0L
        for (ch in letter.take(3)) {
            value = value * 27 + (ch - 'A' + 1).coerceIn(1, 26)
        }
        if (order != WvLetterOrder.ASC) value = 99999 - value
        return value + if (letter in lettersLast) 100_000 else 0
    }

    private fun position(parsed: WvParsedLocation): Pos? {
        // Exact zone-and-letter rules win over zone rules, which win over numeric ranges.
        faceRules[WvFace(parsed.zone, parsed.letter)]?.let { return it }
        zoneRules[parsed.zone]?.let { zone ->
            return Pos(
                zone.step,
                zone.major,
                zone.dir,
                letterValue(parsed.letter, zone.dir!!),
                zone.sub
            )
        }
        val number = parsed.zone.toLongOrNull()
        // Only all-digit zones qualify, and the first range in step order that contains the number
        // wins. The number itself is major, so 32 precedes 115, and zones named by any zone or
        // face rule are kept out of ranges.
        if (number != null && parsed.zone.all { it.isDigit() }) {
            for ((index, range) in ranges) {
                val end = range.to
                if (number >= range.from && (end == null || number <= end) && !isExplicitZone(parsed.zone)) {
                    return Pos(
                        index,
                        number,
                        range.letters,
                        letterValue(parsed.letter, range.letters),
                        1
                    )
                }
            }
        }
        return null
    }

    private fun isExplicitZone(zone: String) =
        zone in zoneRules || faceRules.keys.any { it.zone == zone }

    /**
     * True only when the location parses and also resolves to a position.
     */
    fun matches(location: String) =
        wvParseLocation(location, prefixes)?.let { position(it) != null } == true

    /** Rikiavimo raktas: modelio vietos pirmos, neatpažintos eina natūralia tvarka, neišskaidytos paskutinės. */
    fun locationKey(location: String): String {
        val parsed = wvParseLocation(location, prefixes)
        val pos = parsed?.let { position(it) }
        val rest = parsed?.rest.orEmpty()
        val restKey = rest.joinToString("\u0001") { it.naturalPart() }
        // The leading 0, 1 or 2 puts route locations first, parsed but unmatched ones next and
        // unparseable ones last; the raw location at the end breaks ties.
        return when {
            parsed == null -> "2\u0002$location"
            pos == null -> {
                val parts = WV_SEPARATORS.split(location.trim().uppercase(Locale.ROOT), 0)
                    .filter { it.isNotEmpty() }
                "1\u0002${parts.joinToString("\u0001") { it.naturalPart() }}\u0002$location"
            }
            else -> {
                // A missing minor counts as 0; the field widths are step 4, major 12, minor 7 and
                // sub 3 digits.
                val midKey = pos.fixedMinor ?: 0L
                "0\u0002${pad(pos.step.toLong(), 4)}${pad(pos.major, 12)}${pad(midKey, 7)}${pad(
                    pos.sub.toLong(),
                    3
                )}\u0002$restKey\u0002$location"
            }
        }
    }

    private fun pad(value: Long, width: Int) = value.coerceAtLeast(0)
        .toString().padStart(width, '0')

    /**
     * A digit run becomes "0" plus its value without leading zeros, padded to 18, so "007" and "7"
     * match and numbers precede text, which gets the prefix "1".
     */
    private fun String.naturalPart(): String {
        if (all { it.isDigit() }) {
            return "0" + trimStart('0').padStart(18, '0')
        }
        return "1" + this
    }

    /**
     * Produces one numbered line per step, and a blank step name is shown as "etapas".
     */
    fun describe(): List<String> = steps.mapIndexed { index, step ->
        val line = when (step) {
            is WvRouteStep.Zones -> "zonos ${step.zones.joinToString(" → ")}, raidės ${
                if (step.letters == WvLetterOrder.ASC) "A → didžiausia" else "didžiausia → A"
            }${
                step.attach.takeIf { it.isNotEmpty() }?.let {
                    "; prieš taškus: " + it.joinToString(", ") { (face, anchor) ->
                        "$face prieš $anchor"
                    }
                } ?: ""
            }"
            is WvRouteStep.Points -> "taškai ${
                step.points.joinToString(" → ") { face -> face.joinToString(" + ") }
            }"
            is WvRouteStep.Aisles -> "praėjimai ${
                step.aisles.joinToString(" → ") { it.joinToString("+") }
            }, pirmas ${
                if (step.letters == WvLetterOrder.ASC) "A → didžiausia" else "didžiausia → A"
            }${if (step.alternate) ", kryptis keičiasi" else ""}"
            is WvRouteStep.NumericRange -> "skaitinės zonos nuo ${step.from}${
                step.to?.let { " iki $it" } ?: ""
            } didėjančiai"
        }
        "${index + 1}. ${step.name.ifBlank { "etapas" }}: $line"
    }

    /**
     * Compares date strings lexicographically with inclusive bounds, so today must use the same
     * fixed-width format as validFrom and validUntil.
     */
    fun validityProblem(today: String): String? = when {
        validFrom != null && today < validFrom -> "Modelis galios tik nuo $validFrom"
        validUntil != null && today > validUntil -> "Modelio galiojimas baigėsi $validUntil"
        else -> null
    }
}
