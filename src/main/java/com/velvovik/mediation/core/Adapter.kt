package com.velvovik.mediation.core

import com.velvovik.internal.content.AdInitializer
import com.velvovik.mediation.api.SignalListener

/** An ad network's adapter. */
abstract class MediationAdapter {

    /** The adapter's init state and parameters. */
    @JvmField
    internal val config = AdInitializer()

    abstract val sdkVersion: String
    abstract val adapterVersion: String
    abstract val activityClass: Class<*>

    abstract fun initAds(request: AdapterInitRequest)

    open fun isInitialized(): Boolean = config.initState == 2

    val logTag: String get() = config.logTag

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    /** The format flags it can bid for; 0x400 means client bidding. */
    open fun supportBidding(): Int = 0

    open fun migrateToMediation(sourceId: Int) {}

    open fun connectToOwnMediation(source: com.velvovik.mediation.AdSettingsProvider) {}

    open fun collectSignals(request: SignalListener): Unit =
        throw UnsupportedOperationException("Signals not supported")

    open fun loadAd(request: MediationBannerAdRequest): AdLoadHandle? =
        throw UnsupportedOperationException("Banner not supported")

    open fun loadAd(request: MediationScreenAdRequest): AdLoadHandle? =
        throw UnsupportedOperationException("Screen ad not supported")

    open fun loadAd(request: MediationNativeAdRequest): AdLoadHandle? =
        throw UnsupportedOperationException("Native ad not supported")
}

/** What an adapter is given to initialize. */
interface AdapterInitRequest : AdFailureHandler {
    fun onSuccess()
    fun getAppId(): String?
    fun getAppKey(): String
    fun isServiceReady(): Boolean
    fun asIterable(): Iterable<AdExtras>
}

/** An adapter that bids from the client. */
interface RtbAdapter {
    var isClientRtbDisabled: Boolean
    fun fetchAdBid(request: MediationRequest): AdEventHandler?
}
