/*
 * Renders one archive preview row as a Compose column with a divider below it. The constructor
 * fixes the product list and archive flags, and the index picks the product. The row shows the
 * product number and a location and quantity line, which is shorter for extra-found products.
 * Optional lines add the placement method, a location-change warning and a mismatch status. The
 * status comes from the screen state's exportStatusForProduct.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ArchivePreviewItem(
    private val items: List<Product>,
    private val archiveCsvHadLocations: Boolean,
    private val thisArchivePreviewDialog: RackviaScreenState,
    private val archived: RackviaArchivedSession?,
    private val archiveHasLocations: Boolean
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here instead of skipping the row.
        val p: Product = items[index]
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp)
        ) {
            Text(p.prekesNr, fontWeight = FontWeight.Bold)
            // Extra-found rows leave out a blank vieta, so an empty location shows only "Rasta "
            // plus the formatted suskaiciuota.
            if (p.extraFound) {
                Text(
                    listOf(
                        if (p.vieta.isBlank()) null else p.vieta,
                        "Rasta " + rackviaFormatQuantity(p.suskaiciuota)
                    ).filterNotNull().joinToString(" \u00b7 ")
                )
            } else {
                Text(
                    p.vieta + " \u00b7 Gauta " + rackviaFormatQuantity(p.gauta) +
                        " \u00b7 Suskai\u010diuota " + rackviaFormatQuantity(p.suskaiciuota) +
                        " \u00b7 Pad\u0117ta " + rackviaFormatQuantity(p.padeta)
                )
                // The method line appears only for tracked placement with a non-blank label. It is
                // purple when padetaAuto is above zero and green otherwise.
                val method = if (p.placementTracked) rackviaPlacementMethodLabel(p) else ""
                if (method.isNotBlank()) {
                    Text(
                        "Pad\u0117jimo b\u016bdas: " + method,
                        color = Color(if (p.padetaAuto > 0L) 0xFF6A1B9A else 0xFF2E7D32),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The warning depends on whether the archive CSV had locations, and the text compares
            // pradineVieta with the current vieta.
            if (rackviaLocationChanged(p, archiveCsvHadLocations)) {
                Text(
                    "ZONA PAKEISTA: " + rackviaLocationChangeText(p.pradineVieta, p.vieta),
                    color = Color(0xFF7B1FA2),
                    fontWeight = FontWeight.Bold
                )
            }
            // Falls back to the current work mode when the archive has none
            val status = thisArchivePreviewDialog.exportStatusForProduct(
                p,
                archived?.mode ?: thisArchivePreviewDialog.workMode,
                archiveHasLocations,
                archiveCsvHadLocations
            )
            // Both "OK" and "PADĖTA" count as no mismatch, and any other status text is shown in
            // amber.
            if (status != "OK" && status != "PAD\u0116TA") {
                Text("Neatitikimai: " + status, color = Color(0xFFB45309))
            }
        }
        HorizontalDivider()
    }
}
