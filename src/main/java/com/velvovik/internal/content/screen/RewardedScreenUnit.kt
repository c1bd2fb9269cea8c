/*
 * Drives a rewarded ad that can fall back to loading an interstitial when the rewarded load fails,
 * and decides on close whether the user earns the reward. loadStep links the steps. onAdFailed
 * sets it to 7 and requests a new load. The next updateFormat call turns that 7 into the
 * interstitial format and stores the format's index. notifyRequestError and onScreenClosed then
 * use the stored index to report failures and grant rewards. adShown and the ContentAd flag 4
 * guard against missing or repeated rewards.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import ads.AdError
import ads.AdNetwork
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.content.LabeledExtras
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.screen.RewardListener
import config.SdkConfig
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedScreenUnit(
    context: Context?,
    casId: String,
) : ScreenAdBase(context, casId, AdFormat.REWARDED) {

    var rewardListener: RewardListener? = null

    /**
     * A null value means SdkConfig.settings.extraFillDefault decides. It is only set when remote
     * configuration supplies rewarded_extra_fill.
     */
    var extraFillEnabled: Boolean? = null
    /**
     * Starts at 2, the only value at which onAdFailed tries the fallback. 7 is a one-time request
     * marker, and after each updateFormat the field holds the applied format's index.
     */
    var loadStep = 2
    val adShown = AtomicBoolean(false)

    override fun updateFormat(format: AdFormat) {
        var loadedFormat = format
        // For example, after onAdFailed sets 7, the next updateFormat applies INTERSTITIAL
        // whatever format is passed. A stored 1 forces REWARDED.
        when (loadStep) {
            1 -> loadedFormat = AdFormat.REWARDED
            7 -> loadedFormat = AdFormat.INTERSTITIAL
        }
        loadStep = loadedFormat.index
        super.updateFormat(loadedFormat)
    }

    override fun notifyRequestError(error: AdError?) {
        // The format is restored straight after reporting, so later requests still go out as
        // rewarded.
        if (loadStep == 1) {
            // Report the failure under the interstitial format, then restore rewarded
            adRequest.format = AdFormat.INTERSTITIAL
            adRequest.reportFailure(error)
            adRequest.format = AdFormat.REWARDED
        } else {
            adRequest.reportFailure(error)
        }
    }

    override fun getLoadWaitTime(): Int {
        // Rewarded loads never wait for an interval.
        return 0
    }

    override fun onAdFailed(error: AdError) {
        // Error code 9 and a disabled extra fill both skip the interstitial retry and fail
        // normally through super.
        if (loadStep == 2 && error.code != 9
            && (extraFillEnabled ?: SdkConfig.settings.extraFillDefault)
        ) {
            Log.println(Log.INFO, "CAS.AI", "$logTag: Try load Interstitial Ad for Rewarded")
            loadStep = 7
            requestLoad(null, loadMode)
        } else {
            super.onAdFailed(error)
        }
    }

    override fun resetCurrentAd(autoLoadProcessed: Boolean) {
        super.resetCurrentAd(autoLoadProcessed)
        rewardListener = null
        adShown.set(false)
    }

    /**
     * super is not called. This only records that the ad was displayed, which onScreenClosed later
     * needs in order to grant the reward.
     */
    override fun onAdShown(ad: MediationAd) {
        adShown.set(true)
    }

    fun rewardUser(ad: ContentAd, agent: MediationAd) {
        // ScreenAdHelper.onActivityChanged sets the same flag 4 on single-task restart abuse, so a
        // reward can be blocked before the ad closes.
        if (ad.checkAndSetFlag(4)) return // Reward already granted or blocked

        if (SdkConfig.settings.debugMode) {
            // Source 32 reports its own name, while other sources are named through AdNetwork.
            val sourceName = if (agent.sourceId == 32) agent.sourceName
            else AdNetwork.getName(agent.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $sourceName: User Earned Reward")
        }

        // Listener exceptions are logged and swallowed, so onScreenClosed still reaches super.
        try {
            rewardListener?.onRewarded(ad)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: On User earned reward" + ExceptionUtils.describe(e, StringBuilder(": "))
            )
        }
    }

    override fun onScreenClosed(ad: MediationAd) {
        adWrapper?.let { contentAd ->
            if (adShown.get() || loadStep == 1) {
                rewardUser(contentAd, ad)
            } else {
                val extras = ad.extras as? LabeledExtras
                if (extras?.source?.getSettings()
                        ?.getIntParameter("always_reward_user", 0) == 1
                ) {
                    if (SdkConfig.settings.debugMode) {
                        val sourceName = if (ad.sourceId == 32) ad.sourceName
                        else AdNetwork.getName(ad.sourceId)
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "$logTag > $sourceName: Remote config allows rewarding the user"
                        )
                    }
                    rewardUser(contentAd, ad)
                }
            }
        }

        // Runs whether or not a reward was given.
        super.onScreenClosed(ad)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)

        if (!mainAdapter.isInitialized()) return

        // Extra Fill Interstitial implementation
        mainAdapter.manager.config.getBooleanParameter("rewarded_extra_fill")
            ?.let { isEnabled ->
                extraFillEnabled = isEnabled
                if (SdkConfig.settings.debugMode) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "$logTag: Extra fill interstitial ad enabled = $isEnabled by remote configuration"
                    )
                }
            }
    }
}
