/*
 * Orders DocumentFile entries newest first by swapping the operands of compareValues on
 * lastModified().
 */
package com.example.barcodescanner

import androidx.documentfile.provider.DocumentFile

/** Naujausias failas pirmas. */
class ImportFileLastModifiedDescComparator : Comparator<DocumentFile> {
    override fun compare(a: DocumentFile, b: DocumentFile): Int =
        compareValues(b.lastModified(), a.lastModified())
}
