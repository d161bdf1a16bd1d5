package com.example.barcodescanner

import androidx.compose.ui.focus.FocusRequester

// Focus may fail if the target is not attached yet; the failure is ignored.
internal fun requestWrongLocationFocus(requester: FocusRequester) {
    // Any exception is swallowed, so callers never learn whether focus moved.
    runCatching {
        requester.requestFocus()
    }
}
