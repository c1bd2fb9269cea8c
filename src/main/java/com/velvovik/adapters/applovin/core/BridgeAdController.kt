/*
 * Coordinates one mediation load for a MAX custom adapter bridge bound to a single network name.
 * validateLoad gates each MAX load, and startLoad starts or reuses a MediationRequest. The
 * AdLoadListener callbacks then check the result against the bridge floor and deliver it.
 * consumeLoadedAd runs when MAX picks a winner and returns the ad or reports a loss. The bridge,
 * request, error and loadedAd fields are shared across these calls under one lock, which is
 * released before calling out to the bridge, ad or registry.
 */
package com.velvovik.adapters.applovin.core

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.CASBridgeMediationAdapter
import com.velvovik.adapters.applovin.AppLovinSettings
import com.velvovik.adapters.applovin.networkId
import com.velvovik.adapters.applovin.toMaxAdapterError
import com.velvovik.mediation.api.AdLoader
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import config.SdkConfig
import ads.AdError
import ads.AdNetwork
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BridgeAdController(private val netName: String) : AdLoader {

    private val lock = ReentrantLock()
    private var bridge: CASBridgeMediationAdapter? = null
    /**
     * Non-null while a load or content load is running; startLoad reuses it instead of creating a
     * new request.
     */
    private var request: MediationRequest? = null
    /**
     * Set by onAdFailedToLoad and not cleared in this class, so every later validateLoad returns
     * it.
     */
    private var error: MaxAdapterError? = null
    private var loadedAd: MediationAd? = null
    private var pendingListener: AdEventHandler? = null

    /**
     * For a non-bid ad, this alternates so the first loss hands the ad to keepLoadedAd and the
     * next loss destroys it.
     */
    private var keptAfterLoss = false

    fun validateLoad(
        bridge: CASBridgeMediationAdapter,
        params: MaxAdapterResponseParameters
    ): MaxAdapterError? = lock.withLock {
        // An ad already applied to the bound bridge blocks a second load.
        if (this.bridge?.activeAd != null) {
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Skip load with ad already applied in bridge")
            }
            return MaxAdapterError.INTERNAL_ERROR
        }

        error?.let {
            return it
        }

        val adNetwork = CoreAdapterRegistry.getNetworkName(params)
        // The bridge only loads for its own network; any other network answers NO_FILL.
        if (netName != adNetwork) {
            if (MediationLogger.isDebugEnabled()) {
                Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: (D) Load skipped for different network: $adNetwork current $netName")
            }
            return MaxAdapterError.NO_FILL
        }

        // The floor comes from the placement id, so "1,5" gives 1.5 and a non-numeric id gives
        // null.
        bridge.floor = params.thirdPartyAdPlacementId.parsePrice()
        if (bridge.floor == null) {
            if (MediationLogger.isDebugEnabled()) {
                Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: (D) Skip load with invalid floor")
            }
            return MaxAdapterError.INVALID_CONFIGURATION
        }

        null
    }

    fun consumeLoadedAd(unitId: String, ad: MaxAd?): MediationAd? {
        // Manual locking is used here, so every return path must unlock exactly once before
        // logging or calling out.
        lock.lock()

        bridge?.activeAd?.let {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.i("CAS.AI_C", "(DEBUG) Core adapter applied loaded ad to MAX for $unitId")
            }
            return it
        }

        val inner = loadedAd
        if (inner == null) {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.d("CAS.AI_C", "(D) Core adapter have no loaded ad for $unitId")
            }
            return null
        }

        // Unbinding the bridge makes later load callbacks see a null bridge.
        bridge = null

        if (inner is AdUnit) {
            loadedAd = null
            lock.unlock()
            // Notify the bid that MAX selected another ad
            try {
                if (ad != null) {
                    // MAX revenue is per impression, so it is scaled to per mille: 0.0025 becomes
                    // 2.5, and negative values are clamped to 0.
                    inner.sendLoss(
                        reason = 102,
                        price = (ad.revenue * 1000.0).coerceAtLeast(0.0),
                        adNetworkId = ad.networkId
                    )
                } else {
                    inner.sendLoss(
                        reason = 102,
                        price = 0.0,
                        adNetworkId = 33
                    )
                }
            } catch (th: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "${getLogTag()}: Notice loss: ${Log.getStackTraceString(th)}")
            }
        } else {
            // Non-bid ad: it is kept once after a loss, and released and destroyed on the
            // following loss.
            if (keptAfterLoss) {
                loadedAd = null
                keptAfterLoss = false
                lock.unlock()
                try {
                    inner.destroy()
                } catch (th: Throwable) {
                    Log.w("CAS.AI_C", "Destroy ad failed", th)
                }
            } else {
                keptAfterLoss = true
                lock.unlock()
                CoreAdapterRegistry.keepLoadedAd(unitId, this, inner)
            }
        }
        if (MediationLogger.isDebugEnabled()) {
            Log.d("CAS.AI_C", "(D) Core adapter loss in MAX for $unitId")
        }
        return null
    }

    fun startLoad(
        bridge: CASBridgeMediationAdapter,
        params: MaxAdapterResponseParameters,
        casFormat: AdFormat,
        maxFormat: MaxAdFormat
    ) {
        lock.lock()
        this.bridge = bridge
        // If a request already exists, the new bridge is bound and any ad already loaded is
        // replayed through onAdLoaded. Otherwise the controller waits for the running request.
        request?.let {
            val loaded = loadedAd
            lock.unlock()
            loaded?.let { complete -> onAdLoaded(it, complete) }
            return
        }
        val request = MediationLogger.createRequest(casFormat)
        this.request = request
        lock.unlock()

        // Parameters and settings are applied outside the lock.
        bridge.wrapper?.applyParameters(params)

        AppLovinSettings.applyMediationSettings()

        request.sourceId = 33
        // with_waterfall defaults to 1; any other value marks the request as bid only.
        if (params.customParameters.getInt("with_waterfall", 1) != 1) {
            request.setParameter("cas_mediation_bid_only", true)
        }

        if (casFormat.isBanner()) {
            CoreAdapterRegistry.applyBannerSize(request, params, maxFormat, bridge.context)
        } else if (casFormat == AdFormat.NATIVE) {
            CoreAdapterRegistry.applyRequestExtras(request, params)
        }
        request.load(this)
    }

    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        lock.lock()
        pendingListener = null
        // The ad is stored first so a later startLoad can replay it even if no bridge is bound.
        loadedAd = ad
        val parent = bridge
        if (parent == null) {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: (D) Ad loaded but bridge is null")
            }
            return
        }

        val floor = parent.floor
        val bridgeWrapper = parent.wrapper
        if (floor == null || bridgeWrapper == null) {
            bridge = null
            lock.unlock()
            parent.onLoadError(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // For example, a 1.2 CPM against a 1.5 floor is rejected. loadedAd and request stay set,
        // so a later startLoad replays this ad against the new bridge floor.
        if (ad.costPerMille < floor) {
            bridge = null
            lock.unlock()
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${bridgeWrapper.logTag}: (D) Skip load ad bellow floor: $floor")
            }
            parent.onLoadError(MaxAdapterError.NO_FILL)
            return
        }

        // A bid unit is not delivered directly. Its content is loaded under a new request that has
        // this controller as listener, and loadedAd is cleared meanwhile.
        if (ad is AdUnit) {
            loadedAd = null
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${bridgeWrapper.logTag}: (D) Select loaded bid and try load ad content")
            }
            val loadRequest = MediationLogger.createContentRequest(ad, this, request)
            this.request = loadRequest
            lock.unlock()
            try {
                ad.loadContent(loadRequest, 0.001, 5)
            } catch (th: Throwable) {
                // This runs without the lock; if the bridge was unbound in the meantime, the
                // failure is dropped.
                val local = bridge ?: return
                local.wrapper?.let {
                    Log.println(Log.ERROR, "CAS.AI", "${it.logTag}: Load ad content failed: ${Log.getStackTraceString(th)}")
                }
                local.onLoadError(MaxAdapterError.INTERNAL_ERROR)
                this.request = null
                bridge = null
            }
            return
        }

        // A content ad becomes the bridge's activeAd, which blocks validateLoad and is what
        // consumeLoadedAd returns.
        parent.activeAd = ad
        loadedAd = null
        this.request = null
        lock.unlock()

        if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${bridgeWrapper.logTag}: (D) Loaded ad content ${AdNetwork.getName(ad.sourceId)}")
        }

        if (CoreAdapterRegistry.muted) {
            AppLovinSettings.applyAdSettings()
        }
        // Delivery happens after unlocking because the wrapper calls back into MAX.
        bridgeWrapper.deliverLoadedAd(request, ad)
    }

    override fun onAdFailedToLoad(request: MediationRequest, error: AdError) {
        // The error is recorded, the request is cleared and the bridge is unbound under the lock,
        // then the old bridge is notified outside it.
        val error = error.toMaxAdapterError()
        lock.lock()
        this.error = error
        this.request = null
        pendingListener = null
        val parent = bridge
        bridge = null
        lock.unlock()
        parent?.onLoadError(error)
    }

    override fun onEventHandlerReady(request: MediationRequest, handler: AdEventHandler) {
        // This is assigned without taking the lock, unlike the other fields.
        this.pendingListener = handler
    }

    override fun getLogTag(): String {
        // Falls back to "Unbind" when no bridge is bound.
        return bridge?.wrapper?.logTag ?: "Unbind"
    }

    // Accepts both '.' and ',' as decimal separator
    private fun String.parsePrice(): Double? = try {
        // A plain parse is tried first, and commas are only swapped when it fails, so "2,75" gives
        // 2.75. If both fail, the result is null.
        toDouble()
    } catch (th: Throwable) {
        try {
            replace(',', '.').toDouble()
        } catch (th: Throwable) {
            null
        }
    }
}
