package com.example.barcodescanner.license

private const val MAX_EVIDENCE = 5
