/*
 * Result of checking a grant: either the accepted grant or exactly one problem.
 */
package com.example.barcodescanner.license

/** Grąžinami grant‘o vertinimo rezultatai. */
sealed class GrantCheck {
    data class Valid(val grant: JobGrant) : GrantCheck()
    data class Invalid(val problem: GrantProblem) : GrantCheck()
}
