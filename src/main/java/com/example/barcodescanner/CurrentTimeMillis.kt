/*
 * Singleton clock returning System.currentTimeMillis, usable wherever a () -> Long function is
 * expected.
 */
package com.example.barcodescanner

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
