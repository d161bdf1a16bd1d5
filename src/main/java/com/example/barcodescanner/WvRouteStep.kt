package com.example.barcodescanner

/**
 * Sealed, so a when over route steps must cover all four kinds without an else branch.
 */
sealed class WvRouteStep {
    /**
     * Every kind of step carries a name, whatever it routes over.
     */
    abstract val name: String

    /** Route step over groups of aisle codes. */
    data class Aisles(
        override val name: String,
        val aisles: List<List<String>>,
        val letters: WvLetterOrder,
        val alternate: Boolean
    ) : WvRouteStep()

    /** Route step over a numeric range; [to] may be absent. */
    data class NumericRange(
        override val name: String,
        val from: Long,
        val to: Long?,
        val letters: WvLetterOrder
    ) : WvRouteStep()

    /** Route step over groups of faces. */
    data class Points(
        override val name: String,
        val points: List<List<WvFace>>
    ) : WvRouteStep()

    /** Route step over an explicit list of zone tokens, with face pairs to attach them to. */
    data class Zones(
        override val name: String,
        val zones: List<String>,
        val letters: WvLetterOrder,
        val attach: List<Pair<WvFace, WvFace>>
    ) : WvRouteStep()
}
