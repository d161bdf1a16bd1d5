/*
 * Checks the pure rules behind counting: quantities parse to whole hundredths, a CSV delimiter is
 * picked from a sample line, locations sort by their first number, and locations compare ignoring
 * case and surrounding spaces.
 */
package com.example.barcodescanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuantityAndCsvRulesTest {
    @Test
    fun quantitiesParseToHundredthsAndRefuseWhatTheyMayNotHold() {
        // Quantities come back in hundredths: "3" gives 300. Spaces, including the no-break space,
        // are trimmed, and a comma is the decimal mark, so "2,5" gives 250.
        assertEquals(300L, rackviaParseQuantity("3", fractionalAllowed = false))
        assertEquals(250L, rackviaParseQuantity(" 2,5\u00a0", fractionalAllowed = true))
        // With fractions off, a zero fraction still passes, so "2,00" is 200, while "2,5" is
        // refused with null.
        assertEquals(200L, rackviaParseQuantity("2,00", fractionalAllowed = false))
        assertNull(rackviaParseQuantity("2,5", fractionalAllowed = false))
        // Three decimals cannot be held in hundredths, so "1,234" is refused even where fractions
        // are allowed. Negatives are refused too.
        assertNull(rackviaParseQuantity("1,234", fractionalAllowed = true))
        assertNull(rackviaParseQuantity("-1", fractionalAllowed = true))
        // Zero is refused only when zeroAllowed is false. The optional variant reads a blank field
        // as 0 rather than null.
        assertNull(rackviaParseQuantity("0", fractionalAllowed = true, zeroAllowed = false))
        assertEquals(0L, rackviaParseOptionalQuantity(" ", fractionalAllowed = false))
    }

    @Test
    fun delimiterIsTheOneGivingMostFields() {
        // Tab splits this line into three fields against semicolon's two, so tab wins. A line with
        // no candidate gives ";".
        assertEquals("\t", detectCsvDelimiter("a\tb\tc;d"))
        assertEquals(",", detectCsvDelimiter("a,b,c"))
        assertEquals(";", detectCsvDelimiter("single"))
    }

    @Test
    fun locationsSortByTheirFirstNumberAtAnyWidth() {
        // The order is 3, 20, 999999, 1000000 by number, whatever letters come before it and
        // however many digits it has.
        val sorted = listOf("I-1000000", "A-20", "999999", "B-3").sortedBy(::smartLocationKey)
        assertEquals(listOf("B-3", "A-20", "999999", "I-1000000"), sorted)
    }

    @Test
    fun locationsMatchIgnoringCaseButNeverWhenBlank() {
        // Matching trims and ignores case, yet two blank locations do not match each other.
        assertTrue(rackviaLocationMatches("a-01-2", " A-01-2 "))
        assertFalse(rackviaLocationMatches("A-01-2", "A-01-3"))
        assertFalse(rackviaLocationMatches(" ", " "))
    }
}
