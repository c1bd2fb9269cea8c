package com.velvovik.internal

import org.json.JSONObject

internal object JsonUtils {

    /** Copies the object's top-level values into a map with lowercase keys; nulls are left out. */
    fun toMap(json: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.opt(key)
            if (value != null && value != JSONObject.NULL) map[key.lowercase()] = value
        }
        return map
    }
}
