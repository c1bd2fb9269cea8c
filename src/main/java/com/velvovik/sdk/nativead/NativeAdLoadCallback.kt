package com.velvovik.sdk.nativead

import ads.AdError
import com.velvovik.sdk.NativeAdEventListener

/**
 * The app's callbacks of a native ad loader, called on the main thread: each loaded ad, or the
 * failure of a load. The impressions and clicks of the loaded ads come here too.
 */
interface NativeAdLoadCallback : NativeAdEventListener {
    fun onNativeAdLoaded(ad: NativeAdBase)

    fun onNativeAdFailedToLoad(error: AdError)
}
