package com.example.barcodescanner

/**
 * Result of a permission check: either granted with a [Granted.handle],
 * or denied with a [Denied.message] and an optional [Denied.reason].
 */
sealed class InvPermit {
    data class Granted(val handle: Any) : InvPermit()
    /**
     * Callers may omit reason, which then defaults to null.
     */
    data class Denied(val message: String, val reason: Any? = null) : InvPermit()
}
