/*
 * Hosts full-screen ads for one manager id. It owns an interstitial and a rewarded screen unit
 * that both report events into the same ContentQueue. It also holds a volatile config and
 * per-format candidate lists guarded by lock. The last-page ad, return-to-app skipping and
 * readiness are read from or written to shared state in CandidateFactory and Services, not kept
 * per instance.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.screen.InterstitialScreenUnit
import com.velvovik.internal.content.screen.RewardedScreenUnit
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.ContentQueue
import ads.LastPageAd
import ads.ScreenAdHost
import config.SdkConfig
import com.velvovik.internal.main.AdConfig
import com.velvovik.sdk.AdFormat

@PublishedApi
internal class ScreenAdManager(adType: Int, managerId: String)
    : ScreenAdHost {

    @JvmField
    val managerId: String = managerId

    @JvmField
    var adType: Int = adType

    /**
     * getManagerId reads managerId, which is declared above. Property initializers run in
     * declaration order, so moving this line above managerId would pass null.
     */
    @JvmField
    val pageScreen: InterstitialScreenUnit = InterstitialScreenUnit(null, getManagerId())

    @JvmField
    val rewardScreen: RewardedScreenUnit = RewardedScreenUnit(null, getManagerId())

    @JvmField
    val contentQueue = ContentQueue()

    /** The remote config, empty until the manager has started. */
    @Volatile
    var config = AdConfig(null)

    /**
     * Guards candidates. removeSource takes it before changing a list.
     */
    val lock = Any()

    /** Per format, the core sources a loader may take, built on first use. */
    val candidates = arrayOfNulls<MutableList<SourceSettings>>(AdFormat.COUNT)

    /**
     * This runs after the property initializers above, so contentQueue already exists when both
     * units subscribe.
     */
    init {
        pageScreen.setEventListeners(getContentQueue())
        rewardScreen.setEventListeners(getContentQueue())
    }

    /**
     * A page with an empty destinationUrl is logged and stored as null, so it clears any
     * previously set last-page ad instead of keeping it.
     */
    override fun setLastPage(page: LastPageAd?) {
        var content = page
        if (content != null && content.destinationUrl.isEmpty()) {
            Log.println(
                Log.ERROR, "CAS.AI",
                Services.logTag + ": Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content."
            )
            content = null
        }
        CandidateFactory.lastPageAd = content
    }

    /**
     * Sets a shared flag on Services.returnAd, so it affects every manager, not only this one.
     */
    override fun onReturnToApp() {
        Services.returnAd.skipNextAd = true
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Return to app Ad: The next ad will be skip")
        }
    }

    override fun isReady(): Boolean = Services.isReady()

    override fun getManagerId(): String = managerId

    fun getContentQueue(): ContentQueue = contentQueue

    /** Drops a source from the format's candidates. */
    fun removeSource(format: AdFormat, source: SourceSettings) {
        synchronized(lock) { candidates[format.index]?.remove(source) }
    }

}
