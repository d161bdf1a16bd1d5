/*
 * Four screen states; ordinals follow declaration order, from COUNTING as 0 to FINISH as 3.
 */
package com.example.barcodescanner

enum class InvHostScreen { COUNTING, RESULTS, IMPORT, FINISH }
