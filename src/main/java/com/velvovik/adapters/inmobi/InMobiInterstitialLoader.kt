/*
 * Creates an InMobi interstitial for one mediation request and starts it from the constructor
 * along one of three paths. It can load a supplied bid response payload, preload for a bid
 * request, or do a plain load. The loader registers itself as the listener's ad so a preload fetch
 * can be turned into a bid. loadBid then completes that preloaded ad for the winning request.
 */
package com.velvovik.adapters.inmobi

import android.util.Log
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidRequest
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.sdk.base.SdkExecutor
import com.inmobi.ads.InMobiInterstitial
import config.SdkConfig

internal class InMobiInterstitialLoader(request: MediationScreenAdRequest, id: Long) : AdBase(), AdUnit, AdEventHandler {

    private val interstitial: InMobiInterstitial
    private val interstitialListener = InMobiInterstitialListener()
    override val bidResponse: String
        get() = "Not used"

    init {
        // Request and ad are set first so the listener already holds both when it is passed to the
        // InMobiInterstitial constructor.
        interstitialListener.setRequest(request)
        interstitialListener.setAd(this)
        interstitial = InMobiInterstitial(request.context, id, interstitialListener)
        sourceId = 10
        costPerMille = request.costPerMille
        unitId = request.unitId
        interstitial.setExtras(InMobiHelper.buildRequestExtras(request))
        // For example, a bid response string is loaded as UTF-8 bytes at precision 1. A BidRequest
        // without one only preloads and leaves the final load to loadBid. Any other request does a
        // plain load at precision 2.
        val bid = request.bidResponse
        if (bid != null) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${request.logTag}: Used bid response: $bid")
            }
            revenuePrecision = 1
            interstitial.load(bid.toByteArray(Charsets.UTF_8))
        } else {
            if (request is BidRequest) {
                revenuePrecision = 1
                interstitial.preloadManager.preload()
            } else {
                revenuePrecision = 2
                interstitial.load()
            }
        }
    }

    override fun loadBid(request: BidResponseRequest, price: Double, type: Int) {
        // Redirects the listener to the winning ad request, so the eventual onAdLoadSucceeded
        // answers it; the original request was already released in onAdFetchSuccessful.
        interstitialListener.setRequest(request.adRequest)
        // Loads the ad that was preloaded for the bid
        SdkExecutor.post {
            interstitial.preloadManager.load()
        }
    }

    override fun onBidFailed(code: Int, price: Double, flag: Int) {

    }

}
