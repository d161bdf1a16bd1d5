/*
 * Composable button label for a transfer task that shows one of two fixed texts, picked by whether
 * the task is ambiguous.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TransferItemsButtonText(t: InvTransferTask) {
    Text(
        text = if (t.ambiguous) "SUDERINTI PERKĖLIMĄ" else "PATVIRTINTI PERKĖLIMĄ",
    )
}
