package com.example.barcodescanner

/** A validated import row plus the raw text it came from. */
data class InvImportLine(val line: InvSourceLine, val raw: String)
