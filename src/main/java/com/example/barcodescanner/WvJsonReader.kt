/*
 * Parses JSON by recursive descent over the single cursor pos: each read method starts with pos on
 * its opening character and leaves it just past what it consumed. readValue picks the reader from
 * the first non-whitespace character, and objects and arrays call readValue for each member, so
 * nesting depth is bounded only by the call stack. Errors are raised through fail with a 1-based
 * position. The cursor is never reset, so a second readDocument call on one instance fails at the
 * end of the text.
 */
package com.example.barcodescanner

/**
 * Strict JSON reader for route models. readDocument returns the one value the text holds:
 * objects as Map (keys in file order), arrays as List, strings as String, integers as Long,
 * other numbers as Double, true/false as Boolean and null as null. Anything that is not
 * plain JSON (trailing text, comments, repeated keys, bad escapes) throws [WvJsonException].
 */
class WvJsonReader(private val text: String) {
    private var pos = 0

    @Throws(WvJsonException::class)
    fun readDocument(): Any? {
        val value = readValue()
        skipWhitespace()
        // Whitespace after the value is allowed, anything else is not: for "1 2" the value ends at
        // index 1, whitespace is skipped to index 2, and the error reports position 3.
        if (pos < text.length) fail("nereikalingas tekstas po JSON reikšmės")
        return value
    }

    private fun readValue(): Any? {
        skipWhitespace()
        if (pos >= text.length) fail("netikėta teksto pabaiga")
        return when (val c = text[pos]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> readWord("true", true)
            'f' -> readWord("false", false)
            'n' -> readWord("null", null)
            else -> if (c == '-' || c in '0'..'9') readNumber() else fail("netikėtas simbolis '$c'")
        }
    }

    private fun readObject(): Map<String, Any?> {
        pos++
        val map = LinkedHashMap<String, Any?>()
        skipWhitespace()
        if (peek() == '}') {
            pos++
            return map
        }
        while (true) {
            skipWhitespace()
            // A trailing comma, as in {"a":1,}, fails here because the loop always expects another
            // key after a comma.
            if (peek() != '"') fail("laukiamas rakto tekstas")
            val key = readString()
            // Checked before the value is read, so the reported position is just past the repeated
            // key.
            if (key in map) fail("pasikartojantis raktas \"$key\"")
            skipWhitespace()
            expect(':')
            map[key] = readValue()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                '}' -> {
                    pos++
                    return map
                }
                else -> fail("laukiamas ',' arba '}'")
            }
        }
    }

    private fun readArray(): List<Any?> {
        pos++
        val list = ArrayList<Any?>()
        skipWhitespace()
        if (peek() == ']') {
            pos++
            return list
        }
        while (true) {
            // A trailing comma in an array, as in [1,], reaches readValue at ']' and fails as an
            // unexpected character.
            list += readValue()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                ']' -> {
                    pos++
                    return list
                }
                else -> fail("laukiamas ',' arba ']'")
            }
        }
    }

    private fun readString(): String {
        pos++
        val out = StringBuilder()
        while (true) {
            if (pos >= text.length) fail("neužbaigtas tekstas")
            val c = text[pos++]
            when {
                c == '"' -> return out.toString()
                c == '\\' -> {
                    if (pos >= text.length) fail("neužbaigtas tekstas")
                    when (val e = text[pos++]) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            // minOf keeps the substring in range, so a cut-off escape yields fewer
                            // than four characters and fails the check instead of throwing; each
                            // escape becomes one UTF-16 char.
                            val hex = text.substring(pos, minOf(pos + 4, text.length))
                            if (hex.length != 4 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
                                fail("netinkama \\u seka")
                            }
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> fail("netinkama seka '\\$e'")
                    }
                }
                c < ' ' -> fail("valdymo simbolis tekste")
                else -> out.append(c)
            }
        }
    }

    private fun readNumber(): Any {
        val start = pos
        if (peek() == '-') pos++
        when {
            // A leading zero ends the integer part, so "01" reads 0 and leaves '1' to fail as
            // trailing text or a missing separator.
            peek() == '0' -> pos++
            peek() in '1'..'9' -> while (peek() in '0'..'9') pos++
            else -> fail("netinkamas skaičius")
        }
        // "12" stays Long, while "1.5" and "1e3" become Double, the last as 1000.0.
        var integer = true
        if (peek() == '.') {
            integer = false
            pos++
            if (peek() !in '0'..'9') fail("netinkamas skaičius")
            while (peek() in '0'..'9') pos++
        }
        if (peek() == 'e' || peek() == 'E') {
            integer = false
            pos++
            if (peek() == '+' || peek() == '-') pos++
            if (peek() !in '0'..'9') fail("netinkamas skaičius")
            while (peek() in '0'..'9') pos++
        }
        val number = text.substring(start, pos)
        return if (integer) {
            // Integers outside the Long range, such as 9223372036854775808, fail rather than
            // falling back to Double.
            number.toLongOrNull() ?: fail("per didelis skaičius")
        } else {
            number.toDouble()
        }
    }

    private fun readWord(word: String, value: Boolean?): Boolean? {
        // text[pos] is in range here since readValue only calls this after seeing t, f or n at
        // pos.
        if (!text.startsWith(word, pos)) fail("netikėtas simbolis '${text[pos]}'")
        pos += word.length
        return value
    }

    private fun expect(c: Char) {
        if (peek() != c) fail("laukiamas '$c'")
        pos++
    }

    /** The current character, or NUL at the end of the text. */
    private fun peek(): Char = if (pos < text.length) text[pos] else '\u0000'

    private fun skipWhitespace() {
        while (pos < text.length && text[pos] in " \t\r\n") pos++
    }

    private fun fail(message: String): Nothing = throw WvJsonException("$message (pozicija ${pos + 1})")
}
