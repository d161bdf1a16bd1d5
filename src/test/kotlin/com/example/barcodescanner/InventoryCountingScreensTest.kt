/*
 * Robolectric UI tests for inventory counting on RackviaScreenState. Each test creates a job
 * directly in RackviaInventoryStore from invLine rows and opens counting from the menu tile. It
 * then drives locations, scans and dialogs by their Lithuanian texts. The state s, the SQL adapter
 * and the store are lazy and share one database, so the store's reads see what the screens wrote.
 * pos finds an item's position at a CSV location, and counted reads what was counted for that
 * position under a location key, which may differ from the position's own location. Quantities are
 * kept in hundredths: one scanned unit reads back as 100.
 */
package com.example.barcodescanner

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Counting on the inventory screens as RackviaScreenContent joins them, driven by clicks and typing.
 * Each test begins behind the licence gate: the counting state is the one the host opens, with work
 * allowed to continue.
 */
// Not w480dp: there a Robolectric dialog holding a text field measures itself without end.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class InventoryCountingScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * appLanguage is set to lt because every lookup below uses Lithuanian texts.
     */
    private val s by lazy { screenState().apply { appLanguage = "lt" } }
    /**
     * The adapter asks s for its writable database, so the store and the screens work on the same
     * database.
     */
    private val sql by lazy { AndroidInvSql { s.localDb.writableDatabase } }
    private val store by lazy { RackviaInventoryStore(sql) }
    private lateinit var jobId: String

    @After
    fun closeDb() = s.close()

    private fun job(vararg lines: InvImportLine) {
        // createJob runs inside sql.tx, and only its jobId is kept for the lookups below.
        jobId = sql.tx { store.createJob("job-1", "stock.csv", "sha-1", true, lines.toList()) }.jobId
    }

    /** Opens counting from the home tile, then takes it on behind the licence gate. */
    private fun openCounting() {
        // The tile is shown until the host has a screen. After the click the same content switches
        // to InventoryHost.
        compose.setContent { if (s.inventoryHost.screen != null) InventoryHost(s) else InventoryMenuTile(s) }
        compose.onNodeWithText("TĘSTI INVENTORIZACIJĄ").performClick()
        s.inventoryBehindLicenceGate()
    }

    private fun location(name: String) {
        // The field is found by its placeholder. Replacing the text clears any earlier location
        // name instead of appending to it.
        compose.onNodeWithText("Pvz. A-01-01").performTextReplacement(name)
        compose.onNodeWithText("Tęsti").performClick()
    }

    /**
     * performImeAction submits the typed code.
     */
    private fun scan(code: String) = compose.onNodeWithText("Įveskite arba nuskenuokite barkodą").run {
        performTextInput(code)
        performImeAction()
    }

    /**
     * Only nodes inside a dialog match, since the same text can also show on the screen behind it.
     */
    private fun dialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * single throws unless the item has exactly one position at that CSV location. The pair's
     * first value is the position.
     */
    private fun pos(itemNo: String, location: String) =
        store.positionsOfItem(jobId, itemNo).single { it.second == location }.first

    /**
     * at defaults to the CSV location. rackviaInvLocationKey turns the shown name into the key the
     * store counts under.
     */
    private fun counted(itemNo: String, location: String, at: String = location) =
        store.countedQty(jobId, pos(itemNo, location), rackviaInvLocationKey(at))

    @Test
    fun countingByLocationCompletesReopensAndFinishesTheGeneralCount() {
        // A1 and B2 are listed at A-01. E5 has no location, so only the general count can settle
        // it.
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "222", "B2", 100, "A-01"), invLine(4, "555", "E5", 100, ""))
        openCounting()
        location("A-01")
        compose.onNodeWithText("Aktyvi vieta: A-01").assertExists()
        // Quantity mode is on: the count waits for the quantity dialog.
        scan("111")
        // Quantity 2 is stored as 200.
        dialog("Kiekis").performTextInput("2")
        dialog("Įrašyti").performClick()
        compose.onNodeWithText("Suskaičiuota: A1 +2 (iš viso 2)").assertExists()
        assertEquals(200L, counted("A1", "A-01"))

        compose.onNodeWithText("Užbaigti inventorizaciją").performClick()
        // B2 was never scanned, so completing A-01 warns about one item and then records 0 for it.
        dialog("Nenuskenuotų CSV prekių: 1. Užbaigus joms bus užfiksuotas 0.").assertExists()
        dialog("UŽBAIGTI").performClick()
        assertEquals(InvLocationState.UZBAIGTA, store.locationState(jobId, "A-01"))
        assertEquals(0L, counted("B2", "A-01"))

        // A-01 is already completed, so entering it again asks how to go on, and continuing
        // reopens it for counting.
        location("A-01")
        dialog("Tęsti skaičiavimą ir papildyti").performClick()
        compose.onNodeWithText("Vieta A-01 atidaryta koregavimui").assertExists()
        assertEquals(InvLocationState.SKAICIUOJAMA, store.locationState(jobId, "A-01"))

        // Confirming this dialog finishes the general count and records 0 for E5, which has no
        // location.
        compose.onNodeWithText("BAIGTI BE VIETOS").performClick()
        dialog("Paskirstyti ir perkrauti").performClick()
        assertTrue(store.activeJob()!!.generalCountFinished)
        assertEquals(0L, counted("E5", "", ""))
    }

    @Test
    fun leavingALocationWithItemsLeftAsksFirst() {
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "444", "D4", 300, "B-01"))
        openCounting()
        location("A-01")
        // A1 is still uncounted at A-01, so switching to B-01 asks first. Staying keeps A-01 in
        // counting.
        location("B-01")
        dialog("Likti").performClick()
        compose.onNodeWithText("Liekama vietoje").assertExists()
        assertEquals(InvLocationState.SKAICIUOJAMA, store.locationState(jobId, "A-01"))
        location("B-01")
        // Leaving anyway records 0 for A1 at A-01.
        dialog("Vis tiek pereiti").performClick()
        compose.onNodeWithText("Aktyvi vieta: B-01").assertExists()
        assertEquals(0L, counted("A1", "A-01"))
    }

    @Test
    fun anItemListedInTwoPositionsIsCountedInTheChosenOne() {
        // A1 is listed twice: 200 at A-01 and 100 with no location.
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "111", "A1", 100, ""))
        s.quantityMode = false
        openCounting()
        location("A-01")
        scan("111")
        // With quantity mode off, one scan is one unit. Choosing the unlocated position counts 100
        // for it under the active location A-01, and the A-01 position gets no count at all.
        dialog("A1 – CSV vieta nenurodyta, kiekis 1").performClick()
        assertEquals(100L, counted("A1", "", "A-01"))
        assertNull(counted("A1", "A-01"))
    }

    @Test
    fun anItemFoundElsewhereIsCountedOnlyAfterConfirming() {
        // 444 is listed only at B-01, so scanning it at A-01 shows its CSV location and asks
        // before counting.
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "444", "D4", 300, "B-01"))
        s.quantityMode = false
        openCounting()
        location("A-01")
        scan("444")
        dialog("CSV vieta: B-01").assertExists()
        dialog("TĘSTI").performClick()
        // The unit is stored as found at A-01 rather than counted at a position, and it is marked
        // for a move.
        assertEquals(100L, store.foundQty(jobId, "D4", "A-01"))
        compose.onNodeWithText("RASTA KITOJE VIETOJE").assertExists()
        compose.onNodeWithText("Paskirta perkėlimui: 1").assertExists()
    }

    @Test
    fun aBarcodeMapConflictIsResolvedByChoosingTheCsvItem() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        // The map sends 111 to Z9 while the job's CSV lists 111 as A1, so the scan stops on a
        // choice.
        s.localDb.saveBarcodeMap("111", "Z9")
        s.quantityMode = false
        openCounting()
        location("A-01")
        scan("111")
        dialog("Z9 – BarcodeMap").assertExists()
        // Nothing is counted while the choice is open.
        assertNull(counted("A1", "A-01"))
        dialog("A1 – CSV").performClick()
        // Assigning rewrites the map entry to A1.
        dialog("Priskirti barkodą").performClick()
        assertEquals("A1", s.localDb.getBarcodeMap("111"))
        // The held scan goes on with the chosen item.
        assertEquals(100L, counted("A1", "A-01"))
    }

    @Test
    fun aCountedRowIsCorrectedFromItsDialog() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        s.quantityMode = false
        openCounting()
        location("A-01")
        scan("111")
        // Tapping the counted row opens its correction dialog. The new remainder 3 replaces the
        // earlier count, giving 300.
        compose.onNodeWithText("A1").performClick()
        dialog("Naujas likutis, gali būti 0").performTextReplacement("3")
        dialog("Patvirtinti au").performClick()
        assertEquals(300L, counted("A1", "A-01"))
        compose.onNodeWithText("Suskaičiuota: 3").assertExists()
    }

    @Test
    fun aPositionWithAConfirmedMoveIsRecountedAsAWhole() {
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "444", "D4", 300, "B-01"))
        // The store is set up directly: one D4 unit found at A-01 is booked as a move from its
        // B-01 position. B-01 is then completed, the move confirmed and B-01 reopened.
        store.switchLocation(jobId, "A-01")
        store.addFoundElsewhere(jobId, "444", "D4", 100, "A-01", pos("D4", "B-01"))
        store.switchLocation(jobId, "B-01")
        store.completeLocation(jobId, "B-01")
        store.confirmMove(jobId, store.moveRows(jobId).single().moveId, "B-01")
        store.reopenLocation(jobId, "B-01")
        openCounting()
        compose.onNodeWithText("KOREGUOTI PERKĖLIMĄ").performClick()
        // A whole total of 4 minus the 1 moved in leaves 3, stored as 300.
        dialog("Kiekis").performTextInput("4")
        dialog("PATVIRTINTI KIEKI").performClick()
        compose.onNodeWithText("Perskaičiuota: D4 – bendras kiekis 4").assertExists()
        // The total holds the 1 moved in; the rest is counted here.
        assertEquals(300L, counted("D4", "B-01"))
        // A scan of the item there asks for the whole total again; cancelling writes nothing.
        scan("444")
        dialog("Bendras faktinis kiekis: 4").assertExists()
        dialog("Atšaukti").performClick()
        compose.onNodeWithText("Atšaukta. Kiekis neįrašytas.").assertExists()
        assertEquals(300L, counted("D4", "B-01"))
    }
}
