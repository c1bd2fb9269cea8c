/*
 * Loads Pangle interstitials. After PangleAdLoader stores the request, loadAd sends any bid
 * response with the unit id and this loader as listener. The shared base then prices the result
 * and wraps it as PangleInterstitialAd; unless the request is a bid, it hands the ad to
 * adCallback.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.velvovik.mediation.core.MediationRequest

internal class PangleInterstitialLoader(
    placementId: String
) : PangleAdLoader<PAGInterstitialAd, PangleInterstitialAd>(placementId), PAGInterstitialAdLoadListener {

    override fun loadAd(request: MediationRequest) {
        super.loadAd(request)

        val loadRequest = PAGInterstitialRequest()
        loadRequest.setAdString(request.bidResponse)
        // Runs after super.loadAd, so the SDK callback always finds the stored request.
        PAGInterstitialAd.loadAd(request.unitId, loadRequest, this)
    }

    override fun wrapAd(ad: PAGInterstitialAd): PangleInterstitialAd {
        return PangleInterstitialAd(ad, unitId)
    }

    override fun deliverAd(request: MediationRequest, ad: PangleInterstitialAd) {
        request.adCallback.onAdLoaded(ad)
    }
}
