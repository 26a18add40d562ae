package com.cynenex.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The browser.storage.local this module stands in for, persisted to one file.
 *
 * [set] writes only when a value changed and returns the `{oldValue, newValue}` pairs
 * of the changes.
 */
class Storage(private val file: File) {
    /**
     * A missing or corrupt file starts an empty store.
     */
    private val store: JSONObject = readJson(file) ?: JSONObject()

    @Synchronized
    fun get(keys: Any?): JSONObject =
        JSONObject().also { out ->
            when (keys) {
                // Null asks for every stored key.
                null, JSONObject.NULL -> {
                    for (k in store.keys()) out.put(k, store.get(k))
                }
                is String -> if (store.has(keys)) out.put(keys, store.get(keys))
                is JSONArray -> for (i in 0 until keys.length()) keys.optString(i).let { if (store.has(it)) out.put(it, store.get(it)) }
                is JSONObject -> for (k in keys.keys()) out.put(k, if (store.has(k)) store.get(k) else keys.get(k))
            }
        }

    /** Whether the stored value is truthy: not missing, null, false, 0 or an empty string. */
    @Synchronized
    fun truthy(key: String): Boolean {
        val value = store.opt(key)
        return value != null && value != JSONObject.NULL && value != false && value != 0 && value != ""
    }

    /** Sets [items]; returns the changes that will be reported, empty if there were none. */
    @Synchronized
    fun set(items: JSONObject): JSONObject {
        val changes = JSONObject()
        for (k in items.keys()) {
            val new = items.get(k)
            val old = store.opt(k)
            // Same class and same text counts as unchanged, so 1 and "1" differ and are reported,
            // while an identical value is neither reported nor written.
            if (old != null && old.javaClass == new.javaClass && old.toString() == new.toString()) continue
            // oldValue is left out for a key that was not stored before.
            changes.put(k, JSONObject().apply { if (old != null) put("oldValue", old); put("newValue", new) })
            store.put(k, new)
        }
        // The file is rewritten only when something changed.
        if (changes.length() > 0) writeJson(file, store)
        return changes
    }

    @Synchronized
    fun remove(keys: JSONArray): JSONObject =
        JSONObject().also { changes ->
            for (i in 0 until keys.length()) keys.optString(i).takeIf(store::has)?.let { k ->
                changes.put(k, JSONObject().put("oldValue", store.get(k)))
                store.remove(k)
            }
            if (changes.length() > 0) writeJson(file, store)
        }
}
