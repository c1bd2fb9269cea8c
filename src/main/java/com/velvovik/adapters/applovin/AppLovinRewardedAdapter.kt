package com.velvovik.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.MediationRequest
import ads.AdError

internal class AppLovinRewardedAdapter : AppLovinInterstitialAdapter(),
    AppLovinAdRewardListener,
    AppLovinAdVideoPlaybackListener {

    private var rewardedAd: AppLovinIncentivizedInterstitial? = null
    private var fullyWatched = false

    override fun load(request: MediationRequest) {
        if (request.bidResponse != null) {
            super.load(request)
            return
        }

        this.request = request
        val ad = AppLovinIncentivizedInterstitial(request.unitId)
        rewardedAd = ad
        ad.preload(this)
    }

    override fun showScreen(listener: AdListener) {
        val ad = ad
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        fullyWatched = false
        val rewardedAd = rewardedAd
        if (rewardedAd != null) {
            rewardedAd.show(null as AppLovinAd?, this, this, this, this)
            return
        }

        val interstitial = AppLovinIncentivizedInterstitial(unitId)
        this.rewardedAd = interstitial
        interstitial.show(ad, this, this, this, this)
    }

    override fun videoPlaybackBegan(ad: AppLovinAd) {
    }

    override fun videoPlaybackEnded(
        ad: AppLovinAd,
        percentViewed: Double,
        fullyWatched: Boolean
    ) {
        this.fullyWatched = fullyWatched
    }

    override fun userOverQuota(ad: AppLovinAd, options: Map<String, String>) {
    }

    override fun userRewardRejected(ad: AppLovinAd, options: Map<String, String>) {
    }

    override fun userRewardVerified(ad: AppLovinAd, options: Map<String, String>) {
    }

    override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) {
    }

    override fun adHidden(ad: AppLovinAd) {
        if (fullyWatched) {
            listener?.onUserEarnedReward(this)
        }
        super.adHidden(ad)
    }

    override fun destroy() {
        super.destroy()
        rewardedAd = null
    }
}
