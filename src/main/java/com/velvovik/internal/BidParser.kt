package com.velvovik.internal

import ads.AdSize
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.bidding.Bid
import org.json.JSONObject

internal object BidParser {

    /**
     * The highest-priced bid of an OpenRTB bid response, or null when it has none or answers
     * another auction (its id is not auctionId).
     */
    fun parseBid(json: JSONObject, auctionId: String): Bid? {
        val id = json.optString("id")
        if (id.isNotEmpty() && id != auctionId) return null
        val seatBids = json.optJSONArray("seatbid") ?: return null
        var best: Bid? = null
        for (i in 0 until seatBids.length()) {
            val seatBid = seatBids.optJSONObject(i) ?: continue
            val bids = seatBid.optJSONArray("bid") ?: continue
            for (j in 0 until bids.length()) {
                val bid = bids.optJSONObject(j) ?: continue
                if (best == null || bid.optDouble("price", 0.0) > best.getPrice()) {
                    best = Bid(bid, auctionId, json.optString("bidid"), seatBid.optString("seat"), json.optString("cur"))
                }
            }
        }
        return best
    }

    /** Why a response has no bid: its "error", its no-bid reason "nbr", or a generic message. */
    fun getErrorMessage(json: JSONObject): String {
        json.optString("error").ifEmpty { null }?.let { return it }
        if (json.has("nbr")) return "No bid, reason " + json.optInt("nbr")
        return if ((json.optJSONArray("seatbid")?.length() ?: 0) == 0) "No bids in response"
        else "Invalid bid response"
    }

    /**
     * Readies an ad's view for the banner container: it leaves a former parent and is centred,
     * keeping its own width and height (wrapping its content when it has none).
     */
    fun prepareView(view: View) {
        view.removeFromParent()
        val current = view.layoutParams
        view.layoutParams = FrameLayout.LayoutParams(
            current?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            current?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    }

    /** The size in pixels. */
    fun buildFixedLayoutParams(size: AdSize, context: Context): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(size.getWidthPixels(context), size.getHeightPixels(context))

    /**
     * A fixed size keeps its pixels. A dynamic size fills the width, at its height, except inline
     * ads and sizes no standard size fits (type 3), which set their own height.
     */
    fun buildLayoutParams(size: AdSize, context: Context, sizeType: Int): ViewGroup.LayoutParams = when {
        !size.isDynamic() -> buildFixedLayoutParams(size, context)
        size.isInline || sizeType == 3 ->
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        else -> ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.getHeightPixels(context))
    }
}
