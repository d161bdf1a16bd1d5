package com.example.barcodescanner

/**
 * Incremental check: state is kept between feed calls, so a multi-byte sequence split across two
 * buffers is still accepted.
 */
class RackviaUtf8Validator {
    private var valid = true
    private var need = 0
    private var low = 0x80
    private var high = 0xBF
    /**
     * Only the first length bytes of buffer are read.
     */
    fun feed(buffer: ByteArray, length: Int = buffer.size): Boolean {
        // After one bad byte, every later feed returns false without reading its input.
        if (!valid) return false
        var index = 0
        while (index < length) {
            // Masked to 0..255 because Kotlin's Byte is signed.
            val byte = buffer[index].toInt() and 0xFF
            if (need > 0) {
                // Each pending byte must have the form 10xxxxxx; e.g. 0xC3 sets need to 1, then
                // 0xA9 brings it back to 0. After E0, ED, F0 or F4 the first one has a narrower
                // range, so overlong forms, surrogates and code points above U+10FFFF fail.
                if (byte and 0xC0 != 0x80 || byte < low || byte > high) {
                    valid = false
                    return false
                }
                need--
                low = 0x80
                high = 0xBF
            } else when {
                byte < 0x80 -> Unit
                byte in 0xC2..0xDF -> need = 1
                byte in 0xE0..0xEF -> {
                    need = 2
                    if (byte == 0xE0) low = 0xA0
                    if (byte == 0xED) high = 0x9F
                }
                byte in 0xF0..0xF4 -> {
                    need = 3
                    if (byte == 0xF0) low = 0x90
                    if (byte == 0xF4) high = 0x8F
                }
                else -> {
                    valid = false
                    return false
                }
            }
            index++
        }
        return true
    }
    /**
     * A true result from feed is not enough: input ending mid-sequence leaves need above zero, so
     * this is false.
     */
    val isValid get() = valid && need == 0
}
