/*
 * Shows a loaded Pangle rewarded ad. showScreen registers this object for the SDK's events and
 * shows the ad in the listener's activity, and clicks, impressions, dismissals and earned rewards
 * go on to the AdBase listener.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable

internal class PangleRewardedAd(
    private val view: PAGRewardedAd,
    placementId: String
) : AdBase(24, placementId), AdShowable, PAGRewardedAdInteractionListener {

    override fun showScreen(listener: AdListener) {
        view.setAdInteractionListener(this)
        view.show(listener.contextService.activity)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdShowed() {
        listener?.onAdShown(this)
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    /**
     * The reward item is not read, and every earned reward is reported as one event.
     */
    override fun onUserEarnedReward(item: PAGRewardItem?) {
        listener?.onUserEarnedReward(this)
    }

    /**
     * A failed reward is not passed on, so the listener learns only of rewards that were earned.
     */
    override fun onUserEarnedRewardFail(code: Int, message: String?) {
    }
}
