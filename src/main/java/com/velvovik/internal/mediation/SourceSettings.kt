/*
 * Holds one ad source entry: its source, label, raw settings text and level, built from arguments
 * or from JSON. identifier joins the source name and label. loadParameters parses the settings
 * text into the inherited params map.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.ParameterStore
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.JsonUtils
import com.velvovik.mediation.AdSettingsProvider
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class SourceSettings(
    val source: AdSource,
    override val label: String = "",
    val settings: String = "",
    val level: Int = 0,
) : ParameterStore(null), AdSettingsProvider {

    /**
     * A missing label or settings becomes an empty string through optString, and a missing lvl
     * becomes 0.
     */
    constructor(json: JSONObject) : this(
        source = AdSource.fromJson(json),
        label = json.optString("label"),
        settings = json.optString("settings"),
        level = json.optInt("lvl", 0)
    )

    override val sourceName: String
        get() = source.name

    override val sourceId: Int
        get() = source.id

    override val identifier: String
        get() {
            // An empty label gives just the source name; label x gives the name followed by _x.
            return if (label.isEmpty()) source.name
            else source.name + '_' + label
        }

    override fun loadParameters() {
        val message = "Invalid json $identifier: $settings"
        runCatching {
            // Empty settings set params to null. Text that is not a JSON object throws, the error
            // is logged, and params keeps its previous value.
            params = if (settings.isNotEmpty()) {
                val value = JSONTokener(settings).nextValue()
                if (value !is JSONObject) throw JSONException("Unterminated object")
                JsonUtils.toMap(value)
            } else null
        }.onFailure {
            Log.println(Log.ERROR, "CAS.AI", "Service: " + message + ExceptionUtils.describe(it, StringBuilder(": ")))
        }
    }

    override fun toString(): String {
        return identifier
    }
}
