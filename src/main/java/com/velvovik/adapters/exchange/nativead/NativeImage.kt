package com.velvovik.adapters.exchange.nativead

import org.json.JSONObject

/**
 * An "img" asset of a native response: its url (empty when absent), its size in pixels (0 when
 * absent) and its type (-1 when absent).
 */
class NativeImage(json: JSONObject) {
    val url: String = json.optString("url")
    val width: Int = json.optInt("w", 0)
    val height: Int = json.optInt("h", 0)
    val type: Int = json.optInt("type", -1)
}
