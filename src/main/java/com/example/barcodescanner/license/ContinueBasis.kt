package com.example.barcodescanner.license

/** Basis on which the app is allowed to continue. */
enum class ContinueBasis {
    /** Continued on a grant from the server. */
    SERVER_GRANT,
    /** Continued on a recovered prior grant. */
    RECOVERED
}
