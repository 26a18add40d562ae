package com.cynenex.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing file and an unreadable one both give null.
 */
fun readJson(file: File): JSONObject? =
    try {
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (e: Exception) {
        null // corrupt file is a reset, not a crash
    }

fun writeJson(
    file: File,
    json: Any,
) {
    val tmp = File("${file.path}.tmp")
    tmp.writeText(json.toString())
    tmp.renameTo(file) // write aside, then swap in, so a half-written save never replaces the old file
}

/**
 * Every entry is turned into its text, so a number 5 comes back as "5"; a null array gives an
 * empty list.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { get(it).toString() }

/**
 * Entries that are not objects are skipped, not failed on.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) {
        emptyList()
    } else {
        (0 until length()).mapNotNull(::optJSONObject)
    }
