/*
 * Loads a Google interstitial for a screen-ad request and reports the outcome to that request at
 * most once, because each callback clears the stored request. On success it wraps the SDK ad in
 * GoogleInterstitialAd, attaches the bridge returned by MediationResponseHelper, and passes the ad
 * to request.onLoaded.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.AdTracker
import com.velvovik.adapters.google.core.MediationLoader
import com.velvovik.adapters.google.core.MediationResponseHelper
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class GoogleInterstitialAdLoader(
    request: MediationScreenAdRequest
) : InterstitialAdLoadCallback(), MediationLoader, LoadableAd {

    private var request: MediationScreenAdRequest? = request

    override var tracker: AdTracker? = null

    override fun onAdFailedToLoad(error: LoadAdError) {
        request?.onFailure(AdMobUtils.mapLoadError(error))
        request = null
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        val request = request ?: return
        // Clearing the field before onLoaded means a failure callback that arrives later is
        // ignored.
        this.request = null

        val loadedAd = GoogleInterstitialAd(ad)
        loadedAd.setWrapper(MediationResponseHelper.applyResponse(
            loadedAd, this, ad.responseInfo, request))
        request.onLoaded(loadedAd)
    }

    /**
     * Context, unit id and the ad request come from the argument, but the results go to the
     * request captured by the constructor, because this loader is the load callback.
     */
    override fun load(request: MediationRequest) {
        InterstitialAd.load(
            request.context, request.unitId,
            AdMobUtils.buildAdRequest(request, this),
            this
        )
    }

}
