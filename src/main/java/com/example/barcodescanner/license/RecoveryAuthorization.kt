package com.example.barcodescanner.license

/** How the recovery was authorized. */
enum class RecoveryAuthorization {
    /**
     * Names are written as-is into the grant's authorization field, so renaming one breaks
     * decoding.
     */
    SAME_DEVICE_VERIFIED,
    ADMIN_APPROVED,
}
