/*
 * Lists the four connection failures as plain enum constants, with no extra data attached.
 */
package com.example.barcodescanner.license

enum class ConnectionProblem {
    NO_NETWORK,
    SERVER_UNAVAILABLE,
    INVALID_RESPONSE,
    NOT_CONFIGURED
}
