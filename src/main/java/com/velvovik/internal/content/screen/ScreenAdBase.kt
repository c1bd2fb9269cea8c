package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import ads.AdError
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.AdContentAdapter
import com.velvovik.internal.content.ContentAd
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.ContentQueue
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.screen.ScreenAdListener
import java.util.concurrent.atomic.AtomicLong

/**
 * A full-screen ad unit: it loads one ad at a time, shows it on an Activity and reports to the
 * app's listeners in its ContentQueue, on the main thread.
 */
internal abstract class ScreenAdBase(context: Context?, casId: String, format: AdFormat) :
    AdContentAdapter(context, ScreenAdRequest(format, casId)) {

    /** The loaded ad, held from its loaded callback until it is dropped after its show. */
    var mediationAd: MediationAd? = null

    /** The app's Activity the ad was shown on, and the first other Activity seen after it. */
    var lastActivityClass: Class<*>? = null
    var lastShownClass: Class<*>? = null

    private var eventListeners: ContentQueue? = null

    fun setEventListeners(listeners: ContentQueue) {
        eventListeners = listeners
    }

    /** A load in progress or done keeps its format; otherwise the unit may pick the format. */
    override fun loadAd(format: AdFormat) {
        if (!isLoading && !isLoaded) updateFormat(format)
        super.loadAd(adRequest.format)
    }

    open fun updateFormat(format: AdFormat) {
        adRequest.format = format
    }

    /** Keeps the ad for show; a callback for an ad that was reset meanwhile is dropped. */
    override fun loadContent(ad: MediationAd) {
        if (ad !== currentAd) return
        mediationAd = ad
        notifyListeners("Ad Loaded") { it.onAdLoaded(adRequest.format) }
    }

    override fun onAdFailed(error: AdError) {
        notifyListeners("Ad Failed to load") { it.onAdFailedToLoad(adRequest.format, error) }
    }

    /**
     * Shows the loaded ad on the activity. Without one, or while another screen ad is shown,
     * the show fails; an expired ad fails and is dropped.
     */
    fun show(activity: Activity) {
        SdkExecutor.runOnUi {
            val ad = mediationAd
            if (ad !is AdShowable || currentScreenAd != null) {
                val reason = if (ad !is AdShowable) "Ad is not ready" else "Another ad is shown"
                notifyListeners("Ad Failed to show") {
                    it.onAdFailedToShow(adRequest.format, AdError(0, reason))
                }
                return@runOnUi
            }
            if (ad.isExpired()) {
                onAdFailed(ad, AdError.EXPIRED)
                return@runOnUi
            }
            currentScreenAd = this
            lastActivityClass = activity::class.java
            lastShownClass = null
            contextService.setContext(activity)
            try {
                ad.showScreen(this)
            } catch (e: Throwable) {
                onAdFailed(ad, AdError(0, "Show ad" + ExceptionUtils.describe(e, StringBuilder(": "))))
            }
        }
    }

    override fun onAdHidden(ad: MediationAd) {
        SdkExecutor.runOnUi { onScreenClosed(ad) }
    }

    open fun onScreenClosed(ad: MediationAd) {
        releaseShown(ad)
        notifyListeners("Ad Closed") { it.onAdClosed(adRequest.format) }
        if (autoReload) requestLoad(null, 1)
    }

    /** The ad failed to show: it is dropped. */
    override fun handleFailure(ad: MediationAd, error: AdError) {
        releaseShown(ad)
        notifyListeners("Ad Failed to show") { it.onAdFailedToShow(adRequest.format, error) }
    }

    override fun handleClick(ad: MediationAd) {
        notifyListeners("Ad Clicked") { it.onAdClicked(adRequest.format) }
    }

    override fun handleImpression(contentAd: ContentAd) {
        notifyListeners("Ad Shown") { it.onAdShown(contentAd) }
    }

    /** Dropping the ad also ends its loaded state, so the next load can start. */
    override fun resetCurrentAd(keepTimer: Boolean) {
        super.resetCurrentAd(keepTimer)
        mediationAd = null
        isLoaded = false
    }

    /** Frees the screen when this unit holds it, and drops the ad when it is still the bound one. */
    private fun releaseShown(ad: MediationAd) {
        if (currentScreenAd === this) {
            currentScreenAd = null
            autoShowTimer?.cancel()
            autoShowTimer = null
        }
        if (ad === currentAd) resetCurrentAd(false)
    }

    /** A listener's exception is logged, so the other listeners and the ad's flow still run. */
    private fun notifyListeners(event: String, call: (ScreenAdListener) -> Unit) {
        for (listener in eventListeners ?: return) {
            try {
                call(listener)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: On $event" + ExceptionUtils.describe(e, StringBuilder(": ")))
            }
        }
    }

    companion object {
        /** The screen ad on screen now; one at a time. */
        @Volatile
        @JvmStatic
        var currentScreenAd: ScreenAdBase? = null

        /** The pending impression timeout of the shown ad (see ScreenAdHelper). */
        @JvmStatic
        var autoShowTimer: ScheduledTask? = null

        /** When the last interstitial closed, in ms; the min interval counts from it. */
        @JvmField
        val lastInteractionTime = AtomicLong(0)
    }
}
