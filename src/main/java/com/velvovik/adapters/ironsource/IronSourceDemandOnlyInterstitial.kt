/*
 * Loads and shows IronSource demand-only interstitials, with one shared object acting as the agent
 * pool and the SDK listener for all of them. Each ad registers with the pool on load. SDK
 * callbacks carry the instance id and move the matching agent through pool calls: ready pauses it,
 * opened releases it and closed destroys it. Load and show failures are reported. Destroying an ad
 * removes it from the pool.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.MediationFullscreenAd
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError

object IronSourceDemandOnlyInterstitial : IronSourceAgentPool(),
    ISDemandOnlyInterstitialListener {
    override fun onInterstitialAdLoadFailed(id: String, error: IronSourceError) {
        reportShowFailure(id, error)
    }

    override fun onInterstitialAdReady(id: String) {
        pauseAgent(id)
    }

    override fun onInterstitialAdOpened(id: String) {
        releaseAgent(id)
    }

    override fun onInterstitialAdClosed(id: String) {
        destroyAgent(id)
    }

    override fun onInterstitialAdShowFailed(id: String, error: IronSourceError) {
        failAgent(id, error)
    }

    override fun onInterstitialAdClicked(id: String) {
        hideAgent(id)
    }

    override fun createAd(id: String): MediationFullscreenAd = DemandOnlyInterstitialAd(id)

    private class DemandOnlyInterstitialAd(unitId: String) : MediationFullscreenAd(unitId) {
        override fun loadAd() {
            if (IronSourceDemandOnlyInterstitial.addAgent(this)) {
                // An instance the SDK already reports ready is marked loaded at once, with no new
                // SDK load. Otherwise the shared listener is registered before loading, so the
                // ready or failure callback reaches the pool.
                if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
                    notifyLoaded()
                } else {
                    IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandOnlyInterstitial)
                    IronSource.loadISDemandOnlyInterstitial(currentActivity(), unitId)
                }
            }
        }

        override fun showAd(activity: Activity) {
            // The given activity is handed to the SDK and the listener is set again right before
            // showing, so show callbacks reach this pool. If the instance is no longer ready, the
            // show fails without calling the SDK.
            if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandOnlyInterstitial)
                IronSource.showISDemandOnlyInterstitial(unitId)
            } else {
                notifyShowFailed()
            }
        }

        override fun destroy() {
            super.destroy()
            IronSourceDemandOnlyInterstitial.removeAgent(this)
        }
    }
}
