/*
 * Wraps a LevelPlay banner view so the mediation layer can load, hand out and tear down a banner.
 * Construction builds the view from the request's size and optional bid floor, makes this object
 * its banner listener, starts loading and pauses auto refresh. createView registers for impression
 * data and returns that same view, and destroy undoes both. Load failures go to the request, while
 * display, click and show-failure events go to listener. The auction id of the last displayed
 * banner is kept so impression data can be tagged with it.
 */
package com.velvovik.adapters.ironsource.core

import android.view.View
import com.velvovik.adapters.ironsource.applyAdInfo
import com.velvovik.adapters.ironsource.applyImpressionData
import com.velvovik.adapters.ironsource.toAdError
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class IronSourceBannerAdapter(
    private val request: MediationBannerAdRequest,
    adSize: LevelPlayAdSize
) : AdBase(), BannerAdListener, AdEventHandler,
    LevelPlayBannerAdViewListener, LevelPlayImpressionDataListener {

    private val bannerView: LevelPlayBannerAdView
    /**
     * Written by onAdDisplayed and read by onImpressionSuccess, so each impression carries the
     * auction of the most recently displayed banner.
     */
    private var auctionId = ""

    init {
        val context = request.context
        val builder = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(adSize)
        // A floor is set only when positive: 2.0 adds setBidFloor(2.0), while 0.0 or below leaves
        // the builder without a floor.
        if (request.bidFloor() > 0.0) {
            builder.setBidFloor(request.bidFloor())
        }
        val view = LevelPlayBannerAdView(context, request.unitId, builder.build())
        view.setBannerListener(this)
        bannerView = view

        // Loading starts at construction, before createView is called, so the view may already
        // hold an ad when it is handed out.
        bannerView.loadAd()

        // Auto refresh is paused right after loadAd, and no code here resumes it.
        bannerView.pauseAutoRefresh()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: AdListener
    ): View {
        // Impression registration waits until the view is handed out; destroy removes it.
        LevelPlay.addImpressionDataListener(this)
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Dropping the impression registration before destroying the view stops
        // onImpressionSuccess from being invoked on this object after teardown.
        LevelPlay.removeImpressionDataListener(this)
        bannerView.destroy()
    }

    //================================
    // Impression Data Listener
    //================================

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        applyImpressionData(impressionData, auctionId)
    }

    //================================
    // Banner Ad Listener
    //================================

    override fun onAdLoaded(info: LevelPlayAdInfo) {}

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Load failures are converted by toAdError and reported through the request; load success
        // is not forwarded from this class.
        request.onFailure(error.toAdError())
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        // Stored before applyAdInfo so any later impression is matched to this display's auction.
        auctionId = adInfo.auctionId
        applyAdInfo(adInfo, null)
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

}
