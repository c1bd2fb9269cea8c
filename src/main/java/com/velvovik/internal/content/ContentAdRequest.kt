/*
 * Runs one ad request against a single mediation source. It resolves the adapter and unit id,
 * initializes the adapter, then either collects bidding signals or loads content, and routes
 * results to weakly held callbacks. requestAd stores the load callback and calls initAdapter. The
 * postLoad and postLoadSafe hooks then dispatch to collectSignals or loadAd. loadAd chooses the UI
 * or a background thread and runs loadAdPipeline, which obtains a loader and drives it through
 * onRequest and a UI-thread loadAd. Outcomes come back through onAdLoaded, onLoadFailed, onSuccess
 * and onFailure. The adapter, the two callback holders and params (read under lock) are shared
 * across these threads.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.http.addUserAgent
import com.velvovik.internal.http.RetryingHttpCall
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.InvalidMediationAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdapterFactory
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.AdLoader
import com.velvovik.mediation.api.BidAd
import com.velvovik.mediation.api.SignalListener
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.LoadableAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.NativeRequestOptions
import com.velvovik.mediation.api.LoadCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import ads.AdError
import ads.AdSize
import ads.AdNetwork
import config.SdkConfig
import okhttp3.Request
import java.lang.ref.WeakReference

internal abstract class ContentAdRequest(
    final override var format: AdFormat,
    casId: String
) : BaseContentRequest(casId), MediationRequest,
    SignalListener, LoadCallback, NativeRequestOptions, BidResponseRequest {

    /**
     * Both callbacks are held through WeakReference, so a caller that drops its listener makes
     * getCallback return null; the pipeline then logs "Callback lost" and reports the failure to
     * the load queue instead.
     */
    private val callbackRef = ListenerHolder<AdLoader>(null)
    private val signalCallbackRef = ListenerHolder<BidAd>(null)
    /**
     * Cached by resolveAdapter only after a valid adapter is found, so a failed resolve is retried
     * on the next call.
     */
    var adapter: MediationAdapter? = null

    /**
     * Empty means not yet resolved; initAdapter fills it from parameters or from unitLabel.
     */
    final override var unitId: String = ""

    /**
     * A non-null value marks a bidding load: loadAdapterAd skips the AdapterFactory agent path and
     * onAdLoaded sets revenuePrecision to 1 instead of 2.
     */
    final override var bidResponse: String? = null

    final override var costPerMille: Double = 0.0

    /**
     * The copy is built by CandidateFactory for the same format and casId, then initRequest copies
     * the subclass-specific fields before the shared ones are assigned; params is read under lock
     * because other threads touch it.
     */
    fun copyRequest(): ContentAdRequest {
        val copy = CandidateFactory.createRequest(format, casId)
        copy.initRequest(this)
        copy.unitId = unitId
        copy.mediationUnit = mediationUnit
        copy.adapter = adapter
        copy.bidResponse = bidResponse
        copy.costPerMille = costPerMille
        synchronized(lock) { copy.params = params }
        return copy
    }

    fun getCallback(): AdLoader? = callbackRef.reference?.get()

    fun setCallback(callback: AdLoader?) {
        callbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    fun getSignalCallback(): BidAd? = signalCallbackRef.reference?.get()

    fun setSignalCallback(callback: BidAd?) {
        signalCallbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    /**
     * Failure paths call onLoadFailed themselves, so callers only need to return on null.
     */
    fun resolveAdapter(): MediationAdapter? {
        adapter?.let {
            return it
        }
        val adapter = mediationUnit?.source?.getAdapter(true)
        if (adapter == null) {
            onLoadFailed(LoadException("Not set required info to load ad", Error()))
            return null
        }
        if (adapter === InvalidMediationAdapter) {
            // InvalidMediationAdapter is a sentinel for a source that cannot be used; it is
            // reported as AdError(7) and is never cached.
            onLoadFailed(AdError(7))
            return null
        }
        this.adapter = adapter
        return adapter
    }

    fun initAdapter() {
        val adapter = resolveAdapter() ?: return
        // Unit id lookup is skipped when an id is already set or when the adapter is the
        // MainAdAdapter.
        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            val config = adapter.config
            val sourceId = config.adapterId

            val key = when (sourceId) {
                // These source ids take no unit id key and fall back to unitLabel.
                2, 7, 13, 26, 31, 33 -> null
                else -> "id"
            }

            if (key == null) {
                // No Unit Id required
                unitId = unitLabel
            } else {
                // Source specific key checked before the common "id" key
                val deprecatedKey = when (sourceId) {
                    0 -> "AdUnit"
                    1, 4 -> "PlacementID"
                    5 -> "zoneID"
                    10 -> "PlacementID"
                    else -> null
                }

                // The source-specific key is tried first and "id" second. For example, source 1
                // tries "PlacementID", then "id", and if neither resolves, the error names
                // "PlacementID".
                if (deprecatedKey == null || !applyUnitIdFromKey(config, deprecatedKey)) {
                    if (!applyUnitIdFromKey(config, key)) {
                        val firstPriority = deprecatedKey ?: key
                        onLoadFailed(
                            AdError(
                                10,
                                "Required ${format.label} Unit Id not set for key '$firstPriority'"
                            )
                        )
                        return
                    }
                }
            }
        }
        try {
            // A null initializer from setCasId ends initialization here without reporting a
            // failure.
            val initializer = adapter.config.setCasId(casId, this) ?: return
            if (adapter.config.mediationUnit == null)
                adapter.config.mediationUnit = mediationUnit
            // All params are pushed into the initializer before prepareInitialization so the
            // adapter sees them when it starts.
            synchronized(lock) {
                params?.forEach {
                    initializer.setParameter(it.key, it.value)
                }
            }
            initializer.prepareInitialization()
        } catch (e: Throwable) {
            onLoadFailed(LoadException("Initialize adapter exception", e))
        }
    }

    /**
     * For a non-native format, the combined key "<format prefix>_<native prefix>_<key>" is tried
     * first. A hit switches format to NATIVE for the rest of the request. Otherwise the plain key
     * "<format prefix>_<key>" is used, with "mrec" appended for medium rectangles when uniq_mrec
     * is 1.
     */
    fun applyUnitIdFromKey(sourceConfig: AdInitializer, key: String): Boolean {
        var parameter = if (format != AdFormat.NATIVE) {
            val prefix = format.prefix + "_" + AdFormat.NATIVE.prefix
            var param = getParameter(prefix + "_" + key)
            if (param == null && format.isNative() && key == "id") {
                // Native-capable formats also try the "id" variant without an underscore between
                // the prefix and the key.
                param = getParameter(prefix + key)
            }
            if (param != null)
                format = AdFormat.NATIVE
            param
        } else null

        if (parameter == null) {
            // The mrec suffix applies only to MEDIUM_RECTANGLE when skipMrecCheck is off.
            // uniq_mrec defaults to 1 for the listed source ids, so for them "id" becomes
            // "<prefix>_idmrec" unless the parameter says 0.
            val suffix = if (CandidateFactory.skipMrecCheck || format != AdFormat.MEDIUM_RECTANGLE) ""
            else if (sourceConfig.getIntParameter(
                    "uniq_mrec",
                    when (sourceConfig.adapterId) {
                        1, 11, 16, 24, 27, 29, 19, 20 -> 1
                        else -> 0
                    }
                ) == 1
            ) "mrec" else ""

            parameter = getParameter("${format.prefix}_$key$suffix")
        }

        if (parameter != null) {
            unitId = parameter.toString()
            return true
        }
        return false
    }

    open fun canLoadRequest(request: ContentAdRequest): Boolean {
        return true
    }

    abstract fun initRequest(request: MediationRequest)

    /**
     * Returns either a MediationAgent from the AdapterFactory path or the adapter's loader for the
     * request type picked by format.index. An unknown index reports "Format not implemented" and
     * returns null.
     */
    open fun loadAdapterAd(adapter: MediationAdapter): AdLoadHandle? {
        var loader: AdLoadHandle? = null
        if (adapter is AdapterFactory) {
            val unit = mediationUnit
            var agent: MediationAgent? = null
            // The AdapterFactory agent path is used only for non-bidding loads with a unit.
            // UnsupportedOperationException is swallowed silently, and any other failure falls
            // through to adapter.loadAd.
            if (bidResponse == null && unit != null) {
                try {
                    agent = when (format.index) {
                        1 -> adapter.createFullscreen(unit)
                        2 -> adapter.createRewarded(unit)
                        5 -> adapter.createBanner(unit, AdSize.MEDIUM_RECTANGLE)
                        // Indexes 0 and 6 take the size from the banner request, while 5 always
                        // uses MEDIUM_RECTANGLE.
                        0, 6 -> adapter.createBanner(unit, (this as MediationBannerAdRequest).adSize)
                        else -> null
                    }
                } catch (ignored: UnsupportedOperationException) {
                } catch (e: Throwable) {
                    if (SdkConfig.settings.debugMode)
                        Log.println(Log.DEBUG, "CAS.AI", "$logTag: (Obsolete) Create agent failed: $e")
                }
            }
            if (agent != null) return agent
        }
        when (format.index) {
            0, 5, 6 -> loader = adapter.loadAd(this as MediationBannerAdRequest)
            1 -> loader = adapter.loadAd(this as MediationScreenAdRequest)
            2 -> loader = adapter.loadAd(this as MediationScreenAdRequest)
            3 -> loader = adapter.loadAd(this as MediationScreenAdRequest)
            4 -> loader = adapter.loadAd(this as MediationNativeAdRequest)
            else -> failNotImplemented()
        }
        return loader
    }

    /**
     * The signal callback is set before resolving the adapter, so a resolve failure is delivered
     * through onBidError.
     */
    fun collectSignals(callback: BidAd) {
        setSignalCallback(callback)

        val adapter = resolveAdapter() ?: return
        val runTask = Runnable {
            // Set again inside the task because the callback may have been cleared between
            // scheduling and running.
            setSignalCallback(callback)
            startTime = System.currentTimeMillis()
            if (SdkConfig.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Collect signals [${unitId}; ${if (SdkExecutor.isUiThread()) "UI" else "BG"}]"
                )
            }
            try {
                adapter.collectSignals(this)
                // A callback still present means signals did not arrive synchronously. Any pending
                // schedule is cancelled and this request is scheduled again after 3000 ms;
                // onSuccess calls cancel() when signals arrive.
                if (getSignalCallback() != null) {
                    cancel()
                    SdkExecutor.schedule(3000, this)
                }
            } catch (handled: ActivityNotFoundException) {
                onLoadFailed(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onLoadFailed(LoadException("Collect signals exception", e))
            }
        }
        val config = adapter.config
        // Signal collection runs on the UI thread when in_ui_signals is 1, which is the default
        // only for adapter 10.
        if (config.getIntParameter("in_ui_signals", if (config.adapterId == 10) 1 else 0) == 1)
            SdkExecutor.runOnUi(runTask)
        else
            SdkExecutor.execute(runTask)
    }

    /**
     * Unlike the pipeline, this uses only the already cached adapter and does not call
     * resolveAdapter.
     */
    fun loadAd(callback: AdLoader) {
        setCallback(callback)
        val adapter = adapter ?: run {
            onLoadFailed(LoadException("Not set required info to load ad", Error()))
            return
        }
        // When the Main adapter finished initializing while the loader was waiting, the whole load
        // restarts on a background thread through selectLoader and requestAd, not through this
        // pipeline.
        if (adapter is MainAdAdapter && callback is BaseAdLoader && callback.waitingForInit) {
            if (SdkConfig.settings.debugMode)
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${callback.logTag}: Restart load process after Main adapter initialized"
                )
            SdkExecutor.execute {
                callback.selectLoader(adapter)
                requestAd(callback)
            }
            return
        }
        val runTask = Runnable {
            try {
                loadAdPipeline(null)
            } catch (e: Throwable) {
                onLoadFailed(LoadException("Load source ad failed", e))
            }
        }
        val config = adapter.config
        // Default mask of formats that load on the UI thread. For example, adapter 0 uses the
        // format's own flag for any format other than NATIVE, and 0 for NATIVE.
        val defaultValue = when (config.adapterId) {
            0 -> if (format != AdFormat.NATIVE) format.flag else 0
            2, 26 -> if (!format.isNative()) format.flag else 0
            10 -> format.flag
            else -> 0
        }
        val inUiMask = config.getIntParameter("in_ui_load", defaultValue)
        val formatFlag = format.flag
        // The format loads on the UI thread when every bit of its flag is in the mask. For
        // example, with mask 6 and flag 4, 6 and 4 is 4, so it runs on UI; with mask 0 and flag 4,
        // it runs in the background.
        if ((inUiMask and formatFlag) == formatFlag) {
            SdkExecutor.runOnUi(runTask)
        } else {
            SdkExecutor.execute(runTask)
        }
    }

    /**
     * A non-null agent is used as the loader directly, and loadAdapterAd is skipped.
     */
    fun loadAdPipeline(agent: MediationAgent?) {
        if (getCallback() == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process")
            reportFailure(null)
            return
        }
        val currentAdapter = resolveAdapter() ?: return
        if (SdkConfig.settings.debugMode) {
            val price = Services.priceFormat.format(costPerMille)
            // The bid response is shortened to 40 characters with newlines removed, for the debug
            // log only.
            val response = bidResponse?.let { it.take(40).replace("\n", "") + "..." } ?: ""
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Load Ad [$unitId; \$$price; ${
                    if (SdkExecutor.isUiThread()) "UI" else "BG"
                }; $response]"
            )
        }
        startTime = System.currentTimeMillis()

        val contentLoader: AdLoadHandle? = agent ?: try {
            loadAdapterAd(currentAdapter)
        } catch (e: ActivityNotFoundException) {
            onLoadFailed(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onLoadFailed(LoadException("Adapter loader exception", e))
            return
        }
        // onAdCreated is notified even when the loader is null; the pipeline stops right after in
        // that case.
        getCallback()?.onAdCreated(this, contentLoader)

        if (contentLoader == null) return

        // Source info is applied before onRequest so the ad carries the unit id and real source id
        // from the start.
        if (contentLoader is MediationAd)
            applySourceInfo(contentLoader)
        if (contentLoader is AdLoadListener) {
            try {
                contentLoader.onRequest(this)
            } catch (e: ActivityNotFoundException) {
                onLoadFailed(AdError(0, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onLoadFailed(LoadException("Loader Work exception", e))
                return
            }
        }
        if (contentLoader is LoadableAd) {
            // LoadableAd.loadAd always runs on the UI thread, whichever thread ran the pipeline.
            SdkExecutor.runOnUi {
                try {
                    contentLoader.loadAd(this)
                } catch (e: ActivityNotFoundException) {
                    onLoadFailed(AdError(0, "Required context (Activity) not found"))
                } catch (e: Throwable) {
                    onLoadFailed(LoadException("Loader UI exception", e))
                }
            }
        }
    }

    fun failNotImplemented() {
        onLoadFailed(AdError(10, "Format not implemented"))
    }

    /**
     * Entry point for a content load; a lost callback is reported to the load queue with a null
     * error.
     */
    final override fun postLoad() {
        val callback = getCallback()
        if (callback == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process")
            reportFailure(null)
            return
        }
        loadAd(callback)
    }

    /**
     * A pending signal callback means this is a bidding request, so signals are collected instead
     * of content.
     */
    final override fun postLoadSafe() {
        val signalCallback = getSignalCallback()
        if (signalCallback != null) {
            collectSignals(signalCallback)
        } else {
            postLoad()
        }
    }

    /**
     * A pending signal callback takes priority: it is cleared before onBidError, so a failure
     * raised during that call cannot notify it twice.
     */
    final override fun onLoadFailed(error: AdError) {
        val signalCallback = getSignalCallback()
        if (signalCallback != null) {
            super.onLoadFailed(error)
            setSignalCallback(null)
            try {
                signalCallback.onBidError(error)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: Signal failure" + ExceptionUtils.describe(e, StringBuilder(": "))
                )
            }
        } else {
            super.onLoadFailed(error)
            val callback = getCallback() ?: run {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Ad load failure after request completed")
                reportFailure(null)
                return
            }
            // Error code 8 keeps the load callback registered, so a later onAdLoaded or
            // onLoadFailed can still reach it. Every other code detaches the callback before it is
            // notified.
            if (error.code != 8) {
                setCallback(null)
            }

            // The loss URL is removed from params, so it is sent at most once. It is skipped while
            // it still contains the unreplaced ${AUCTION_LOSS} macro.
            val lossUrl = removeParameter("cas_loss_url")
            if (lossUrl != null) {
                val lossUrlValue = lossUrl.toString()
                if (!lossUrlValue.contains("\${AUCTION_LOSS}")) {
                    if (SdkConfig.settings.debugMode)
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Loss notice on load content failed")

                    val builder = Request.Builder().url(lossUrlValue).addUserAgent()
                    RetryingHttpCall(builder, this, 0).run()
                }
            }

            try {
                val unit = mediationUnit
                // For error code 10, the message gets the source name as a prefix, except for
                // source 33 and units whose label starts with "Core".
                if (unit != null && error.code == 10
                    && unit.source.id != 33
                    && !unit.label.startsWith("Core")
                ) {
                    val adapterName = unit.source.name
                    callback.onRequestFailed(
                        this,
                        AdError(error.code, "$adapterName: ${error.message}")
                    )
                } else
                    callback.onRequestFailed(this, error)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: Load failure" + ExceptionUtils.describe(e, StringBuilder(": "))
                )
            }
        }
    }

    /**
     * Signal failures share the same path as load failures.
     */
    final override fun onFailure(error: AdError) {
        onLoadFailed(error)
    }

    /**
     * Cancels the scheduled callback armed in collectSignals and clears the signal callback before
     * notifying it. A success with no callback is only logged.
     */
    final override fun onSuccess(signalsData: String) {
        cancel()
        val callback = getSignalCallback() ?: run {
            Log.println(Log.WARN, "CAS.AI", "$logTag: Collect signals success but callback is not set")
            return
        }
        setSignalCallback(null)
        if (SdkConfig.settings.debugMode)
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Signals [${getElapsedTime()} ms]: ${
                    signalsData.replace('\n', ' ')
                }"
            )
        try {
            callback.applySignalData(signalsData)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Signal success" + ExceptionUtils.describe(e, StringBuilder(": "))
            )
        }
    }

    final override fun requestAd(callback: AdLoader) {
        setCallback(callback)
        initAdapter()
    }

    /**
     * All ad view formats share queue index 0, while other formats use their own index. A missing
     * queue is created and stored on first use.
     */
    fun reportFailure(error: AdError?) {
        CandidateFactory.findMainAdapter(casId)?.let { adapter ->
            val index = if (format.isAdView) 0 else format.index
            val queue = adapter.loadQueues[index] ?: LoadQueue().also { adapter.loadQueues[index] = it }
            queue.onRequestCompleted(this, error)
        }
    }

    /**
     * Source id 33 is replaced by the real source id, taken from mediationUnit or else from the
     * cached adapter. For source 32, the display name is also taken from the unit's label.
     */
    fun applySourceInfo(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == 33) {
            val unit = mediationUnit
            if (unit != null) {
                ad.sourceId = unit.source.id
                if (unit.source.id == 32) {
                    ad.sourceName = unit.source.label
                }
            } else {
                adapter?.let { adapter ->
                    ad.sourceId = adapter.config.adapterId
                }
            }
        }
    }

    /**
     * A late result with no callback left is destroyed, so the loaded ad is not kept.
     */
    override fun onAdLoaded(request: MediationRequest?, ad: MediationAd) {
        cancel()
        applySourceInfo(ad)
        val callback = getCallback() ?: run {
            val name =
                if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag > $name: Ad loaded after request completed. Ad destroying cause request callback not set."
            )
            try {
                ad.destroy()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Destroy" + ExceptionUtils.describe(e, StringBuilder(": "))
                )
            }
            return
        }

        // The creative id from the bid is removed from params and used only if the ad reports
        // none.
        val crid = removeParameter("cas_bid_crid") as? String

        if (crid != null && ad.creativeId == null) {
            ad.creativeId = crid
        }
        synchronized(lock) {
            val params = params
            // When the ad already has extras, every param is copied into them.
            if (!params.isNullOrEmpty()) {
                ad.extras?.let { extras ->
                    params.forEach {
                        extras.setParameter(it.key, it.value)
                    }
                }
            }
            val unit = mediationUnit
            // When the ad has no extras, LabeledExtras are attached, except for AdUnit bids. The
            // label is "Lost" when the ad's source differs from the unit's source.
            if (unit != null && ad.extras == null && ad !is AdUnit) {
                val extras = if (params.isNullOrEmpty()) {
                    null
                } else HashMap(params)

                if (unit.source.id == ad.sourceId) {
                    ad.extras = LabeledExtras(extras, unit.label, "cas", unit.source)
                } else {
                    val source = AdapterRegistry.findById(ad.sourceId)
                    ad.extras = LabeledExtras(extras, "Lost", "cas", source)
                }
            }
        }

        // The request's price fills in only when the ad reports 0 CPM and a nonzero precision: 2
        // for a plain load and 1 for a bidding load.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0 && ad !is AdUnit) {
            ad.costPerMille = costPerMille
            ad.revenuePrecision = if (bidResponse == null) 2 else 1
        }
        if (SdkConfig.settings.debugMode) {
            val name = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)
            val price = Services.priceFormat.format(ad.costPerMille)
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag > $name: ${if (ad is AdUnit) "Bid " else "Content loaded "}\$$price [${getElapsedTime()} ms]"
            )
        }
        // The callback is cleared before it is notified, so any later result for this request goes
        // down the "after request completed" paths.
        setCallback(null)
        callback.onAdLoaded(request ?: this, ad)
    }

    /**
     * These casts succeed only when the concrete subclass implements the matching request
     * interface.
     */
    final override fun asBannerRequest(): MediationBannerAdRequest {
        return this as MediationBannerAdRequest
    }

    final override fun asScreenRequest(): MediationScreenAdRequest {
        return this as MediationScreenAdRequest
    }

    final override fun asNativeRequest(): MediationNativeAdRequest {
        return this as MediationNativeAdRequest
    }

    /**
     * Prefers the loader's tag; otherwise builds "<format label> > <adapter tag>".
     */
    final override val logTag: String
        get() {
            getCallback()?.logTag?.let {
                return it
            }

            return "${format.label} > ${adapter?.logTag ?: "(Adapter not set)"}"
        }

    /**
     * Id 33 switches to the default source and the Main adapter. Any other id replaces the adapter
     * and clears mediationUnit only when the adapter id differs.
     */
    final override fun setSourceId(id: Int) {
        if (id == 33) {
            mediationUnit = CandidateFactory.defaultSource
            adapter = CandidateFactory.findMainAdapter(casId)
            return
        }
        val adapter = adapter
        if (adapter?.config?.adapterId != id) {
            mediationUnit = null
            this.adapter = AdapterRegistry.findById(id).getAdapter(true)
        }
    }

    /**
     * Unit-level parameters shadow the request's own parameters.
     */
    final override fun getParameter(key: String): Any? {
        return mediationUnit?.getParameter(key) ?: super.getParameter(key)
    }
}
