package com.velvovik.mediation.bidding

import org.json.JSONObject

/**
 * One bid of an OpenRTB bid response: creativeJson is the bid object, seat its seatbid's seat.
 * Notice URLs and markup get the OpenRTB ${AUCTION_...} macros substituted.
 */
class Bid(
    val creativeJson: JSONObject,
    private val auctionId: String,
    private val bidId: String,
    private val seat: String,
    private val currency: String
) {

    fun getPrice(): Double = creativeJson.optDouble("price", 0.0)

    /** The markup (adm); empty when the bid has none. */
    fun getAdMarkup(): String = creativeJson.optString("adm")

    fun getCreativeId(): String? = creativeJson.optString("crid").ifEmpty { null }

    /** The response's currency; empty when it names none, which means USD. */
    fun getCurrency(): String = currency

    fun getWinNoticeUrl(price: Double): String? = getTrackingUrl("nurl", price, price, "")

    fun getBillingUrl(price: Double): String? = getTrackingUrl("burl", price, price, "")

    /** The loss notice with the loss reason code and the winning price. */
    fun getLossNoticeUrl(reason: Int, price: Double): String? =
        getTrackingUrl("lurl", price, price, reason.toString())

    /**
     * The URL under key (nurl, burl or lurl), null when absent. ${AUCTION_PRICE} becomes
     * clearingPrice, or bidPrice while no clearing price is known; ${AUCTION_LOSS} becomes loss.
     */
    fun getTrackingUrl(key: String, bidPrice: Double, clearingPrice: Double, loss: String): String? {
        val url = creativeJson.optString(key).ifEmpty { return null }
        return applyMacros(url, bidPrice, clearingPrice, loss)
    }

    /** The markup with the macros substituted, as in getTrackingUrl. */
    fun buildAdMarkup(markup: String, bidPrice: Double, clearingPrice: Double, loss: String): String =
        applyMacros(markup, bidPrice, clearingPrice, loss)

    private fun applyMacros(text: String, bidPrice: Double, clearingPrice: Double, loss: String): String {
        if (!text.contains("\${AUCTION_")) return text
        val price = if (clearingPrice > 0.0) clearingPrice else bidPrice
        return text
            .replace("\${AUCTION_PRICE}", price.toString())
            .replace("\${AUCTION_LOSS}", loss)
            .replace("\${AUCTION_ID}", auctionId)
            .replace("\${AUCTION_BID_ID}", bidId)
            .replace("\${AUCTION_IMP_ID}", creativeJson.optString("impid"))
            .replace("\${AUCTION_SEAT_ID}", seat)
            .replace("\${AUCTION_AD_ID}", creativeJson.optString("adid"))
            .replace("\${AUCTION_CURRENCY}", currency.ifEmpty { "USD" })
    }
}
