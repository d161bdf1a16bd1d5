/*
 * Checking a recovery either yields the valid grant or names the problem found.
 */
package com.example.barcodescanner.license

sealed class RecoveryCheck {
    data class Valid(val grant: RecoveryGrant) : RecoveryCheck()
    data class Invalid(val problem: GrantProblem) : RecoveryCheck()
}
