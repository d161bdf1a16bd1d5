/*
 * Three-way result: needs confirmation of a count, or carries a done/invalid message.
 */
package com.example.barcodescanner

sealed class InvConfirmOutcome {
    data class NeedsConfirm(val count: Int) : InvConfirmOutcome()
    data class Done(val message: String) : InvConfirmOutcome()
    data class Invalid(val message: String) : InvConfirmOutcome()
}
