/*
 * Makes the interstitial unit hold back its next load until a minimum interval has passed since
 * the last interstitial closed. selectLoader reads the interval from remote configuration into
 * remoteMinInterval. fallbackMinInterval and SdkConfig.settings.interstitialInterval are the next
 * choices in turn. onScreenClosed records the close time, and getLoadWaitTime measures the
 * remaining pause from that time.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import config.SdkConfig
import kotlin.math.max

internal class InterstitialScreenUnit(
    context: Context?,
    casId: String,
) : ScreenAdBase(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * -1 means unset. It is rewritten on each selectLoader call whose adapter is initialized, and
     * it defaults to -1 when the parameter is missing.
     */
    var remoteMinInterval: Int = -1
    var fallbackMinInterval: Int = -1

    override fun getLoadWaitTime(): Int {
        var waitTime = Services.getLoadDelay()

        // A remote value of 0 counts as set and disables the pause, even when the fallback is
        // positive. The fallback is only replaced when it is exactly -1, so a fallback of -5 also
        // gives no pause.
        var targetInterval = remoteMinInterval
        if (targetInterval <= -1) {
            targetInterval = fallbackMinInterval
            if (targetInterval == -1) {
                targetInterval = SdkConfig.settings.interstitialInterval
            }
        }
        if (targetInterval > 0) {
            // For example, closed 10 s ago with a 30 s interval gives a 20000 ms pause. The larger
            // of this and Services.getLoadDelay() wins.
            val intervalPauseTime = lastInteractionTime.get() + targetInterval * 1000L -
                    System.currentTimeMillis()
            if (intervalPauseTime > 0) {
                waitTime = max(waitTime, intervalPauseTime.toInt())
            }
        }
        return waitTime
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)

        if (!mainAdapter.isInitialized())
            return

        // Min Interval implementation
        remoteMinInterval = mainAdapter.manager.config.getIntParameter("min_interval", -1)
        if (remoteMinInterval > 0 && SdkConfig.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Min interval locked to $remoteMinInterval by remote configuration"
            )
        }
    }

    override fun onScreenClosed(ad: MediationAd) {
        // This close time starts the next interval that getLoadWaitTime counts down.
        lastInteractionTime.set(System.currentTimeMillis())

        super.onScreenClosed(ad)
    }
}
