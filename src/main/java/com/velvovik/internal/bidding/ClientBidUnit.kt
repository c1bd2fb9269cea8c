/*
 * A bid unit that asks an RTB adapter for a bid from the device through its own BidRequest and
 * keeps the result cached for up to 300000 ms. requestBid starts a round and puts the unit in
 * state 10. onAdLoaded then checks or fills in the price and sets the expiry, and the auction
 * later calls onWon or onLost. When a bid expires, is lost or is consumed, destroyAd clears the
 * bid response, price and expiry before the base class cleanup.
 */
package com.velvovik.internal.bidding

import ads.AdError
import ads.AdNetwork
import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig

internal open class ClientBidUnit(
    data: SourceSettings,
    request: ContentAdRequest
) : BaseBid(data, BidRequest(request.format, request.casId)) {

    /**
     * Copies the unit id, mediation unit and adapter from the outer request into the unit's own
     * BidRequest, which is created in the superclass constructor call.
     */
    init {
        this.request.apply {
            unitId = request.unitId
            mediationUnit = request.mediationUnit
            adapter = request.adapter
            initRequest(request)
        }
    }

    /**
     * Backed by the ad: it reads 0 and ignores writes while no ad is held.
     */
    final override var revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0
        set(precision) {
            ad?.revenuePrecision = precision
        }

    /**
     * An expiresAt of 0 means no expiry. An expired ad gets onAdExpired, and an AdUnit also gets
     * loss reason 102 at price 0.0 from source 33, with any error there only logged. The ad is
     * then destroyed, so calling isReady can change the unit's state.
     */
    final override fun isReady(): Boolean {
        if (!super.isReady()) {
            return false
        }
        if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) {
            return true
        }
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdExpired(ad)
            if (ad is AdUnit) {
                try {
                    ad.onLost(102, 0.0, 33)
                } catch (t: Throwable) {
                    Log.e(
                        TAG,
                        "${logTag}: Notice loss on expire" + ExceptionUtils.describe(t, StringBuilder(": "))
                    )
                }
            }
            destroyAd()
        }
        return false
    }

    /**
     * Bid fields are cleared before super.destroyAd, so the unit carries no old price or response
     * afterwards.
     */
    final override fun destroyAd() {
        request.bidResponse = null
        request.costPerMille = 0.0
        expiresAt = 0

        super.destroyAd()
    }

    /**
     * maxBidPrice is stored as the request's costPerMille until the bid answer replaces it in
     * onAdLoaded. A call while the unit is already in state 10 only updates the auction id and
     * price and does not restart the adapter load.
     */
    override fun requestBid(mainRequest: ContentAdRequest, auctionId: String, maxBidPrice: Double) {
        val request = request as BidRequest
        request.auctionId = auctionId
        request.costPerMille = maxBidPrice
        request.bidResponse = null
        // State 10 marks a unit whose auction is in progress
        if (state != 10) {
            lastError = null
            ad = null
            state = 10

            request.initRequest(mainRequest)
            request.setCallback(this)

            request.initAdapter()
        }
    }

    /**
     * A busy unit, or one with no ad, fails the request. bidPrice replaces the clearing price only
     * when it is higher than the price already held.
     */
    final override fun onWon(request: BidResponseRequest, bidPrice: Double, reasonCode: Int) {
        val ad = ad
        if (isBusy() || ad == null) {
            request.onLoadFailed(AdError(0, "Operation Load ad Content not applied"))
            return
        }

        state = 10
        if (this.price < bidPrice) {
            this.price = bidPrice
            this.reasonCode = reasonCode
        }

        // With no known clearing price, 80% of this unit's own bid is used. For example, a bid of
        // 2.50 clears at 2.00. This happens when notifyWin found no other ready unit and
        // no max.
        if (this.price < 0.0001) {
            this.price = this.request.costPerMille * 0.8
        }
        if (SdkConfig.settings.debugMode) {
            val sid = if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getName(ad.sourceId)
            Log.d(
                TAG, "$logTag > $sid: Won notice \$${
                    Services.priceFormat.format(this.request.costPerMille)
                }, clearing price \$${
                    Services.priceFormat.format(this.price)
                } from ${
                    AdNetwork.getName(this.reasonCode)
                }"
            )
        }
        // The unit drops its ad and expiry before handing the ad on; only an AdUnit is put back.
        this.ad = null
        expiresAt = 0
        var needDestroy = true
        if (ad is AdUnit) {
            // Keep the ad unit until it is used
            state = 11
            this.ad = ad
            needDestroy = false
        }
        // Throws ClassCastException unless the request passed in is a ContentAdRequest. The
        // request then carries this unit's source settings.
        val loadParams = request as ContentAdRequest
        loadParams.mediationUnit = data

        if (ad is AdUnit) {
            // The pending load is cancelled and rescheduled on SdkExecutor with delay 50000 before
            // the ad unit is told it won.
            loadParams.cancel()
            SdkExecutor.schedule(50000, loadParams)
            try {
                // onAdCreated is sent only when the ad also handles events. An exception from
                // either callback becomes a load failure rather than propagating.
                if (ad is AdEventHandler) {
                    loadParams.getCallback()?.onAdCreated(request, ad)
                }
                ad.onWon(request, this.price, this.reasonCode)
            } catch (t: Throwable) {
                request.onLoadFailed(LoadException("Load ad content exception", t))
            }
        } else {
            // A plain MediationAd is delivered straight to the request as loaded.
            loadParams.onAdLoaded(null, ad)
        }

        // ad is already null here, so this resets only the bid state of this unit.
        if (needDestroy) {
            destroyAd()
        }
    }

    /**
     * Ignored for non-AdUnit ads and while the unit is busy. Reason codes below 100 always pass.
     * For codes of 100 and above, an unexpired bid is kept cached; for example, notifyWin's reason
     * 102 leaves an unexpired bid from source 2 untouched.
     */
    final override fun onLost(reasonCode: Int, winPrice: Double, winId: Int) {
        val ad = ad as? AdUnit ?: return

        if (isBusy()) {
            if (SdkConfig.settings.debugMode) Log.d(TAG, "$logTag: Operation Notice Loss not applied")
            return
        }
        // Sources 8 and 1 are notified even while the bid has not expired
        if (reasonCode >= 100) {
            if (expiresAt != 0L) {
                val sourceId = data.source.id
                if (sourceId != 8 && sourceId != 1 && expiresAt >= System.currentTimeMillis()) {
                    return
                }
            }
        }
        if (SdkConfig.settings.debugMode) {
            val sid = if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getName(ad.sourceId)
            Log.d(
                TAG, "$logTag > $sid: Loss notice reason $reasonCode, won ${
                    AdNetwork.getName(winId)
                }:\$${
                    Services.priceFormat.format(winPrice)
                }"
            )
        }
        // Errors from the ad's loss callback are only logged, so destroyAd still runs.
        try {
            ad.onLost(reasonCode, winPrice, winId)
        } catch (t: Throwable) {
            Log.e(TAG, "$logTag: Loss notice" + ExceptionUtils.describe(t, StringBuilder(": ")))
        }
        destroyAd()
    }

    /**
     * A price of 0 or less is treated as unknown. The first source entry with the ad's source id
     * and "Bid" in its label that has a predefined price for this format supplies the price, and
     * revenuePrecision 3 and the cas_bid_unknown extra are set. With no such price, or a
     * predefined price of 0, the bid fails with code 9 and nothing is cached.
     */
    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        val price = ad.costPerMille
        this.request.costPerMille = price
        if (price <= 0.0) {
            val initServices = CandidateFactory.findMainAdapter(request.casId)?.initServices
            if (initServices != null) {
                val sourceId = ad.sourceId
                val format = request.format
                val sources = initServices.config.sources
                // Look up the predefined price of the matching bid source
                var predefinedPrice: Float? = null
                for (i in sources.indices) {
                    val settings = sources[i]
                    if (settings.source.id == sourceId && settings.label.contains("Bid")) {
                        val prices = initServices.config.predefinedPrices[format.index]
                        predefinedPrice = prices?.getOrNull(i)
                        if (predefinedPrice != null) {
                            break
                        }
                    }
                }
                if (predefinedPrice != null) {
                    val sid = if (ad.sourceId == 32) ad.sourceName
                    else AdNetwork.getName(ad.sourceId)
                    Log.w(
                        TAG, "$logTag > $sid: Loaded encrypted price" +
                                " so used predefined value $predefinedPrice"
                    )
                    ad.costPerMille = predefinedPrice.toDouble()
                    ad.revenuePrecision = 3
                    this.request.costPerMille = ad.costPerMille

                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
            if (this.request.costPerMille <= 0.0) {
                failBid(9)
                return
            }
        }
        // Ads that are not an AdUnit get the literal "Not Used", so bidResponse is non-null after
        // this point.
        this.request.bidResponse = (ad as? AdUnit)?.bidResponse ?: "Not Used"

        // The bid counts as ready for 300000 ms, which is five minutes; after that, isReady drops
        // it.
        expiresAt = System.currentTimeMillis() + 300000

        super.onAdLoaded(request, ad)
    }

    companion object {
        private val TAG = "CAS.AI"
    }
}
