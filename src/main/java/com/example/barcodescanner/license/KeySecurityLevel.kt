package com.example.barcodescanner.license

/** Where the device key lives, as far as the keystore reports it. */
enum class KeySecurityLevel {
    STRONGBOX,
    TEE,
    SOFTWARE,
    UNKNOWN,
}
