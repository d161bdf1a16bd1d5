/*
 * Holds what one scan result card shows; every field except heading and headingColor has a
 * default.
 */
package com.example.barcodescanner

data class RackviaScanCard(
    val heading: String,
    val headingColor: Long,
    val bigLabel: String = "",
    val bigValue: String = "",
    val message: String = "",
    val detail: String = "",
    val chips: List<RackviaScanChip> = emptyList(),
    val statusChip: String = "",
    val statusKind: String = "ok",
    val nextLine: String = ""
)
