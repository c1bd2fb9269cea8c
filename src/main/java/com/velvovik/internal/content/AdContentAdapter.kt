package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import ads.AdError2
import ads.AdNetwork
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.screen.RewardedScreenUnit
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.AdListener2
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat2
import com.velvovik.sdk.NativeAdEventListener2
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig

internal abstract class AdContentAdapter : BaseAdLoader, AdListener2 {

    private var currentAd: ContentAd? = null
    private var adWrapper: MediationAd? = null
    var listener: NativeAdEventListener2? = null

    constructor(context: Context?, request: ContentAdRequest) : super(context, request)

    fun bindAd(ad: MediationAd) {
        adWrapper = ad
        ad.setListener(this)
        // The format must be set before ContentAd copies request.format below.
        if (this is RewardedScreenUnit) {
            request.format = AdFormat2.REWARDED
        }
        currentAd = ContentAd(
            ad,
            request.format,
            request.casId,
            request.getElapsedTime(),
            loadMode
        )
    }

    fun setActive(active: Boolean) {
        // Repeating the current value does nothing. Deactivating drops the pending reload timer,
        // and activating with no bound ad starts a load.
        if (autoReload == active) return
        autoReload = active
        if (!active) {
            reloadTimer?.cancelTimeout()
            reloadTimer = null
        }
        if (active && adWrapper == null) {
            load(null, 1)
        }
    }

    open fun destroyAd(ad: MediationAd) {
        // A throwing destroy is logged and never propagates to the caller.
        try {
            ad.destroy()
        } catch (e: Throwable) {
            val details = ExceptionUtils.formatError(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On Destroy ad$details")
        }
    }

    final override val contextService: ContextService get() = Services.contextService

    final override fun getActivityForAd(ad: MediationAd): Activity? {
        val activity = Services.contextService.activity
        // A finishing or destroyed Activity counts as none, and the failure is reported for this
        // ad.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onAdFailed(ad, AdError2(13))
            return null
        }
        return activity
    }

    // Listener

    abstract fun handleFailure(ad: MediationAd, error: AdError2)
    abstract fun handleClick(ad: MediationAd)
    abstract fun handleImpression(contentAd: ContentAd)

    final override fun onAdFailed(ad: MediationAd, error: AdError2) {
        // Every failure marks the current ContentAd. Error code 0 additionally queues an
        // ErrorNotice off the main thread. The failure handler always runs on the main thread.
        currentAd?.apply {
            flags = 19

            if (error.errorCode == 0) {
                val notice = ErrorNotice(
                    128,
                    casId,
                    error,
                    source.id,
                    format,
                    null
                )
                SdkExecutor.runAsync(notice)
            }
        }
        SdkExecutor.runOnMain {
            notifyFailed(this, ad, error)
        }
    }

    final override fun onAdClicked(ad: MediationAd) {
        currentAd?.reportClick(ad, this)
        SdkExecutor.runOnMain {
            notifyClicked(this, ad)
        }
    }

    final override fun onAdExpired(ad: MediationAd) {
        SdkExecutor.runOnMain {
            notifyExpired(this, ad)
        }
    }

    /**
     * Proceeds only when applyRevenueUpdate accepts the update. If bit 1 of flags is unset,
     * onAdReady records the show before the impression handler runs.
     */
    final override fun onAdImpression(ad: MediationAd) {
        val contentAd = currentAd ?: return
        if (contentAd.applyRevenueUpdate(ad, this)) {
            if ((contentAd.flags and 1) != 1) {
                onAdReady(ad)
            }
            SdkExecutor.runOnMain {
                notifyImpression(this, contentAd)
            }
        }
    }

    override fun onAdReady(ad: MediationAd) {
        currentAd?.onShown(ad, this)
    }

    fun handleAdExpired(ad: MediationAd) {
        // Expiry of any ad other than the bound one is ignored. While a load is running, the
        // expired ad stays bound and is only logged.
        if (adWrapper != ad) return
        val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
        Log.println(Log.WARN, "CAS.AI", "$logTag > $sourceName: Ad Expired")
        if (isLoading) return
        resetCurrentAd(true)
        if (autoReload) {
            load(null, 1)
        } else {
            postFailure(AdError2.EXPIRED)
        }
    }

    override fun onAdShown(ad: MediationAd) {
    }

    override fun onAdHidden(ad: MediationAd) {
    }

    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        // AdUnit results bypass binding and go straight to base handling.
        if (ad is AdUnit) {
            super.onAdLoaded(request, ad)
            return
        }

        val prevAd = adWrapper
        // A backfill result (negative CPM) never replaces a bound ad that has positive CPM. The
        // previous ad is reported as loaded instead, and the new ad stays unbound.
        if (prevAd != null && ad.costPerMille < 0.0 && prevAd.costPerMille > 0.0) {
            if (SdkConfig.settings.debugMode) {
                val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag > $sourceName: Skip back fill ad as live ad is applied")
            }
            super.onAdLoaded(request, prevAd)
            return
        }

        // Reloading the same ad keeps its ContentAd. A different ad first releases the old one and
        // then binds the new one.
        if (adWrapper != ad) {
            resetCurrentAd(keepTimer = false)
            bindAd(ad)
        }

        super.onAdLoaded(request, ad)
    }

    /**
     * adWrapper is cleared at once, so later callbacks that compare against it ignore the old ad.
     * The destroy itself is posted to the main thread.
     */
    open fun resetCurrentAd(keepTimer: Boolean) {
        loadedAd = null
        val ad = adWrapper
        if (ad != null) {
            this.adWrapper = null
            SdkExecutor.runOnMain {
                destroyAdDeferred(this, ad)
            }
        }
    }

    companion object {

        private fun notifyFailed(adapter: AdContentAdapter, ad: MediationAd, error: AdError2) {
            adapter.handleFailure(ad, error)
        }

        private fun notifyClicked(adapter: AdContentAdapter, ad: MediationAd) {
            // Handler exceptions are caught and logged so they do not escape the posted
            // main-thread task.
            try {
                adapter.handleClick(ad)
            } catch (e: Throwable) {
                val details = ExceptionUtils.formatError(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Clicked$details")
            }
        }

        private fun notifyExpired(adapter: AdContentAdapter, ad: MediationAd) {
            try {
                adapter.handleAdExpired(ad)
            } catch (e: Throwable) {
                val details = ExceptionUtils.formatError(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Expired$details")
            }
        }

        private fun notifyImpression(adapter: AdContentAdapter, contentAd: ContentAd) {
            try {
                adapter.handleImpression(contentAd)
            } catch (e: Throwable) {
                val details = ExceptionUtils.formatError(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: On Ad Impression$details")
            }
        }

        private fun destroyAdDeferred(adapter: AdContentAdapter, ad: MediationAd) {
            adapter.destroyAd(ad)
        }
    }

}
