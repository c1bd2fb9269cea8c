/*
 * Shared load and bidding flow for the Pangle formats. A subclass calls super.loadAd to store the
 * request, then starts the SDK load with this object as listener, and the SDK answers through
 * onAdLoaded or onError. handleLoadedAd prices the result and wraps it with wrapAd. A plain
 * request gets the wrapped ad at once through deliverAd. A BidRequest instead gets this loader,
 * and the wrapped ad waits until reportWin delivers it or reportLoss reports the loss to the SDK.
 */
package com.velvovik.adapters.pangle

import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidRequest
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import ads.AdError
import ads.AdNetwork
import java.util.Locale

internal abstract class PangleAdLoader<A : PangleAd, T : MediationAd>(
    placementId: String
) : AdBase(24, placementId), AdLoadListener,
    PAGLoadListener<A>, AdUnit {

    /**
     * Pending request, set by loadAd and cleared after a fill or an error, so later handleLoadedAd
     * or onError calls for the same load do nothing.
     */
    private var request: MediationRequest? = null

    private var bidResponse: String? = null

    /**
     * Filled in by handleLoadedAd. The client is null when the loaded ad does not implement
     * PAGClientBidding, and then reportWin fails and reportLoss returns early.
     */
    private var bidClient: PAGClientBidding? = null
    private var bidAd: T? = null

    override fun destroy() {
        super.destroy()
        bidClient = null
        bidAd = null
    }

    final override fun getBidResponse(): String? {
        return bidResponse
    }

    override fun loadAd(request: MediationRequest) {
        this.request = request
        request.applyUserData()
    }

    override fun onAdLoaded(ad: A?) {
        handleLoadedAd(ad)
    }

    final override fun isExpired(): Boolean {
        // Also reports expired while no wrapped ad exists yet, because a null bidAd makes the safe
        // call yield null, and null differs from false.
        return super.isExpired() || bidAd?.isExpired() != false
    }

    /**
     * Works only after a bid load has finished and set both fields. The SDK is told of the win
     * before the stored ad is delivered to the winning request.
     */
    final override fun reportWin(request: BidResponseRequest, price: Double, rank: Int) {
        val bidClient = bidClient
        if (bidClient == null) {
            request.fail(AdError(0, "Bid client is null"))
        } else {
            val bidAd = bidAd

            if (bidAd == null) {
                request.fail(AdError(0, "Bid Ad is null"))
            } else {
                bidClient.win(price)
                deliverAd(request, bidAd)
            }
        }
    }

    final override fun reportLoss(reason: Int, price: Double, network: Int) {
        val bidClient = bidClient
        if (bidClient == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }

        // Bidder names expected by Pangle for the winning network
        val networkName = when (network) {
            // Any network not listed here uses its lowercased AdNetwork name, built with English
            // locale rules so the result does not depend on the device locale.
            0 -> "admob"
            5 -> "applovin"
            14 -> "is"
            9 -> "fan"
            else -> AdNetwork.getName(network).lowercase(Locale.ENGLISH)
        }

        // Pangle loss reason codes
        val lossReasonType = when (reason) {
            2 -> "2"
            100 -> "100"
            // Reasons 102 and 103 share one code, and any unlisted reason falls back to "1": for
            // example, reason 103 sends "102" and reason 5 sends "1".
            102,
            103 -> "102"
            else -> "1"
        }
        bidClient.loss(price, lossReasonType, networkName)
    }

    /**
     * The SDK code is mapped through toLoadError: for example, -16 fails the request as NO_FILL.
     * An error that arrives after the request was answered is dropped.
     */
    final override fun onError(code: Int, message: String?) {
        request?.fail(toLoadError(code, message))
        request = null
    }

    /**
     * A null ad counts as no fill. Once the request has been answered, further calls return
     * immediately.
     */
    fun handleLoadedAd(ad: A?) {
        val request = request ?: return
        if (ad == null) {
            request.fail(AdError.NO_FILL)
            return
        }
        // A price in the ad's extra info sets precision 1: for example, 2.5 becomes costPerMille
        // 2.5. Without a price, a bid request fails with code 10, and any other request uses its
        // floor price with precision 2.
        var price = (ad.getExtraInfo("price") as? Number)?.toDouble()
        if (price != null) {
            costPerMille = price
            revenuePrecision = 1
        } else if (request is BidRequest) {
            request.fail(AdError(10, "Not bidding placement"))
            return
        } else {
            price = request.floorPrice
            costPerMille = price
            revenuePrecision = 2
        }

        // From here on, getBidResponse returns this fixed text instead of null.
        bidResponse = "Not used"
        bidClient = ad as? PAGClientBidding

        val mediationAd = wrapAd(ad)
        bidAd = mediationAd

        // The creative id, precision and price are copied onto the wrapped ad, so the loader and
        // the ad report the same values.
        creativeId = ad.getExtraInfo("tag_id")?.toString()
        mediationAd.creativeId = creativeId
        mediationAd.revenuePrecision = revenuePrecision
        mediationAd.costPerMille = costPerMille

        // A bid request receives this loader, not the ad, and the wrapped ad stays in bidAd until
        // reportWin.
        if (request is BidRequest) {
            request.onBidLoaded(this)
        } else {
            deliverAd(request, mediationAd)
        }
        this.request = null
    }

    abstract fun wrapAd(ad: A): T

    abstract fun deliverAd(request: MediationRequest, ad: T)
}
