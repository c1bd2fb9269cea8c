/*
 * Creates an InMobi banner for a mediation banner request and wraps it in a FrameLayout sized by
 * the request's layout params. Loading starts in the constructor along one of three paths. Load
 * results and ad events pass through an InMobiBannerListener that holds this ad and the request.
 * For preloaded bid requests, onBidWon later swaps in the winning request and completes the
 * preload.
 */
package com.velvovik.adapters.inmobi

import android.widget.FrameLayout
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidRequest
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.SdkExecutor
import com.inmobi.ads.InMobiBanner

internal class InMobiBannerAd(
    request: MediationBannerAdRequest,
    placementId: Long
) : AdBase(), AdUnit, AdEventHandler {

    private val banner: InMobiBanner
    private val container: FrameLayout
    private val bannerListener = InMobiBannerListener()

    private fun loadBanner(adRequest: InMobiBanner) {
        adRequest.preloadManager.load()
    }

    init {
        sourceId = 10
        costPerMille = request.costPerMille
        unitId = request.unitId

        // Listener state is set before the banner is created and loading begins, so early load
        // callbacks find the request.
        bannerListener.setMediationAd(this)
        bannerListener.setRequest(request)

        val context = request.context
        val banner = InMobiBanner(context, placementId).apply {
            setExtras(InMobiHelper.buildRequestExtras(request))
            setEnableAutoRefresh(false) // Disable auto refresh
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setListener(bannerListener)
        }
        this.banner = banner
        val params = request.layoutParams
        val container = FrameLayout(context).apply {
            layoutParams = params
            addView(
                banner,
                FrameLayout.LayoutParams(
                    params.width,
                    params.height
                )
            )
        }
        this.container = container
        // With a bid response, the markup is loaded as UTF-8 bytes. A BidRequest without one only
        // preloads and waits for onBidWon. Otherwise a plain load runs, and only that path sets
        // revenuePrecision to 2.
        request.bidResponse?.let {
            revenuePrecision = 1
            banner.load(it.toByteArray(Charsets.UTF_8))
        } ?: if (request is BidRequest) {
            revenuePrecision = 1
            banner.preloadManager.preload()
        } else {
            revenuePrecision = 2
            banner.load()
        }
    }

    override val bidResponse: String
        get() = "Not used"

    override fun onBidWon(request: BidResponseRequest, price: Double, rank: Int) {
        // The winning request replaces the earlier one in the listener, so the load result is
        // reported to the winner.
        bannerListener.setRequest(request.asBannerRequest())
        SdkExecutor.execute {
            loadBanner(banner)
        }
    }

    override fun onBidLost(reason: Int, price: Double, rank: Int) {
    }
}
