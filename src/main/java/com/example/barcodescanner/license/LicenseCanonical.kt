package com.example.barcodescanner.license

/**
 * The canonical text of a signed field map: one `key=value` line per entry, sorted by key,
 * joined with '\n'. A backslash, a newline and '=' inside a key or value are escaped with a
 * backslash, so the text does not depend on map order and no two maps share one text.
 */
object LicenseCanonical {
    fun encode(fields: Map<String, String>): String =
        fields.entries
            .sortedBy { it.key }
            .joinToString("\n") { (k, v) -> escape(k) + "=" + escape(v) }

    /** Null unless [text] is exactly the canonical text of some map. */
    fun decode(text: String): Map<String, String>? {
        if (text.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (line in text.split('\n')) {
            val key = StringBuilder()
            val value = StringBuilder()
            var current = key
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    c == '\\' -> {
                        if (i + 1 >= line.length) return null
                        current.append(
                            when (line[i + 1]) {
                                '\\' -> '\\'
                                'n' -> '\n'
                                '=' -> '='
                                else -> return null
                            },
                        )
                        i++
                    }
                    c == '=' && current === key -> current = value
                    else -> current.append(c)
                }
                i++
            }
            if (current === key) return null
            if (out.put(key.toString(), value.toString()) != null) return null
        }
        // Only the one canonical spelling is accepted (sorted keys, minimal escapes).
        return if (encode(out) == text) out else null
    }

    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\n", "\\n").replace("=", "\\=")
}
