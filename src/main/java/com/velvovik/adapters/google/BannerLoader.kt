/*
 * Creates and loads a Google AdView for a banner request. Callbacks from the view go to this
 * object, because the GoogleAdapterListener base is set as both its ad listener and its paid-event
 * listener. The size comes from the request: adaptive sizes are computed from its width and
 * height, otherwise sizeType picks a fixed size.
 */
package com.velvovik.adapters.google

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import ads.AdError

class BannerLoader(
    request: MediationBannerAdRequest
) : GoogleAdapterListener(request), LoadableAd {

    private var adView: AdView? = null

    override fun onAdLoaded() {}

    override fun load(request: MediationRequest) {
        val request = request.asBannerRequest()
        val context = request.context

        // The view is made visible and read back. If the visibility did not stick, the request
        // fails with code 2 and nothing loads.
        val view = AdView(context)
        view.visibility = View.VISIBLE
        if (view.visibility != View.VISIBLE) {
            request.onFailed(AdError(2, "Ad blocked by OS"))
            return
        }

        val bannerSize = request.bannerSize
        val size = if (bannerSize.isAnchoredAdaptive()) {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, bannerSize.width
            )
        } else if (bannerSize.isInlineAdaptive()) {
            AdSize.getInlineAdaptiveBannerAdSize(bannerSize.width, bannerSize.height)
        } else when (request.sizeType) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }

        view.setBackgroundColor(Color.TRANSPARENT)
        view.setAdSize(size)
        view.adUnitId = request.unitId
        view.adListener = this
        view.onPaidEventListener = this
        // Keeps focus from reaching the ad's child views.
        view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        adView = view
        // buildAdRequest receives this loader, so for Core adapters the tracker is set on it
        // before loadAd runs.
        view.loadAd(AdMobUtils.buildAdRequest(request, this))
    }
}
