package com.example.barcodescanner.license

/** Outcome of proving that the device still holds the bound key. */
enum class KeyProof {
    OK,
    KEY_MISSING,
    KEY_BROKEN,
    KEY_MISMATCH,
}
