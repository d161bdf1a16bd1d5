/*
 * Plain JVM tests of the barcode-map round trip. rackviaWriteBarcodeMapTsv exports pairs, and
 * rackviaReadBarcodeMapRows reads them back with their line numbers. rackviaPlanBarcodeMapImport
 * then sorts the rows into those to save, unchanged ones, conflicts, invalid rows and blank rows.
 * It checks the current map through the lambda it is given.
 */
package com.example.barcodescanner

import java.io.StringReader
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Test

class BarcodeMapTsvTest {
    @Test
    fun exportSkipsUnsafeValuesAndImportRefusesCorruptedOnes() {
        val out = StringWriter()
        val exported = rackviaWriteBarcodeMapTsv(
            out,
            listOf("0012" to "A-1", "12\t3" to "B", "=7" to "C"),
        )
        // The pair with a tab in its barcode is left out, since a tab would split the TSV column.
        // '=7' is still written but is counted as suspicious.
        assertEquals(RackviaBarcodeMapExportResult(written = 2, skippedUnsafe = listOf("12\t3"), suspicious = 1), exported)

        val read = rackviaReadBarcodeMapRows(StringReader(out.toString()).buffered())
        assertEquals(
            listOf(RackviaBarcodeMapRow(2, "0012", "A-1"), RackviaBarcodeMapRow(3, "=7", "C")),
            read.rows,
        )
        // The lookup returns null for every barcode, so nothing counts as existing. '=7' survives
        // reading and is refused only here, at planning.
        val plan = rackviaPlanBarcodeMapImport(read) { null }
        assertEquals(listOf("0012" to "A-1"), plan.toSave)
        assertEquals(listOf("3 eil.: '=7' → 'C'"), plan.invalid)
    }

    @Test
    fun importKeepsExistingMapsAndSkipsConflictingBarcodes() {
        val text = "Barkodas;Prekės Nr.\n1;X\n1;Y\n2;z\n3;W\n;Q\n4;N\n"
        val read = rackviaReadBarcodeMapRows(StringReader(text).buffered())
        val existing = mapOf("2" to "Z", "3" to "V")
        val plan = rackviaPlanBarcodeMapImport(read) { existing[it] }
        assertEquals(listOf("4" to "N"), plan.toSave)
        assertEquals(1, plan.unchanged)
        assertEquals(listOf("'3': yra 'V', faile 'W'"), plan.conflictsWithExisting)
        assertEquals(listOf("'1': X / Y (2 eil., 3 eil.)"), plan.conflictsInFile)
        assertEquals(listOf("6 eil."), plan.blankSamples)
    }
}
