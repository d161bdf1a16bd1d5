package com.example.barcodescanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Process-wide display language, Lithuanian by default.
object RackviaLangState {
    /**
     * A Compose MutableState, so composables reading lang recompose when it changes.
     */
    val lang: MutableState<String> = mutableStateOf("lt")
}
