package com.example.barcodescanner

/**
 * Maršruto skenavimo mygtuko būsena ir veiksmas grynuoju pavidalu.
 */
data class RackviaScanButton(
    val label: String,
    val primary: Boolean = false,
    val enabled: Boolean = true,
    // ARGB spalva (0xAARRGGBB).
    val primaryColor: Long = 0xFF5B47A8,
    val onClick: () -> Unit,
)
