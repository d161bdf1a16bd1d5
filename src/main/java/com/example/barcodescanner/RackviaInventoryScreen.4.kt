/*
 * Appends one entry to a lazy list: a short gap, then a full-width outlined button that calls the
 * caller's export callback when pressed.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ── Pildomos skaičiavimo sekcijos ─────────────────────────────────────────────

// Eksporto mygtukas
private fun LazyListScope.CountingExportItem(onExport: () -> Unit) {
    // Without a key, this entry sits wherever this function is called among the other list
    // builders.
    item {
        // Keeps the button 4 dp below the previous entry.
        Spacer(Modifier.height(4.dp))
        // Each click passes straight to onExport.
        OutlinedButton(
            onClick = onExport,
            modifier = Modifier.fillMaxWidth()
        ) { Text("EKSPORTUOTI REZULTATUS") }
    }
}
