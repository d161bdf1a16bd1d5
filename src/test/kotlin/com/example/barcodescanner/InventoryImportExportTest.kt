/*
 * Checks the CSV review step and the result outputs without any UI. The review test feeds CSV text
 * through rackviaInvReadCsv and rackviaInvReview with a barcode_map lookup, then inspects valid,
 * invalid and conflicting rows. The result tests build a job in the store, count and complete one
 * location, and pass exportData to the count, TSV row and result row builders. The last test
 * writes the TSV rows into a folder tree and reads the file back.
 */
package com.example.barcodescanner

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.barcodescanner.stubs.FolderProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryImportExportTest {
    private val t = InventoryTestDb()
    /**
     * Column indexes for barcode, item, quantity and location, in the order of the header the
     * review test uses.
     */
    private val mapping = InvColumnMapping(barcode = 0, code = 1, qty = 2, location = 3)

    @After
    fun closeDb() = t.db.close()

    /**
     * map is the barcode_map lookup that CSV barcodes are compared against; by default nothing is
     * mapped.
     */
    private fun review(csv: String, mapping: InvColumnMapping = this.mapping, map: (String) -> String? = { null }) =
        rackviaInvReview(rackviaInvReadCsv(csv.byteInputStream(), "UTF-8"), "stock.csv", mapping, true, map)

    @Test
    fun csvReviewMapsRowsAndSetsAsideInvalidAndDuplicateRows() {
        val csv = "Barkodas;Prekės Nr.;Kiekis;Vieta\n111;A1;2;A-01\n;B2;1;A-01\n222;C3;abc;B-01\n" +
            "333;D4;1;B-01\n333;E5;2,5;B-01\n444;F6;;C-01\n"
        val header = listOf("Barkodas", "Prekės Nr.", "Kiekis", "Vieta")
        assertTrue(rackviaInvLooksLikeHeader(header))
        assertEquals(mapping, rackviaInvSuggestMapping(header, hasHeader = true))
        val review = review(csv) { if (it == "111") "Z9" else null }
        assertEquals(6, review.totalRows)
        // Rows with no quantity stay valid but are counted apart, while invalid rows are set aside
        // with a reason.
        assertEquals(listOf(2, 5, 6, 7), review.valid.map { it.line.rowNo })
        // valid[2] is row 6, where 2,5 becomes 250 in hundredths.
        assertEquals(250L, review.valid[2].line.expected)
        assertEquals(1, review.unknownQuantityRows)
        assertEquals(listOf(3, 4), review.invalid.map { it.lineNo })
        assertEquals("Nėra barkodo", review.invalid[0].reason)
        assertTrue(review.needsSkipConfirmation)
        // 333 is given to D4 and E5 on rows 5 and 6; both rows stay valid but are reported
        // together. 111 is reported because its map entry Z9 differs from the CSV's A1.
        assertEquals(InvBarcodeConflict("333", listOf("D4", "E5"), listOf(5, 6)), review.csvBarcodeConflicts.single())
        assertEquals(InvMapConflict("111", "A1", "Z9", listOf(2)), review.barcodeMapConflicts.single())
        // A column the file does not have blocks the whole import.
        val broken = review(csv, InvColumnMapping(0, 1, 2, 9))
        assertEquals("Priskirtas stulpelis, kurio faile nėra", broken.mappingProblem)
        assertTrue(!broken.canImport)
    }

    @Test
    fun resultCountsAndExportTsvRows() {
        val job = t.createJob(invLine(2, "111", "A1", 200, "A-01"), invLine(3, "222", "B2", 100, "A-01"), invLine(4, "333", "C3", 100, "B-01"))
        val a1 = t.store.positionsOfItem(job.jobId, "A1").single().first
        t.store.switchLocation(job.jobId, "A-01")
        t.store.addCount(job.jobId, "111", "A1", 200, a1, "A-01")
        // A1 is counted in full and A-01 completed, so B2 is closed with zero; C3 at B-01 is never
        // touched.
        t.store.completeLocation(job.jobId, "A-01")

        val data = t.store.exportData(job.jobId, true, 5_000L)
        val counts = rackviaInvResultCounts(data)
        // Three positions: A1 is OK, B2 short and C3 unchecked. Of the two locations only A-01 is
        // done, and B-01 was never checked.
        assertEquals(listOf(3, 1, 1, 1), listOf(counts.positions, counts.ok, counts.short, counts.unchecked))
        assertEquals(listOf(2, 1, 1), listOf(counts.locationsTotal, counts.locationsDone, counts.locationsNeverChecked))

        val rows = rackviaInvTsvRows(data, InvTsvLang.LT)
        assertEquals(INV_TSV_HEADER_LT, rows[0])
        // Barcode and item are written as a ="…" formula, which spreadsheets show as the text
        // itself. Quantities come out in units, so 200 becomes 2.
        val row = rows.single { it[1] == "2" }
        assertEquals(listOf("CSV", "=\"111\"", "=\"A1\"", "2", "2", "OK", "NEUŽBAIGTA"),
            listOf(row[0], row[2], row[3], row[5], row[7], row[10], row[19]))
        val b2 = rows.single { it[1] == "3" }
        // B2 was counted 0 against 1 expected, giving a difference of -1 and the short result in
        // both languages.
        assertEquals(listOf("0", "-1", "TRŪKSTA"), listOf(b2[7], b2[8], b2[10]))
        assertEquals("SHORT", rackviaInvTsvRows(data, InvTsvLang.EN).single { it[1] == "3" }[10])

        val shown = rackviaInvResultRows(data)
        // Result rows are keyed P plus the position id. A1's row carries only the OK filter, and
        // the two LOCATIONS rows match the job's two locations.
        assertEquals(setOf(InvResultFilter.OK), shown.single { it.key == "P$a1" }.filters)
        assertEquals(2, shown.count { InvResultFilter.LOCATIONS in it.filters })
    }

    @Test
    fun exportTsvIsWrittenIntoThePickedFolder() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val job = t.createJob(invLine(2, "111", "A1", 200, "A-01"))
        val rows = rackviaInvTsvRows(t.store.exportData(job.jobId, true, 5_000L), InvTsvLang.EN)
        val dir = File(context.filesDir, "out")
        val tree = FolderProviderStandIn.serve(dir)
        // written.first is the file name created in the folder; an interim export gets the INTERIM
        // infix before the given date.
        val written = rackviaWriteInventoryTsv(context, tree.toString(), rackviaInvExportFileName(true, "2024-05-06"), rows)
        assertEquals("Inventory_INTERIM_2024-05-06.tsv", written.first)
        // The file begins with a byte order mark, stripped before comparing, and its columns are
        // tab-separated.
        val lines = File(dir, written.first).readText().removePrefix("\uFEFF").lines()
        assertEquals(INV_TSV_HEADER_EN.joinToString("\t"), lines[0])
        assertTrue(lines[1].startsWith("CSV\t2\t=\"111\"\t=\"A1\"\t"))
    }
}
