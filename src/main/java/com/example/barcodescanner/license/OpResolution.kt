/*
 * Three possible outcomes for an operation: send a commit, send an abort, or nothing.
 */
package com.example.barcodescanner.license

enum class OpResolution { SEND_COMMIT, SEND_ABORT, NONE }
