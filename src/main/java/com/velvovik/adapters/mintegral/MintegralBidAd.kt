/*
 * Runs one bid through the SDK BidManager as soon as an instance is built, and reports the result
 * once to the BidRequest passed in. Whichever of onSuccessed or onFailed arrives first clears
 * bidRequest, so any later callback is ignored. A successful response is kept for its token, price
 * and creative id. It is then used to send a win or loss notice, and a loss notice clears it.
 */
package com.velvovik.adapters.mintegral

import android.app.Application
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidRequest
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.sdk.AdFormat
import com.mbridge.msdk.mbbid.common.BidResponsedEx
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import ads.AdError

class MintegralBidAd(
    request: BidRequest,
    bidParams: CommonBidRequestParams,
    private val unitId: String?
) : AdBase(), AdUnit, AdEventHandler, BidListennning {

    private var bidRequest: BidRequest? = request
    private val adFormat: AdFormat = request.format
    private val appContext: Application = request.context

    private var response: BidResponsed? = null

    /**
     * The bid starts inside the constructor; bidRequest is already set because property
     * initializers above run before this block in declaration order.
     */
    init {
        BidManager(bidParams).apply {
            setBidListener(this@MintegralBidAd)
            bid()
        }
    }

    override fun destroy() {
        super.destroy()
        response = null
        bidRequest = null
    }

    override fun getBidResponse(): String? = response?.bidToken

    override fun onSuccessed(responsed: BidResponsed?) {
        val request = bidRequest ?: return
        bidRequest = null

        if (responsed == null) {
            request.onFail(AdError(0, "Loaded null bid response"))
            return
        }
        response = responsed
        // A price that does not parse as a number becomes 0.0 instead of failing the bid.
        costPerMille = try {
            responsed.price.toDouble()
        } catch (ignored: Throwable) {
            0.0
        }

        if (responsed is BidResponsedEx) {
            creativeId = responsed.cid
        }
        revenuePrecision = 1

        request.onSuccess(this)
    }

    override fun onFailed(error: String?) {
        bidRequest?.onFail(toAdError(error))
        bidRequest = null
    }

    override fun onBidWin(
        request: BidResponseRequest<*>,
        price: Double,
        network: Int
    ) {
        response?.sendWinNotice(appContext)
        // Writes unitId under "<format prefix>_placement", the same key getPlacementKey reads when
        // the screen ad is later created.
        request.setParameter(adFormat.prefix + "_placement", unitId)
        request.onBidWon()
    }

    override fun onBidLoss(
        reason: Int,
        price: Double,
        network: Int
    ) {
        // Reason 2: the bid won but the ad was not shown
        val code = if (reason == 2)
            BidLossCode.bidWinButNotShow()
        else
            BidLossCode.bidPriceNotHighest()
        // After the notice the response is dropped, so getBidResponse returns null from then on.
        response?.sendLossNotice(appContext, code)
        response = null
    }

}
