package com.example.barcodescanner

/** Minimal SQL access used by the model. */
interface InvSql {
    fun exec(sql: String, vararg args: Any?)
    fun <T> query(sql: String, args: Array<Any?>, map: (InvRow) -> T): List<T>
    /**
     * Returns whatever the block returns, so a result can be computed inside it.
     */
    fun <T> tx(block: () -> T): T
}

/** [InvSql.query] with its arguments listed one by one (none, some, or spread from an array). */
fun <T> InvSql.query(sql: String, vararg args: Any?, map: (InvRow) -> T): List<T> = query(sql, arrayOf(*args), map)
