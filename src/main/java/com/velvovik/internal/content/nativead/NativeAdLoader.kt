package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import ads.AdError
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.BaseAdLoader
import com.velvovik.internal.content.ContentAd
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdLoadCallback

/**
 * Loads native ads of a CAS ID through the auction, one per requestLoad, and hands each to the
 * callback as a NativeAdImpl, whose impressions and clicks go to the same callback.
 */
internal class NativeAdLoader(
    context: Context?,
    casId: String,
    private val callback: NativeAdLoadCallback
) : BaseAdLoader(context, NativeAdRequest(AdFormat.NATIVE, casId)) {

    /** The loaded ad now belongs to the app, so the loader is free for the next load. */
    override fun loadContent(ad: MediationAd) {
        isLoaded = false
        if (ad !is MediationNativeAd) {
            ad.destroy()
            onAdFailed(AdError(0, "The loaded ad is not a native ad"))
            return
        }
        val nativeAd = NativeAdImpl()
        nativeAd.content = ad
        nativeAd.adInfo = ContentAd(ad, adRequest.format, adRequest.casId, adRequest.getElapsedTime(), loadMode)
        nativeAd.adChoicesPlacement = adRequest.asNativeRequest().getAdChoicesPlacement()
        nativeAd.impressionListener = callback
        ad.listener = nativeAd
        try {
            callback.onNativeAdLoaded(nativeAd)
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On Ad Loaded" + ExceptionUtils.describe(e, StringBuilder(": ")))
        }
    }

    override fun onAdFailed(error: AdError) {
        callback.onNativeAdFailedToLoad(error)
    }
}
