/*
 * Adapts one MediationAd to the Google mediation interfaces for banner, interstitial, rewarded and
 * app-open ads, and also acts as that ad's own AdListener. Load results and failures go to a
 * weakly held AdListener. Display, click, impression, close, reward and show-failure events go to
 * the Google MediationAdCallback, and most are posted through SdkExecutor.execute. The callback,
 * listener and view come in through setters. The format given at construction decides which
 * callbacks apply: rewards only for REWARDED, and show failures only for full-screen formats.
 */
package com.velvovik.adapters.google.wrapper

import android.app.Activity
import android.content.Context
import android.view.View
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import ads.AdError
import java.lang.ref.WeakReference

/**
 * Two-way bridge for wrap [MediationAd] to Google AdAdapter and callbacks
 */
internal class MediationAdBridge(
    private val format: AdFormat,
    private val mediationAd: MediationAd
) : AdListener, MediationBannerAd, MediationInterstitialAd,
        MediationRewardedAd, MediationAppOpenAd {


    /**
     * Held weakly, so once the listener is garbage collected its load and failure events are
     * dropped silently.
     */
    private var listenerRef: WeakReference<AdListener>? = null
    private var callback: MediationAdCallback? = null
    private var activity: Activity? = null
    private var view: View? = null

    fun getMediationAd(): MediationAd = mediationAd

    fun setCallback(callback: MediationAdCallback?) {
        this.callback = callback
    }

    fun setListenerRef(listenerRef: WeakReference<AdListener>?) {
        this.listenerRef = listenerRef
    }

    fun setView(view: View?) {
        this.view = view
    }

    /**
     * Throws unless setView was called with a non-null view before the Google SDK asks for the
     * banner view.
     */
    override fun getView(): View {
        return view!!
    }

    //region - AdListener -

    override fun onAdLoaded(ad: MediationAd) {
        listenerRef?.get()?.onAdLoaded(ad)
    }

    override fun onAdFailed(ad: MediationAd, error: AdError) {
        reportError(error)
    }

    override fun onAdClicked(ad: MediationAd) {
        // The callback is read when the posted task runs, not now. A callback that is replaced or
        // cleared in between gets the click instead, or nothing is reported.
        SdkExecutor.execute {
            notifyClicked(this)
        }
    }

    override fun onAdDisplayed(ad: MediationAd) {
        // Unlike click and impression, the callback is captured now, so the posted task reports to
        // the callback present at display time. With no callback, nothing is posted.
        callback?.let {
            SdkExecutor.execute {
                notifyAdOpened(this, it)
            }
        }
    }

    override fun onAdImpression(ad: MediationAd) {
        SdkExecutor.execute {
            notifyImpression(this)
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        SdkExecutor.execute {
            notifyClosed(this)
        }
    }

    override fun onAdRewarded(ad: MediationAd) {
        // A reward is reported only for the rewarded format with a MediationRewardedAdCallback; in
        // every other case nothing happens.
        if (format != AdFormat.REWARDED) return
        callback?.let {
            if (it !is MediationRewardedAdCallback) return@let
            SdkExecutor.execute {
                notifyRewardGranted(it)
            }
        }
    }

    //endregion

    override fun showAd(context: Context) {
    }

    override fun getContextService(): ContextService {
        return MediationLogger.getContextService()
    }

    override fun getActivity(ad: MediationAd): Activity? {
        // Prefers the stored activity, then the context service's current activity. With neither,
        // the ad is failed through onAdFailed, which goes on to reportError, and null is returned.
        val activity = activity ?: getContextService().getActivity()
        return activity ?: run {
            onAdFailed(ad, AdError(13))
            null
        }
    }

    private fun reportError(error: AdError) {
        // The Google error keeps the same code and message and takes the fixed domain string as
        // its third argument.
        val nativeError = com.google.android.gms.ads.AdError(
            error.code,
            error.message,
            "com.velvovik"
        )
        listenerRef?.get()?.onAdFailed(mediationAd, error)
        // Show failures reach the Google callback only for full-screen formats; other formats
        // report the failure to the listener alone.
        val useFullScreenCallback = when (format) {
            AdFormat.REWARDED, AdFormat.APP_OPEN, AdFormat.INTERSTITIAL -> true
            else -> false
        }
        // Copied to a local so the null check holds and the posted task uses the callback present
        // at failure time.
        val callback = callback
        if (useFullScreenCallback && callback != null) {
            SdkExecutor.execute {
                notifyAdFailedToShow(callback, nativeError)
            }
        }
    }

    override fun getLogTag(): String {
        return format.label + " > Bridge"
    }

    fun destroyAd() {
        mediationAd.destroy()
    }

    private fun notifyClicked(wrapper: MediationAdBridge) {
        wrapper.callback?.reportAdClicked()
    }

    private fun notifyAdOpened(wrapper: MediationAdBridge, callback: MediationAdCallback) {
        // For rewarded ads, onVideoStart is sent before onAdOpened.
        if (wrapper.format == AdFormat.REWARDED && callback is MediationRewardedAdCallback) {
            callback.onVideoStart()
        }
        callback.onAdOpened()
    }

    private fun notifyRewardGranted(callback: MediationRewardedAdCallback) {
        callback.onVideoComplete()
        callback.onUserEarnedReward()
    }

    private fun notifyAdFailedToShow(
        callback: MediationAdCallback,
        error: com.google.android.gms.ads.AdError
    ) {
        // Only the three full-screen callback types receive onAdFailedToShow; any other callback
        // type is ignored.
        when (callback) {
            is MediationAppOpenAdCallback -> callback.onAdFailedToShow(error)
            is MediationInterstitialAdCallback -> callback.onAdFailedToShow(error)
            is MediationRewardedAdCallback -> callback.onAdFailedToShow(error)
        }
    }

    private fun notifyClosed(wrapper: MediationAdBridge) {
        wrapper.callback?.onAdClosed()
    }

    private fun notifyImpression(wrapper: MediationAdBridge) {
        wrapper.callback?.reportAdImpression()
    }
}
