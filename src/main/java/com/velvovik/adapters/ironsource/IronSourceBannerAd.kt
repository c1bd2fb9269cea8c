/*
 * Loads an ironSource banner from a bid response in its constructor and exposes the loaded
 * BannerAdView to the mediation layer. Load results go to the pending request. Once loaded, the
 * view reports clicks and impressions to this ad's listener. destroy detaches the view and
 * destroys it.
 */
package com.velvovik.adapters.ironsource

import android.view.View
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener

internal class IronSourceBannerAd(request: MediationBannerAdRequest, bidResponse: String) : AdBase(),
    BannerAdListener,
    AdEventHandler,
    BannerAdLoaderListener,
    BannerAdViewListener {
    private var request: MediationBannerAdRequest? = request
    private var bannerView: BannerAdView? = null

    init {
        // sizeCode 1 maps to large, 2 to medium rectangle, and any other value to the standard
        // banner.
        val ironSourceSize = when (request.sizeCode) {
            1 -> AdSize.large()
            2 -> AdSize.mediumRectangle()
            else -> AdSize.banner()
        }
        val bannerAdRequest = BannerAdRequest.Builder(
            request.context,
            request.unitId,
            bidResponse,
            ironSourceSize
        ).build()
        BannerAdLoader.loadAd(bannerAdRequest, this)
    }

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        // Returns the view stored by onBannerAdLoaded, so it is valid only after a successful load
        // and before destroy.
        return bannerView!!
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared and the listener detached before destroying, so a second destroy
        // does nothing and the destroyed view sends no further events here.
        val view = bannerView
        if (view != null) {
            bannerView = null
            view.setListener(null)
            view.destroy()
        }
    }

    override fun onBannerAdClicked(bannerAd: BannerAdView) {
        listener?.onAdClicked(this)
    }

    override fun onBannerAdLoadFailed(error: IronSourceError) {
        request?.onFailure(error.toAdError())
        // After a failure the request is dropped so it cannot be notified again.
        request = null
    }

    override fun onBannerAdLoaded(view: BannerAdView) {
        bannerView = view
        // This object starts listening for view events only once the view exists, and before the
        // request is told about the load.
        view.setListener(this)
        request?.onAdLoaded(this)
    }

    override fun onBannerAdShown(bannerAd: BannerAdView) {
        listener?.onAdImpression(this)
    }
}
