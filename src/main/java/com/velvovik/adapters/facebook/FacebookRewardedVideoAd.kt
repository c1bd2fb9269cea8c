/*
 * Adapts a Facebook rewarded video to the mediation screen-ad contract, starting the load in init.
 * Load results go to the request. Click, impression, close and completion events go to listener,
 * with video completion reported as reward completion.
 */
package com.velvovik.adapters.facebook

import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookRewardedVideoAd(request: MediationScreenAdRequest) : AdBase(),
    AdShowable, AdEventHandler,
    RewardedVideoAdListener {

    private val rewardedVideoAd = RewardedVideoAd(request.context, request.unitId)
    private var request: MediationScreenAdRequest? = request

    init {
        rewardedVideoAd.applyRequest(request)
        rewardedVideoAd.loadAd(
            rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(request.bidResponse)
                .build()
        )
    }

    override fun destroy() {
        // super<AdBase> selects AdBase's destroy among the supertypes, and it runs before the
        // Facebook ad is released.
        super<AdBase>.destroy()
        rewardedVideoAd.destroy()
    }

    override fun onAdLoaded(ad: Ad?) {
        request?.onAdLoaded(this)
    }

    override fun onAdClicked(ad: Ad?) {
        listener?.onAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad?) {
        listener?.onImpression(this)
    }

    override fun onError(ad: Ad, error: AdError) {
        request?.onLoadFailed(error.toMediationError())
        // Dropping the request after an error keeps any later load callback from reaching it.
        request = null
    }

    override fun onRewardedVideoClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedVideoCompleted() {
        listener?.onRewardCompleted(this)
    }

    override fun showScreen(listener: AdListener) {
        // An invalidated ad fails through the listener given here and is never shown.
        if (rewardedVideoAd.isAdInvalidated) {
            listener.onShowFailed(this, ads.AdError.EXPIRED)
            return
        }
        rewardedVideoAd.show()
    }
}
