/*
 * Pairs a challenge string with a server time held as a Long.
 */
package com.example.barcodescanner.license

data class ServerChallenge(val challenge: String, val serverTimeMs: Long)
