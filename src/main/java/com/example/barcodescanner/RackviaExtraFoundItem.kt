/*
 * Builds the row lambda for one extra-found entry in a lazy list. Each row is a clickable column
 * showing the product number, the barcode, an optional actual location, the found quantity and an
 * accented extra-found label, with a divider after it. Tapping a row passes the entry's id to
 * state.openExtraEdit, so the shared screen state decides which edit view opens.
 */
package com.example.barcodescanner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one extra-found row of items (the itemContent of ExtraFoundListDialog's list).
 */
internal fun extraFoundItemContent(
    items: List<DbExtraFound>,
    state: RackviaScreenState
): @Composable LazyItemScope.(DbExtraFound) -> Unit = { f ->
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { state.openExtraEdit(f.id) }
            .padding(vertical = 8.dp)
    ) {
        RackviaFileText(
            f.prekesNr,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Barkodas: ${f.barkodas}",
            fontSize = 13.sp
        )
        // The actual-location line is left out when vieta is empty or only whitespace.
        if (f.vieta.isNotBlank()) {
            Text(
                "Faktinė vieta: ${f.vieta}",
                fontSize = 13.sp
            )
        }
        // The quantity goes through rackviaFormatQuantityUi instead of being printed raw.
        Text(
            "Rasta: ${rackviaFormatQuantityUi(f.kiekis)}",
            fontSize = 13.sp
        )
        Text(
            "PAPILDOMAI RASTA",
            color = ExtraAccent,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
    HorizontalDivider()
}
