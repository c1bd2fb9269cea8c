package com.velvovik.internal.bidding

import ads.AdError2
import com.velvovik.adapters.exchange.api.exceptions.AdapterException
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdSettings
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.AdRequest2
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.InlineAdRequest
import com.velvovik.mediation.core.LoadedAd
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAdapterBid
import com.velvovik.mediation.core.NativeAdRequest
import com.velvovik.mediation.core.RtbAdapter
import com.velvovik.sdk.AdFormat
import org.json.JSONException

/**
 * The load request of a bid unit. It implements every format request interface so any adapter can
 * read it.
 */
class BidRequest(format: AdFormat, casId: String) : BannerAdRequest2(format, casId),
    AdLoadListener, AdRequest2, InlineAdRequest, NativeAdRequest, AdShowable {

    @JvmField
    var auctionId = ""

    override val settings: AdSettings
        get() = Services.registry

    @Throws(AdapterException::class, JSONException::class)
    override fun loadAdapterAd(adapter: MediationAdapter): AdEventHandler? {
        // With a stored response the regular adapter load runs. Without one, only an RtbAdapter
        // with client RTB enabled may fetch a bid. Otherwise the request fails and null is
        // returned.
        if (bidResponse != null) {
            return super.loadAdapterAd(adapter)
        }
        if (adapter is RtbAdapter) {
            if (adapter.isClientRtbDisabled) {
                onLoadFailed(AdError2("Client RTB disabled"))
                return null
            }
            return adapter.fetchAdBid(this)
        }
        onLoadFailed(AdError2("Fetch ad bid failed for not RTB adapter"))
        return null
    }

    /**
     * Loaded ads and bids share one result path.
     */
    override fun onAdLoaded(ad: LoadedAd) {
        onAdLoadResult(null, ad)
    }

    override fun onBidLoaded(bid: MediationAdapterBid) {
        onAdLoadResult(null, bid)
    }
}
