package com.example.barcodescanner

/**
 * Zone "12" with letter "B" prints "12B"; zone "A1" prints "A1:B".
 */
data class WvFace(val zone: String, val letter: String) {
    // Purely numeric zones are joined directly; others get a ':' separator.
    override fun toString(): String = if (zone.all(Char::isDigit)) "$zone$letter" else "$zone:$letter"
}
