/*
 * Adapts a Facebook interstitial to the mediation screen-ad contract, and loading starts in init.
 * Load success and failure go to the request. Display, dismissal, click and impression events go
 * to listener.
 */
package com.velvovik.adapters.facebook

import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookInterstitialAd(request: MediationScreenAdRequest) : AdBase(),
    AdShowable, AdEventHandler,
    InterstitialAdListener {

    private val interstitialAd = InterstitialAd(request.context, request.unitId)
    private var request: MediationScreenAdRequest? = request

    init {
        interstitialAd.applyRequest(request)
        interstitialAd.loadAd(
            interstitialAd.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(request.bidResponse)
                .build()
        )
    }

    override fun destroy() {
        // AdBase cleanup runs first, then the Facebook ad is released.
        super.destroy()
        interstitialAd.destroy()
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

    override fun onInterstitialDisplayed(ad: Ad?) {
        listener?.onAdShown(this)
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        listener?.onAdDismissed(this)
    }

    override fun onError(ad: Ad, error: AdError) {
        // After a failure the request is dropped, so a later onAdLoaded does not reach it.
        request?.onLoadFailed(error.toMediationError())
        request = null
    }

    /**
     * An invalidated ad is reported through the listener passed in here rather than the stored
     * one, and show is not called.
     */
    override fun showScreen(listener: AdListener) {
        if (interstitialAd.isAdInvalidated) {
            listener.onShowFailed(this, ads.AdError.EXPIRED)
            return
        }
        interstitialAd.show()
    }
}
