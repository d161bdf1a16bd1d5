/*
 * Orders InvImportLine entries ascending by the rowNo of their nested line.
 */
package com.example.barcodescanner

class InvImportLineRowNoComparator : Comparator<InvImportLine> {
    override fun compare(a: InvImportLine, b: InvImportLine): Int = compareValues(a.line.rowNo, b.line.rowNo)
}
