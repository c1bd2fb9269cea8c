/*
 * Creates and holds one AppLovin MAX banner view for the mediation layer. load maps the request's
 * size type to a MAX format, builds an adaptive configuration when the size needs one, sets up a
 * MaxAdView and starts a single load with auto refresh stopped. createView returns that stored
 * view, so load must come first; destroy clears it and hands the release to SdkExecutor. The class
 * listens to the view itself and passes collapse and expand events on to its own listener.
 */
package com.velvovik.adapters.applovin.core

import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.velvovik.adapters.applovin.extraKeysFalse
import com.velvovik.adapters.applovin.extraKeysTrue
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.base.SdkExecutor
import ads.AdError
import config.SdkConfig

class AppLovinBannerAd(id: String) :
    AppLovinAdWrapper(id),
    BannerAdListener,
    MaxAdViewAdListener {

    /**
     * Set only by load and cleared by destroy; createView reads it with !!, so it throws if called
     * before load or after destroy.
     */
    private var adView: MaxAdView? = null

    private fun destroyAdView(view: MaxAdView) {
        view.destroy()
    }

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        return adView!!
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared before the posted destroy runs, so a second destroy call finds null
        // and does nothing.
        adView?.let {
            adView = null
            SdkExecutor.post {
                destroyAdView(it)
            }
        }
    }

    override fun load(request: MediationRequest) {
        setPendingRequest(request)
        val data = request.asBannerRequest()
        // sizeType 0, 1 and 2 pick BANNER, LEADER and MREC; any other value, such as 3, reports
        // error code 10 and returns before a view is created.
        val format = when (data.sizeType) {
            0 -> MaxAdFormat.BANNER
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> {
                request.onFailure(AdError(10, "Not supported ad size ${data.adSize}"))
                return
            }
        }
        val sizeModel = data.adSize
        val inline = sizeModel.isInline
        val adaptive = sizeModel.isAdaptive
        // An inline size gets INLINE with its own height as the maximum, an adaptive-only size
        // gets ANCHORED with -1 for the inline height, and a fixed size passes a null
        // configuration.
        val adViewConfiguration = if (adaptive || inline) {
            MaxAdViewConfiguration.builder()
                .setAdaptiveType(if (inline) {
                    MaxAdViewConfiguration.AdaptiveType.INLINE
                } else {
                    MaxAdViewConfiguration.AdaptiveType.ANCHORED
                })
                .setAdaptiveWidth(sizeModel.width)
                .setInlineMaximumHeight(if (inline) sizeModel.height else -1)
                .build()
        } else {
            null
        }
        val adView = MaxAdView(unitId, format, adViewConfiguration)
        adView.setListener(this)
        adView.setRevenueListener(this)
        adView.setBackgroundColor(Color.TRANSPARENT)
        adView.layoutParams = data.layoutParams

        adView.setExtraParameter("force_banner", "true")
        adView.setExtraParameter("disable_auto_retries", "true")
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView.setExtraParameter("disable_precache", "true")
        SdkConfig.targeting.contentUrl?.let {
            adView.setExtraParameter("content_url", it)
        }
        // Request keys are applied after the fixed extras, the "true" set before the "false" set.
        request.extraKeysTrue?.forEach {
            adView.setExtraParameter(it, "true")
        }
        request.extraKeysFalse?.forEach {
            adView.setExtraParameter(it, "false")
        }

        // Stored before loadAd starts, so createView and destroy can reach the view while the load
        // is still running.
        this.adView = adView
        adView.stopAutoRefresh()
        adView.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd?) {}

    override fun onAdCollapsed(ad: MaxAd) {
        listener?.onAdCollapsed(this)
    }

    override fun onAdExpanded(ad: MaxAd) {
        listener?.onAdExpanded(this)
    }
}
