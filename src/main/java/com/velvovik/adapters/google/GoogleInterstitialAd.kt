/*
 * Holds a loaded Google interstitial and shows it through the mediation AdShowable contract. The
 * wrapper set by the loader is passed to the full-screen callback when the ad is shown, and it is
 * destroyed together with the ad.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable
import com.google.android.gms.ads.interstitial.InterstitialAd

class GoogleInterstitialAd(ad: InterstitialAd) : AdBase(), AdShowable {

    private var interstitialAd: InterstitialAd = ad
    private var wrapper: MediationAdBridge? = null

    override fun destroy() {
        super.destroy()
        interstitialAd.fullScreenContentCallback = null
        wrapper?.destroyAd()
        wrapper = null
    }

    fun setWrapper(value: MediationAdBridge?) {
        wrapper = value
    }

    override fun showScreen(listener: AdListener) {
        // If the listener supplies no activity, the show is skipped and no callback is installed.
        val activity = listener.getActivity(this) ?: return
        val callback = FullScreenListener(this, wrapper)
        interstitialAd.fullScreenContentCallback = callback
        interstitialAd.onPaidEventListener = callback
        interstitialAd.setImmersiveMode(true)
        interstitialAd.show(activity)
    }

}
