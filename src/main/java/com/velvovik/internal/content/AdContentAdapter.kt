/*
 * Connects a mediated ad to the SDK's content layer. A loaded ad reaches onAdLoaded, where bindAd
 * wraps it in a ContentAd and registers this adapter as the ad's listener. Failure, click, expiry
 * and impression callbacks update that wrapper on the calling thread, then move to the UI thread
 * through SdkExecutor.runOnUi. There, companion helpers call the abstract handle methods, catching
 * exceptions from the click, expiry and impression handlers. currentAd and adWrapper are the
 * shared state: resetCurrentAd clears both before the old ad is destroyed on the UI thread, and
 * autoReload decides whether an expired ad triggers a new load or a failure.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import ads.AdError
import ads.AdNetwork
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.screen.RewardedScreenUnit
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.NativeAdEventListener
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig

internal abstract class AdContentAdapter : BaseAdLoader, AdListener {

    /**
     * Built by bindAd and cleared by resetCurrentAd; callbacks reach it through ?., so events
     * arriving with no bound ad skip the wrapper updates.
     */
    var adWrapper: ContentAd? = null
    var currentAd: MediationAd? = null
    var listener: NativeAdEventListener? = null

    constructor(context: Context?, request: ContentAdRequest) : super(context, request)

    fun bindAd(ad: MediationAd) {
        currentAd = ad
        ad.listener = this
        // Rewarded screen units force the request format before the wrapper copies it, so the
        // ContentAd always reports REWARDED for them.
        if (this is RewardedScreenUnit) {
            adRequest.format = AdFormat.REWARDED
        }
        // The elapsed time is fixed here, at bind time, and is measured from the request's
        // startTime (0 if startTime was never set).
        adWrapper = ContentAd(
            ad,
            adRequest.format,
            adRequest.casId,
            adRequest.getElapsedTime(),
            loadMode
        )
    }

    /**
     * Does nothing when the state is unchanged. Turning it off drops any pending reload timer, and
     * turning it on with no bound ad starts a load at once.
     */
    fun setActive(active: Boolean) {
        if (autoReload == active) return
        autoReload = active
        if (!active) {
            reloadTimer?.cancel()
            reloadTimer = null
        }
        if (active && currentAd == null) {
            requestLoad(null, 1)
        }
    }

    /**
     * Errors from the network's destroy are only logged, so the deferred destroy posted by
     * resetCurrentAd cannot throw on the UI thread.
     */
    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: Throwable) {
            val details = ExceptionUtils.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On Destroy ad$details")
        }
    }

    final override val contextService: ContextService get() = Services.contextService

    /**
     * A finishing or destroyed activity counts as absent: the ad is failed with error code 13 and
     * null is returned, so a null result means the failure is already reported.
     */
    final override fun getActivityForAd(ad: MediationAd): Activity? {
        val activity = Services.contextService.activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onAdFailed(ad, AdError(13))
            return null
        }
        return activity
    }

    // Listener

    abstract fun handleFailure(ad: MediationAd, error: AdError)
    abstract fun handleClick(ad: MediationAd)
    abstract fun handleImpression(contentAd: ContentAd)

    /**
     * The wrapper's flags are set to 19, and only error code 0 additionally queues an ErrorNotice.
     * handleFailure runs on the UI thread without the try/catch used for the other notifications.
     */
    final override fun onAdFailed(ad: MediationAd, error: AdError) {
        adWrapper?.apply {
            flags = 19

            if (error.code == 0) {
                val notice = ErrorNotice(
                    128,
                    casId,
                    error,
                    source.id,
                    format,
                    null
                )
                SdkExecutor.execute(notice)
            }
        }
        SdkExecutor.runOnUi {
            notifyFailed(this, ad, error)
        }
    }

    final override fun onAdClicked(ad: MediationAd) {
        adWrapper?.reportClick(ad, this)
        SdkExecutor.runOnUi {
            notifyClicked(this, ad)
        }
    }

    final override fun onAdExpired(ad: MediationAd) {
        SdkExecutor.runOnUi {
            notifyExpired(this, ad)
        }
    }

    final override fun onAdImpression(ad: MediationAd) {
        // Impressions arriving after resetCurrentAd, or before any bind, are dropped.
        val contentAd = adWrapper ?: return
        // Propagates only when applyRevenueUpdate accepts the update; if bit 1 of flags is still
        // clear, onAdReady runs first so the wrapper records the show before handleImpression sees
        // it. After onAdFailed, flags is 19, which has bit 1 set, so onAdReady is skipped.
        if (contentAd.applyRevenueUpdate(ad, this)) {
            if ((contentAd.flags and 1) != 1) {
                onAdReady(ad)
            }
            SdkExecutor.runOnUi {
                notifyImpression(this, contentAd)
            }
        }
    }

    override fun onAdReady(ad: MediationAd) {
        adWrapper?.onShown(ad, this)
    }

    /**
     * Expiry of an ad that is no longer current is ignored. During a load the ad is kept, so the
     * load's result decides what replaces it. Otherwise the ad is dropped and then either reloaded
     * or reported as EXPIRED.
     */
    fun handleAdExpired(ad: MediationAd) {
        if (currentAd != ad) return
        val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
        Log.println(Log.WARN, "CAS.AI", "$logTag > $sourceName: Ad Expired")
        if (isLoading) return
        resetCurrentAd(true)
        if (autoReload) {
            requestLoad(null, 1)
        } else {
            postFailure(AdError.EXPIRED)
        }
    }

    override fun onAdShown(ad: MediationAd) {
    }

    override fun onAdHidden(ad: MediationAd) {
    }

    /**
     * AdUnit results go straight to the base loader without being bound.
     */
    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        if (ad is AdUnit) {
            super<BaseAdLoader>.onAdLoaded(request, ad)
            return
        }

        val prevAd = currentAd
        // Keeps a live ad over a backfill. For example, a current ad at 1.5 and a new ad at -1.0
        // means the base is told about the current ad, and the new one is never bound.
        if (prevAd != null && ad.costPerMille < 0.0 && prevAd.costPerMille > 0.0) {
            if (SdkConfig.settings.debugMode) {
                val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag > $sourceName: Skip back fill ad as live ad is applied")
            }
            super<BaseAdLoader>.onAdLoaded(request, prevAd)
            return
        }

        // Re-delivery of the already bound ad skips the reset, so the ad is not destroyed and then
        // rebound.
        if (currentAd != ad) {
            resetCurrentAd(keepTimer = false)
            bindAd(ad)
        }

        super<BaseAdLoader>.onAdLoaded(request, ad)
    }

    /**
     * currentAd is cleared at once, so later callbacks that compare against it ignore the old ad.
     * The destroy itself is posted to the main thread.
     */
    open fun resetCurrentAd(keepTimer: Boolean) {
        // The wrapper is cleared even when no ad is bound.
        adWrapper = null
        val ad = currentAd
        if (ad != null) {
            this.currentAd = null
            SdkExecutor.runOnUi {
                destroyAdDeferred(this, ad)
            }
        }
    }

    companion object {

        private fun notifyFailed(adapter: AdContentAdapter, ad: MediationAd, error: AdError) {
            adapter.handleFailure(ad, error)
        }

        /**
         * Handler exceptions are caught so that subclass code cannot break the posted UI task.
         */
        private fun notifyClicked(adapter: AdContentAdapter, ad: MediationAd) {
            try {
                adapter.handleClick(ad)
            } catch (e: Throwable) {
                val details = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Clicked$details")
            }
        }

        private fun notifyExpired(adapter: AdContentAdapter, ad: MediationAd) {
            try {
                adapter.handleAdExpired(ad)
            } catch (e: Throwable) {
                val details = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Expired$details")
            }
        }

        private fun notifyImpression(adapter: AdContentAdapter, contentAd: ContentAd) {
            try {
                adapter.handleImpression(contentAd)
            } catch (e: Throwable) {
                val details = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Impression$details")
            }
        }

        private fun destroyAdDeferred(adapter: AdContentAdapter, ad: MediationAd) {
            adapter.destroyAd(ad)
        }
    }

}
