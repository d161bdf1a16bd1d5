package com.example.barcodescanner

/**
 * Incremental check: state is kept between feed calls, so a multi-byte sequence split across two
 * buffers is still accepted.
 */
class RackviaUtf8Validator {
    private var valid = true
    private var need = 0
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
                // 0xA9 brings it back to 0.
                if (byte and 0xC0 != 0x80) {
                    valid = false
                    return false
                }
                need--
            } else when {
                byte < 0x80 -> Unit
                byte in 0xC2..0xDF -> need = 1
                byte in 0xE0..0xEF -> need = 2
                byte in 0xF0..0xF4 -> need = 3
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
