package com.example.barcodescanner

/**
 * Direction in which the shelf letters of a zone are walked: A first (ASC) or the largest
 * letter first (DESC).
 */
enum class WvLetterOrder {
    ASC,
    DESC,
}
