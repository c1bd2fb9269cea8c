/*
 * Loads and shows IronSource demand-only rewarded videos, with one shared object acting as the
 * agent pool and the SDK listener for every ad. Each ad joins the pool on load, and SDK callbacks
 * carry the instance id. Load success pauses the matching agent, the reward starts it, opening
 * releases it, closing destroys it, and failures are reported. Destroying an ad removes it from
 * the pool after the base cleanup.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.MediationFullscreenAd
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

object IronSourceDemandOnlyRewardedVideo : IronSourceAgentPool(),
    ISDemandOnlyRewardedVideoListener {
    override fun onRewardedVideoAdLoadSuccess(id: String) {
        pauseAgent(id)
    }

    override fun onRewardedVideoAdLoadFailed(id: String, error: IronSourceError) {
        reportShowFailure(id, error)
    }

    /**
     * The reward callback is its own pool step, apart from the open and close callbacks below.
     */
    override fun onRewardedVideoAdRewarded(id: String) {
        startAgent(id)
    }

    override fun onRewardedVideoAdClicked(id: String) {
        hideAgent(id)
    }

    override fun onRewardedVideoAdOpened(id: String) {
        releaseAgent(id)
    }

    override fun onRewardedVideoAdClosed(id: String) {
        destroyAgent(id)
    }

    override fun onRewardedVideoAdShowFailed(id: String, error: IronSourceError) {
        failAgent(id, error)
    }

    override fun createAd(id: String): MediationFullscreenAd = DemandOnlyRewardedVideoAd(id)

    private class DemandOnlyRewardedVideoAd(unitId: String) : MediationFullscreenAd(unitId) {
        override fun loadAd() {
            if (IronSourceDemandOnlyRewardedVideo.addAgent(this)) {
                // An instance the SDK already reports available counts as loaded at once.
                // Otherwise the shared listener is registered before loading, so the success or
                // failure callback reaches the pool.
                if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                    notifyLoaded()
                } else {
                    IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandOnlyRewardedVideo)
                    IronSource.loadISDemandOnlyRewardedVideo(currentActivity(), unitId)
                }
            }
        }

        override fun showAd(activity: Activity) {
            // The show activity is handed to the SDK and the listener is registered again before
            // showing, so reward and close callbacks arrive here. An unavailable instance fails
            // the show without an SDK call.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandOnlyRewardedVideo)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
            } else {
                notifyShowFailed()
            }
        }

        override fun destroy() {
            super.destroy()
            IronSourceDemandOnlyRewardedVideo.removeAgent(this)
        }
    }
}
