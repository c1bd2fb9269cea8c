package com.velvovik.mediation.api

import android.app.Activity
import ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest

/** Told of a loaded ad's events: shown, impression, click, close, failure to show, expiry. */
interface AdListener : com.velvovik.mediation.LogTagged {
    val contextService: ContextService
    fun getActivityForAd(ad: MediationAd): Activity?
    fun onAdLoaded(ad: MediationAd) {}
    fun onAdReady(ad: MediationAd) {}
    fun onAdShown(ad: MediationAd)
    fun onAdImpression(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdFailed(ad: MediationAd, error: AdError)
    fun onAdExpired(ad: MediationAd)
    fun onAdHidden(ad: MediationAd)
}

/** Told of a request's load: the handle, the loaded ad, or the failure. */
interface AdLoader : com.velvovik.mediation.LogTagged {
    fun onAdCreated(request: MediationRequest, handler: AdLoadHandle?)
    fun onAdLoaded(request: MediationRequest, ad: MediationAd)
    fun onRequestFailed(request: MediationRequest, error: AdError)
}

/** Waits for an adapter's initialization before loading. */
interface LoadCallback {
    fun postLoad()
    fun postLoadSafe()
    fun onFailure(error: AdError)
}

/** Receives the signals an adapter collects for a bid. */
interface SignalListener {
    fun onSuccess(signalsData: String)
    fun onFailure(error: AdError)
}

/** A bid waiting for signals. */
interface BidAd {
    fun applySignalData(signal: String)
    fun onBidError(error: AdError)
}

/** A unit of an auction as the app's revenue reports see it. */
interface AdSourceInfo : com.velvovik.mediation.LogTagged {
    val sourceId: Int
    val sourceName: String
    var costPerMille: Double
    val revenuePrecision: Int
    fun destroy()
}

/** Told when a unit of an auction has loaded (type 1 bidding, 2 waterfall). */
interface AdEventListener {
    fun onAdLoaded(unit: AdSourceInfo, type: Int)
}

/** Told the URL of a finished HTTP call. */
interface ResponseListener {
    fun onResult(url: String)
}
