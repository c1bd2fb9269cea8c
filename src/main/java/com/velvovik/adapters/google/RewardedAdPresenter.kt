/*
 * Shows a loaded rewarded ad and releases it. Each showScreen call creates a new
 * FullScreenListener that captures the bridge set through setAdWrapper and receives content,
 * paid-event and reward callbacks. destroy removes the content callback and destroys the bridge.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable
import com.google.android.gms.ads.rewarded.RewardedAd

class RewardedAdPresenter(
    private var rewardedAd: RewardedAd
) : AdBase(), AdShowable {

    private var adWrapper: MediationAdBridge? = null

    override fun destroy() {
        super.destroy()
        rewardedAd.fullScreenContentCallback = null
        adWrapper?.destroyAd()
        adWrapper = null
    }

    fun setAdWrapper(adWrapper: MediationAdBridge?) {
        this.adWrapper = adWrapper
    }

    override fun showScreen(listener: AdListener) {
        // Without an activity the show silently does nothing.
        val activity = listener.getActivity(this) ?: return
        val fullScreenListener = FullScreenListener(this, adWrapper)
        rewardedAd.fullScreenContentCallback = fullScreenListener
        rewardedAd.onPaidEventListener = fullScreenListener

        rewardedAd.setImmersiveMode(true)
        // The reward callback goes to the same listener, which forwards onUserEarnedReward to the
        // presenter's listener.
        rewardedAd.show(activity, fullScreenListener)
    }
}
