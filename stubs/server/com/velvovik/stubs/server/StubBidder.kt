// Stand-in for the SDK's server: the bidder, one OpenRTB 2.5 bid computed per imp of a request.
package com.velvovik.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Computes bid responses for the [StubServer] at [baseUrl].
 *
 * Each imp is read as one format, the first it has of:
 * - `native`: base CPM 2.00 USD;
 * - `video`: full-screen video, base CPM 8.00 USD;
 * - `banner` with `instl`=1: full-screen, base CPM 4.00 USD;
 * - `banner`: base CPM 0.50 USD at 320x50, scaled by area (300x250 pays 2.34), in cents.
 * The price is the base CPM raised to the imp's `bidfloor`; a floor above twice the base gets
 * no bid. Sizes come from `w`/`h` (or the first `format`), else 320x50 for a banner and 320x480
 * full-screen. Banners, full-screen and video get an HTML page as `adm`, native a native 1.2 JSON
 * with two impression trackers.
 */
internal class StubBidder(private val baseUrl: String) {

    /** One imp's ad: its format name, size and base CPM. */
    private class Slot(val format: String, val w: Int, val h: Int, val cpm: Double)

    /** The bid response for [request], or null when no imp gets a bid. */
    fun respond(request: JSONObject): JSONObject? {
        val imps = request.optJSONArray("imp") ?: JSONArray()
        val bids = JSONArray()
        for (i in 0 until imps.length()) imps.optJSONObject(i)?.let(::bid)?.let { bids.put(it) }
        if (bids.length() == 0) return null
        return JSONObject()
            .put("id", request.optString("id"))
            .put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("seat", "stub").put("bid", bids)))
    }

    /** The imp's format, size and base CPM; null when it has no native, video or banner. */
    private fun slot(imp: JSONObject): Slot? {
        if (imp.optJSONObject("native") != null) return Slot("native", 0, 0, 2.0)
        val video = imp.optJSONObject("video")
        val ad = video ?: imp.optJSONObject("banner") ?: return null
        val size = ad.takeIf { it.optInt("w") > 0 }
            ?: ad.optJSONArray("format")?.optJSONObject(0) ?: ad
        val fullScreen = video != null || imp.optInt("instl") == 1
        val w = size.optInt("w").takeIf { it > 0 } ?: 320
        val h = size.optInt("h").takeIf { it > 0 } ?: if (fullScreen) 480 else 50
        return when {
            video != null -> Slot("video", w, h, 8.0)
            fullScreen -> Slot("fullscreen", w, h, 4.0)
            else -> Slot("banner", w, h, Math.round(50.0 * w * h / (320 * 50)) / 100.0)
        }
    }

    /** The bid for [imp], or null when it has no known format or its floor is too high. */
    private fun bid(imp: JSONObject): JSONObject? {
        val slot = slot(imp) ?: return null
        val floor = imp.optDouble("bidfloor", 0.0)
        if (floor > slot.cpm * 2) return null
        val impId = imp.optString("id")
        val query = "imp=" + URLEncoder.encode(impId, "UTF-8")
        val click = "$baseUrl/click?$query"
        val adm = if (slot.format == "native") native(imp, impId, click) else html(slot, click)
        val bid = JSONObject()
            .put("id", "stub-$impId")
            .put("impid", impId)
            .put("price", maxOf(slot.cpm, floor))
            .put("adm", adm)
            .put("crid", "stub-${slot.format}" + if (slot.w > 0) "-${slot.w}x${slot.h}" else "")
            .put("nurl", "$baseUrl/win?$query&price=\${AUCTION_PRICE}")
            .put("burl", "$baseUrl/bill?$query&price=\${AUCTION_PRICE}")
            .put("lurl", "$baseUrl/loss?$query&reason=\${AUCTION_LOSS}")
            .put("adomain", JSONArray().put("example.com"))
        if (slot.w > 0) bid.put("w", slot.w).put("h", slot.h)
        return bid
    }

    /** A page naming the format and size, all one link to the click URL. */
    private fun html(slot: Slot, click: String) =
        "<!DOCTYPE html><html><body style=\"margin:0\"><a href=\"$click\" style=\"display:block;" +
            "width:${slot.w}px;height:${slot.h}px;background:#ddd\">Stub ${slot.format} " +
            "${slot.w}x${slot.h}</a></body></html>"

    /**
     * A native 1.2 response with one asset per requested asset it can fill, as a JSON string;
     * wrapped in "native" when the request was.
     */
    private fun native(imp: JSONObject, impId: String, click: String): String {
        val request = JSONObject(imp.optJSONObject("native")?.optString("request", "{}") ?: "{}")
        val wrapped = request.optJSONObject("native")
        val asked = (wrapped ?: request).optJSONArray("assets") ?: JSONArray()
        val assets = JSONArray()
        for (i in 0 until asked.length()) {
            val ask = asked.optJSONObject(i) ?: continue
            asset(ask, impId, click)?.let { assets.put(it.put("id", ask.optInt("id"))) }
        }
        val response = JSONObject().put("ver", "1.2").put("assets", assets)
            .put("link", JSONObject().put("url", click))
            .put("imptrackers", JSONArray().put("$baseUrl/imp?imp=$impId&n=1").put("$baseUrl/imp?imp=$impId&n=2"))
        return (if (wrapped != null) JSONObject().put("native", response) else response).toString()
    }

    /** A title text (cut to `len`), an image of this server, a text by data type, or a VAST; images and texts name their type. */
    private fun asset(ask: JSONObject, impId: String, click: String): JSONObject? {
        ask.optJSONObject("title")?.let {
            val text = "Stub native title".take(it.optInt("len").takeIf { len -> len > 0 } ?: 100)
            return JSONObject().put("title", JSONObject().put("text", text))
        }
        ask.optJSONObject("img")?.let {
            val type = it.optInt("type")
            val url = "$baseUrl/img/${IMAGES[type] ?: "img$type"}-${ask.optInt("id")}.png"
            return JSONObject().put("img", JSONObject().put("url", url).put("w", 64).put("h", 64).put("type", type))
        }
        ask.optJSONObject("data")?.let {
            val value = DATA[it.optInt("type")] ?: "Stub data ${it.optInt("type")}"
            return JSONObject().put("data", JSONObject().put("type", it.optInt("type")).put("value", value))
        }
        if (ask.optJSONObject("video") != null) {
            val vast = "<VAST version=\"4.0\"><Ad id=\"$impId\"><InLine><AdSystem>stub</AdSystem>" +
                "<AdTitle>Stub video</AdTitle><Creatives><Creative><Linear><Duration>00:00:15" +
                "</Duration><VideoClicks><ClickThrough><![CDATA[$click]]></ClickThrough>" +
                "</VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>"
            return JSONObject().put("video", JSONObject().put("vasttag", vast))
        }
        return null
    }

    private companion object {
        /** Image asset types: 1 icon, 3 main. */
        val IMAGES = mapOf(1 to "icon", 3 to "main")

        /** Data asset texts: 1 sponsored, 2 description, 3 rating, 12 call to action. */
        val DATA = mapOf(
            1 to "Stub Advertiser", 2 to "Stub native description", 3 to "4.5", 12 to "Install",
        )
    }
}
