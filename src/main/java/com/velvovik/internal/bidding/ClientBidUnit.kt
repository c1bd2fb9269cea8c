package com.velvovik.internal.bidding

import ads.AdError2
import ads.ErrorCodes
import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.LoadRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdapterBid
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.base.SdkExecutor
import sdkconfig.SdkConfig
import xf.p_2

/**
 * A bid unit whose bid is fetched on the client by the adapter. The init block copies the unit id,
 * mediation unit and adapter from the content request into this unit's own BidRequest.
 */
open class ClientBidUnit(
    data: SourceSettings,
    request: ContentAdRequest
) : BaseBid(data, BidRequest(request.format, request.casId)) {

    init {
        this.request.apply {
            setUnitId(request.unitId)
            mediationUnit = request.mediationUnit
            adapter = request.adapter
            initRequest(request)
        }
    }

    final override fun getRevenuePrecision(): Int {
        return contentEvent?.getRevenuePrecision() ?: 0
    }

    final override fun isReady(): Boolean {
        if (!super.isReady()) {
            return false
        }
        val expiresAt = expiresAt
        // An expiresAt of 0 means no expiry is set. onShown sets it to now + 300000 ms.
        if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) {
            return true
        }
        // Checking readiness has side effects. An expired bid is reported to the listener, and for
        // adapter bids also as a loss, before the ad is destroyed.
        val ad = contentEvent
        if (ad != null) {
            val listener = ad.getListener()
            listener?.onAdExpired(ad)
            if (ad is MediationAdapterBid) {
                // A failing loss notice is only logged, so the expired ad is still destroyed.
                try {
                    ad.onLost(102, 0.0, 33)
                } catch (t: Throwable) {
                    Log.e(
                        TAG,
                        "${logTag}: Notice loss on expire" + ExceptionUtils.formatError(t, StringBuilder(": "))
                    )
                }
            }
            destroyAd()
        }
        return false
    }

    final override fun destroyAd() {
        // Resets the response, price and expiry before the base cleanup so a destroyed unit never
        // keeps a stale price.
        request.bidResponse = null
        request.costPerMille = 0.0
        expiresAt = 0

        super.destroyAd()
    }

    override fun applyAuction(mainRequest: ContentAdRequest, auctionId: String, maxBidPrice: Double) {
        val request = request as BidRequest
        request.auctionId = auctionId
        request.costPerMille = maxBidPrice
        // Clearing the response makes BidRequest.loadAdapterAd fetch a fresh bid instead of
        // loading the old one.
        request.bidResponse = null
        // State 10 marks a unit whose auction is in progress
        if (state != 10) {
            loadError = null
            contentEvent = null
            state = 10

            request.initRequest(mainRequest)
            request.setCallback(this)

            request.initAdapter()
        }
    }

    final override fun onWon(request: LoadRequest, bidPrice: Double, reasonCode: Int) {
        val ad = contentEvent
        if (isBusy() || ad == null) {
            request.onLoadFailed(AdError2(0, "Operation Load ad Content not applied"))
            return
        }

        state = 10
        // The clearing price is only raised, never lowered, by the notified bid price.
        if (this.price < bidPrice) {
            this.price = bidPrice
            this.reasonCode = reasonCode
        }

        // With no known clearing price, 80% of this unit's own bid is used. For example, a bid of
        // 2.50 clears at 2.00. This happens when onWinnerSelected2 found no other ready unit and
        // no max.
        if (this.price < 0.0001) {
            this.price = this.request.costPerMille * 0.8
        }
        if (SdkConfig.settings.getDebugMode()) {
            val sid = if (ad.getSourceId() == 32) ad.getSourceName()
            else ErrorCodes.toName(ad.getSourceId())
            Log.d(
                TAG, "$logTag > $sid: Won notice \$${
                    Services.numberFormat.format(this.request.costPerMille)
                }, clearing price \$${
                    Services.numberFormat.format(this.price)
                } from ${
                    AdSource.fromId(this.reasonCode).displayName
                }"
            )
        }
        // The ad is handed to the load request. Only an AdUnit stays referenced here (state 11)
        // and escapes destruction below.
        contentEvent = null
        expiresAt = 0
        var needDestroy = true
        if (ad is AdUnit) {
            // Keep the ad unit until it is used
            state = 11
            contentEvent = ad
            needDestroy = false
        }
        val loadParams = request as ContentAdRequest
        loadParams.sourceSettings = data

        if (ad is MediationAdapterBid) {
            loadParams.attachEvent()
            SdkExecutor.postDelayed(50000, loadParams)
            try {
                // onAdWon is sent only when the ad also handles events. An exception from either
                // callback becomes a load failure rather than propagating.
                val eventHandler = if (ad is AdEventHandler) ad else null
                if (eventHandler != null) {
                    loadParams.callback?.onAdWon(request, eventHandler)
                }
                ad.onWon(request, this.price, this.reasonCode)
            } catch (t: Throwable) {
                request.onLoadFailed(LoadException("Load ad content exception", t))
            }
        } else {
            // Non-bid ads are delivered directly as the load result.
            loadParams.onAdLoadResult(null, ad)
        }

        // contentEvent is already null here, so this resets only the bid state of this unit.
        if (needDestroy) {
            destroyAd()
        }
    }

    final override fun onLost(reasonCode: Int, winPrice: Double, winId: Int) {
        // Only adapter bids receive loss notices. Other ads are kept.
        val ad = contentEvent as? MediationAdapterBid ?: return

        if (isBusy()) {
            if (SdkConfig.settings.getDebugMode()) Log.d(TAG, "$logTag: Operation Notice Loss not applied")
            return
        }
        // Sources 8 and 1 are notified even while the bid has not expired
        if (reasonCode >= 100) {
            val expiresAt = expiresAt
            if (expiresAt != 0L) {
                val sourceId = data.source.id
                if (sourceId != 8 && sourceId != 1 && expiresAt >= System.currentTimeMillis()) {
                    return
                }
            }
        }
        if (SdkConfig.settings.getDebugMode()) {
            val sid = if (ad.getSourceId() == 32) ad.getSourceName()
            else ErrorCodes.toName(ad.getSourceId())
            Log.d(
                TAG, "$logTag > $sid: Loss notice reason $reasonCode, won ${
                    AdSource.fromId(winId).displayName
                }:\$${
                    Services.numberFormat.format(winPrice)
                }"
            )
        }
        try {
            // Adapter exceptions are logged so the unit is destroyed anyway.
            ad.onLost(reasonCode, winPrice, winId)
        } catch (t: Throwable) {
            Log.e(TAG, "$logTag: Loss notice" + ExceptionUtils.formatError(t, StringBuilder(": ")))
        }
        destroyAd()
    }

    final override fun setRevenuePrecision(precision: Int) {
        val ad = contentEvent
        ad?.setRevenuePrecision(precision)
    }

    override fun onShown(request: MediationRequest, ad: MediationAd) {
        val price = ad.getCostPerMille()
        this.request.costPerMille = price
        // A price of zero or less is replaced by the predefined price of the first matching source
        // entry that has one for this format. The price list is indexed by the source's position
        // in the config.
        if (price <= 0.0) {
            val initServices = CandidateFactory.findAdapter(request.casId)?.initServices
            if (initServices != null) {
                val sourceId = ad.getSourceId()
                val format = request.format
                val sources = initServices.config.sources
                // Look up the predefined price of the matching bid source
                var predefinedPrice: Float? = null
                for (i in sources.indices) {
                    val settings = sources[i]
                    if (settings.source.id == sourceId && p_2.B(settings.networkName, "Bid", false, 2, null)) {
                        val prices = initServices.config.predefinedPrices[format.index]
                        predefinedPrice = prices?.getOrNull(i)
                        if (predefinedPrice != null) {
                            break
                        }
                    }
                }
                if (predefinedPrice != null) {
                    val sid = if (ad.getSourceId() == 32) ad.getSourceName()
                    else ErrorCodes.toName(ad.getSourceId())
                    Log.w(
                        TAG, "$logTag > $sid: Loaded encrypted price" +
                                " so used predefined value $predefinedPrice"
                    )
                    // The substituted price is marked by precision 3 and the extras flag
                    // cas_bid_unknown.
                    ad.setCostPerMille(predefinedPrice.toDouble())
                    ad.setRevenuePrecision(3)
                    this.request.costPerMille = ad.getCostPerMille()

                    ad.getExtras()?.setParameter("cas_bid_unknown", 1)
                }
            }
            // With no positive price, the bid fails with code 9 and is never cached.
            if (this.request.costPerMille <= 0.0) {
                failBid(9)
                return
            }
        }
        // The "Not Used" placeholder keeps bidResponse non-null, so a later load goes through the
        // regular adapter path instead of fetching a bid.
        this.request.bidResponse = (ad as? MediationAdapterBid)?.getBidResponse() ?: "Not Used"

        expiresAt = System.currentTimeMillis() + 300000

        super.onShown(request, ad)
    }

    companion object {
        private val TAG = "CAS.AI"
    }
}
