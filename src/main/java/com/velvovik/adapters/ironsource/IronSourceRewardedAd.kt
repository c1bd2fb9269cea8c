/*
 * Wraps an ironSource rewarded ad loaded from a bid response. The constructor starts the load, and
 * the loader callback stores the loaded RewardedAd before notifying the pending request.
 * showScreen displays it over the listener's activity and registers this object for the ad's
 * events. Clicks, impressions, dismissals, show failures and earned rewards are then forwarded to
 * this ad's listener. Readiness also drives isExpired, and destroy detaches the ad and destroys
 * it.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import ads.AdError

internal class IronSourceRewardedAd(request: MediationScreenAdRequest, bidResponse: String) : AdBase(),
    AdShowable,
    AdEventHandler,
    RewardedAdLoaderListener,
    RewardedAdListener {

    /**
     * Pending load request; cleared after a failed load.
     */
    private var request: MediationScreenAdRequest? = request
    private var rewardedAd: RewardedAd? = null

    init {
        val rewardedAdRequest = RewardedAdRequest.Builder(request.unitId, bidResponse).build()
        RewardedAdLoader.loadAd(rewardedAdRequest, this)
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared and the listener detached before destroying, so a repeat destroy
        // does nothing and no late events arrive.
        val ad = rewardedAd
        if (ad != null) {
            rewardedAd = null
            ad.setListener(null)
            ad.destroy()
        }
    }

    /**
     * Expired whenever the base class says so, or no rewarded ad is stored, or the stored ad is
     * not ready. For example, before the load completes rewardedAd is null, so this is true.
     */
    override val isExpired: Boolean
        get() = super.isExpired
                || rewardedAd?.isReadyToShow != true

    override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
        listener?.onAdDisplayFailed(this, error.toAdError())
    }

    override fun onRewardedAdLoadFailed(error: IronSourceError) {
        request?.onFailure(error.toAdError())
        // Dropping the request ensures a failure is reported once.
        request = null
    }

    override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
        // The ad is stored before the request is notified, so showScreen and isExpired see it as
        // soon as onAdLoaded runs.
        this.rewardedAd = rewardedAd
        request?.onAdLoaded(this)
    }

    override fun onRewardedAdShown(rewardedAd: RewardedAd) {
        listener?.onAdImpression(this)
    }

    override fun onUserEarnedReward(rewardedAd: RewardedAd) {
        // This callback is the only path by which a reward reaches the listener; showing or
        // dismissing the ad alone grants nothing.
        listener?.onRewardEarned(this)
    }

    override fun showScreen(listener: AdListener) {
        val ad = rewardedAd
        // A missing or not-ready ad reports NOT_READY. A ready ad with no available activity
        // returns without showing or reporting anything.
        if (ad?.isReadyToShow == true) {
            val activity: Activity = listener.getActivity(this) ?: return
            ad.setListener(this)
            ad.show(activity)
            // Displayed is reported right after show is called; the impression arrives later
            // through onRewardedAdShown.
            listener.onAdDisplayed(this)
        } else {
            listener.onAdDisplayFailed(this, AdError.NOT_READY)
        }
    }
}
