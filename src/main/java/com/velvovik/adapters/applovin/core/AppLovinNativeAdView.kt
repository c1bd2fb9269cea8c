/*
 * Native ad view that keeps its own tracker field and overrides render and recycle to manage it.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import com.applovin.impl.a3_2
import com.applovin.impl.mediation.ads.a_2
import com.applovin.impl.mediation.ads.b_2
import com.applovin.impl.sdk.k_2
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

class AppLovinNativeAdView(
    binder: MaxNativeAdViewBinder?,
    context: Context?
) : MaxNativeAdView(binder, context) {
    private var adViewTracker: b_2? = null

    override fun getAdViewTracker(): b_2? = adViewTracker

    override fun recycle() {
        adViewTracker?.a()
        adViewTracker = null
    }

    override fun render(
        ad: a3_2,
        listener: a_2.a_3?,
        core: k_2?
    ) {
        // Any earlier tracker is released first. If both the o0 and p0 checks on ad are true, no
        // new tracker is created.
        recycle()
        if (ad.o0().get() && ad.p0().get()) {
            return
        }
        adViewTracker = b_2(ad, this, listener, core)
    }

}
