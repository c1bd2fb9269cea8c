/*
 * Wraps an ironSource interstitial loaded from a bid response. The constructor starts the load,
 * and the loader callback stores the loaded InterstitialAd and reports it to the pending request.
 * showScreen later displays it over an activity supplied by the mediation listener. This object is
 * registered as the ad's event listener only inside showScreen; from then on, clicks, impressions,
 * dismissals and show failures go to this ad's listener. destroy detaches the ad and destroys it.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import ads.AdError

internal class IronSourceInterstitialAd(request: MediationScreenAdRequest, bidResponse: String) : AdBase(),
    AdShowable,
    AdEventHandler,
    InterstitialAdLoaderListener,
    InterstitialAdListener {

    /**
     * Pending load request; cleared after a failed load.
     */
    private var request: MediationScreenAdRequest? = request
    private var interstitialAd: InterstitialAd? = null

    init {
        val adRequest = InterstitialAdRequest.Builder(request.unitId, bidResponse).build()
        InterstitialAdLoader.loadAd(adRequest, this)
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared and the listener detached before destroying, so a repeat destroy
        // does nothing and no late events arrive.
        val ad = interstitialAd
        if (ad != null) {
            interstitialAd = null
            ad.setListener(null)
            ad.destroy()
        }
    }

    override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
        listener?.onAdClicked(this)
    }

    override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
        listener?.onAdDismissed(this)
    }

    override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
        listener?.onAdDisplayFailed(this, error.toAdError())
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        request?.onFailure(error.toAdError())
        // Dropping the request ensures a failure is reported once.
        request = null
    }

    override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
        // The ad is stored before the request is notified, so showScreen can use it as soon as
        // onAdLoaded runs.
        this.interstitialAd = interstitialAd
        request?.onAdLoaded(this)
    }

    override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
        listener?.onAdImpression(this)
    }

    override fun showScreen(listener: AdListener) {
        val ad = interstitialAd
        // A missing or not-ready ad reports NOT_READY. A ready ad with no available activity
        // returns without showing or reporting anything.
        if (ad?.isReadyToShow == true) {
            val activity: Activity = listener.getActivity(this) ?: return
            ad.setListener(this)
            ad.show(activity)
            // Displayed is reported right after show is called rather than from an ironSource
            // callback; the impression arrives later through onInterstitialAdShown.
            listener.onAdDisplayed(this)
        } else {
            listener.onAdDisplayFailed(this, AdError.NOT_READY)
        }
    }
}
