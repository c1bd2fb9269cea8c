/*
 * Drives one mediation adapter's initialization and passes the outcome to every caller waiting on
 * it. A caller binds the adapter with setAdapter and registers through setCasId, which queues its
 * LoadCallback and returns this initializer only when a new run should start.
 * prepareInitialization then feeds unit settings to the adapter, verifies them, and picks the UI
 * or background thread before initializeAdapter calls initAds. The adapter reports back through
 * onSuccess or onLoadFailed, which drain waitingListeners and, for some error codes, schedule
 * restoreInitialization. initState is shared by all these paths: 10 while running, 1 after a
 * failure or restore, and 2 after success.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log

import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.AdapterBase
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdSettingsProvider
import com.velvovik.mediation.SettingsAdapter
import com.velvovik.mediation.api.LoadCallback
import com.velvovik.mediation.core.AdExtras
import com.velvovik.mediation.core.AdapterInitRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.sdk.base.SdkExecutor
import ads.AdError
import config.SdkConfig

import java.lang.ref.WeakReference

/**
 * The adapter is held only weakly, so each entry point calls getAdapter first and treats null as a
 * lost adapter; iterating this object yields the AdExtras of the mediation units for the source.
 */
internal class AdInitializer : AdapterBase(), AdapterInitRequest, Iterable<AdExtras> {

    /**
     * Callbacks waiting for the current run, or null when there are none; each drain sets the
     * field to null before notifying, so a callback that registers during notification goes into a
     * fresh list.
     */
    @JvmField
    var waitingListeners: ArrayList<LoadCallback>? = null

    @JvmField
    val adapterRef = ListenerHolder<MediationAdapter>(null)

    @JvmName("getAdapter")
    fun getAdapter(): MediationAdapter? {
        return adapterRef.reference?.get()
    }

    fun createInitRunnable(): Runnable {
        return Runnable { startInitRunnable() }
    }

    fun prepareInitialization() {
        // A lost adapter fails all waiting callbacks with code 0; otherwise state 10 is set before
        // verification, so a setCasId call arriving meanwhile only queues its listener.
        val adapter = getAdapter()
        if (adapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            waitingListeners?.let {
                waitingListeners = null
                it.forEach { listener -> listener.onFailure(error) }
            }
            return
        }
        // 10 marks initialization in progress
        initError = null
        initState = 10
        // Adapters other than the main one load parameters from the config of the main adapter
        // found by casId; loadParams receives null when none matches.
        if (adapter !is MainAdAdapter) {
            val settings = CandidateFactory.findMainAdapter(casId)?.manager?.config
            loadParams(settings, null)
        }
        if (adapter is SettingsAdapter) {
            // The first unit becomes mediationUnit, so later iterator calls take the source id
            // from it; a failure on one unit is logged and the loop moves on to the next.
            for (medUnit in this) {
                try {
                    if (mediationUnit == null) {
                        this.mediationUnit = medUnit as SourceSettings
                    }
                    adapter.prepareSettings(medUnit as AdSettingsProvider)
                } catch (e: Throwable) {
                    Log.println(
                        Log.WARN, "CAS.AI", adapter.logTag + ": Prepare settings failed" +
                                ExceptionUtils.describe(e, StringBuilder(": "))
                    )
                }
            }

            // verifySettings returns error text, or null or empty when the settings are fine; a
            // thrown exception becomes its text, and any non-empty text fails the run with code
            // 10, which is never retried.
            val error = try {
                adapter.verifySettings()
            } catch (e: Throwable) {
                e.toString()
            }
            if (!error.isNullOrEmpty()) {
                onLoadFailed(AdError(10, error))
                return
            }
        }
        val idAdapter = adapterId
        // Sources 4, 10 and 15 initialize on the UI thread unless "in_ui_init" says otherwise
        if (SdkExecutor.isUiThread()) {
            // Example: adapterId 4 with no in_ui_init parameter defaults to 1, so it runs inline
            // here on the UI thread. Adapter 7 defaults to 0 and is moved to a background task.
            if (getIntParameter(
                    "in_ui_init",
                    if (idAdapter == 4 || idAdapter == 10 || idAdapter == 15) 1 else 0
                )
                == 1
            ) {
                initializeAdapter()
            } else {
                SdkExecutor.execute(createInitRunnable())
            }
        } else {
            if (getIntParameter(
                    "in_ui_init",
                    if (idAdapter == 4 || idAdapter == 10 || idAdapter == 15) 1 else 0
                )
                == 1
            ) {
                SdkExecutor.runOnUi(createInitRunnable())
            } else {
                initializeAdapter()
            }
        }
    }

    fun scheduleRetry(delayMillis: Int) {
        SdkExecutor.schedule(delayMillis, Runnable { restoreInitialization() })
    }

    /**
     * After the base class handles the error, the result is dropped if the adapter is gone;
     * otherwise every waiting callback receives the same error.
     */
    override fun onLoadFailed(error: AdError) {
        super.onLoadFailed(error)

        val adapter = getAdapter() ?: return

        initState = 1
        initError = error
        val pendingListeners = waitingListeners
        if (pendingListeners != null) {
            waitingListeners = null

            pendingListeners.forEach {
                it.onFailure(error)
            }
        }

        // Code 0 retries after 60 s and code 9 after 10 s. Code 8 only reports the timeout to a
        // SettingsAdapter. Other codes keep initError set, so later setCasId calls fail at once.
        when (error.code) {
            0 -> scheduleRetry(60000)
            9 -> scheduleRetry(10000)
            8 -> {
                if (adapter is SettingsAdapter) {
                    try {
                        adapter.onInitTimeout()
                    } catch (e: Throwable) {
                        Log.println(
                            Log.ERROR, "CAS.AI",
                            logTag + ": Timeout error" + ExceptionUtils.describe(e, StringBuilder(": "))
                        )
                    }
                }
            }
        }
    }

    override fun onSuccess() {
        // Success counts only if adapter.isInitialized() agrees; otherwise it becomes a
        // NOT_INITIALIZED failure.
        val adapter = getAdapter() ?: return
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${logTag}: Successes [${getElapsedTime()} ms]")
        }
        cancel()
        initState = 2
        initError = null

        if (adapter.isInitialized()) {
            waitingListeners?.let { listeners ->
                waitingListeners = null
                // Adapter 5 defaults to a 500 ms delay before notifying; others default to 0,
                // which notifies inline on the current thread.
                val delay = getIntParameter(
                    "after_init_ms",
                    if (adapterId == 5) 500 else 0
                )
                if (delay > 0) {
                    SdkExecutor.schedule(delay) {
                        listeners.forEach { listener ->
                            listener.postLoadSafe()
                        }
                    }
                } else {
                    listeners.forEach { listener ->
                        listener.postLoadSafe()
                    }
                }
            }
        } else {
            onLoadFailed(AdError.NOT_INITIALIZED)
        }
    }

    private fun startInitRunnable() {
        initializeAdapter()
    }

    fun initializeAdapter() {
        val adapter = getAdapter()
        if (adapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            waitingListeners?.let {
                waitingListeners = null
                it.forEach { listener -> listener.onFailure(error) }
            }
            return
        }

        initState = 10
        // startTime feeds getElapsedTime in the success log.
        startTime = System.currentTimeMillis()
        if (SdkConfig.settings.debugMode) {
            val type = if (SdkExecutor.isUiThread()) "UI" else "BG"
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${logTag}: Begin [${adapter.adapterVersion}; $type; $appId]"
            )
        }

        try {
            adapter.initAds(this)
            // A state still at 10 means initAds returned without reporting a result; for adapters
            // that are not the main one and whose unitLabel does not start with "Core", this
            // object is scheduled to run after 5000 ms.
            if (initState == 10) {
                if (adapter !is MainAdAdapter
                    && !unitLabel.startsWith("Core")
                ) {
                    cancel()
                    SdkExecutor.schedule(5000, this)
                }
            }
        } catch (e: ActivityNotFoundException) {
            if (SdkConfig.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${logTag}: Delayed to wait Activity"
                )
            }
            val runnable = Runnable { initWhenReady() }
            if (!Services.contextService.waitForActivity(runnable)) {
                SdkExecutor.schedule(1000, runnable)
            }
        } catch (e: Throwable) {
            onLoadFailed(
                if (e is NoClassDefFoundError || e is ClassNotFoundException)
                    AdError(10, "SDK Not Found")
                else LoadException("Initialize exception", e)
            )
        }
    }

    /**
     * Repeats the thread choice from prepareInitialization but skips the settings and verification
     * step.
     */
    private fun initWhenReady() {
        val idAdapter = adapterId

        if (SdkExecutor.isUiThread()) {
            if (getIntParameter(
                    "in_ui_init",
                    if (idAdapter == 4 || idAdapter == 10 || idAdapter == 15) 1 else 0
                )
                == 1
            ) {
                initializeAdapter()
            } else {
                SdkExecutor.execute(createInitRunnable())
            }
        } else {
            if (getIntParameter(
                    "in_ui_init",
                    if (idAdapter == 4 || idAdapter == 10 || idAdapter == 15) 1 else 0
                )
                == 1
            ) {
                SdkExecutor.runOnUi(createInitRunnable())
            } else {
                initializeAdapter()
            }
        }
    }

    /**
     * Runs from scheduleRetry and does nothing if the error was already cleared. Clearing
     * initError lets the next setCasId start a fresh run, and only a MainAdAdapter restarts
     * immediately.
     */
    private fun restoreInitialization() {
        if (initError == null) return
        initError = null
        initState = 1
        if (SdkConfig.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${logTag}: Initialization Restored"
            )
        }
        if (getAdapter() is MainAdAdapter) {
            initializeAdapter()
        }
    }

    /**
     * Returns this only when the adapter exists, is not initialized, has no stored error, and is
     * not already running. Otherwise it returns null after notifying or queueing the listener; for
     * example, a second call while state is 10 queues the listener and returns null.
     */
    fun setCasId(casId: String, listener: LoadCallback?): AdInitializer? {
        val adapter = getAdapter()
        if (adapter == null) {
            listener?.onFailure(AdError(0, "Weak adapter lost"))
            return null
        }
        if (adapter.isInitialized()) {
            listener?.postLoadSafe()
        } else {
            initError?.let {
                listener?.onFailure(it)
                return null
            }
            listener?.let {
                val waiting = waitingListeners ?: ArrayList<LoadCallback>().also {
                    waitingListeners = it
                }
                waiting.add(it)
            }
            if (initState == 10) return null
            // casId changes only when a new run will start.
            this.casId = casId
            return this
        }
        return null
    }

    fun setAdapter(source: Int, adapter: MediationAdapter) {
        this.adapterRef.reference = WeakReference(adapter)
        this.adapterId = source
    }

    override fun getAppId(): String? {
        // An empty appId fails the run with code 10 and returns null, while getAppKey returns the
        // same value without this check.
        if (appId.isEmpty()) {
            onLoadFailed(
                AdError(
                    10,
                    "App ID not configured"
                )
            )
            return null
        }
        return appId
    }

    override fun getAppKey(): String {
        return appId
    }

    override fun isServiceReady(): Boolean {
        return Services.isInitialized() && Services.isReady()
    }

    override fun iterator(): Iterator<AdExtras> {
        // The source id comes from the current unit's source when both are set, otherwise from
        // adapterId; config is null when no main adapter matches casId.
        val config = CandidateFactory.findMainAdapter(casId)?.manager?.config
        val unit = mediationUnit
        val source = unit?.source
        return MediationUnitIterator(
            config,
            if (unit == null || source == null) adapterId
            else source.id
        )
    }

    override fun asIterable(): Iterable<AdExtras> {
        return this
    }

}
