/*
 * Connects Google Mobile Ads callbacks (AdListener and OnPaidEventListener) to a mediation request
 * and, after loading, to a mediation ad. While only the request is held, a load failure is sent to
 * that request. bindAd then attaches the ad, may build a wrapper from the response info, and drops
 * the request, so later failures go to the ad's listener. Clicks, impressions and paid events do
 * nothing until bindAd has run.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.AdTracker
import com.velvovik.adapters.google.core.MediationLoader
import com.velvovik.adapters.google.core.MediationResponseHelper
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

abstract class GoogleAdapterListener(
    request: MediationRequest
) : AdListener(), OnPaidEventListener, MediationLoader {

    var wrapper: MediationAdBridge? = null
        private set

    var request: MediationRequest? = request
        private set

    private var ad: MediationAd? = null

    override var tracker: AdTracker? = null

    /**
     * The wrapper is built only when response info exists and the request is still pending;
     * otherwise it is null. Because the request is cleared at the end, calling bindAd a second
     * time leaves the wrapper null.
     */
    fun bindAd(ad: MediationAd, responseInfo: ResponseInfo?) {
        val request = request
        wrapper = if (responseInfo != null && request != null) {
            MediationResponseHelper.applyResponse(ad, this, responseInfo, request)
        } else null
        this.ad = ad
        this.request = null
    }

    final override fun onAdClicked() {
        ad?.listener?.onAdClicked(ad ?: return)
    }

    final override fun onAdFailedToLoad(error: LoadAdError) {
        // A pending request gets the load failure, otherwise the bound ad is notified
        request?.let {
            // The request is cleared before the callback, so it receives a load failure at most
            // once.
            request = null
            it.onFailure(AdMobUtils.mapLoadError(error))
            return
        }
        ad?.let {
            it.listener?.onAdFailed(it, AdMobUtils.mapLoadError(error))
        }
    }

    final override fun onAdImpression() {
        ad?.let {
            AdMobUtils.reportImpression(it, wrapper)
        }
    }

    final override fun onPaidEvent(value: AdValue) {
        ad?.let {
            AdMobUtils.reportRevenue(it, value, wrapper)
        }
    }

}
