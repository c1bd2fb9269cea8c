/*
 * Base for ad load requests. It keeps the casId and an optional mediation unit whose parameter
 * keys are merged with its own, and reads context, privacy and settings live from Services on
 * every access. It also serves as its own timeout task: attachHandler marks it scheduled, run
 * reports TIMEOUT, and cancel removes the posted callback. onLoadFailed logs the failure with the
 * elapsed time and then cancels the timeout; subclasses that override it skip both steps unless
 * they call super.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import ads.AdError
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.PrivacyInfo
import com.velvovik.mediation.core.AdFailureHandler
import com.velvovik.sdk.base.ScheduledTask
import config.SdkConfig

internal abstract class BaseContentRequest(
    casId: String
) : ParameterStore(null), ScheduledTask, AdFailureHandler {

    final override var casId: String = casId
    private var timeoutHandler: Handler? = null
    var mediationUnit: SourceSettings? = null

    @JvmField
    var startTime = 0L

    /**
     * Without a mediation unit the base set is returned as is; otherwise a new HashSet is built,
     * so the base set is never mutated and duplicate keys collapse.
     */
    final override fun getParameterKeys(): Set<String> {
        val keys = super.getParameterKeys()
        val unitKeys = mediationUnit?.getParameterKeys() ?: return keys
        return HashSet(keys).apply {
            addAll(unitKeys)
        }
    }

    /**
     * Empty string when no mediation unit is set.
     */
    val unitLabel: String
        get() = mediationUnit?.label ?: ""

    /**
     * Current Activity, or null after reporting a load failure when there is none.
     */
    final override fun getActivityOrFail(): Activity? {
        val current = activity
        if (current != null) return current
        onLoadFailed(AdError(13))
        return null
    }

    final override val contextService: ContextService get() = Services.contextService
    /**
     * The !! throws if the context service has no Application yet.
     */
    final override val context: Application get() = Services.contextService.application!!
    final override val privacy: PrivacyInfo get() = Services.privacy
    override val settings: AdSettings get() = Services.settings
    final override val isServicesReady: Boolean get() = Services.isReady()
    final override val activity: Activity? get() = Services.contextService.activity

    /**
     * Only stores the handler; isScheduled and cancel both depend on it.
     */
    final override fun attachHandler(handler: Handler?) {
        timeoutHandler = handler
    }

    final override fun isScheduled(): Boolean {
        return timeoutHandler != null
    }

    /**
     * Called when the scheduled timeout fires. The handler is cleared first so isScheduled
     * reports false and the cancel inside onLoadFailed has nothing left to remove.
     */
    final override fun run() {
        timeoutHandler = null
        onLoadFailed(AdError.TIMEOUT)
    }

    final override fun cancel() {
        // Removes the pending run, and clearing the field makes a repeated cancel a no-op.
        timeoutHandler?.removeCallbacks(this)
        timeoutHandler = null
    }

    /**
     * Example: startTime 1000 and now 1250 give 250 ms. Any startTime of 0 or below yields 0.
     */
    fun getElapsedTime(): Long {
        return if (startTime > 0) System.currentTimeMillis() - startTime else 0
    }

    override fun onLoadFailed(error: AdError) {
        // Codes 10 and 8 and load exceptions are always logged as warnings, others only in debug mode.
        var level = Log.WARN
        if (error.code != 10
            && error.code != 8) {
            if (error !is LoadException) {
                level = Log.VERBOSE
            }
        }
        // WARN passes this check unconditionally, while VERBOSE prints only in debug mode. For
        // example, code 10 is always printed, but code 3 from a non-LoadException is printed only
        // when debugging.
        if (level > Log.DEBUG || SdkConfig.settings.debugMode) {
            Log.println(level, "CAS.AI", "$logTag: Failed: $error [${getElapsedTime()} ms]")
        }
        // Ensures the timeout cannot fire a second failure after this one is reported.
        cancel()
    }

}
