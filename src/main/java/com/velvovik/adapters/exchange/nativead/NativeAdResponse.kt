/*
 * Parses a native ad JSON response into title, images, data values, VAST tag, links and tracker
 * lists; the JSON may be wrapped in a "native" object or given bare. The JSON constructor reads
 * the top-level fields and link first, then walks the assets array. mergeFrom can later fill
 * remaining gaps from a second response. Only this class writes the fields, except renderer, which
 * callers set directly.
 */
package com.velvovik.adapters.exchange.nativead

import com.velvovik.adapters.exchange.api.rendering.AdRenderingUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NativeAdResponse {

    var title: String? = null
        private set
    var vastTag: String? = null
        private set
    var renderer: AdRenderingUtils? = null

    /**
     * The index is the data asset's type, so only types 0 through 12 are kept and other types are
     * dropped.
     */
    var dataValues: Array<String?> = arrayOfNulls(13)
        private set
    var privacy: String? = null
        private set
    var assetsUrl: String? = null
        private set
    var iconImage: NativeImage? = null
        private set
    var mainImage: NativeImage? = null
        private set
    var clickUrl: String? = null
        private set
    var fallbackUrl: String? = null
        private set
    var clickTrackers: MutableList<String> = ArrayList()
        private set
    var impressionTrackers: MutableList<String> = ArrayList()
        private set

    constructor()

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        val native = json.optJSONObject("native") ?: json

        privacy = native.opt("privacy")?.toString()
        assetsUrl = native.opt("assetsurl")?.toString()
        // The top-level link is read before any asset, so if it has a url, no asset link is parsed
        // later.
        parseLink(native)

        run {
            val trackers = native.optJSONArray("imptrackers")
            if (trackers != null) {
                for (index in 0 until trackers.length()) {
                    val string = if (!trackers.isNull(index)) trackers.getString(index) else null
                    if (string != null && !string.isBlank()) {
                        impressionTrackers.add(string)
                    }
                }
            }
        }

        run {
            // Each event tracker object with a url is appended to impressionTrackers as is,
            // without the blank filter used for imptrackers.
            val trackers = native.optJSONArray("eventtrackers")
            if (trackers != null) {
                for (index in 0 until trackers.length()) {
                    val tracker = trackers.optJSONObject(index) ?: continue
                    val trackerUrl = tracker.opt("url")?.toString() ?: continue
                    impressionTrackers.add(trackerUrl)
                }
            }
        }

        val assets: JSONArray? = native.optJSONArray("assets")
        if (assets != null) {
            for (index in assets.length() - 1 downTo 0) {
                // iterate backwards so values from earlier assets take precedence
                val element = assets.getJSONObject(index)

                // Assets run from last to first, so the highest-index asset whose link has a url
                // sets clickUrl and stops further link parsing. Click trackers from every link
                // parsed before that still accumulate.
                if (clickUrl == null) {
                    parseLink(element)
                }

                // For title, image, data and video, the lowest-index asset is processed last and
                // overwrites the others. For example, titles "A" at index 0 and "B" at index 1
                // leave title = "A".
                element.optJSONObject("title")?.let {
                    val text = it.opt("text")?.toString()
                    if (!text.isNullOrBlank()) {
                        title = text
                    }
                }
                element.optJSONObject("img")?.let {
                    val nativeImage = NativeImage(it)
                    if (!nativeImage.url.isBlank()) {
                        // Only type 1 becomes iconImage. Any other type, including none, becomes
                        // mainImage.
                        if (nativeImage.type == 1)
                            iconImage = nativeImage
                        else mainImage = nativeImage
                    }
                }
                element.optJSONObject("data")?.let {
                    val type = it.optInt("type", -1)
                    val value = it.opt("value")?.toString()
                    // Example: {"type": 2, "value": "4.5"} stores "4.5" at index 2. A missing type
                    // reads as -1 and is skipped, as are blank values.
                    if (type in dataValues.indices && !value.isNullOrBlank()) {
                        dataValues[type] = value
                    }
                }
                element.optJSONObject("video")?.let {
                    // optString gives an empty string when vasttag is absent, and the blank check
                    // rejects it.
                    val vast = it.optString("vasttag")
                    if (vast.isNotBlank()) {
                        vastTag = vast
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun parseLink(obj: JSONObject) {
        val link = obj.optJSONObject("link") ?: return
        // Both values are overwritten on every call that finds a link, and become null when their
        // key is missing.
        clickUrl = link.opt("url")?.toString()
        fallbackUrl = link.opt("fallback")?.toString()

        val trackers: JSONArray? = link.optJSONArray("clicktrackers")
        if (trackers != null) {
            for (index in 0 until trackers.length()) {
                val string = if (!trackers.isNull(index)) trackers.getString(index) else null
                if (string?.isBlank() == false) {
                    clickTrackers.add(string)
                }
            }
        }
    }

    /**
     * Fills only fields that are still null here from other. Values already set always win.
     * fallbackUrl and renderer are left untouched.
     */
    fun mergeFrom(other: NativeAdResponse) {
        if (clickUrl == null) {
            clickUrl = other.clickUrl
        }
        if (privacy == null) {
            privacy = other.privacy
        }
        if (title == null) {
            title = other.title
        }
        if (iconImage == null) {
            iconImage = other.iconImage
        }
        if (mainImage == null) {
            mainImage = other.mainImage
        }
        if (assetsUrl == null) {
            assetsUrl = other.assetsUrl
        }
        if (vastTag == null) {
            vastTag = other.vastTag
        }
        // Blank entries, not only null ones, take the other response's value.
        for (i in dataValues.indices) {
            val value = dataValues[i]
            if (value.isNullOrBlank()) {
                dataValues[i] = other.dataValues[i]
            }
        }
        // Concatenating and applying distinct keeps this object's trackers first and drops
        // repeats. The lists are replaced by new instances, so a reference taken before the merge
        // does not see the added entries.
        impressionTrackers = (impressionTrackers + other.impressionTrackers).distinct().toMutableList()
        clickTrackers = (clickTrackers + other.clickTrackers).distinct().toMutableList()
    }
}
