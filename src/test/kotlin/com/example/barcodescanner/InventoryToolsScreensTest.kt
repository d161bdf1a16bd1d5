/*
 * Drives the inventory tools through their buttons in Compose under Robolectric. It covers
 * found-elsewhere allocation and moves, reconciling a move to an already counted place, extra
 * items, barcode linking and reopening archived results from history. Jobs are seeded through a
 * store on the screen state's own database. Each test resumes the job from the home tile, takes it
 * behind the licence gate and acts through small helpers that type into or click the last node
 * with a given label. Outcomes are checked by waiting for status text and then reading the store
 * or the barcode map.
 */
package com.example.barcodescanner

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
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
 * The inventory tools (transfers, extra found, barcode links, archived results) driven through
 * their buttons on InventoryHost as RackviaScreenContent joins it. Jobs are put in through the
 * store as the import does after a permit; each test begins behind the licence gate.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen but no width qualifier: with one, Robolectric never lets an open dialog get idle.
@Config(qualifiers = "h2000dp")
class InventoryToolsScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * quantityMode off makes each scan add one unit, which is why scan clicks PRIDĖTI +1.
     */
    private val s by lazy { screenState().apply { appLanguage = "lt"; quantityMode = false } }
    private val sql by lazy { AndroidInvSql { s.localDb.writableDatabase } }
    private val store by lazy { RackviaInventoryStore(sql) }

    @After
    fun closeDb() = s.close()

    /**
     * Always job-1 from stock.csv, which the history test later clicks by name.
     */
    private fun job(vararg lines: InvImportLine): String =
        sql.tx { store.createJob("job-1", "stock.csv", "sha-1", true, lines.toList()) }.jobId

    /**
     * D4's position at a location; the jobs that use this helper have D4 at B-01 and at C-01.
     */
    private fun position(location: String) = store.positionsOfItem("job-1", "D4").single { it.second == location }.first

    /** The host's screen, or the home screen with its history dialog. */
    private fun show() = compose.setContent {
        // The Column lets the home screen and its history dialog be composed together.
        if (s.inventoryHost.screen != null) InventoryHost(s) else Column { s.HomeScreen(); s.HistoryDialog() }
    }

    /** Resumes the job from the home tile and takes it on behind the licence gate. */
    private fun openGranted() {
        click("TĘSTI INVENTORIZACIJĄ")
        s.inventoryBehindLicenceGate()
    }

    /** Clicks [text]; where a dialog repeats a screen label, its button (drawn last) is meant. */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    /**
     * Replaces the whole text, so a field can be retyped after a wrong entry, as the move test
     * does.
     */
    private fun type(label: String, text: String) = compose.onAllNodesWithText(label).onLast().performTextReplacement(text)

    private fun at(location: String) {
        // Types the location into the field with that placeholder and continues, making it the
        // active location.
        type("Pvz. A-01-01", location)
        click("Tęsti")
    }

    private fun scan(code: String) {
        // Types the barcode and adds one unit, stored as 100.
        type("Įveskite arba nuskenuokite barkodą", code)
        click("PRIDĖTI +1")
    }

    @Test
    fun foundElsewhereIsAllocatedAndMovedByScanningTheDestination() {
        job(invLine(2, "444", "D4", 300, "B-01"), invLine(3, "444", "D4", 200, "C-01"))
        show()
        openGranted()
        at("A-01")
        // 444 is D4, which the CSV keeps at B-01 and C-01, so scanning it at A-01 must be
        // confirmed before it is counted as found elsewhere.
        scan("444")
        click("TĘSTI")
        compose.onNodeWithText("RASTA KITOJE VIETOJE").assertExists()
        click("PERKELTI")
        // The unit goes to the first place field, which the later destination shows to be B-01.
        compose.onAllNodesWithText("KIEKIS VIETAI")[0].performTextReplacement("1")
        click("Patvirtinti")
        compose.waitForText("Paskirstyta: D4 1")
        at("B-01")
        // Beginning the finish with confirmation completes the open B-01, as beginFinish does in
        // the store, so the move's destination is counted when PERKĖLIMAS is opened.
        click("Užbaigti inventorizaciją")
        click("UŽBAIGTI")
        click("PERKĖLIMAS")
        click("Perkelta")
        // The move is confirmed only by scanning its destination.
        type("Vieta", "C-01")
        click("Patvirtinti")
        // The wrong destination is refused, naming both the scanned and the needed location.
        compose.waitForText("NETEISINGA PASKIRTIES VIETA: nuskenuota C-01, reikia B-01")
        type("Vieta", "B-01")
        click("Patvirtinti")
        // B-01 held 0 for D4 after completion, so the unit brings it to 1, stored as 100.
        compose.waitForText("PERKELTA: D4 → B-01 (1). Vietos kiekis: 0 → 1")
        compose.onNodeWithText("PERKELTA").assertExists()
        assertEquals(100L, store.placedAt("job-1", position("B-01")))
    }

    @Test
    fun unassignedMoveReallocatedToACountedPlaceIsReconciled() {
        job(invLine(2, "444", "D4", 300, "B-01"), invLine(3, "444", "D4", 200, "C-01"))
        store.switchLocation("job-1", "A-01")
        // One unit of D4 is recorded as found at A-01 and assigned to the C-01 position.
        store.addFoundElsewhere("job-1", "444", "D4", 100, "A-01", position("C-01"))
        // B-01 is counted after the item was found at A-01.
        store.switchLocation("job-1", "B-01")
        store.addCount("job-1", "444", "D4", 300, position("B-01"), "B-01")
        store.completeLocation("job-1", "B-01")
        store.setWorkState("job-1", "PERKELIMAS")
        show()
        openGranted()
        // Marking the move not found and recording 0 cancels its assignment, so no move row is
        // left and the unit waits for a destination again.
        click("Nerastas")
        click("UŽFIKSUOTI 0")
        compose.waitForText("Paskyrimas atšauktas – kiekis laukia paskirties vietos")
        assertTrue(store.moveRows("job-1").isEmpty())
        // B-01 was counted after the find, so reassigning the unit there leaves open whether that
        // count already included it.
        click("Pridėti CSV vietą")
        compose.onAllNodesWithText("KIEKIS VIETAI")[0].performTextReplacement("1")
        click("Patvirtinti")
        // Whether the unit is in B-01's count is unknown: the move is reconciled with a recount.
        click("SUDERINTI PERKĖLIMĄ")
        compose.onNodeWithText("A-01 → B-01: 1").assertExists()
        // The reconcile steps choose a recount, confirm it, scan the location, enter the actual
        // quantity and then apply.
        click("DARBĪBA ESOŠĀ")
        click("JĀ")
        type("Brūkšninis kodas", "B-01")
        click("TĀLĀK")
        // The recount finds 4 units at B-01. One of them is the moved unit, so 3 were on the place
        // plus 1 moved, and B-01 ends at 400.
        type("Faktinis kiekis", "4")
        click("TĀLĀK")
        click("IZSKAITĪT")
        compose.waitForText("SUDERINTA: D4 – B-01: vietoje 3 + perkelta 1 = 4")
        assertEquals(400L, store.placedAt("job-1", position("B-01")))
    }

    @Test
    fun extraFoundItemIsRecordedAtTheActiveLocation() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        show()
        openGranted()
        at("A-01")
        click("PAPILDOMAI RASTA PREKĖ")
        type("Itemo nr. (optional)", "NEW-1")
        type("Barkodas (20)", "999")
        // The 2 units entered are stored as 200.
        type("Kiekis (default 1)", "2")
        click("Pridėti")
        compose.waitForText("PAPILDOMAI RASTA: NEW-1 +2 (iš viso 2) – A-01")
        val extra = store.extras("job-1").single()
        assertEquals(listOf("999"), extra.barcodes)
        assertEquals(200L, extra.qty)
    }

    @Test
    fun unknownBarcodeAddedAsExtraOfACsvItemIsLinkedAndCounted() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        show()
        openGranted()
        at("A-01")
        scan("555")
        // 555 is in neither the CSV nor the barcode map, so the scan offers to add an extra
        // instead.
        click("Įtraukti kaip papildomą įrašą")
        type("Itemo nr. (optional)", "A1")
        type("Kiekis (default 1)", "1")
        click("Pridėti")
        // A1 is a CSV item, so the extra becomes a barcode link to A1 and a count there, and no
        // extra is kept.
        compose.waitForText("Prekė A1 yra inventorizacijos CSV sąraše")
        click("Perkelti į IN.csv")
        click("Priskirti barkodą")
        compose.waitForText("Suskaičiuota: A1 +1 (iš viso 1)")
        assertEquals("A1", s.localDb.getBarcodeMap("555"))
        assertTrue(store.extras("job-1").isEmpty())
    }

    @Test
    fun unknownBarcodeIsLinkedFromItsInfoAndTheScanGoesOn() {
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "222", "B2", 100, "A-01"))
        show()
        openGranted()
        at("A-01")
        scan("555")
        compose.onNodeWithText("Barkodas nerastas inventorizacijos sąraše ir BarcodeMap. Kiekis neįrašytas.").assertExists()
        // Linking from the unknown-barcode message writes 555 → B2, and the held scan is then
        // counted as B2.
        click("Susieti su numatomu įrašu")
        type("Prekės kodas arba pavadinimas", "B2")
        click("Ieškoti prekės")
        click("B2")
        click("Priskirti barkodą")
        compose.waitForText("Suskaičiuota: B2 +1 (iš viso 1)")
        assertEquals("B2", s.localDb.getBarcodeMap("555"))
    }

    @Test
    fun barcodeToolLinksACodeWithoutCounting() {
        job(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "222", "B2", 100, "A-01"))
        show()
        openGranted()
        // The standalone BarcodeMap tool writes the link without counting anything.
        click("BarcodeMap")
        type("Barkodas", "777")
        click("Tęsti")
        type("Prekės kodas arba pavadinimas", "A1")
        click("Ieškoti prekės")
        click("A1")
        click("Priskirti barkodą")
        compose.waitForText("Susieta: 777 → A1")
        assertEquals("A1", s.localDb.getBarcodeMap("777"))
        assertEquals(0, store.progress("job-1").countedPositions)
    }

    @Test
    fun finishedInventoryOpensFromTheHistoryAndExportsAgain() {
        job(invLine(2, "111", "A1", 200, "A-01"))
        s.outputFolderUri = FolderProviderStandIn.serve(File(compose.activity.filesDir, "out")).toString()
        show()
        openGranted()
        at("A-01")
        scan("111")
        click("Užbaigti inventorizaciją")
        click("UŽBAIGTI")
        // A-01 was closed when the finish began and nothing is pending, so the final button can
        // complete the job.
        compose.waitForText("Neatliktų veiksmų nėra.")
        click("🏁  UŽBAIGTI INVENTORIZACIJĄ")
        compose.waitForText("✓ Inventorizacija užbaigta ir archyvuota")
        click("UŽDARYTI")
        click("DARBŲ ISTORIJA")
        // waitForWorker lets the history list load before its entries are looked for.
        compose.waitForWorker()
        compose.waitForText("stock.csv")
        click("stock.csv")
        compose.waitForText("INVENTORIZACIJOS REZULTATAI")
        assertEquals("job-1", s.inventoryHost.resultsArchive!!.id)
        // A1 was scanned once (1) against 2 expected, so it is the one short position.
        compose.onNodeWithText("OK: 0 · TRŪKSTA: 1 · PERTEKLIUS: 0 · NEPATIKRINTA: 0").assertExists()
        click("💾  EKSPORTUOTI TSV")
        compose.waitForText("TSV išsaugotas ir patikrintas")
        // The re-export is written beside the final file with the REEXPORT infix, hence any rather
        // than single.
        assertTrue(File(compose.activity.filesDir, "out").list()!!.any { it.startsWith("Inventory_REEXPORT_") })
        // Back from archived results closes the host.
        click("Grįžti")
        assertNull(s.inventoryHost.screen)
    }
}
