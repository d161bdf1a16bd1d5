package com.example.barcodescanner

/** Texts of a notice about the results file: title, lines, question and button labels. */
data class InvResultsFileNotice(
    val title: String,
    val lines: List<String>,
    val question: String,
    val cancel: String,
    val confirm: String,
)
