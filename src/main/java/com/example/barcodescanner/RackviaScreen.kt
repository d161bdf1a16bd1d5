/*
 * Names the screens the app can show, one constant each.
 */
package com.example.barcodescanner

enum class RackviaScreen {
    START, HOME, IMPORT, EMPLOYEE, MODES, WORK, FINISHED
}
