/*
 * Breaks ties of a wrapped DocumentFile comparator by lowercased name, ordering equal primary
 * results alphabetically without regard to case.
 */
package com.example.barcodescanner

import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/** Esant vienodam pirminiam palyginimui – rikiuojama pagal vardą be raidžių dydžio. */
class ImportFileNameThenComparator(
    private val primary: Comparator<DocumentFile>
) : Comparator<DocumentFile> {
    override fun compare(a: DocumentFile, b: DocumentFile): Int {
        val r = primary.compare(a, b)
        if (r != 0) return r
        // Null names count as empty strings, so unnamed files sort first among ties.
        return compareValues(
            a.name?.lowercase(Locale.ROOT).orEmpty(),
            b.name?.lowercase(Locale.ROOT).orEmpty()
        )
    }
}
