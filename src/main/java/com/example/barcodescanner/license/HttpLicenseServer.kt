package com.example.barcodescanner.license

import org.json.JSONException
import org.json.JSONObject

/**
 * An absent key and an explicit JSON null both give null.
 */
fun JSONObject.optStr(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

fun JSONObject.reqStr(name: String): String =
    optStr(name) ?: throw JSONException("trūksta $name")

fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null
