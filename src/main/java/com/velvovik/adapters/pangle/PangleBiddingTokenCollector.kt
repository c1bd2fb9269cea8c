/*
 * Collects a Pangle bidding token for a BiddingRequest. requestBiddingToken applies user data,
 * fills in the slot, the ADX id and, for banners only, the size, then asks PAGSdk for a token with
 * this object as the callback, and onBiddingTokenCollected reports the result through onSuccess.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.BiddingTokenCallback
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.velvovik.mediation.core.BiddingRequest

internal class PangleBiddingTokenCollector(
    private val request: BiddingRequest
) : BiddingTokenCallback {

    fun requestBiddingToken() {
        request.applyUserData()

        val biddingRequest = PAGBiddingRequest()
        biddingRequest.setSlotId(request.unitId)
        biddingRequest.setAdxId(request.getString("pag_adx_id"))

        if (request.format.isBanner) {
            biddingRequest.setBannerSize(request.bannerRequest.toBannerSize())
        }

        PAGSdk.getBiddingToken(request.context, biddingRequest, this)
    }

    override fun onBiddingTokenCollected(token: String?) {
        // A null token is reported as an empty string, not as a failure.
        request.onSuccess(token ?: "")
    }
}
