package com.example.barcodescanner

/** A rejected line of an imported file, with its reason. */
data class InvRowError(val lineNo: Int, val raw: String, val reason: String)
