/*
 * Receives InMobi interstitial callbacks and forwards them to the mediation layer. Load and fetch
 * results go to the pending request, while display, click, impression, dismiss and reward events
 * go to the current ad's listener. The loader sets both the request and the ad before loading, and
 * they are cleared once a load resolves, so late callbacks find nothing to notify.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationAd
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import ads.AdError

internal class InMobiInterstitialListener : InterstitialAdEventListener() {

    /**
     * Pending load request; null once it has been answered or handed to a bidder.
     */
    private var request: MediationScreenAdRequest? = null
    /**
     * Target of show-time events: first the loader, then the wrapper created in onAdLoadSucceeded.
     */
    private var ad: MediationAd? = null

    fun setAd(ad: MediationAd) {
        this.ad = ad
    }

    fun setRequest(request: MediationScreenAdRequest) {
        this.request = request
    }

    override fun onAdDismissed(view: InMobiInterstitial) {
        ad?.apply {
            listener?.onAdDismissed(this)
        }
    }

    override fun onAdDisplayFailed(view: InMobiInterstitial) {
        ad?.apply {
            listener?.onAdDisplayFailed(this, AdError(0))
        }
    }

    override fun onAdDisplayed(view: InMobiInterstitial, info: AdMetaInfo) {
        ad?.apply {
            creativeId = info.creativeID
            listener?.onAdDisplayed(this)
        }
    }

    /**
     * Both references are dropped, so any later callback from this InMobi object is ignored.
     */
    override fun onAdFetchFailed(view: InMobiInterstitial, status: InMobiAdRequestStatus) {
        request?.onFailure(InMobiHelper.toMediationError(status))
        request = null
        ad = null
    }

    override fun onRewardsUnlocked(view: InMobiInterstitial, params: Map<*, *>) {
        ad?.apply {
            listener?.onRewardEarned(this)
        }
    }

    override fun onAdLoadSucceeded(view: InMobiInterstitial, info: AdMetaInfo) {
        // The request is cleared before onAdLoaded, so a repeated success callback returns early
        // instead of delivering a second ad.
        val request = request ?: return
        this.request = null
        val impl = InMobiInterstitialAd(view)
        // From here on the new wrapper, not the loader, receives display, click and reward events.
        InMobiHelper.fillAdInfo(info, impl, request)
        ad = impl
        request.onAdLoaded(impl)
    }

    override fun onAdFetchSuccessful(view: InMobiInterstitial, info: AdMetaInfo) {
        // For bid requests the fetched ad is handed to the bidder and the listener lets go of both
        if (InMobiHelper.applyCreativeBid(info, ad, request)) {
            request = null
            ad = null
        }
    }

    override fun onAdLoadFailed(view: InMobiInterstitial, status: InMobiAdRequestStatus) {
        // Load failures are reported exactly like fetch failures and clear the same state.
        onAdFetchFailed(view, status)
    }

    override fun onAdImpression(view: InMobiInterstitial) {
        ad?.apply {
            listener?.onAdImpression(this)
        }
    }

    override fun onAdClicked(view: InMobiInterstitial, params: Map<*, *>) {
        ad?.apply {
            listener?.onAdClicked(this)
        }
    }
}
