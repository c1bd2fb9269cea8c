/*
 * Watches activity changes while a screen ad is current and arms a timeout that fails the ad if it
 * is not dismissed in time. onActivityChanged cancels any pending timer and then picks a reason: 1
 * for a single-task launcher restart, or 2 when the same activity returns with the OSAA break
 * enabled. scheduleImpressionTimeout keeps a single shared timer in ScreenAdBase.autoShowTimer.
 * When the timer fires, handleImpressionTimeout fails the ad only if it is still
 * ScreenAdBase.currentScreenAd.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import ads.AdError
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig
import java.lang.ref.WeakReference

internal object ScreenAdHelper {

    @JvmStatic
    fun scheduleImpressionTimeout(
        delay: Int,
        reason: Int,
        screenAd: ScreenAdBase
    ) {
        if (Services.impressionTimeoutEnabled && SdkConfig.settings.debugMode) {
            var logDetails = "Impression ad timeout #$reason "
            // A non-positive delay is logged as disabled, and the method then returns without
            // starting a timer.
            if (delay <= 0) logDetails += "disabled by remote config"
            else logDetails += "began $delay ms"
            Log.println(Log.VERBOSE, "CAS.AI", "${screenAd.logTag}: $logDetails")
        }
        if (delay <= 0) return

        // The weak reference keeps the pending timer from holding the ad. If the ad is collected,
        // the handler does nothing.
        val refScreenAd = WeakReference(screenAd)
        // Only one timeout can be pending, so a new one replaces the previous one.
        ScreenAdBase.autoShowTimer?.cancel()
        ScreenAdBase.autoShowTimer =
            SdkExecutor.schedule(delay) {
                handleImpressionTimeout(refScreenAd, reason)
            }
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun onActivityChanged(activity: Activity) {
        // Every activity change cancels the pending timeout before anything else is decided.
        ScreenAdBase.autoShowTimer?.cancel()
        ScreenAdBase.autoShowTimer = null

        val currentAd = ScreenAdBase.currentScreenAd ?: return
        val adContent = currentAd.adWrapper ?: return

        val activityClass = activity::class.java
        val isSameActivity = activityClass == currentAd.lastActivityClass
        val lastShownClass = currentAd.lastShownClass
        // On the first change after showing, the new class is recorded unless it equals
        // lastActivityClass, and no timeout starts.
        if (lastShownClass == null) {
            if (!isSameActivity) {
                currentAd.lastShownClass = activityClass
            }
            return
        }

        if (activityClass == lastShownClass) {
            return
        }

        // Mediation units whose label contains "Core" never get a timeout.
        if (currentAd.adRequest.mediationUnit
                ?.label?.contains("Core") == true
        ) {
            return
        }

        var errorReason = 0
        // Reason 1 needs all three conditions. getActivityInfo may throw NameNotFoundException,
        // and the method declares it.
        if (Services.singleTaskCheckEnabled
            && activity.intent
                ?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
            && activity.packageManager.getActivityInfo(activity.componentName, 0).launchMode
            == ActivityInfo.LAUNCH_SINGLE_TASK
        ) {
            errorReason = 1
        }

        if (errorReason != 0) {
            Log.println(
                Log.WARN,
                "CAS.AI",
                "${currentAd.logTag}: Launch single task ${activityClass.name}"
            )
            if (adContent.mainHub.manager.config.isEnabled("no_reward_abuse_restart")) {
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    "${currentAd.logTag}: Block user reward for Restart Single task activity abuse"
                )
                // Setting flag 4 makes RewardedScreenUnit.rewardUser return without rewarding.
                adContent.checkAndSetFlag(4)
            }
        } else if (!isSameActivity
            || !adContent.mainHub.manager.config.isEnabled("screenad_break_osaa")
        ) {
            // Only the same activity shown again with the OSAA break enabled goes on
            return
        }

        // Content with flag 0x10 set is never timed out.
        if ((adContent.flags and 0x10) == 0x10) {
            return
        }

        // The default is 1500 ms. The single-task case passes reason 1, and the OSAA case passes
        // reason 2.
        val duration = adContent.mainHub.manager.config.getIntParameter(
            "screenad_break_dfc", 1500
        )
        scheduleImpressionTimeout(duration, if (errorReason != 0) 1 else 2, currentAd)
    }

    @JvmStatic
    fun handleImpressionTimeout(
        refScreenAd: WeakReference<ScreenAdBase>, reason: Int
    ) {
        // Fails the current ad when it was not dismissed in time.
        val screenAd = refScreenAd.get() ?: return
        // An ad that is no longer current has been replaced, so its late timer is ignored.
        if (screenAd !== ScreenAdBase.currentScreenAd) {
            return
        }
        val currentAd = screenAd.mediationAd ?: return

        // Any reason other than 1, 2 or 3 returns without failing the ad.
        val error = when (reason) {
            1 -> AdError(13, "Ad Activity destroyed due to launcher activity restart")
            2 -> AdError(0, "Ad Activity was destroyed, but the dismiss callback was not triggered")
            3 -> AdError(0, "An unhandled error occurred, please check the logs for details")
            else -> return
        }

        screenAd.onAdFailed(currentAd, error)
    }
}
