/*
 * Base class for content ad loaders: it checks a load request, picks a mediation source, and hands
 * the loader to a load queue that the main adapter keeps for each format. The flags isLoading and
 * isLoaded, together with the single reloadTimer, control when a new load may start. A success
 * either starts the content load for a won bid or schedules the loaded callback. A failure either
 * drops the failing source and reloads in mode 3, or schedules a retry with a growing delay and
 * reports the error. Subclasses supply loadContent and onAdFailed.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import ads.AdError
import ads.AdNetwork
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.mediation.InvalidMediationAdapter
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.internal.services.UsagePrefs
import com.velvovik.mediation.api.AdLoader
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.base.ScheduledTask
import config.SdkConfig
import java.lang.ref.WeakReference

internal abstract class BaseAdLoader : AdLoader {

    /**
     * Kept only until the first load while initialization is pending, then passed to the context
     * service and cleared; requestLoad may set it again.
     */
    @JvmField
    var context: Context?

    @JvmField
    val adRequest: ContentAdRequest

    /**
     * The one pending scheduled task, used for delayed loads, retries and the loaded callback; it
     * is cancelled before it is replaced, so only one is ever pending.
     */
    @JvmField
    var reloadTimer: ScheduledTask? = null

    /**
     * Multiplies the retry delay in scheduleRetry; error codes 1 and 7 reset it to 0.
     */
    @JvmField
    var retryCount = 0

    /**
     * loadAd returns early while this or isLoaded is set; onRequestFailed clears it.
     */
    @JvmField
    var isLoading = false

    /**
     * Once set, scheduleLoad and scheduleRetry do nothing.
     */
    @JvmField
    var isLoaded = false

    /**
     * Set through onAdCreated; cleared when the ad loads, and destroyed then cleared on any
     * failure except code 8.
     */
    @JvmField
    var loadHandle: AdLoadHandle? = null

    /**
     * Sent with the failure event; set by requestLoad, and set to 3 when a reload follows a
     * dropped source.
     */
    @JvmField
    var loadMode = 0

    /**
     * Stays true until selectLoader finds the main adapter initialized, so every loadAd until then
     * runs source selection again.
     */
    @JvmField
    var waitingForInit = true

    /**
     * Only ad view formats get automatic reloads, and not when loadingMode is 5; this flag turns
     * on failure retries and delayed loads in requestLoad.
     */
    @JvmField
    var autoReload: Boolean

    constructor(context: Context?, adRequest: ContentAdRequest) {
        this.context = context
        this.adRequest = adRequest
        this.autoReload = adRequest.format.isAdView && SdkConfig.settings.loadingMode != 5
    }

    override val logTag: String
        get() = adRequest.format.label

    /**
     * Called with null on success and with the error on a failure that is not recovered.
     */
    open fun notifyRequestError(error: AdError?) {
        adRequest.reportFailure(error)
    }

    /**
     * Loads are ignored while one is running or an ad is already held; an empty CAS ID fails at
     * once with code 10.
     */
    open fun loadAd(format: AdFormat) {
        if (isLoading || isLoaded) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Loading Ad in progress, please wait for the load response")
            }
            return
        }

        if (adRequest.casId.isEmpty()) {
            onRequestFailed(adRequest, AdError(
                10, "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` to set CAS ID for your application or `CAS.TEST_ID` to test integration."))
            return
        }
        reloadTimer?.cancel()
        reloadTimer = null
        isLoading = true
        adRequest.format = format

        // Prepare context for load
        if (waitingForInit) {
            val ctx = context
            if (ctx != null) {
                Services.contextService.setContext(ctx)
                context = null
            } else if (Services.contextService.application == null) {
                onRequestFailed(adRequest, AdError(0, "Application context not found"))
                return
            }
        }

        val mainAdAdapter = CandidateFactory.getOrCreateMainAdapter(adRequest.casId)

        // Format usage is recorded and a source is picked again whenever the SDK was not
        // initialized or no unit is selected.
        if (waitingForInit || adRequest.mediationUnit == null) {
            if (format.isAdView && adRequest is MediationBannerAdRequest) {
                val size = adRequest.adSize
                val mode = adRequest.sizeType
                // Example: an inline size with sizeType 1 gives 32 or 2 = 34; an adaptive size
                // with sizeType 0 gives 8 or 1 = 9.
                val sizeFlags = if (size.isAdaptive) 8 else if (size.isInline) (if (mode == 3) 48 else 32) else 0
                val modeFlags = when (mode) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    else -> 0
                }
                UsagePrefs.writeBanner(Services.getPreferences(), sizeFlags or modeFlags, adRequest.casId)
            } else {
                UsagePrefs.writeFormat(Services.getPreferences(), format.flag, adRequest.casId)
            }
            selectLoader(mainAdAdapter)
        }
        // All ad view formats share a single load queue
        val index = if (format.isAdView) 0 else format.index
        var loadQueue = mainAdAdapter.loadQueues[index]
        // The queue for this index is created lazily and stored on the main adapter for later
        // loads.
        if (loadQueue == null) {
            loadQueue = LoadQueue()
            mainAdAdapter.loadQueues[index] = loadQueue
        }
        loadQueue.startLoad(this, mainAdAdapter)
    }

    /**
     * Used as the delay before the loaded callback and, in requestLoad, as a throttle; subclasses
     * may override it.
     */
    open fun getLoadWaitTime(): Int {
        return Services.getLoadDelay()
    }

    /**
     * Holding the loader through a WeakReference keeps the pending task from holding on to it.
     */
    fun scheduleLoad(delay: Int) {
        if (isLoaded) return

        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Wait of automatic load ad after $delay ms")
        }
        reloadTimer?.cancel()
        reloadTimer = SdkExecutor.schedule(delay, ScheduledLoad(WeakReference(this)))
    }

    fun postLoad() {
        SdkExecutor.execute { loadAd(adRequest.format) }
    }

    /**
     * An AdUnit result is a won bid that still needs its content; any other result is the final
     * ad.
     */
    override fun onAdLoaded(adRequest: MediationRequest, mediationAd: MediationAd) {
        reloadTimer?.cancel()

        if (mediationAd is AdUnit) {
            if (SdkConfig.settings.debugMode) {
                // Source id 32 logs its own name instead of a name looked up from the network
                // table.
                val adSource = if (mediationAd.sourceId == 32)
                    mediationAd.sourceName
                else
                    AdNetwork.getName(mediationAd.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $adSource: Loaded bid, init load ad content")
            }
            // This cast throws if the request is not a ContentAdRequest.
            adRequest as ContentAdRequest
            adRequest.initRequest(this.adRequest)

            // The copy reports back to this loader, so both the content load and its failures come
            // back through these callbacks.
            val helper = adRequest.copyRequest().apply { setCallback(this@BaseAdLoader) }
            try {
                mediationAd.onWon(helper, 0.0, 33)
            } catch (e: Throwable) {
                // LoadException becomes fallback reason 16 in onRequestFailed, unless the request
                // has a bid response, which gives reason 8.
                onRequestFailed(helper, LoadException("Load ad content", e))
            }
            return
        }

        loadHandle = null
        isLoaded = true
        isLoading = false

        notifyRequestError(null)

        // The ad is delivered by LoadedCallback after this delay; because it is stored in
        // reloadTimer, a later cancel drops the delivery.
        val loadTimeout = getLoadWaitTime()
        if (loadTimeout > 0 && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Wait of loaded callback after $loadTimeout ms")
        }
        val ref = WeakReference(this)
        reloadTimer = SdkExecutor.schedule(loadTimeout, LoadedCallback(ref, mediationAd))
    }

    final override fun onAdCreated(adRequest: MediationRequest, handler: AdLoadHandle?) {
        loadHandle = handler
    }

    /**
     * onAdFailed runs on the UI thread, and anything it throws is logged instead of passed on.
     */
    fun postFailure(error: AdError) {
        SdkExecutor.runOnUi {
            try {
                onAdFailed(error)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: On Ad Failed" + ExceptionUtils.describe(e, StringBuilder(": ")))
            }
        }
    }

    final override fun onRequestFailed(adRequest: MediationRequest, error: AdError) {
        Log.println(Log.WARN, "CAS.AI", "$logTag: Failed: $error")
        isLoading = false
        // Code 8 keeps the current handle; every other code destroys it if it is a MediationAd.
        if (error.code != 8) {
            try {
                val ad = loadHandle
                if (ad is MediationAd) {
                    ad.destroy()
                }
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: On Destroy ad" + ExceptionUtils.describe(e, StringBuilder(": ")))
            }
            loadHandle = null
        }
        reloadTimer?.cancel()
        reloadTimer = null

        // This is the loader's own request, while the adRequest parameter may be the copy made for
        // a won bid.
        val request = this.adRequest
        val adapter = CandidateFactory.getOrCreateMainAdapter(adRequest.casId)
        val manager = adapter.manager
        // Event type 1 carries the error code, the request latency and the load mode.
        val handler = adapter.createEvent(1)
        handler?.run {
            setFormat(request.format)
            data.name("error_code")
            data.value(error.code)
            data.name("latency")
            data.value(request.getElapsedTime())
            setLoadMode(this@BaseAdLoader.loadMode)
            SdkExecutor.execute(handler)
        }

        // Reason code reported with the failed source; 0 means no source fallback
        val reason = when (error.code) {
            // Codes 1 and 7 restart the retry backoff from the first step and never try another
            // source.
            1, 7 -> {
                retryCount = 0
                0
            }
            2, 6 -> {
                val unit = (adRequest as? ContentAdRequest)?.mediationUnit
                // With a unit selected, the selection is cleared; the executor then removes a Core
                // source or penalizes the source in the waterfall and bidding lists, and reloads
                // in mode 3. The return skips both the retry and the failure callback.
                if (unit != null) {
                    request.also {
                        it.mediationUnit = null
                        it.adapter = null
                        it.bidResponse = null
                    }
                    val format = request.format
                    SdkExecutor.execute {
                        if (unit.label.startsWith("Core")) {
                            manager.removeSource(format, unit)
                        } else {
                            val controller = adapter.controllers[format.index]
                            if (controller != null) {
                                val sourceId = unit.source.id
                                // Source id 32 is never penalized.
                                if (sourceId != 32) {
                                    controller.penalizeUnits(controller.waterfall, sourceId, error)
                                    controller.penalizeUnits(controller.bidding, sourceId, error)
                                }
                            }
                        }
                        loadMode = 3
                        loadAd(format)
                    }
                    return
                }
                // Without a unit, codes 2 and 6 fall through to the normal retry and report.
                0
            }
            8, 9 -> 0
            // Code 10 drops the source only when the selected unit is a Core source.
            10 -> if ((adRequest as? ContentAdRequest)?.mediationUnit?.label.orEmpty().startsWith("Core")) 4 else 0
            else -> when {
                adRequest.bidResponse != null -> 8
                error is LoadException -> 16
                else -> 0
            }
        }
        // A nonzero reason with a selected unit sends an ErrorNotice, clears the selection and
        // reloads in mode 3 instead of reporting the failure.
        if (reason != 0) {
            val unit = (adRequest as? ContentAdRequest)?.mediationUnit

            if (unit != null) {
                SdkExecutor.execute(ErrorNotice(
                    reason, adRequest.casId, error,
                    unit.source.id, this.adRequest.format, unit
                ))
                this.adRequest.also {
                    it.mediationUnit = null
                    it.adapter = null
                    it.bidResponse = null
                }
                loadMode = 3
                postLoad()
                return
            }
        }

        if (autoReload) {
            scheduleRetry()
        }
        notifyRequestError(error)
        postFailure(error)
    }

    /**
     * Example: with the default reload_delay_sec of 6, the third retry waits 6 × 1000 × 3 = 18000
     * ms. The check comes before the increment, so retryCount can reach 51.
     */
    fun scheduleRetry() {
        if (retryCount <= 50 && !isLoaded) {
            retryCount++
            val adrConfig = CandidateFactory.findMainAdapter(adRequest.casId)?.config
            val timeout = (adrConfig?.getIntParameter("reload_delay_sec", 6) ?: 6) * 1000 * retryCount
            scheduleLoad(timeout)
        }
    }

    /**
     * The default of null makes selectLoader use the default source when no candidate exists.
     */
    open fun findDirectLoader(config: AdConfig): SourceSettings? {
        return null
    }

    open fun requestLoad(context: Context?, mode: Int) {
        val waitTime = getLoadWaitTime()
        loadMode = mode
        // Example: a wait of 180000 ms either schedules a load in 120000 ms or logs 2 minutes and
        // fails with code 11.
        if (waitTime > 60000) {
            if (autoReload) {
                scheduleLoad(waitTime - 60000)
            } else {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Load ad will be available in ${(waitTime - 60000) / 60000} minutes")
                }
                postFailure(AdError(11))
            }
            return
        }
        // A null context keeps the one already stored.
        if (context != null) {
            this.context = context
        }
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Load ad instance [Mode $mode]")
        }
        postLoad()
    }

    /**
     * The unit id is cleared on every selection; before initialization, the default source and the
     * main adapter are used.
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        adRequest.unitId = ""
        waitingForInit = !mainAdapter.isInitialized()
        if (waitingForInit) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ads has not been initialized yet")
            }
            adRequest.mediationUnit = CandidateFactory.defaultSource
            adRequest.adapter = mainAdapter
            return
        }
        adRequest.mediationUnit = null
        adRequest.adapter = null

        // Each pass takes the first candidate. A candidate whose adapter is
        // InvalidMediationAdapter is removed through the manager, and the loop tries again.
        while (true) {
            val manager = mainAdapter.manager
            val format = adRequest.format
            // Candidates are built once per format from the core sources with a positive weight
            val source = synchronized(manager.lock) {
                // The lock keeps two loaders from building the list for one format at the same
                // time; an existing empty list gives no candidate.
                val list = manager.candidates[format.index]
                if (list != null) {
                    list.firstOrNull()
                } else {
                    val newList = ArrayList<SourceSettings>()
                    manager.candidates[format.index] = newList
                    // Weights are matched to sources by index, so a weight with no source at that
                    // index is skipped.
                    val weights = manager.config.formatWeights[format.index]
                    if (weights != null && weights.isNotEmpty()) {
                        for (i in weights.indices) {
                            if (weights[i] > 0.0f) {
                                val item = manager.config.sources.getOrNull(i)
                                if (item != null && item.label.startsWith("Core")) {
                                    newList.add(item)
                                }
                            }
                        }
                        newList.firstOrNull()
                    } else {
                        null
                    }
                }
            }
            // With no candidate, a direct loader from the subclass is used if there is one,
            // otherwise the default source with the main adapter.
            if (source == null) {
                val config = mainAdapter.manager.config
                val queueLoader = findDirectLoader(config)
                if (queueLoader != null) {
                    adRequest.mediationUnit = queueLoader
                    adRequest.adapter = queueLoader.source.getAdapter(true)
                    if (SdkConfig.settings.debugMode) {
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Select direct ${queueLoader.source.name} loader")
                    }
                    return
                }
                adRequest.mediationUnit = CandidateFactory.defaultSource
                adRequest.adapter = mainAdapter
                return
            }
            val adapter = source.source.getAdapter(true)
            if (adapter !== InvalidMediationAdapter) {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Select core ${source.source.name} loader")
                }
                // A usable Core source records this CAS ID as the last one used and marks its
                // adapter config as used.
                CandidateFactory.lastCasId = adRequest.casId
                adRequest.mediationUnit = source
                adRequest.adapter = adapter
                adapter.config.markUsed()
                return
            }
            Log.println(Log.WARN, "CAS.AI", "$logTag: " +
                    "Ads configuration requires integration of ${source.source.name} adapter version ${source.source.adapterVersion}. " +
                    "Please contact your account manager for support.")
            mainAdapter.manager.removeSource(adRequest.format, source)
        }
    }

    abstract fun loadContent(ad: MediationAd)

    /**
     * Called on the UI thread through postFailure.
     */
    abstract fun onAdFailed(error: AdError)
}
