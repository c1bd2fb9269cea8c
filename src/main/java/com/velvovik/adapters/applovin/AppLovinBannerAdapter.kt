package com.velvovik.adapters.applovin

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import com.applovin.adview.AppLovinAdViewEventListener
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdSize
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class AppLovinBannerAdapter : AppLovinInterstitialAdapter(),
    BannerAdListener,
    AppLovinAdViewEventListener {

    private var adView: AppLovinAdView? = null

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        val adSize = when (request.sizeIndex()) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            2 -> AppLovinAdSize.MREC
            else -> throw Exception("Not supported size")
        }
        val adView = AppLovinAdView(adSize)
        adView.setAdClickListener(this)
        adView.setAdDisplayListener(this)
        adView.setAdViewEventListener(this)
        adView.layoutParams = request.createLayoutParams()
        adView.renderAd(ad)

        listener.onAdShown(this)
        this.adView = adView
        return adView
    }

    override fun adHidden(ad: AppLovinAd) {}

    override fun adClosedFullscreen(ad: AppLovinAd, adView: AppLovinAdView) {
        listener?.onAdClosed(this)
    }

    override fun adFailedToDisplay(
        ad: AppLovinAd,
        adView: AppLovinAdView,
        code: AppLovinAdViewDisplayErrorCode
    ) {
        // Not used for banners
    }

    override fun adLeftApplication(ad: AppLovinAd, adView: AppLovinAdView) {

    }

    override fun adOpenedFullscreen(ad: AppLovinAd, adView: AppLovinAdView) {
        listener?.onAdExpanded(this)
    }

    override fun adReceived(ad: AppLovinAd) {
        // Not used for banners
    }

    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null
    }
}
