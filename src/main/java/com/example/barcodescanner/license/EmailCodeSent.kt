package com.example.barcodescanner.license

/** El. patvirtinimo kodo išsiuntimo atsakymas. */
data class EmailCodeSent(
    val resendAfterSeconds: Int,
    val codeValidSeconds: Int,
)
