/*
 * Adapts AppLovin MAX ad callbacks onto the mediation AdBase listener for one MAX unit. Load
 * failures go to the pending MediationRequest when one is set, and otherwise reach the listener as
 * an ad failure. Display failure, dismissal, click and revenue events are forwarded to the
 * listener with this wrapper as the ad.
 */
package com.velvovik.adapters.applovin.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.velvovik.adapters.applovin.checkWaterfall
import com.velvovik.adapters.applovin.toAdError
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest

internal abstract class AppLovinAdWrapper(maxUnitId: String): AdBase(5, maxUnitId), AdLoadListener, MaxAdListener, MaxAdRevenueListener {

    val unitId = maxUnitId
    private var loadedAd: MediationAd? = null
    /**
     * When set, the next load failure is routed to this request instead of the listener; it is
     * cleared after that failure and on destroy.
     */
    var pendingRequest: MediationRequest? = null

    private fun reportError(error: MaxError) {
        listener?.onAdFailed(this, error.toAdError())
    }

    override fun destroy() {
        super.destroy()
        pendingRequest = null
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // Keep empty
    }

    final override fun onAdLoadFailed(id: String, error: MaxError) {
        // apply returns the request, so reportError only runs when no request was pending.
        pendingRequest?.apply {
            onFailure(error.toAdError())
            error.waterfall?.checkWaterfall(this)
            pendingRequest = null
        } ?: reportError(error)
    }

    final override fun onAdDisplayed(ad: MaxAd) {
        // Keep empty
    }

    final override fun onAdHidden(ad: MaxAd) {
        listener?.onAdDismissed(this)
    }

    final override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        reportError(error)
    }

    final override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked(this)
    }

    final override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue info is applied before the listener is told, so its handler sees the updated
        // values.
        with(CoreAdapterRegistry) { applyAdInfo(ad, loadedAd, null) }
        listener?.onAdRevenuePaid(this)
    }
}
