package com.velvovik.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.MediationRequest
import ads.AdError

internal open class AppLovinInterstitialAdapter : AdBase(),
    AdLoadListener,
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AdShowable {

    var request: MediationRequest? = null
    var ad: AppLovinAd? = null

    override fun load(request: MediationRequest) {
        this.request = request

        val adService = AppLovinSdk.getInstance(request.context).getAdService()
        val bidResponse = request.bidResponse
        if (bidResponse != null) {
            adService.loadNextAdForAdToken(bidResponse,this)
        } else {
            adService.loadNextAdForZoneId(unitId, this)
        }
    }

    override fun adReceived(ad: AppLovinAd) {}

    final override fun failedToReceiveAd(error: Int) {
        val request = request ?: return
        this.request = null
        request.error(
            when (error) {
                -1009 -> AdError.NO_CONNECTION
                -1001 -> AdError.TIMEOUT
                -800 -> AdError(0, "Invalid response or wrong OS")
                -22 -> AdError.NOT_INITIALIZED
                -7 -> AdError(10, "Invalid Zone Id")
                204 -> AdError.NO_FILL
                -202, -201, -200 ->
                    AdError(0, "Device memory may be out of space")
                else ->
                    AdError(0, "Unspecified error code $error")
            }
        )
    }

    override fun showScreen(listener: AdListener) {
        val ad = ad
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        val dialog = AppLovinInterstitialAd.create()
        dialog.setAdClickListener(this)
        dialog.setAdDisplayListener(this)
        dialog.showAndRender(ad)
    }

    final override fun adDisplayed(ad: AppLovinAd) {
        listener?.onAdShown(this)
    }

    override fun adHidden(ad: AppLovinAd) {
        listener?.onAdClosed(this)
    }

    final override fun adClicked(ad: AppLovinAd) {
        listener?.onAdClicked(this)
    }

    override fun destroy() {
        super.destroy()
        request = null
        ad = null
    }
}
