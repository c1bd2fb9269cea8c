package com.velvovik.sdk

import ads.AdError
import ads.ImpressionInfo

/** The app's callbacks of a native ad, called on the main thread. */
interface NativeAdEventListener {
    /** An impression of the shown ad, with its revenue. */
    fun onAdImpression(impression: ImpressionInfo?) {}

    fun onAdClicked(ad: ImpressionInfo?) {}

    /** The ad failed to show, or expired (AdError.EXPIRED). */
    fun onAdFailedToShow(ad: ImpressionInfo?, error: AdError) {}
}
