/*
 * Wraps a won banner bid as a mediation banner. The constructor sizes a BannerView from the bid,
 * and loadAd hands the bid to that view and reports success to the request straight away. Renderer
 * callbacks for visibility, clicks and errors are forwarded to the mediation listener or the held
 * request. After the first error, later errors are dropped until loadAd stores a request again.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.BannerView
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.rendering.bidding.Bid
import com.velvovik.adapters.exchange.rendering.bidding.BannerBidListener
import com.velvovik.adapters.exchange.rendering.utils.helpers.DisplayHelper
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest

internal class BannerBridge(request: MediationBannerAdRequest, private val bid: Bid) :
    AdBase(), BannerAdListener, LoadableAd, BannerBidListener {

    private val config = RenderConfig()
    private val bannerView = BannerView(request.context, config)
    private var adRequest: MediationBannerAdRequest? = request

    init {
        // A bid with no size takes the requested ad size, so 0x0 with a 320x50 request becomes
        // 320x50. The swap happens only when both sides are zero, so a 0x50 bid is kept as it is.
        if (bid.width == 0 && bid.height == 0) {
            bid.width = request.adSize.width
            bid.height = request.adSize.height
        }
        val context = request.context
        // The layout params get pixels converted from the dp size, while the render config keeps
        // the unconverted dp size.
        val width = DisplayHelper.dpToPx(bid.width, context)
        val height = DisplayHelper.dpToPx(bid.height, context)
        bannerView.layoutParams = ViewGroup.LayoutParams(width, height)
        config.size = Size(bid.width, bid.height)

        config.adType = AdType.BANNER
    }

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        // Returns the single BannerView built in the constructor, after telling this listener the
        // ad is loaded.
        listener.onAdLoaded(this)
        return bannerView
    }

    /** The banner on screen is its impression; the renderer reports it once the ad is shown. */
    override fun onAdVisible() {
        listener?.onAdImpression(this)
    }

    override fun onAdHidden() {}

    override fun destroy() {
        super.destroy()
        release()
        bannerView.destroy()
    }

    override fun onBannerError(exception: ExchangeException) {
        adRequest?.let {
            AdErrorUtils.reportError(it, exception)
        }
        adRequest = null
    }

    override fun onBannerClicked() {
        listener?.onAdClicked(this)
    }

    fun release() {
        adRequest = null
    }

    override fun loadAd(request: MediationRequest) {
        // Replacing the held request means errors from this load reach the newest request.
        adRequest = request.asBannerRequest()
        request.activity?.let {
            bannerView.setActivityForVideo(it)
        }
        bannerView.load(bid, this, null)
        // The won bid holds the markup, so the banner is loaded once it takes it; a render error
        // still reaches the request through onBannerError.
        request.onAdLoaded(null, this)
    }
}
