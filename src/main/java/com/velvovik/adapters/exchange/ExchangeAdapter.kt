package com.velvovik.adapters.exchange

import ads.AdError
import android.app.Activity
import com.velvovik.adapters.exchange.bridge.BannerBridge
import com.velvovik.adapters.exchange.bridge.InterstitialBridge
import com.velvovik.adapters.exchange.bridge.NativeVideoLoader
import com.velvovik.adapters.exchange.nativead.NativeAdResponse
import com.velvovik.adapters.exchange.rendering.bidding.Bid
import com.velvovik.mediation.api.SignalListener
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.AdapterInitRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * The adapter of the SDK's own exchange (source ids 2 and 26): it bids for every format over
 * HTTP, and renders the won bid's markup in a banner, full-screen or native bridge.
 */
internal class ExchangeAdapter : MediationAdapter() {

    override val sdkVersion: String get() = VERSION
    override val adapterVersion: String get() = VERSION
    override val activityClass: Class<*> get() = Activity::class.java

    /** Nothing to start: the exchange renders with the SDK's own views. */
    override fun initAds(request: AdapterInitRequest) = request.onSuccess()

    /** The exchange's bids need no signals of their own. */
    override fun collectSignals(request: SignalListener) = request.onSuccess("")

    override fun supportBidding(): Int = AdFormat.entries.fold(0x400) { flags, format -> flags or format.flag }

    override fun loadAd(request: MediationBannerAdRequest): AdLoadHandle? =
        bidOf(request)?.let { BannerBridge(request, it).apply { costPerMille = request.costPerMille } }

    override fun loadAd(request: MediationScreenAdRequest): AdLoadHandle? =
        bidOf(request)?.let { InterstitialBridge(request, it).apply { costPerMille = request.costPerMille } }

    override fun loadAd(request: MediationNativeAdRequest): AdLoadHandle? =
        bidOf(request)?.let { NativeVideoLoader(request, NativeAdResponse(JSONObject(it.adm))) }

    /** The won bid's markup and size; without markup the request fails with no fill. */
    private fun bidOf(request: MediationRequest): Bid? {
        val markup = request.bidResponse
        if (markup.isNullOrEmpty()) {
            request.onLoadFailed(AdError.NO_FILL)
            return null
        }
        return Bid(
            markup,
            request.getIntParameter("cas_exchange_w", 0),
            request.getIntParameter("cas_exchange_h", 0)
        )
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}
