/*
 * Enumerates the two camera targets: LOCATION or ITEM.
 */
package com.example.barcodescanner

enum class InvCameraTarget { LOCATION, ITEM }
