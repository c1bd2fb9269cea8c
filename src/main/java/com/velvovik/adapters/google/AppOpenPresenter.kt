/*
 * Shows a loaded app-open ad and tears it down. showScreen attaches a fresh FullScreenListener
 * carrying the bridge set by setAdWrapper, so setAdWrapper must run before showing. destroy
 * detaches the callback and destroys the bridge.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenPresenter(
    private var appOpenAd: AppOpenAd
) : AdBase(), AdShowable {

    private var adWrapper: MediationAdBridge? = null

    override fun destroy() {
        super.destroy()
        appOpenAd.fullScreenContentCallback = null
        adWrapper?.destroyAd()
        adWrapper = null
    }

    fun setAdWrapper(adWrapper: MediationAdBridge?) {
        this.adWrapper = adWrapper
    }

    override fun showScreen(listener: AdListener) {
        // With no activity from the listener, the ad is not shown and no callback is raised.
        val activity = listener.getActivity(this) ?: return
        // One object serves as both content callback and paid-event listener, so impressions and
        // revenue reach AdMobUtils with the same bridge.
        val fullScreenListener = FullScreenListener(this, adWrapper)
        appOpenAd.fullScreenContentCallback = fullScreenListener
        appOpenAd.onPaidEventListener = fullScreenListener

        appOpenAd.setImmersiveMode(true)
        appOpenAd.show(activity)
    }
}
