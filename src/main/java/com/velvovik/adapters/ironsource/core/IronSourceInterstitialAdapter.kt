/*
 * Loads a LevelPlay interstitial as soon as it is constructed and shows it on demand through the
 * AdShowable contract. The ad is built from the request's unit id, with a bid floor only when that
 * floor is positive, and this adapter is its listener from init onward. showScreen checks that the
 * ad is ready, finds an activity, registers for impression data and shows the ad. Display, click,
 * close and show-failure callbacks are forwarded to listener. Auction ids from info changes and
 * displays are stored so impression data can be tagged with them, and destroy drops the impression
 * registration.
 */
package com.velvovik.adapters.ironsource.core

import com.velvovik.adapters.ironsource.applyAdInfo
import com.velvovik.adapters.ironsource.applyImpressionData
import com.velvovik.adapters.ironsource.toAdError
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import ads.AdError

class IronSourceInterstitialAdapter(
    request: MediationScreenAdRequest
) : AdBase(),
    AdShowable,
    AdEventHandler,
    LevelPlayInterstitialAdListener,
    LevelPlayImpressionDataListener {

    /**
     * Nullable so that a load failure reaches the request at most once; onAdLoadFailed clears it
     * after reporting.
     */
    private var request: MediationScreenAdRequest? = request
    private var auctionId = ""

    /**
     * A floor of 1.5 builds a config with setBidFloor(1.5), while 0.0 or below uses the plain
     * constructor with no config.
     */
    private val interstitialAd =
        if (request.bidFloor() > 0.0)
            LevelPlayInterstitialAd(request.unitId,
                LevelPlayInterstitialAd.Config.Builder()
                    .setBidFloor(request.bidFloor())
                    .build()
            )
        else
            LevelPlayInterstitialAd(request.unitId)

    init {
        // The listener is attached before loadAd so load results reach this adapter.
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }

    override fun destroy() {
        super.destroy()
        LevelPlay.removeImpressionDataListener(this)
    }

    //================================
    // Impression Data Listener
    //================================

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        applyImpressionData(impressionData, auctionId)
    }

    //================================
    // Interstitial Ad Listener
    //================================

    override fun onAdLoaded(info: LevelPlayAdInfo) {}

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        // Updated here and in onAdDisplayed; whichever runs last decides the auction id used for
        // impressions.
        auctionId = adInfo.auctionId
        applyAdInfo(adInfo, null)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        request?.onFailure(error.toAdError())
        request = null
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        applyAdInfo(adInfo, null)
        listener?.onAdShowed(this)
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        listener?.onAdClosed(this)
    }

    //================================
    // Show ad
    //================================

    override fun showScreen(listener: AdListener) {
        if (interstitialAd.isAdReady) {
            // With no activity the call returns silently, so listener receives neither a show nor
            // a failure callback.
            val activity = listener.findActivity(this) ?: return
            // Impression data is only observed once a show is actually attempted.
            LevelPlay.addImpressionDataListener(this)
            interstitialAd.setListener(this)
            interstitialAd.showAd(activity)
        } else {
            // An ad that is still loading and one that failed to load both end here with
            // AdError.NOT_READY instead of a show attempt.
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }
}
