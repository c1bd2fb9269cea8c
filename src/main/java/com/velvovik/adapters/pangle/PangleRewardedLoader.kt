/*
 * Loads Pangle rewarded ads through the shared PangleAdLoader flow, adds the app's user id to the
 * SDK request and delivers the wrapped PangleRewardedAd through adCallback.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.velvovik.mediation.core.MediationRequest
import config.SdkConfig

internal class PangleRewardedLoader(
    placementId: String
) : PangleAdLoader<PAGRewardedAd, PangleRewardedAd>(placementId),
    PAGRewardedAdLoadListener {

    override fun loadAd(request: MediationRequest) {
        super.loadAd(request)

        val loadRequest = PAGRewardedRequest()
        // The user id is sent under "user_id" only when SdkConfig has one, and otherwise no extra
        // info is set.
        SdkConfig.userSettings.userId?.let { userId ->
            val extraInfo = HashMap<String, Any>()
            extraInfo["user_id"] = userId
            loadRequest.setExtraInfo(extraInfo)
        }
        loadRequest.setAdString(request.bidResponse)
        // Runs after super.loadAd, so the request is stored before the SDK can answer.
        PAGRewardedAd.loadAd(request.unitId, loadRequest, this)
    }

    override fun wrapAd(ad: PAGRewardedAd): PangleRewardedAd {
        return PangleRewardedAd(ad, unitId)
    }

    override fun deliverAd(request: MediationRequest, ad: PangleRewardedAd) {
        request.adCallback.onAdLoaded(ad)
    }
}
