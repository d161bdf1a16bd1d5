/*
 * Lists the three states an inventory position can be in.
 */
package com.example.barcodescanner

enum class InvPositionState {
    NEPATIKRINTA,
    SKAICIUOJAMA,
    UZBAIGTA
}
