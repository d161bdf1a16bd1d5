/*
 * Checks the route model parser. A JSON model with an unknown field, a newer engine or broken
 * syntax is refused with its messages and no model, and a valid one orders locations along its
 * steps.
 */
package com.example.barcodescanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteModelTest {
    /**
     * Splices extra text in before "steps" and sets the engine number. The steps take zones 12
     * then 3 with letters ascending, then numbers from 1 upward with letters descending.
     */
    private fun model(extra: String = "", engine: Int = 1) = """
        {"format": "warevinto-route", "engine": $engine, "id": "main", "version": 1, "name": "Pagrindinis",$extra
         "steps": [
           {"type": "zones", "zones": ["12", "3"], "letters": "ASC"},
           {"type": "numeric_range", "from": 1, "to": null, "letters": "DESC"}
         ]}
    """.trimIndent()

    @Test
    fun modelWithErrorsIsRefusedWithItsMessages() {
        // One input with two faults gives both messages in order, unknown field first, then engine
        // version.
        val result = WvRouteModelParser.parse(model(extra = " \"color\": \"red\",", engine = 2))
        assertNull(result.model)
        assertEquals(
            listOf(
                "Nežinomas laukas \"color\"",
                "Modelis skirtas naujesnei programos versijai (engine 2, ši programa palaiko 1)",
            ),
            result.errors,
        )
        // A trailing comma before the closing brace makes the JSON invalid, reported as a single
        // message with this prefix.
        val broken = WvRouteModelParser.parse(model().replace("]}", "],}"))
        assertNull(broken.model)
        assertTrue(broken.errors.single(), broken.errors.single().startsWith("Netinkamas JSON: "))
    }

    @Test
    fun validModelOrdersLocationsAlongItsSteps() {
        val result = WvRouteModelParser.parse(model())
        assertTrue(result.errors.toString(), result.ok)
        val route = result.model!!
        // Zone 12 comes first, and 012A-5 counts there too. Zone 3 comes next, then the numeric
        // range with letter B before A at 7, and ABC-1 comes last.
        val locations = listOf("ABC-1", "7-A-1", "3-A-1", "12-B-2", "7-B-1", "012A-5")
        assertEquals(
            listOf("012A-5", "12-B-2", "3-A-1", "7-B-1", "7-A-1", "ABC-1"),
            locations.sortedBy { route.locationKey(it) },
        )
    }
}
