/*
 * Forwards Google full-screen callbacks for one presented ad to that presenter's listener. One
 * instance is set as content callback and paid-event listener, and for rewarded ads also as reward
 * listener. Impressions and paid events go through AdMobUtils with the bridge, so its revenue
 * rules decide when onAdImpression fires and with what revenue. Other events go straight to the
 * listener, and every callback is skipped if the presenter has no listener.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.core.AdBase
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import ads.AdError

class FullScreenListener(
    private val presenter: AdBase,
    private val wrapper: MediationAdBridge?
) : FullScreenContentCallback(), OnPaidEventListener, OnUserEarnedRewardListener {

    override fun onAdDismissedFullScreenContent() {
        presenter.listener?.onAdDismissed(presenter)
    }

    /**
     * The impression may be reported at once or after a delay, depending on revenue precision and
     * whether a bridge exists.
     */
    override fun onAdImpression() {
        AdMobUtils.reportImpression(presenter, wrapper)
    }

    override fun onAdClicked() {
        presenter.listener?.onAdClicked(presenter)
    }

    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
        // Errors in the com.velvovik domain keep their own code and message. Google
        // codes are mapped, and unknown codes become code 0 with the message.
        val cause = if (error.domain == "com.velvovik") {
            AdError(error.code, error.message)
        } else when (error.code) {
            1 -> AdError.NOT_READY
            2 -> AdError.NOT_READY
            3 -> AdError(13)
            else -> AdError(0, error.message)
        }
        presenter.listener?.onAdFailedToShow(presenter, cause)
    }

    override fun onAdShowedFullScreenContent() {
        presenter.listener?.onAdShown(presenter)
    }

    /**
     * reportRevenue stores the value and then also notifies onAdImpression.
     */
    override fun onPaidEvent(value: AdValue) {
        AdMobUtils.reportRevenue(presenter, value, wrapper)
    }

    override fun onUserEarnedReward(reward: RewardItem) {
        presenter.listener?.onUserEarnedReward(presenter)
    }
}
