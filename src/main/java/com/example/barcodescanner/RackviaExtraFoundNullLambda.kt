/*
 * Content-type function that returns null for every extra-found entry it is given.
 */
package com.example.barcodescanner

internal object RackviaExtraFoundNullLambda : (DbExtraFound) -> Any? {
    override fun invoke(it: DbExtraFound) = null
}
