package com.velvovik.mediation.core

import android.view.View
import com.velvovik.mediation.api.AdListener

/** A loaded ad of a source. */
interface MediationAd : AdLoadHandle {
    var sourceId: Int
    var sourceName: String
    var unitId: String
    var costPerMille: Double
    /** 0 precise, 1 floor, 2 estimated. */
    var revenuePrecision: Int
    var creativeId: String?
    var extras: AdExtras?
    var listener: AdListener?
    fun isExpired(): Boolean
    fun destroy()
}

/** The base of an adapter's ads. */
abstract class AdBase(
    override var sourceId: Int = 33,
    override var unitId: String = ""
) : MediationAd {
    override var sourceName: String = ""
    override var costPerMille: Double = 0.0
    override var revenuePrecision: Int = 0
    override var creativeId: String? = null
    override var extras: AdExtras? = null
    override var listener: AdListener? = null

    override fun isExpired(): Boolean = false

    override fun destroy() {
        listener = null
    }
}

/** An ad that stays owned by its unit while shown. */
interface ReusableMediationAd : MediationAd {
    fun isInUse(): Boolean
}

/** An ad of a source that holds one ad at a time: it is destroyed before the next load. */
interface SingleMediationAd : MediationAd

/** A bid that the waterfall cannot serve. */
interface BiddingUnit : MediationAd

/** A full-screen ad that shows itself. */
interface AdShowable {
    fun showScreen(listener: AdListener)
}

/** A banner ad that gives its view. */
interface BannerAdListener {
    fun createView(request: MediationBannerAdRequest, listener: AdListener): View
}

/** What an adapter's loadAd returns: a handle on the load in progress. */
interface AdLoadHandle

/** Told of the ad events of a load handle. */
interface AdEventHandler : AdLoadHandle

/** A handle that can be marked expired. */
interface ExpiringAdEventHandler : AdEventHandler {
    var fieldExpired: Boolean
}

/** A handle whose work starts with the request. */
interface AdLoadListener : AdLoadHandle {
    fun onRequest(request: MediationRequest)
}

/** A handle that loads on the UI thread. */
interface LoadableAd : AdLoadHandle {
    fun loadAd(request: MediationRequest)
}

/** A won-able bid: its markup, and the content load it starts once it wins. */
interface AdUnit : MediationAd {
    val bidResponse: String?
    fun onWon(request: BidResponseRequest, clearingPrice: Double, network: Int)
    /** The bid lost for reason (1xx: to another bid or ad); winner is the winning source id. */
    fun onLost(reason: Int, price: Double, winner: Int)
}
