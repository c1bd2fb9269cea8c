/*
 * Turns the mediation callbacks for one native ad into public NativeAdEventListener events. The
 * mediation layer calls the AdListener methods. Each method first updates adInfo through onShown,
 * applyRevenueUpdate or reportClick. It then posts the listener call to the UI thread and logs any
 * exception the listener throws. Expiry and a missing activity both go through onAdFailed, which
 * can also queue an ErrorNotice. adInfo must be set before any callback arrives, and content holds
 * the mediated ad until destroy clears it.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.util.Log
import android.view.View
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.services.ErrorNotice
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
import ads.AdNetwork
import config.SdkConfig

internal class NativeAdImpl : NativeAdBase(), AdListener {

    /**
     * Mediated ad behind this object; finalize uses it to spot an ad that was released without
     * destroy.
     */
    var content: MediationNativeAd? = null

    /**
     * Loaded, impression, click, expiry and failure callbacks dereference this with !!, so it must
     * be assigned before the mediated ad can call back.
     */
    var adInfo: ContentAd? = null
    var adChoicesPlacement = 0
    var renderedView = ListenerHolder<View>(null)

    /**
     * Read when the posted task runs on the UI thread, so a listener swapped in after the post
     * still receives the event.
     */
    var impressionListener: NativeAdEventListener? = null

    override val contextService: ContextService
        get() = Services.contextService

    override val logTag: String get() = AdFormat.NATIVE.label

    override fun onAdLoaded(ad: MediationAd) {
        // Hands the loaded ad and this listener to adInfo.onShown; no public event is raised here.
        adInfo!!.onShown(ad, this)
    }

    override fun onAdImpression(ad: MediationAd) {
        // The listener hears about an impression only when applyRevenueUpdate is true. The null
        // check before posting skips the main-thread hop when nobody is listening.
        if (adInfo!!.applyRevenueUpdate(ad, this)) {
            if (impressionListener == null) return
            SdkExecutor.runOnUi {
                try {
                    impressionListener?.onAdImpression(adInfo)
                } catch (throwable: Throwable) {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        logTag + ": On Ad Impression" + ExceptionUtils.describe(throwable, StringBuilder(": "))
                    )
                }
            }
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        // The click is recorded on the calling thread before the listener call is posted, so
        // recording does not wait for the main looper.
        adInfo!!.reportClick(ad, this)
        SdkExecutor.runOnUi {
            try {
                // Exceptions from listener code are logged, not rethrown.
                impressionListener?.onAdClicked(adInfo)
            } catch (throwable: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": On Ad Clicked" + ExceptionUtils.describe(throwable, StringBuilder(": "))
                )
            }
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry is handled as a show failure with AdError.EXPIRED, so the listener sees it
        // through onAdFailedToShow and the same notice check applies.
        onAdFailed(ad, AdError.EXPIRED)
    }

    override fun onAdFailed(ad: MediationAd, error: AdError) {
        if (SdkConfig.settings.debugMode) {
            // Source id 32 takes its name from the ad itself; any other id is looked up through
            // AdNetwork.getName.
            val sourceName =
                if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                logTag + " > " + sourceName + ": " + "Show Failed: " + error
            )
        }
        // The listener is notified whether or not debug mode is on; only the log above depends on
        // it.
        SdkExecutor.runOnUi {
            try {
                // Exceptions from listener code are logged, not rethrown.
                impressionListener?.onAdFailedToShow(adInfo, error)
            } catch (throwable: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": On Ad Failed To Show" + ExceptionUtils.describe(throwable, StringBuilder(": "))
                )
            }
        }
        // The show-failed notice (128) is skipped whenever adInfo carries flag 2.
        if ((adInfo!!.flags and 2) != 2) {
            SdkExecutor.execute(ErrorNotice(128, adInfo!!.casId, error, ad.sourceId, AdFormat.NATIVE, null))
        }
    }

    override fun getActivityForAd(ad: MediationAd): Activity? {
        // With no current activity, the show fails with AdError(13), which reaches the listener
        // and the notice check, and the caller gets null.
        return Services.contextService.activity ?: run {
            onAdFailed(ad, AdError(13))
            null
        }
    }

    /** Destroying the content also drops its listener, so no event reaches this ad after it. */
    override fun destroy() {
        content?.destroy()
        content = null
    }

    /**
     * Shown and hidden callbacks raise no event from this class.
     */
    override fun onAdShown(ad: MediationAd) {}
    override fun onAdHidden(ad: MediationAd) {}

    /**
     * Runs when the garbage collector finalizes this object. After destroy, content is null and
     * nothing is logged. If content still names this object as its listener, destroy never ran,
     * and an error naming the source is logged.
     */
    protected fun finalize() {
        val content = content
        if (content?.listener == this) {
            val sourceName = if (content.sourceId == 32) {
                content.sourceName
            } else {
                AdNetwork.getName(content.sourceId)
            }
            Log.println(
                Log.ERROR,
                "CAS.AI",
                Services.logTag + " > " + sourceName +
                    ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad."
            )
        }
    }
}
