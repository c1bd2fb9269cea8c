package com.velvovik.mediation.core

import android.app.Activity
import android.app.Application
import ads.AdError
import ads.AdSize
import android.view.ViewGroup
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.AdSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.PrivacyInfo
import com.velvovik.mediation.api.AdLoader
import com.velvovik.sdk.AdFormat

/** Key-value parameters of a request, a unit or an ad. */
interface AdExtras {
    fun getStringParameter(key: String): String?
    fun getParameter(key: String): Any?
    fun setParameter(key: String, value: Any?)
    fun getParameterKeys(): Set<String>
    fun getIntParameter(key: String, defaultValue: Int): Int
}

/** What a request or an adapter's init request can report and reach. */
interface AdFailureHandler : LogTagged {
    var casId: String
    val contextService: ContextService
    val context: Application
    val privacy: PrivacyInfo
    val settings: AdSettings
    val isServicesReady: Boolean
    val activity: Activity?
    fun getActivityOrFail(): Activity?
    fun onLoadFailed(error: AdError)
}

/** A request to load one ad, as an adapter sees it. */
interface MediationRequest : AdFailureHandler, AdExtras {
    var format: AdFormat
    var unitId: String
    val bidResponse: String?
    val costPerMille: Double
    fun setSourceId(id: Int)
    fun asBannerRequest(): MediationBannerAdRequest
    fun asScreenRequest(): MediationScreenAdRequest
    fun asNativeRequest(): MediationNativeAdRequest
    fun requestAd(callback: AdLoader)
    /** Hands the loaded ad back; a null request means this one. */
    fun onAdLoaded(request: MediationRequest?, ad: MediationAd)
}

/** A banner request. */
interface MediationBannerAdRequest : MediationRequest {
    val adSize: AdSize
    /** 0 banner, 1 large banner, 2 medium rectangle, 3 other sizes. */
    val sizeType: Int
    /** Layout params of the size in pixels. */
    fun createFixedLayoutParams(): ViewGroup.LayoutParams
    /** Layout params for the ad's view in the banner container. */
    fun createLayoutParams(): ViewGroup.LayoutParams
}

/** An interstitial, rewarded or app-open request. */
interface MediationScreenAdRequest : MediationRequest

/** A native ad request. */
interface MediationNativeAdRequest : MediationRequest {
    fun getAdChoicesPlacement(): Int
    fun setAdChoicesPlacement(placement: Int)
    fun isVideoMuted(): Boolean
    fun setVideoMuted(muted: Boolean)
}

/** A request whose native options can be set. */
interface NativeRequestOptions

/** A request that a won bid loads its content for. */
interface BidResponseRequest : MediationRequest

/** A request for an inline banner. */
interface InlineAdRequest
