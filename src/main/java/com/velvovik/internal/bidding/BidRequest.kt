/*
 * One request type that implements the screen, inline and native request interfaces on top of
 * BannerAdRequest, so a single bid unit can serve any format. Before a bid response exists it only
 * asks RTB adapters for a bid. Once bidResponse is set, loading goes through the normal
 * BannerAdRequest path.
 */
package com.velvovik.internal.bidding

import ads.AdError
import com.velvovik.adapters.exchange.api.exceptions.AdapterException
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdSettings
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.InlineAdRequest
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.RtbAdapter
import com.velvovik.sdk.AdFormat
import org.json.JSONException

internal class BidRequest(format: AdFormat, casId: String) : BannerAdRequest(format, casId),
    MediationScreenAdRequest, InlineAdRequest, MediationNativeAdRequest {

    /**
     * Set by ClientBidUnit.requestBid for each round; it starts empty.
     */
    @JvmField
    var auctionId = ""

    override val settings: AdSettings
        get() = Services.settings

    /**
     * Non-RTB adapters, and RTB adapters with client RTB disabled, fail through onLoadFailed and
     * return null instead of throwing.
     */
    @Throws(AdapterException::class, JSONException::class)
    override fun loadAdapterAd(adapter: MediationAdapter): AdLoadHandle? {
        if (bidResponse != null) {
            return super.loadAdapterAd(adapter)
        }
        if (adapter is RtbAdapter) {
            if (adapter.isClientRtbDisabled) {
                onLoadFailed(AdError("Client RTB disabled"))
                return null
            }
            return adapter.fetchAdBid(this)
        }
        onLoadFailed(AdError("Fetch ad bid failed for not RTB adapter"))
        return null
    }

    /**
     * Both overloads pass null as the first argument of the two-argument onAdLoaded.
     */
    fun onAdLoaded(ad: MediationAd) {
        onAdLoaded(null, ad)
    }

    fun onBidLoaded(bid: AdUnit) {
        onAdLoaded(null, bid)
    }
}
