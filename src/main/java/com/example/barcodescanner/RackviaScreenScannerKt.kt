package com.example.barcodescanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Button contents for the scanner screen, drawn with the app's own Text.

internal val retryCardButtonContent: @Composable RowScope.() -> Unit = {
    Text("BANDYTI DAR KARTĄ")
}

/**
 * The RowScope receiver matches a Material Button content slot, so it passes in unchanged.
 */
internal val manualEntryButtonContent: @Composable RowScope.() -> Unit = {
    Text("ĮVESTI RANKA")
}

internal val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text("PRALEISTI")
}
