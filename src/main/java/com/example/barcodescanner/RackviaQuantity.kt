package com.example.barcodescanner

import java.math.BigDecimal
import java.math.RoundingMode

/** Vidinis kiekio vienetas: 1 vienetas = 100, 2,00 = 200. */
internal const val RACKVIA_QUANTITY_SCALE = 100L

/**
 * At most two decimals, with a comma or point and no sign, so "-1" fails here.
 */
private val RACKVIA_DECIMAL_PATTERN = Regex("[0-9]+(?:[,.][0-9]{1,2})?")

/**
 * Returns hundredths: "2,5" gives 250 and "3" gives 300. Null or malformed text gives null.
 */
internal fun rackviaParseQuantity(raw: String?, fractionalAllowed: Boolean, zeroAllowed: Boolean = true): Long? {
    // Be įprastų tarpų nukerpami ir nelaužiami tarpai.
    val value = raw?.trim { it.isWhitespace() || it == '\u00a0' || it == '\u202f' } ?: return null
    if (!RACKVIA_DECIMAL_PATTERN.matches(value)) return null
    return try {
        val decimal = BigDecimal(value.replace(',', '.'))
        if (decimal.signum() < 0 || (!zeroAllowed && decimal.signum() == 0)) return null
        // "2,00" passes when fractions are disallowed, but "2,5" does not.
        if (!fractionalAllowed && decimal.stripTrailingZeros().scale() > 0) return null
        decimal
            .movePointRight(2)
            .setScale(0, RoundingMode.UNNECESSARY)
            .longValueExact()
    } catch (e: ArithmeticException) {
        null
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Tuščia lauko reikšmė nėra klaida, o nulinis kiekis. Jei tekstas
 * įrašytas, jis turi būti visas galiojantis, kitaip grąžinama null.
 */
internal fun rackviaParseOptionalQuantity(raw: String?, fractionalAllowed: Boolean): Long? {
    // Blank input, including non-breaking spaces, means 0 rather than null.
    if (raw == null || raw.trim { it.isWhitespace() || it == '\u00a0' || it == '\u202f' }.isEmpty()) return 0L
    return rackviaParseQuantity(raw, fractionalAllowed)
}

/**
 * 250 shows as "2.5" in English and "2,5" otherwise, and 300 shows as "3".
 */
internal fun rackviaFormatQuantity(value: Long): String =
    if (RackviaLangState.lang.value == "en") {
        rackviaFormatQuantityCanonical(value)
    } else {
        rackviaFormatQuantityData(value)
    }

internal fun rackviaFormatQuantityUi(value: Long): String = rackviaFormatQuantity(value)

/** Duomenų formatas: lietuviškas kablelis. */
internal fun rackviaFormatQuantityData(value: Long): String =
    BigDecimal.valueOf(value, 2)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')

/** Kanoniškas formatas su tašku. */
internal fun rackviaFormatQuantityCanonical(value: Long): String =
    BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString()

internal fun rackviaAddQuantity(left: Long, right: Long): Long {
    if (rackviaWouldOverflowQuantity(left, right)) {
        throw ArithmeticException("Kiekių suma viršija galimą ribą")
    }
    return left + right
}

/**
 * Scales whole units to hundredths, e.g. 7 to 700, throwing instead of wrapping.
 */
internal fun rackviaScaleLegacyQuantity(value: Long): Long {
    if (value > Long.MAX_VALUE / RACKVIA_QUANTITY_SCALE ||
        value < Long.MIN_VALUE / RACKVIA_QUANTITY_SCALE
    ) {
        throw ArithmeticException("Senas kiekis viršija leidžiamą ribą")
    }
    return value * RACKVIA_QUANTITY_SCALE
}

/**
 * Senas trijų dešimtainių formatas. Skaičiavimas naudoja BigDecimal;
 * trečias skaitmuo po kablelio turi būti nulis, kitaip grąžinama null.
 */
internal fun rackviaParseLegacyDecimal3(raw: String?): Long? {
    val value = raw?.trim().orEmpty()
    if (!Regex("[0-9]+(?:[,.][0-9]{1,3})?").matches(value)) return null
    return try {
        BigDecimal(value.replace(',', '.'))
            .movePointRight(2)
            .setScale(0, RoundingMode.UNNECESSARY)
            .longValueExact()
    } catch (e: ArithmeticException) {
        null
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Paskirsto kiekį eilutėms pagal laisvą vietą (talpa, jau padėta).
 * Likutis, jei leidžiama viršyti, priskiriamas paskutinei eilutei.
 */
internal fun rackviaDistributeQuantity(
    rows: List<Pair<Long, Long>>,
    quantity: Long,
    allowOver: Boolean,
): List<Long>? {
    if (rows.isEmpty() || quantity <= 0L) return null
    // One row with capacity zero or below, or a negative placed count, rejects the whole request.
    if (rows.any { (capacity, placed) ->
            capacity <= 0L || placed < 0L
        }
    ) return null
    var left = quantity
    val allocations = MutableList(rows.size) { 0L }
    rows.forEachIndexed { index, (capacity, placed) ->
        val free = if (placed >= capacity) 0L else capacity - placed
        val part = minOf(free, left)
        if (rackviaWouldOverflowQuantity(placed, part)) return null
        allocations[index] = part
        left -= part
        // Rows after the one that absorbs the last part stay 0.
        if (left == 0L) return allocations.toList()
    }
    if (!allowOver) return null
    val last = rows.lastIndex
    if (rackviaWouldOverflowQuantity(allocations[last], left)) return null
    allocations[last] = rackviaAddQuantity(allocations[last], left)
    if (rackviaWouldOverflowQuantity(rows[last].second, allocations[last])) return null
    return allocations
}

/**
 * Grupei reikia rankinio kiekio įvedimo, jei bent vienas gautas kiekis
 * nėra sveikas vienetų skaičius.
 */
internal fun rackviaGroupRequiresQuantityInput(gauta: List<Long>): Boolean {
    // E.g. 250 requires input, while an empty list never does.
    return gauta.any { it % RACKVIA_QUANTITY_SCALE != 0L }
}

/**
 * Grąžina vieno vieneto paskirstymą pirmai eilutei, turinčiai laisvos
 * vietos, arba `null`, jei automatinis paskirstymas negalimas.
 */
internal fun rackviaAutomaticUnitDistribution(
    rows: List<Pair<Long, Long>>,
    receivedQuantities: List<Long>,
): List<Long>? {
    if (rows.isEmpty() || rows.size != receivedQuantities.size) return null
    if (rackviaGroupRequiresQuantityInput(receivedQuantities)) return null
    if (rows.any { (capacity, placed) ->
            capacity < 0L || placed < 0L
        }
    ) return null
    // Overfilled rows are skipped; the target needs at least one full unit free.
    val target = rows.indexOfFirst { (capacity, placed) ->
        capacity >= placed && capacity - placed >= RACKVIA_QUANTITY_SCALE &&
            !rackviaWouldOverflowQuantity(placed, RACKVIA_QUANTITY_SCALE)
    }
    if (target < 0) return null
    return MutableList(rows.size) { index ->
        if (index == target) RACKVIA_QUANTITY_SCALE else 0L
    }
}

/** Padėjimo būsena pagal suskaičiuotą ir padėtą kiekį. */
internal fun rackviaPutawayStatus(counted: Long, placed: Long): String = when {
    // Checked first, so a placed amount above a zero count reads as over-placed.
    placed > counted -> "PADĖTA PER DAUG"
    placed == 0L -> "NEPRADĖTA"
    placed < counted -> "PADĖTA DALIS"
    else -> "PADĖTA"
}

/** Ar sudėjus left ir right būtų viršyta Long ribos. */
internal fun rackviaWouldOverflowQuantity(left: Long, right: Long): Boolean =
    (right > 0L && left > Long.MAX_VALUE - right) ||
        (right < 0L && left < Long.MIN_VALUE - right)
