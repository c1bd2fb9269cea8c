/*
 * Connects Google mediation load requests for one ad format to the SDK's own request and loader
 * flow. load reads a price floor from the server parameters, keeps the Google callback and builds
 * a request that gets this tracker as its loader; the SDK then answers through onLoaded or
 * onError. onLoaded rejects ads below the floor, wraps other ads in a MediationAdBridge that
 * applyAd hands to Google on the SDK executor, or starts content loading for bid units. takeAd
 * later returns the applied bridge, or reports the stored ad as lost or destroys it. All shared
 * fields are guarded by one ReentrantLock.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.GoogleNativeAdMapper
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.AdLoader
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.NativeRequestOptions
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import ads.AdNetwork
import f4.RequestExtras
import config.SdkConfig
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

internal class AdTracker(
    val id: Int,
    private val adFormat: AdFormat,
    private var extras: RequestExtras?
) : AdLoader, Serializable {

    /**
     * Guards request, callback, error, floor and both ad slots; each method releases it before it
     * calls a callback or an ad.
     */
    private val lock = ReentrantLock()
    private var request: MediationRequest? = null
    private var eventHandler: AdEventHandler? = null

    private var loadCallback: MediationAdLoadCallback<Any, MediationAdCallback>? = null
    /**
     * Once onError sets this, every later load fails at once with this error; nothing here clears
     * it.
     */
    private var error: AdError? = null

    private var floor: Double? = null
    private var mediationAd: MediationAd? = null
    private var bridgeAd: MediationAdBridge? = null

    /**
     * Floor minus 0.5, never below 0.01, or 0.0 without a floor: floor 2.0 gives 1.5, floor 0.3
     * gives 0.01.
     */
    val calcBidPrice: Double
        get() = floor?.minus(0.5)?.coerceAtLeast(0.01) ?: 0.0

    /**
     * Tries a plain parse, then again with commas turned to dots, so "1,25" gives 1.25; null input
     * or text that still fails to parse gives null.
     */
    private fun parseFloor(fString: String?): Double? {
        if (fString == null) return null
        return fString.runCatching { toDouble() }.getOrElse {
            fString.replace(',', '.').runCatching { toDouble() }.getOrNull()
        }
    }

    // Returns the ad already applied to GAD; otherwise the loaded ad is reported as lost or destroyed.
    fun takeAd(response: ResponseInfo?, winnerSourceId: Int): MediationAdBridge? {
        // The bridge is returned but stays stored, so later load calls fail with the internal
        // error while it is held.
        lock.lock()
        bridgeAd?.let {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.i("CAS.AI_C", "(D) Core adapter applied ad to GAD")
            }
            return it
        }
        val loadedAd = mediationAd ?: run {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.d("CAS.AI_C", "(D) Core adapter no fill")
            }
            return null
        }
        // Both slots are cleared before unlocking, so only one takeAd call can get the loaded ad.
        bridgeAd = null
        mediationAd = null
        lock.unlock()
        // A bid unit gets a loss notice with the floor and the winner's source id when GAD sent a
        // response. Otherwise it gets price 0 and source 33.
        if (loadedAd is AdUnit) {
            try {
                if (response != null) {
                    loadedAd.notifyLoss(102, floor ?: 0.0, winnerSourceId)
                } else {
                    loadedAd.notifyLoss(102, 0.0, 33)
                }
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI",
                    "${getLogTag()}: Notice loss: ${Log.getStackTraceString(e)}")
            }
        } else {
            try {
                loadedAd.destroy()
            } catch (e: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", e)
            }
        }
        if (MediationLogger.isDebugEnabled()) {
            Log.d("CAS.AI_C", "(D) Core adapter loss in GAD")
        }
        return null
    }

    /**
     * The early exits come in order, each unlocking before it fails the callback: a bridge already
     * applied, a stored error, then a floor that does not parse.
     */
    fun load(config: MediationAdConfiguration, callback: MediationAdLoadCallback<Any, MediationAdCallback>) {
        lock.lock()
        bridgeAd?.let { adapter ->
            lock.unlock()
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI",
                    "${getLogTag()}: (D) Skip load with ad already applied in bridge")
            }
            callback.onFailure(MediationResponseHelper.internalError)
            return
        }

        error?.let { error ->
            lock.unlock()
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI",
                    "${getLogTag()}: (D) Skip load with error")
            }
            callback.onFailure(error)
            return
        }

        // The floor price is passed in the "label" server parameter
        val fString = config.serverParameters.getString("label")
        // For example, a label of "0,5" gives a floor of 0.5, and a missing label gives error code
        // 10.
        val floor = parseFloor(fString)
        if (floor == null) {
            lock.unlock()
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI",
                    "${getLogTag()}: (D) Skip load with invalid floor: $fString")
            }
            callback.onFailure(AdError(10, "Invalid floor: $fString", "com.velvovik"))
            return
        }
        this.floor = floor

        loadCallback = callback

        // A request already exists, so no new one is built: if an ad is already waiting, it is
        // checked again against the new floor and callback through onLoaded, else the new callback
        // waits for the pending result.
        this.request?.let { request ->
            val ad = mediationAd
            lock.unlock()
            if (ad != null) onLoaded(request, ad)
            return
        }

        val request: NativeRequestOptions
        try {
            request = MediationLogger.createRequest(adFormat)
        } catch (e: Throwable) {
            lock.unlock()
            // Fails through the callback that was just stored.
            loadCallback?.onFailure(MediationResponseHelper.internalError)
            return
        }
        // Stored before unlocking, so a load that runs at the same time takes the branch above.
        this.request = request
        lock.unlock()

        if (MediationLogger.isDebugEnabled()) {
            Log.v("CAS.AI_C",
                "(D) Load interstitial: ${MediationResponseHelper.bundleToJson(config.serverParameters)}")
        }

        try {
            config.serverParameters.getString("parameter")?.let {
                // A missing with_waterfall counts as 1, so the bid-only flag is set only for
                // another value; bad JSON is logged and the load goes on.
                if (JSONObject(it).optInt("with_waterfall", 1) != 1) {
                    request.setParameter("cas_mediation_bid_only", true)
                }
            }
        } catch (e: Throwable) {
            Log.e("CAS.AI_C", "Parse parameters failed", e)
        }

        extras?.let {
            request.setExtras(it)
        }
        if (config is MediationNativeAdConfiguration) {
            MediationResponseHelper
                .applyNativeOptions(request, config)
        }

        request.setSourceId(33)
        // Registers this tracker as the request's AdLoader, after all options are set.
        request.setLoader(this)
    }

    override fun setEventHandler(request: MediationRequest, eventHandler: AdEventHandler?) {
        this.eventHandler = eventHandler
    }

    /**
     * Stores the ad before checking for a callback, so with no callback yet a later load finds it
     * through the request branch.
     */
    override fun onLoaded(request: MediationRequest, ad: MediationAd) {
        lock.lock()
        eventHandler = null
        mediationAd = ad
        val listener = loadCallback ?: run {
            lock.unlock()
            if (MediationLogger.isDebugEnabled()) {
                Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: (D) Ad loaded but load callback is null")
            }
            return
        }
        val floor = floor ?: run {
            loadCallback = null
            lock.unlock()
            listener.onFailure(MediationResponseHelper.internalError)
            return
        }

        // With a floor of 1.0, an ad at 0.8 fails the load; the ad stays in mediationAd, so a
        // later takeAd reports its loss or destroys it.
        if (ad.costPerMille < floor) {
            loadCallback = null
            lock.unlock()
            if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI",
                    "${getLogTag()}: (D) Skip load ad bellow floor: $floor")
            }
            listener.onFailure(MediationResponseHelper.internalError)
            return
        }

        // Non-bid ads are final: the bridge becomes the ad's listener and all load state is
        // cleared before the bridge is handed over on the SDK executor, outside the lock.
        if (ad !is AdUnit) {
            val bridge = MediationAdBridge(adFormat, ad)
            ad.setListener(bridge)
            bridgeAd = bridge
            loadCallback = null
            mediationAd = null
            this.request = null
            lock.unlock()
            SdkExecutor.execute {
                applyAd(request, bridge, listener)
            }
            return
        }

        // A bid unit is not kept; a bid response request replaces the stored one, and the unit
        // loads its content with it.
        mediationAd = null

        if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI",
                "${getLogTag()}: (D) Select loaded bid and try load ad content")
        }

        val bidRequest = MediationLogger
            .createBidResponseRequest(ad, this, request)
        this.request = bidRequest
        lock.unlock()

        try {
            ad.loadContent(bidRequest, 0.001, 0)
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI",
                "${getLogTag()}: Load ad content failed: ${Log.getStackTraceString(e)}")
            // On a throw, the load fails and the request and callback are dropped.
            listener.onFailure(MediationResponseHelper.internalError)
            this.request = null
            loadCallback = null
        }
    }

    /**
     * Maps the SDK error to a Google AdError with the same code and message.
     */
    override fun onError(request: MediationRequest, error: ads.AdError) {
        val errorCore = AdError(
            error.code, error.message, "com.velvovik")
        // The fields are written under the lock. The callback is cleared so that it fires once.
        lock.lock()
        this.error = errorCore
        this.request = null
        eventHandler = null
        val listener = loadCallback
        // Cleared under the lock, so this failure reaches the callback once.
        loadCallback = null
        lock.unlock()
        listener?.onFailure(errorCore)
    }

    override fun getLogTag(): String {
        return "${adFormat.label} > Bridge"
    }

    private fun applyAd(
        request: MediationRequest,
        adapter: MediationAdBridge,
        callback: MediationAdLoadCallback<Any, MediationAdCallback>
    ) {
        if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
            val label = adapter.mediationAd!!
                .let { AdNetwork.getName(it.sourceId) }
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Loaded ad content $label")
        }
        try {
            // Ad-view formats build a view, force it visible and attach it to the bridge; native
            // wraps the bridge in GoogleNativeAdMapper; other formats pass the bridge itself.
            // Whatever onSuccess returns becomes the bridge's callback.
            val listener = if (request.format.isAdView) {
                val bannerAd = adapter.mediationAd as BannerAdListener
                val view = bannerAd.createView(request.viewSettings(), adapter)
                if (view.visibility != View.VISIBLE) {
                    view.visibility = View.VISIBLE
                }
                adapter.setView(view)
                callback.onSuccess(adapter)
            } else if (request.format == AdFormat.NATIVE) {
                callback.onSuccess(GoogleNativeAdMapper(request.context, adapter))
            } else {
                callback.onSuccess(adapter)
            }
            adapter.setCallback(listener)
        } catch (e: Throwable) {
            // The label only names the ad in the error log.
            val label = adapter.mediationAd
                .let {
                    if (it == null) "null"
                    else if (it.sourceId == 32) it.sourceName
                    else AdNetwork.getName(it.sourceId)
                }
            Log.println(
                Log.ERROR, "CAS.AI",
                "${getLogTag()} > $label: Create ad wrapper failed: ${Log.getStackTraceString(e)}")
            // If the wrapper fails, the load fails and the wrapped ad is destroyed and let go, so
            // later loads can run.
            lock.lock()
            bridgeAd = null
            lock.unlock()
            callback.onFailure(MediationResponseHelper.internalError)
            adapter.mediationAd?.destroy()
        }
    }

}
