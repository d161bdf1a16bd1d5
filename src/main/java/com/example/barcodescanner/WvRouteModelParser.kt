/*
 * Validates a route model given as JSON text and builds a WvRouteModel only when no rule is
 * broken. parse checks the size, parses the JSON, then checks top-level keys and fields, and hands
 * each entry of "steps" to parseStep. parseStep dispatches on "type" and uses zoneOf, letters,
 * parseFace and checkAllowedKeys for the fields. Every helper appends messages to one shared error
 * list instead of throwing, so all problems in a file are reported together. checkConsistency
 * compares steps against each other only while that list is still empty, and the result holds
 * either a model or null with the messages.
 */
package com.example.barcodescanner

/**
 * Griežtas maršruto modelio validatorius: bet koks neatitikimas
 * – [WvRouteParseResult.errors] ir [WvRouteParseResult.model] = null.
 */
object WvRouteModelParser {

    /**
     * Allowed top-level keys; any other root key adds an error, so a new model field must also be
     * listed here.
     */
    private val TOP_KEYS = setOf(
        "format", "engine", "id", "version", "name", "valid_from", "valid_until",
        "notes", "location", "letters_last", "unknown", "steps"
    )

    /**
     * Size, JSON syntax and a non-object root each return at once with a single message; after
     * that, every field is checked and all errors are collected before returning.
     */
    fun parse(text: String): WvRouteParseResult {
        val errors = mutableListOf<String>()
        // The limit counts UTF-8 bytes, not characters: 30000 two-byte letters (60000 bytes) pass,
        // while 40000 of them (80000 bytes) fail.
        if (text.toByteArray(Charsets.UTF_8).size > 65536) {
            return WvRouteParseResult(null, listOf("Failas per didelis (daugiausia 64 KB)"))
        }

        val root = try {
            // A leading byte-order mark is dropped before parsing, so files saved with one are
            // still accepted.
            wvParseJson(text.removePrefix("\uFEFF"))
        } catch (e: WvJsonException) {
            return WvRouteParseResult(null, listOf("Netinkamas JSON: ${e.message}"))
        }
        // Arrays and scalars at the root are rejected here, and the cast below depends on this
        // check.
        if (root !is Map<*, *>) return WvRouteParseResult(null, listOf("Modelis turi būti JSON objektas"))
        @Suppress("UNCHECKED_CAST")
        root as Map<String, Any?>

        // Raktų sritis – griežta: nežinomas raktas yra klaida.
        root.keys.filter { it !in TOP_KEYS }.forEach { errors += "Nežinomas laukas \"$it\"" }

        if (root["format"] != "warevinto-route") errors += "Laukas \"format\" turi būti \"warevinto-route\""
        // Only a Long is accepted, so a quoted "1" counts as missing. The value 1 is the only one
        // accepted: 0 or less is invalid, and 2 or more is reported as a newer format.
        val engine = (root["engine"] as? Long)?.toInt()
        when {
            engine == null -> errors += "Trūksta \"engine\" (maršrutų apdorojimo versijos)"
            engine < 1 -> errors += "Netinkama \"engine\" reikšmė"
            engine > 1 -> errors += "Modelis skirtas naujesnei programos versijai" +
                " (engine $engine, ši programa palaiko 1)"
        }

        val id = root["id"] as? String
        if (id == null || !WV_ID.matches(id)) {
            errors += "Laukas \"id\": mažosios raidės, skaičiai, „-“, „_“, „.“ (iki 64 simbolių)"
        }
        val version = root["version"] as? Long
        // The upper bound of 1_000_000 also keeps the later toInt() within Int range.
        if (version == null || version < 1 || version > 1_000_000) {
            errors += "Laukas \"version\": sveikas skaičius nuo 1"
        }
        // The name is trimmed before the check, so whitespace-only counts as empty, and the
        // trimmed text is what gets stored.
        val name = (root["name"] as? String)?.trim()
        if (name.isNullOrEmpty() || name.length > 120) {
            errors += "Laukas \"name\": privalomas (iki 120 simbolių)"
        }

        val validFrom = optDate(root, "valid_from", errors)
        val validUntil = optDate(root, "valid_until", errors)
        // Both dates are optional, and they are compared as plain strings, so the order is
        // lexicographic over the text optDate accepted.
        if (validFrom != null && validUntil != null && validFrom > validUntil) {
            errors += "\"valid_from\" vėlesnė už \"valid_until\""
        }

        // An absent note becomes an empty string, and a note over 2000 characters is cut without
        // any error.
        val notes = when (val n = root["notes"]) {
            null -> ""
            is String -> n.take(2000)
            else -> { errors += "\"notes\" turi būti tekstas"; "" }
        }

        // Vietovė: tik zonų priešdėliai, kurie nėra vien skaitmenys.
        val locationPrefixes = mutableSetOf<String>()
        // The location is optional; when it is absent, the prefix set stays empty.
        when (val loc = root["location"]) {
            null -> {}
            !is Map<*, *> -> errors += "\"location\" turi būti objektas"
            else -> {
                @Suppress("UNCHECKED_CAST")
                loc as Map<String, Any?>
                loc.keys.filter { it != "prefixes" }
                    .forEach { errors += "location: nežinomas laukas \"$it\"" }
                // Each prefix is trimmed and uppercased before the checks; a non-string entry
                // gives null and an error quoting the raw value, and duplicates merge in the set.
                loc["prefixes"]?.let { p ->
                    if (p !is List<*>) errors += "location.prefixes turi būti sąrašas"
                    else p.forEach { v ->
                        val s = (v as? String)?.trim()?.uppercase()
                        // For example, " ab " is stored as "AB", while "12" is rejected because it
                        // is all digits, even if WV_TOKEN would match it.
                        if (s == null || !WV_TOKEN.matches(s) || s.all { it.isDigit() }) {
                            errors += "location.prefixes: netinkamas priešdėlis \"$v\""
                        } else {
                            locationPrefixes += s
                        }
                    }
                }
            }
        }

        // Letters are normalized like the prefixes and must match WV_LETTERS; repeated letters
        // merge in the set without an error.
        val lettersLast = mutableSetOf<String>()
        root["letters_last"]?.let { la ->
            if (la !is List<*>) errors += "\"letters_last\" turi būti sąrašas"
            else la.forEach { v ->
                val s = (v as? String)?.trim()?.uppercase()
                if (s == null || !WV_LETTERS.matches(s)) {
                    errors += "letters_last: netinkama raidė \"$v\""
                } else {
                    lettersLast += s
                }
            }
        }

        // The key is optional, but when present only the exact string "END" is accepted.
        root["unknown"]?.let { if (it != "END") errors += "\"unknown\": palaikoma tik \"END\" (gauta \"$it\")" }

        val stepsRaw = root["steps"]
        val steps = mutableListOf<WvRouteStep>()
        // A missing value, a non-list, an empty list and a list of more than 100 entries each add
        // one error; steps are numbered from 1 in messages.
        when {
            stepsRaw !is List<*> -> errors += "\"steps\": privalomas netuščias etapų sąrašas"
            stepsRaw.isEmpty() -> errors += "\"steps\": privalomas netuščias etapų sąrašas"
            stepsRaw.size > 100 -> errors += "\"steps\": per daug etapų (daugiausia 100)"
            else -> stepsRaw.forEachIndexed { i, sr ->
                parseStep(i + 1, sr, errors)?.let { steps += it }
            }
        }

        // Cross-step checks run only when every field passed, so they see the full step list; a
        // failed step would be missing from steps, and checking a partial list could add
        // misleading messages.
        if (errors.isEmpty()) checkConsistency(steps, errors)

        return if (errors.isNotEmpty()) {
            // At most 50 messages are returned.
            WvRouteParseResult(null, errors.take(50))
        } else {
            // The non-null assertions hold because a null id, version, name or engine always adds
            // an error, so an empty list means all four are set.
            WvRouteParseResult(
                WvRouteModel(
                    id = id!!, version = version!!.toInt(), name = name!!, engine = engine!!,
                    validFrom = validFrom, validUntil = validUntil, notes = notes,
                    prefixes = locationPrefixes, lettersLast = lettersLast,
                    steps = steps
                ),
                emptyList()
            )
        }
    }

    /**
     * Accepts "ZONE:LETTERS" or the joined form, after trimming and uppercasing. It adds no errors
     * and returns null for non-strings or any mismatch, so each caller reports its own message.
     * For example, "23:d" becomes zone "23" with letters "D", and the zone is passed through
     * wvNormalizeZone.
     */
    fun parseFace(v: Any?): WvFace? {
        if (v !is String) return null
        val s = v.trim().uppercase()
        return if (':' in s) {
            val z = s.substringBefore(':')
            // The split happens at the first colon, so "1:A:B" leaves letters "A:B", which must
            // still match WV_LETTERS.
            val l = s.substringAfter(':')
            if (WV_TOKEN.matches(z) && WV_LETTERS.matches(l)) WvFace(wvNormalizeZone(z), l) else null
        } else {
            // Be dvitaškio – zona ir raidės kartu, pvz. „23D“.
            val full = WV_ZONE_WITH_LETTER.matchEntire(s) ?: return null
            // Group 2 of the match is checked again against WV_LETTERS before it is used as the
            // letters.
            if (!WV_LETTERS.matches(full.groupValues[2])) return null
            WvFace(wvNormalizeZone(full.groupValues[1]), full.groupValues[2])
        }
    }

    /**
     * Returns null both when the key is absent (no error) and when the value is invalid (error
     * added). Because && short-circuits, the substring calls run only on text that already matched
     * WV_DATE.
     */
    private fun optDate(root: Map<String, Any?>, key: String, errors: MutableList<String>): String? {
        val v = root[key] ?: return null
        return if (v is String && WV_DATE.matches(v) && v.substring(5, 7).toInt() in 1..12 &&
            v.substring(8, 10).toInt() in 1..31
        ) {
            v
        } else {
            errors += "\"$key\": data formatu YYYY-MM-DD"; null
        }
    }

    /**
     * Accepts a JSON integer or a string, so 23 and "23" both become "23". The value is trimmed,
     * matched against WV_TOKEN and normalized, and an error quotes the raw value.
     */
    private fun zoneOf(v: Any?, where: String, errors: MutableList<String>): String? {
        val s = when (v) {
            is Long -> v.toString()
            is String -> v
            else -> null
        }?.trim()
        if (s == null || !WV_TOKEN.matches(s)) {
            errors += "$where: netinkama zona \"$v\""; return null
        }
        return wvNormalizeZone(s)
    }

    /**
     * Matching is exact and case-sensitive; a missing key also gives the error.
     */
    private fun letters(v: Any?, where: String, errors: MutableList<String>): WvLetterOrder? = when (v) {
        "ASC" -> WvLetterOrder.ASC
        "DESC" -> WvLetterOrder.DESC
        else -> { errors += "$where: \"letters\" turi būti \"ASC\" arba \"DESC\""; null }
    }

    /**
     * The 1-based step number n is used only in messages. Returns null when the step cannot be
     * built; a step with some errors may still be returned, and those errors alone already block
     * the model.
     */
    private fun parseStep(n: Int, raw: Any?, errors: MutableList<String>): WvRouteStep? {
        val where = "Etapas $n"
        if (raw !is Map<*, *>) { errors += "$where: turi būti objektas"; return null }
        @Suppress("UNCHECKED_CAST")
        val m = raw as Map<String, Any?>
        val name = (m["name"] as? String)?.take(80).orEmpty()
        when (m["type"]) {
            "zones" -> {
                // Unknown keys add errors but do not stop parsing of this step.
                checkAllowedKeys(m, errors, where, setOf("zones", "letters", "attach"))
                val zones = m["zones"] as? List<*>
                if (zones.isNullOrEmpty() || zones.size > 500) {
                    errors += "$where: \"zones\" – netuščias sąrašas (iki 500)"; return null
                }
                // Invalid zones are dropped after zoneOf reports them, so zoneList holds only
                // normalized zones.
                val zoneList = zones.mapNotNull { zoneOf(it, where, errors) }
                // A missing or bad "letters" value aborts the step before "attach" is read.
                val order = letters(m["letters"], where, errors) ?: return null
                val attach = mutableListOf<Pair<WvFace, WvFace>>()
                val attachRaw = m["attach"]
                if (attachRaw != null) {
                    if (attachRaw !is List<*>) errors += "$where: \"attach\" turi būti sąrašas"
                    else attachRaw.forEach { a ->
                        @Suppress("UNCHECKED_CAST")
                        val entry = a as? Map<String, Any?>
                        val face = parseFace(entry?.get("face"))
                        val before = parseFace(entry?.get("before"))
                        // An entry must be an object with exactly "face" and "before", and both
                        // must parse as faces.
                        if (entry == null || face == null || before == null ||
                            entry.keys - setOf("face", "before") != emptySet<String>()
                        ) {
                            errors += "$where: \"attach\" įrašas turi būti {\"face\": \"1C\", \"before\": \"18A\"}"
                        } else if (before.zone !in zoneList) {
                            errors += "$where: \"attach\" taškas $before nepriklauso šio etapo zonoms"
                        } else {
                            attach += face to before
                        }
                    }
                }
                return WvRouteStep.Zones(name, zoneList, order, attach)
            }
            "points" -> {
                checkAllowedKeys(m, errors, where, setOf("points"))
                val pts = m["points"] as? List<*>
                if (pts.isNullOrEmpty() || pts.size > 1000) {
                    errors += "$where: \"points\" – netuščias taškų sąrašas"; return null
                }
                val out = mutableListOf<List<WvFace>>()
                // Each point is a list of 1 to 10 faces, and one unparsable face rejects the whole
                // point.
                pts.forEachIndexed { i, p ->
                    val face = (p as? List<*>)?.map { parseFace(it) }
                        ?.takeIf { it.isNotEmpty() && it.size <= 10 && it.all { f -> f != null } }
                        ?.map { it!! }
                    if (face == null) errors += "$where: taškas ${i + 1} – lentynų sąrašas, pvz. [\"23D\", \"1G\"]"
                    else out += face
                }
                return WvRouteStep.Points(name, out)
            }
            "aisles" -> {
                checkAllowedKeys(m, errors, where, setOf("aisles", "letters", "alternate"))
                val aisles = m["aisles"] as? List<*>
                if (aisles.isNullOrEmpty() || aisles.size > 500) {
                    errors += "$where: \"aisles\" – netuščias praėjimų sąrašas"; return null
                }
                // Bad zones are dropped inside a group, so ["1", bad] becomes ["1"] with only
                // zoneOf's error. The group message appears only if nothing valid remains or more
                // than 4 zones remain, and null groups are left out.
                val list = aisles.mapIndexedNotNull { i, a ->
                    val group = (a as? List<*>)?.mapNotNull { zoneOf(it, "$where, praėjimas ${i + 1}", errors)
                    }?.takeIf { it.isNotEmpty() && it.size <= 4 }
                    if (group == null) errors += "$where: praėjimas ${i + 1} – 1–4 zonos"
                    group
                }
                val order = letters(m["letters"], where, errors) ?: return null
                // The value defaults to false when absent; a non-boolean adds an error.
                val alternate = when (val alt = m["alternate"]) {
                    null -> false
                    is Boolean -> alt
                    else -> { errors += "$where: \"alternate\" – true/false"; false }
                }
                return WvRouteStep.Aisles(name, list, order, alternate)
            }
            "numeric_range" -> {
                checkAllowedKeys(m, errors, where, setOf("from", "to", "letters"))
                val from = m["from"] as? Long
                val to = m["to"] as? Long
                // This separates an explicit non-number from an absent or null "to", which means
                // open-ended.
                if (m["to"] != null && to == null) errors += "$where: \"to\" – skaičius arba null"
                if (from == null || from < 0) { errors += "$where: \"from\" – neneigiamas sveikas skaičius"; return null }
                // The step is still returned, since the error alone blocks the model.
                if (to != null && to < from) errors += "$where: \"to\" mažesnis už \"from\""
                val order = letters(m["letters"], where, errors) ?: return null
                return WvRouteStep.NumericRange(name, from, to, order)
            }
            else -> {
                // A missing "type" also lands here and is shown as null.
                errors += "$where: nežinomas tipas \"${m["type"]}\" (galimi: zones, points, aisles, numeric_range)"
                return null
            }
        }
    }

    /**
     * "type" and "name" are always allowed on top of each step's own keys.
     */
    private fun checkAllowedKeys(
        m: Map<String, Any?>,
        errors: MutableList<String>,
        where: String,
        allowed: Set<String>
    ) {
        (m.keys - allowed - setOf("type", "name")).forEach { errors += "$where: nežinomas laukas \"$it\"" }
    }

    // Tarpetapinis suderinamumas: zonos ir lentynos aprašomos po vieną kartą,
    // skaitiniai intervalai nepersidengia.
    private fun checkConsistency(steps: List<WvRouteStep>, errors: MutableList<String>) {
        // put returns the previous step and overwrites it, so each duplicate message names the
        // last claimant; a zone in steps 1, 2 and 3 yields pairs (1,2) and (2,3).
        val coveredZones = HashMap<String, Int>()
        val coveredFaces = HashMap<WvFace, Int>()
        val numerics = mutableListOf<Pair<Int, WvRouteStep.NumericRange>>()
        fun claim(zone: String, step: Int) {
            coveredZones.put(zone, step)?.let {
                errors += "Zona $zone aprašyta kelis kartus (etapai $it ir $step)"
            }
        }
        steps.forEachIndexed { i, s ->
            val n = i + 1
            when (s) {
                is WvRouteStep.Zones -> {
                    s.zones.forEach { claim(it, n) }
                    // Only the attached face claims coverage; the "before" anchor is not recorded.
                    s.attach.forEach { (face, _) ->
                        coveredFaces.put(face, n)?.let {
                            errors += "Lentyna $face aprašyta kelis kartus (etapai $it ir $n)"
                        }
                    }
                }
                is WvRouteStep.Points -> s.points.flatten().forEach { face ->
                    coveredFaces.put(face, n)?.let {
                        errors += "Lentyna $face aprašyta kelis kartus (etapai $it ir $n)"
                    }
                }
                is WvRouteStep.Aisles -> s.aisles.forEach { pair -> pair.forEach { claim(it, n) } }
                is WvRouteStep.NumericRange -> numerics += n to s
            }
        }
        // Ta pati zona negali būti aprašyta ir visa, ir atskira lentyna.
        coveredFaces.forEach { (face, faceStep) ->
            coveredZones[face.zone]?.let { zoneStep ->
                errors += "Zona ${face.zone} aprašyta visa (etapas $zoneStep) ir atskira lentyna $face" +
                    " (etapas $faceStep) – pasirinkite vieną būdą"
            }
        }
        // Ranges are closed, and a null "to" counts as Long.MAX_VALUE. Two ranges overlap when
        // each starts at or before the other ends: 0–10 and 10–20 share 10 and overlap, while 0–9
        // and 10–open do not.
        for (i in numerics.indices) for (j in i + 1 until numerics.size) {
            val (na, a) = numerics[i]
            val (nb, b) = numerics[j]
            val aTo = a.to ?: Long.MAX_VALUE
            val bTo = b.to ?: Long.MAX_VALUE
            if (a.from <= bTo && b.from <= aTo) {
                errors += "Skaitinių zonų intervalai persidengia (etapai $na ir $nb)"
            }
        }
    }
}
