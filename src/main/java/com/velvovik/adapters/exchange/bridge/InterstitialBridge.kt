/*
 * Wraps a won full-screen bid for mediation, covering interstitial or rewarded ads in HTML or VAST
 * form. The constructor fills a RenderConfig, and loadAd stores the request and starts
 * InterstitialView loading. The view's callbacks then report load, failure, impression, click and
 * close. showScreen displays the ad on the listener's activity, taking the VAST or fullscreen path
 * according to the bid.
 */
package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.InterstitialView
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.rendering.bidding.Bid
import com.velvovik.adapters.exchange.rendering.bidding.InterstitialViewListener
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat

internal class InterstitialBridge @Throws(ExchangeException::class) constructor(
    request: MediationScreenAdRequest,
    private val bid: Bid
) : AdBase(), AdShowable, LoadableAd, InterstitialViewListener {

    private val renderer = InterstitialView(request.context)
    private val config = RenderConfig()
    /**
     * Set by loadAd and cleared on render failure or close. While it is set, load and failure
     * results go to it, and a close is reported only if it is set.
     */
    private var pendingRequest: MediationScreenAdRequest? = null

    init {
        // Only the REWARDED format renders as rewarded; every other screen format renders as a
        // plain interstitial.
        config.rewarded = request.format == AdFormat.REWARDED
        config.adType = if (bid.isVast) {
            AdType.VAST
        } else {
            AdType.INTERSTITIAL
        }
        config.extras = request
    }

    override fun onAdLoaded(view: InterstitialView) {
        pendingRequest?.onAdLoaded(null, this)
    }

    override fun destroy() {
        super.destroy()

        renderer.destroy()
    }

    override fun onAdClicked(view: InterstitialView) {
        listener?.onAdClicked(this)
    }

    override fun onAdExpanded(view: InterstitialView) {}

    override fun onRenderFailed(view: InterstitialView, error: ExchangeException) {
        val request = pendingRequest
        if (request != null) {
            AdErrorUtils.reportError(request, error)
        }

        pendingRequest = null
    }

    override fun onAdImpression(view: InterstitialView) {
        listener?.onAdShown(this)
        listener?.onAdImpression(this)
    }

    override fun onAdClosed(view: InterstitialView, details: AdDetails) {
        // Hidden is reported only while a request is held, so a second close, or a close after a
        // render failure, sends nothing.
        pendingRequest?.let { listener?.onAdHidden(this) }
        pendingRequest = null
    }

    override fun loadAd(request: MediationRequest) {
        pendingRequest = request.asScreenRequest()
        renderer.setInterstitialViewListener(this)
        renderer.setPubBackGroundOpacity(1f)
        renderer.load(config, bid)
    }

    override fun onAdCollapsed(view: InterstitialView) {}

    override fun showScreen(listener: AdListener) {
        // With no activity nothing is shown and no callback fires.
        val activity = listener.getActivityForAd(this) ?: return
        renderer.activityBinder.bind(activity)
        // The renderer's current settings are updated here, before showVast or showFullscreen
        // runs.
        val settings = renderer.settingsProvider.currentSettings
        settings.isVast = bid.isVast
        settings.extras = config.extras

        if (bid.isVast) {
            renderer.showVast(activity, config)
        } else {
            renderer.showFullscreen(activity)
        }
    }

}
