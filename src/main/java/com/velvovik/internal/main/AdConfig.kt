package com.velvovik.internal.main

import com.velvovik.internal.JsonUtils
import com.velvovik.internal.content.ParameterStore
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.sdk.AdFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's remote configuration. Its parameters are the config's "params"; sources are the
 * mediation units in config order, and the per-format arrays run parallel to them.
 */
internal class AdConfig(@JvmField val json: JSONObject?) : ParameterStore(null) {

    @JvmField
    val sources: List<SourceSettings>

    /** Per format, the weight of each source for the loader's core candidates. */
    @JvmField
    val formatWeights: Array<FloatArray?>

    /** Per format, the price of each source in its mediation layer; 0 leaves it out. */
    @JvmField
    val predefinedPrices: Array<FloatArray?>

    /** Per format: bit 1 no level caps, bit 2 keep the waterfall position, bit 8 run the waterfall with bidding. */
    @JvmField
    val formatFlags: IntArray

    @JvmField
    val endlessPages: Int

    /** Service flags; bit 0x200 applies the revenue scale. */
    @JvmField
    val flags: Int

    @JvmField
    val scale: Float

    @JvmField
    val primaryAppId: String?

    @JvmField
    val secondaryAppId: String?

    init {
        val units = json?.optJSONArray("sources")
        sources = List(units?.length() ?: 0) { SourceSettings(units!!.getJSONObject(it)) }
        formatWeights = perFormat(json?.optJSONObject("weights"))
        predefinedPrices = perFormat(json?.optJSONObject("prices"))
        val perFormat = json?.optJSONObject("formatFlags")
        formatFlags = IntArray(AdFormat.COUNT) { i -> perFormat?.optInt(AdFormat.entries[i].prefix) ?: 0 }
        flags = json?.optInt("flags") ?: 0
        scale = json?.optDouble("scale", 1.0)?.toFloat() ?: 1f
        endlessPages = json?.optInt("endless") ?: 0
        primaryAppId = json?.optString("appId")?.ifEmpty { null }
        secondaryAppId = json?.optString("appKey")?.ifEmpty { null }
        json?.optJSONObject("params")?.let { params = JsonUtils.toMap(it) }
        AdapterRegistry.configureAdapters(json?.optJSONArray("adapters"))
    }

    companion object {
        /** Reads {"banner": [..], "inter": [..], ...} into arrays by format index. */
        private fun perFormat(json: JSONObject?): Array<FloatArray?> = Array(AdFormat.COUNT) { i ->
            json?.optJSONArray(AdFormat.entries[i].prefix)?.let { list: JSONArray ->
                FloatArray(list.length()) { list.optDouble(it).toFloat() }
            }
        }
    }
}
