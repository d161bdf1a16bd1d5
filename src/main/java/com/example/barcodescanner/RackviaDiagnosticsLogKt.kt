package com.example.barcodescanner

/**
 * 7 days is 604,800,000 ms.
 */
internal const val RACKVIA_DIAG_KEEP_MS = 7L * 24 * 60 * 60 * 1000
internal const val RACKVIA_DIAG_MAX_BYTES = 256 * 1024

private val DIAG_EMAIL = Regex("""[^\s@]+@[^\s@]+""")
private val DIAG_CODE_GROUPS = Regex("""[A-Za-z0-9]{4,}(?:-[A-Za-z0-9]{4,}){2,}""") // licencijų raktai ir kodai
private val DIAG_LONG_TOKEN = Regex("""[A-Za-z0-9+/=_.\-]{12,}""")                   // ilgos reikšmės (pvz. base64)
private val DIAG_DIGITS = Regex("""\d{4,}""")                                        // prekių/barkodų numeriai

/** Nuvalo žinutę nuo potencialiai asmeninių/licencijų duomenų. */
internal fun rackviaSanitizeDiagnostic(text: String): String {
    // Tab and newline separate fields and entries in the log file, so they must not survive inside
    // a message.
    val oneLine = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
    val cleaned =
        oneLine
            .replace(DIAG_EMAIL, "[el. paštas]")
            .replace(DIAG_CODE_GROUPS, "[kodas]")
            .replace(DIAG_LONG_TOKEN) { m ->
                if (m.value.any { it.isDigit() } && '.' !in m.value) "[duomenys]" else m.value
            }
            .replace(DIAG_DIGITS, "#")
    return if (cleaned.length > 400) cleaned.take(400) + "…" else cleaned
}

/** Aprašo klaidą: klasė, giliausia priežastis (iki 5 lygių) ir pirmieji [maxFrames] steko kadrai. */
internal fun rackviaDescribeThrowable(e: Throwable, maxFrames: Int = 8): String {
    // This follows at most 4 cause links, so a cyclic cause chain still ends.
    val root = generateSequence(e) { it.cause }.take(5).last()
    val stack =
        e.stackTrace
            .take(maxFrames)
            .joinToString(" < ") { f -> "${f.className.substringAfterLast('.')}.${f.methodName}:${f.lineNumber}" }
    val causeTag = if (root === e) "" else " (priežastis ${root::class.java.name})"
    return "${e::class.java.name}$causeTag @ $stack"
}

/**
 * Išfiltruoja eilutes: numeta senesnes nei [keepMs], o jei vis dar netelpa į [maxBytes],
 * palieka naujausias (įrašai chronologiškai). Grąžina likusias eilutes senos→naujos tvarka.
 */
internal fun rackviaPruneDiagnosticLines(
    lines: List<String>,
    nowMs: Long,
    keepMs: Long,
    maxBytes: Int,
): List<String> {
    val recent =
        lines.filter { line ->
            val ts = line.substringBefore('\t').toLongOrNull()
            // Lines with an unparsable timestamp are dropped. Future timestamps give a negative
            // age and are kept.
            ts != null && nowMs - ts <= keepMs
        }
    val kept = ArrayDeque<String>()
    var bytes = 0
    for (line in recent.asReversed()) {
        // The +1 counts the newline. "123\tA\tb" takes 8 bytes.
        val len = line.toByteArray(Charsets.UTF_8).size + 1
        // Stopping at the first line that does not fit keeps a contiguous run of the newest lines.
        if (bytes + len > maxBytes) break
        kept.addFirst(line)
        bytes += len
    }
    return kept.toList()
}
