package com.example.barcodescanner

import java.io.IOException
import org.json.JSONObject

const val RACKVIA_INV_ARCHIVE_MODE = "INVENTORIZACIJA"
const val RACKVIA_INV_ARCHIVE_PART = 200_000

internal fun rackviaProductJson(p: Product): String {
    val o = JSONObject()
    o.put("dbId", p.dbId)
    o.put("barkodas", p.barkodas)
    o.put("prekesNr", p.prekesNr)
    // The tag tells the reader to parse quantities with rackviaParseQuantity; without it they are
    // read as legacy integers.
    o.put("quantityFormat", "DECIMAL2")
    o.put("gauta", rackviaFormatQuantityCanonical(p.gauta))
    o.put("vieta", p.vieta)
    o.put("suskaiciuota", rackviaFormatQuantityCanonical(p.suskaiciuota))
    o.put("padeta", rackviaFormatQuantityCanonical(p.padeta))
    o.put("pradineVieta", p.pradineVieta)
    o.put("pavadinimas", p.pavadinimas)
    o.put("kaina", p.kaina)
    o.put("likutisSandelyje", p.likutisSandelyje)
    o.put("xPreke", p.xPreke)
    o.put("grazinimas", p.grazinimas)
    o.put("kainosKlaida", p.kainosKlaida)
    o.put("grazinimasPraleista", p.grazinimasPraleista)
    // Written only when true; the reader's optBoolean gives false when the key is absent.
    if (p.extraFound) o.put("extraFound", true)
    if (p.placementTracked) {
        o.put("placementTracked", true)
        // Stored auto amount is clamped to 0..padeta, with negative padeta treated as 0. Example:
        // padeta 5, padetaAuto 7 gives 5.
        o.put("padetaAuto", rackviaFormatQuantityCanonical(p.padetaAuto.coerceIn(0L, p.padeta.coerceAtLeast(0L))))
    }
    return o.toString()
}

/**
 * Throws IOException when a quantity does not parse for its format.
 */
internal fun rackviaProductFromJson(raw: String): Product {
    val o = JSONObject(raw)
    return Product(
        dbId = o.optLong("dbId"),
        barkodas = o.optString("barkodas"),
        prekesNr = o.optString("prekesNr"),
        gauta = o.archiveQty("gauta"),
        vieta = o.optString("vieta"),
        suskaiciuota = o.archiveQty("suskaiciuota"),
        padeta = o.archiveQty("padeta"),
        pradineVieta = o.optString("pradineVieta"),
        pavadinimas = o.optString("pavadinimas"),
        kaina = o.optString("kaina"),
        likutisSandelyje = o.optString("likutisSandelyje"),
        xPreke = o.optBoolean("xPreke"),
        grazinimas = o.optBoolean("grazinimas"),
        kainosKlaida = o.optBoolean("kainosKlaida"),
        grazinimasPraleista = o.optBoolean("grazinimasPraleista"),
        extraFound = o.optBoolean("extraFound"),
        padetaAuto = if (o.optBoolean("placementTracked") && o.has("padetaAuto")) o.archiveQty("padetaAuto") else 0L,
        placementTracked = o.optBoolean("placementTracked")
    )
}

// Archives from older versions store quantities in other formats.
private fun JSONObject.archiveQty(name: String): Long {
    // A missing or unknown format takes the legacy integer path, where a missing value reads as 0.
    return when (optString("quantityFormat")) {
        "DECIMAL2" -> rackviaParseQuantity(optString(name), allowEmpty = true)
            ?: throw IOException("Blogas archyvo kiekis: $name")
        "DECIMAL3" -> rackviaParseLegacyDecimal3(optString(name))
            ?: throw IOException("Seno archyvo kiekis negali būti parodytas 0,01 tikslumu: $name")
        else -> rackviaScaleLegacyQuantity(optLong(name))
    }
}

fun rackviaItemNumberMatches(prekesNr: String, query: String): Boolean {
    val nedel = query.trim()
    // A blank or whitespace-only query never matches. Otherwise this is a case-insensitive
    // substring test on the trimmed query.
    return nedel.isNotEmpty() && prekesNr.contains(nedel, ignoreCase = true)
}
