/*
 * Wraps a Facebook banner AdView for the mediation layer. The view is created, sized and starts
 * loading as soon as the object is built. Load results go to the request, while clicks and
 * impressions go to listener.
 */
package com.velvovik.adapters.facebook

import android.view.View
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class FacebookBannerAd(
    request: MediationBannerAdRequest,
    fbSize: AdSize
) : AdBase(),
    AdListener,
    BannerAdListener,
    AdEventHandler {

    private var request: MediationBannerAdRequest? = request

    private val adView: AdView = AdView(
        request.context,
        request.unitId,
        fbSize
    ).apply {
        val params = request.layoutParams
        // The height comes from the request's configured ad size, and the !! throws if that size
        // is null.
        params.height = request.sizeConfig().adSize()!!.heightPixels(request.context)
        layoutParams = params

        applyRequest(request)
        loadAd(
            buildLoadAdConfig()
                .withAdListener(this@FacebookBannerAd)
                .withBid(request.bidResponse)
                .build()
        )
    }

    /**
     * Ignores its arguments and returns the AdView that was already built and started loading
     * during construction.
     */
    override fun createView(request: MediationBannerAdRequest, listener: com.velvovik.mediation.api.AdListener): View = adView

    override fun destroy() {
        // super<AdBase> selects AdBase's destroy among the supertypes, and it runs before the
        // AdView is released.
        super<AdBase>.destroy()
        adView.destroy()
    }

    override fun onAdLoaded(ad: Ad?) {
        request?.onAdLoaded(this)
    }

    override fun onAdClicked(ad: Ad) {
        listener?.onAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad) {
        listener?.onImpression(this)
    }

    /**
     * Once request is cleared, any later load callback reports nothing.
     */
    override fun onError(ad: Ad, error: AdError) {
        request?.onLoadFailed(error.toMediationError())
        request = null
    }
}
