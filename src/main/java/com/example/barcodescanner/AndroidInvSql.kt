/*
 * Implements InvSql over a freshly fetched SQLiteDatabase: exec and query pass SQL straight
 * through, and tx runs a block inside a transaction that commits only when the block returns
 * normally.
 */
package com.example.barcodescanner

import android.database.sqlite.SQLiteDatabase

/** Android SQLiteDatabase (db.execSQL/rawQuery/beginTransaction). */
class AndroidInvSql(private val db: () -> SQLiteDatabase) : InvSql {
    override fun exec(sql: String, vararg args: Any?) {
        if (args.isEmpty()) db().execSQL(sql) else db().execSQL(sql, args)
    }

    /**
     * Each argument becomes text through toString, so a null argument binds as the string "null".
     */
    override fun <T> query(sql: String, args: Array<Any?>, map: (InvRow) -> T): List<T> =
        db().rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            val row = object : InvRow {
                override fun str(i: Int): String? = if (c.isNull(i)) null else c.getString(i)
                override fun long(i: Int): Long? = if (c.isNull(i)) null else c.getLong(i)
            }
            // The one row object reads whichever row the cursor is on.
            buildList { while (c.moveToNext()) add(map(row)) }
        }

    override fun <T> tx(block: () -> T): T {
        val d = db()
        d.beginTransaction()
        try {
            val result = block()
            d.setTransactionSuccessful()
            return result
        } finally {
            // If block throws, the success mark is skipped and this ends in rollback.
            d.endTransaction()
        }
    }
}
