/*
 * Owns one MAX native ad loader per unit and sends its callbacks to the matching AppLovinNativeAd.
 * The constructor creates the loader from the SDK core and applies the content URL and the
 * request's extra keys. load stores the request and sets local options, and loadAd then starts the
 * MAX load. Click, expiry and revenue callbacks look up their ad in a weak-reference list guarded
 * by lock, and a load failure is reported once to the stored request.
 */
package com.velvovik.adapters.applovin.core

import com.applovin.impl.mediation.ads.MaxNativeAdLoaderImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.checkWaterfall
import com.velvovik.adapters.applovin.getCore
import com.velvovik.adapters.applovin.extraKeysFalse
import com.velvovik.adapters.applovin.extraKeysTrue
import com.velvovik.adapters.applovin.toAdError
import com.velvovik.adapters.applovin.wrapper.AppLovinNativeAdWrapper
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import config.SdkConfig
import java.lang.ref.WeakReference

class AppLovinNativeLoader(
    request: MediationNativeAdRequest
) :
    MaxNativeAdListener(),
    MaxAdRevenueListener,
    AdLoadListener,
    LoadableAd {

    val unitId = request.unitId

    /**
     * Cleared on the first load failure, so later failures are not reported again.
     */
    private var request: MediationNativeAdRequest? = request

    private val pendingAds = ArrayList<WeakReference<AppLovinNativeAd>>()
    private val lock = Any()

    val loader: MaxNativeAdLoaderImpl

    init {
        val core = AppLovinSdk.getInstance(request.context).getCore()
        loader = MaxNativeAdLoaderImpl(unitId, core)
        loader.setRevenueListener(this)
        loader.setNativeAdListener(this)

        SdkConfig.targeting.contentUrl?.let {
            loader.setExtraParameter("content_url", it)
        }
        request.extraKeysTrue?.forEach {
            loader.setExtraParameter(it, "true")
        }
        request.extraKeysFalse?.forEach {
            loader.setExtraParameter(it, "false")
        }
    }

    /**
     * Matches by identity on the MAX ad. Because the whole list is scanned, the last match wins
     * and stale entries are pruned in the same pass.
     */
    private fun findNativeAd(ad: MaxAd): AppLovinNativeAd? {
        var result: AppLovinNativeAd? = null
        synchronized(lock) {
            // Drops references to collected or destroyed ads
            pendingAds.removeAll { reference ->
                val nativeAd = reference.get()
                val existAd = nativeAd?.maxAd

                if (nativeAd != null && existAd === ad) {
                    result = nativeAd
                }
                existAd == null
            }
        }
        return result
    }

    override fun load(request: MediationRequest) {
        this.request = request.asNativeRequest().also {
            // Local parameters are set before loadAd reads them; loadAd itself ignores its
            // argument and uses this stored setup.
            loader.setLocalExtraParameter("admob_ad_choices_placement", it.getAdChoicesPlacement())
            loader.setLocalExtraParameter("cas_mute", it.isVideoMuted())
        }
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val nativeAd = findNativeAd(ad) ?: return
        val wrapper = ad.nativeAd as? AppLovinNativeAdWrapper
        // Ad info is applied first, so the revenue listener sees updated values. The wrapped
        // mediation ad is passed when there is one.
        with(CoreAdapterRegistry) { nativeAd.applyAdInfo(ad, wrapper?.mediationAd, null) }
        nativeAd.listener?.onAdRevenuePaid(nativeAd)
    }

    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd?) {
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        findNativeAd(ad)?.let { nativeAd ->
            nativeAd.listener?.onAdClicked(nativeAd)
        }
    }

    override fun onNativeAdExpired(ad: MaxAd) {
        findNativeAd(ad)?.let { nativeAd ->
            nativeAd.listener?.onAdExpired(nativeAd)
        }
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        // The request is cleared before the failure is reported, then the error's waterfall, if
        // any, is checked against that same request.
        request?.let {
            request = null
            it.onLoadFailed(error.toAdError())
            error.waterfall?.let { waterfall ->
                waterfall.checkWaterfall(it)
            }
        }
    }

    override fun loadAd(request: MediationRequest) {
        loader.loadAd(null)
    }
}
