package com.velvovik.sdk.screen

import ads.AdError
import ads.ImpressionInfo
import com.velvovik.sdk.AdFormat

/** The app's callbacks of the screen ads (interstitial, rewarded, app open), called on the main thread. */
interface ScreenAdListener {
    fun onAdLoaded(format: AdFormat)

    fun onAdFailedToLoad(format: AdFormat, error: AdError)

    /** An impression of the shown ad, with its revenue. */
    fun onAdShown(impression: ImpressionInfo) {}

    fun onAdFailedToShow(format: AdFormat, error: AdError) {}

    fun onAdClicked(format: AdFormat) {}

    fun onAdClosed(format: AdFormat) {}
}
