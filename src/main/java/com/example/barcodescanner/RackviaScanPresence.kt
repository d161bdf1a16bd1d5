/*
 * Tracks which codes stay in view across frames so that each code fires once per appearance.
 * onFrame refreshes the codes it sees, drops those missing long enough, and returns a code only
 * when it is alone in the frame and has not fired since it was added.
 */
package com.example.barcodescanner

import java.util.HashMap

class RackviaScanPresence(
    private val goneFrames: Int = 4,
    private val goneMs: Long = 700L
) {
    private class Seen(var lastSeenMs: Long, var missedFrames: Int, var fired: Boolean)

    private val present = HashMap<String, Seen>()

    // Returns a code only when it is the single one in the frame and has not fired yet.
    fun onFrame(values: List<String?>, nowMs: Long): String? {
        /**
         * Nulls and blanks are dropped and duplicates merge, so two reads of one code count as
         * one.
         */
        val frame = values.mapNotNull { it?.trim()?.takeIf { code -> code.isNotEmpty() } }.toHashSet()
        val iter = present.iterator()
        while (iter.hasNext()) {
            val (code, seen) = iter.next()
            if (code in frame) {
                seen.lastSeenMs = nowMs
                seen.missedFrames = 0
                continue
            }
            seen.missedFrames += 1
            // Both limits must pass: with the defaults, a code missed for 4 frames but last seen
            // 500 ms ago stays.
            if (seen.missedFrames >= goneFrames && nowMs - seen.lastSeenMs >= goneMs) {
                iter.remove()
            }
        }
        frame.forEach { code ->
            if (code !in present) present[code] = Seen(nowMs, 0, false)
        }
        /**
         * Codes seen together are kept unfired, so each can still fire later when it shows alone.
         */
        if (frame.size != 1) return null
        val code = frame.first()
        val seen = present.getValue(code)
        if (seen.fired) return null
        seen.fired = true
        return code
    }

    fun isPresent(value: String): Boolean = value.trim() in present

    fun reset() {
        present.clear()
    }
}
