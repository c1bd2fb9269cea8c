/*
 * Shows a loaded Pangle interstitial. showScreen registers this object for the SDK's interaction
 * events and shows the ad in the listener's activity, and clicks, impressions and dismissals go on
 * to the AdBase listener.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable

internal class PangleInterstitialAd(
    private val view: PAGInterstitialAd,
    placementId: String
) : AdBase(24, placementId), AdShowable, PAGInterstitialAdInteractionListener {

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdShowed() {
        listener?.onAdShown(this)
    }

    override fun showScreen(listener: AdListener) {
        // Registered before show, so the callbacks raised while showing reach this object.
        view.setAdInteractionListener(this)
        view.show(listener.contextService.activity)
    }
}
