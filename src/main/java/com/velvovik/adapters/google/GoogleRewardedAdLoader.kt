/*
 * Loads a rewarded ad for a MediationScreenAdRequest and reports the outcome back to it. This
 * object is both the load callback and the MediationLoader given to buildAdRequest, which may
 * attach a tracker through setTracker before loading starts. After the first callback the request
 * reference is set to null, so later callbacks do nothing. A loaded ad becomes a
 * RewardedAdPresenter, whose bridge comes from MediationResponseHelper.applyResponse before
 * onLoaded is called.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.AdTracker
import com.velvovik.adapters.google.core.MediationLoader
import com.velvovik.adapters.google.core.MediationResponseHelper
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class GoogleRewardedAdLoader(
    request: MediationScreenAdRequest
) : RewardedAdLoadCallback(), MediationLoader, LoadableAd {

    private var request: MediationScreenAdRequest? = request
    private var adapterInfo: AdTracker? = null

    override fun setTracker(tracker: AdTracker?) {
        adapterInfo = tracker
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        request?.onFailed(AdMobUtils.mapLoadError(error))
        request = null
    }

    override fun load(request: MediationRequest) {
        RewardedAd.load(
            request.context,
            request.unitId,
            AdMobUtils.buildAdRequest(request, this),
            this
        )
    }
    
    override fun getTracker(): AdTracker? = adapterInfo

    override fun onAdLoaded(ad: RewardedAd) {
        val request = request ?: return
        // Cleared before onLoaded so a repeated callback cannot deliver a second result.
        this.request = null
        val presenter = RewardedAdPresenter(ad)
        presenter.setAdWrapper(
            MediationResponseHelper.applyResponse(
                presenter, this, ad.responseInfo, request
            )
        )
        request.onLoaded(presenter)
    }
}
