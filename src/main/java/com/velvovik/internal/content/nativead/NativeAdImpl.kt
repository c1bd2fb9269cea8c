package com.velvovik.internal.content.nativead

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.describeIfDebug
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.NativeAdEventListener
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.nativead.NativeAdBase
import ads.AdError
import ads.AdSources
import config.SdkConfig

/**
 * Receives mediation callbacks for one native ad. adInfo must be set before any callback arrives,
 * because every handler dereferences it with !!.
 */
internal class NativeAdImpl : NativeAdBase(), AdListener {

    var content: MediationNativeAd? = null

    var adInfo: ContentAd? = null
    var state = 0
    var session: ListenerHolder? = null

    var impressionListener: NativeAdEventListener? = null

    override val contextService: ContextService
        get() = Services.contextService

    override fun getLogTag() = AdFormat.NATIVE.tag()

    override fun onAdLoaded(ad: MediationAd) {
        adInfo!!.trackLoad(ad, this)
    }

    override fun onAdImpression(ad: MediationAd) {
        // The listener hears about an impression only when trackImpression returns true. The null
        // check before posting skips the main-thread hop when nobody is listening.
        if (adInfo!!.trackImpression(ad, this)) {
            if (impressionListener == null) return
            SdkExecutor.runOnMainThread {
                try {
                    // Read again with ?. because the listener can be cleared before the posted
                    // block runs. Exceptions from listener code are logged, not rethrown.
                    impressionListener?.onAdImpression(adInfo)
                } catch (throwable: Throwable) {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        getLogTag() + ": On Ad Impression" + throwable.describeIfDebug(StringBuilder(": "))
                    )
                }
            }
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        adInfo!!.trackClick(ad, this)
        SdkExecutor.runOnMainThread {
            try {
                // Always fails with a NullPointerException, which is logged below.
                throw NullPointerException()
            } catch (throwable: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    getLogTag() + ": On Ad Clicked" + throwable.describeIfDebug(StringBuilder(": "))
                )
            }
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry goes through the show-failure path with AdError.EXPIRED, so it gets the same
        // logging and failed-ad handling.
        onAdShowFailed(ad, AdError.EXPIRED)
    }

    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        if (SdkConfig.settings.debugMode) {
            val sourceName =
                if (ad.sourceId == 32) ad.sourceName else AdSources.getName(ad.sourceId)
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                getLogTag() + " > " + sourceName + ": " + "Show Failed: " + error
            )
        }
        SdkExecutor.runOnMainThread {
            try {
                // Always fails with a NullPointerException, which is logged below.
                throw NullPointerException()
            } catch (throwable: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    getLogTag() + ": On Ad Failed To Show" + throwable.describeIfDebug(StringBuilder(": "))
                )
            }
        }
        // The failed-ad handler is skipped whenever adInfo carries flag 2.
        if (!adInfo!!.hasFlag(2)) {
            Services.failedAdHandler.handle(ad)
        }
    }

    override fun getActivity(ad: MediationAd): Activity? {
        // With no current activity, this reports a show failure with AdError(13) and then returns
        // null to the caller.
        return Services.contextService.activity ?: run {
            onAdShowFailed(ad, AdError(13))
            null
        }
    }

    override fun onAdShown(ad: MediationAd) {}
    override fun onAdHidden(ad: MediationAd) {}

    protected fun finalize() {
        // The local copy lets the property be smart-cast while it is read.
        val content = content
        // Logs only when the content still points its listener at this instance at collection
        // time.
        if (content?.listener == this) {
            val sourceName = if (content == null) {
                "null"
            } else if (content.sourceId == 32) {
                content.sourceName
            } else {
                AdSources.getName(content.sourceId)
            }
            Log.println(
                Log.ERROR,
                "CAS.AI",
                Services.defaultListener.getLogTag() + " > " + sourceName +
                    ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad."
            )
        }
    }
}
