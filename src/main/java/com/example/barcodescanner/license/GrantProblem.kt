/*
 * Lists the distinct reasons a grant check can fail. GrantCheck.Invalid reports one of them at a
 * time.
 */
package com.example.barcodescanner.license

/** Kodėl grant‘o vertinimas nepavyko. */
enum class GrantProblem {
    MISSING,
    MALFORMED,
    UNSUPPORTED_VERSION,
    UNKNOWN_KEY,
    BAD_SIGNATURE,
    WRONG_KIND,
    OP_MISMATCH,
    SESSION_MISMATCH,
    NONCE_MISMATCH,
    DEVICE_MISMATCH,
    FILE_MISMATCH,
    AUTHORIZATION_MISMATCH,
    KEY_NOT_FOR_NEW_JOBS,
}
