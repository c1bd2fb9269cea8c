package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.velvovik.mediation.core.MediationRequest

internal class PangleBannerLoader(
    placementId: String
) : PangleAdLoader<PAGBannerAd, PangleBannerAd>(placementId), PAGBannerAdLoadListener {

    override fun loadAd(request: MediationRequest) {
        super.loadAd(request)

        // Size comes from the same MediationBannerAdRequest mapping used for the bidding token.
        val loadRequest = PAGBannerRequest(request.asBannerRequest().toBannerSize())
        loadRequest.setAdString(request.bidResponse)
        PAGBannerAd.loadAd(request.unitId, loadRequest, this)
    }

    override fun wrapAd(ad: PAGBannerAd): PangleBannerAd {
        return PangleBannerAd(ad, unitId)
    }

    override fun deliverAd(request: MediationRequest, ad: PangleBannerAd) {
        // Banners are delivered through the banner request, while the full-screen formats use
        // adCallback.
        request.asBannerRequest().onAdLoaded(ad)
    }
}
