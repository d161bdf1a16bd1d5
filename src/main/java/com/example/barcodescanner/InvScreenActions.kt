package com.example.barcodescanner

/** Callbacks the inventory screen invokes. */
class InvScreenActions(
    val onCamera: (InvCameraTarget) -> Unit,
    val onResults: () -> Unit,
    val onExport: () -> Unit,
    val onFinish: () -> Unit,
)
