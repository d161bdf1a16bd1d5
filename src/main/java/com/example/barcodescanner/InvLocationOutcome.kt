package com.example.barcodescanner

// ----- Rezultatai -----

sealed class InvLocationOutcome {
    /** Palikta tą pačią vietą — nieko nedaryt. */
    data class Unchanged(val location: String) : InvLocationOutcome()

    /** Imam skaičiuoti tą vietą. [reopened] — per „Skaičiuot vėl“
     *  kelias (vieta jau UZBAIGTA). */
    data class Active(
        val location: String,
        val inCsv: Boolean,
        val completedPrevious: String?,
        val reopened: Boolean
    ) : InvLocationOutcome()

    /** Prieš palikdami jau paskenuotą — reikia patvirtinti. */
    data class ConfirmLeave(
        val previous: String,
        val remaining: Int,
        val target: String
    ) : InvLocationOutcome()

    /** Vietą jau uždarei — patvirtink atidarymą per „Skaičiuot vėl“. */
    data class ConfirmReopen(val location: String) : InvLocationOutcome()

    /** Neteisinga reikšmė. */
    data class Invalid(val message: String) : InvLocationOutcome()
}
