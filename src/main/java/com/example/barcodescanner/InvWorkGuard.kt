package com.example.barcodescanner

/**
 * Nustato, ar darbo DB yra nebaigtas darbas. Skaito per [InvSql], o ne per android.database API.
 */
class InvWorkGuard(private val sql: InvSql) {

    /**
     * Lists which of the three tables exist, so later queries never touch a missing table.
     */
    private fun tables(): Set<String> = sql.query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (" +
            "'inv_jobs', 'session_meta', 'products')", emptyArray()) { it.str(0)!! }.toSet()

    /** Ar yra bent viena aktyvi inventorizacija. */
    fun inventoryActive(): Boolean = tables().let { t ->
        "inv_jobs" in t && sql.query(
            "SELECT COUNT(*) FROM inv_jobs WHERE state = 'ACTIVE'", emptyArray()) { it.long(0)!! }
            .first() > 0L
    }

    /** Grąžina aktyvaus darbo rūšį arba null, jei aktyvaus darbo nėra. */
    fun activeWork(): InvActiveWork? {
        val t = tables()
        // Checked first, so an active inventory job outranks any session or product data.
        if ("inv_jobs" in t && sql.query(
                "SELECT COUNT(*) FROM inv_jobs WHERE state = 'ACTIVE'", emptyArray()) { it.long(0)!! }
                .first() > 0L) return InvActiveWork.INVENTORY
        val mode = if ("session_meta" in t) sql.query(
            "SELECT state, work_mode FROM session_meta WHERE id = 1", emptyArray()) {
                (it.str(0) ?: "") to (it.str(1) ?: "")
            }.firstOrNull() else null
        // Only an exact work_mode match gives PUTAWAY; any other value, including empty, means
        // CHECKING. Other states or a missing row fall through.
        when (mode?.first) {
            "ACTIVE" -> return if (mode?.second == "DĖLIOJIMAS") InvActiveWork.PUTAWAY
                               else InvActiveWork.CHECKING
            // užbaigta sesija nelaikoma darbu
            "COMPLETED" -> return null
        }
        // Bet kokie įrašai products lentelėje laikomi kitu darbu.
        if ("products" in t && sql.query("SELECT COUNT(*) FROM products", emptyArray()) { it.long(0)!! }
                .first() > 0L) return InvActiveWork.OTHER
        return null
    }
}
