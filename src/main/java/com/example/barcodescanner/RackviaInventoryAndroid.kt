/*
 * Adapts an Android SQLiteDatabase to AndroidInvSql so that the inventory store and work guard run
 * on it. Two helpers wrap an already-open database, one for schema setup and one for the
 * active-inventory check. The starter factory instead passes lambdas that fetch
 * localDb.writableDatabase, and gives RackviaInventoryStarter one shared sql and guard plus
 * license-backed permits.
 */
package com.example.barcodescanner

import android.database.sqlite.SQLiteDatabase
import com.example.barcodescanner.license.LicenseCoordinator

const val RACKVIA_INVENTORY_ACTIVE_TEXT =
    "Telefone yra neužbaigta INVENTORIZACIJA. Naują darbą galima pradėti tik ją užbaigus."

fun rackviaEnsureInventorySchema(db: SQLiteDatabase) {
    RackviaInventoryStore(AndroidInvSql { db }).ensureSchema()
}

fun rackviaInventoryActive(db: SQLiteDatabase): Boolean =
    InvWorkGuard(AndroidInvSql { db }).inventoryActive()

fun rackviaAndroidInventoryStarter(localDb: LocalDatabase, coordinator: LicenseCoordinator): RackviaInventoryStarter {
    // The lambda defers fetching the database handle until AndroidInvSql invokes it, instead of
    // capturing one now.
    val sql = AndroidInvSql { localDb.writableDatabase }
    val guard = InvWorkGuard(sql)
    // route reads the route at call time with the current clock; with no active
    // route plan it yields null.
    return RackviaInventoryStarter(
        sql = sql,
        store = RackviaInventoryStore(sql),
        guard = guard,
        permits = AndroidInvJobPermits(coordinator) { localDb.writableDatabase },
        route = {
            RackviaRouteStore.activeForNewJobIn(localDb.writableDatabase, System.currentTimeMillis())?.let { routePlan ->
                InvRouteSnapshot(
                    sha256 = routePlan.sha256,
                    json = routePlan.json,
                    label = routePlan.label
                )
            }
        }
    )
}
