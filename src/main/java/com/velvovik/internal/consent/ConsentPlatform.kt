/*
 * Base for one consent dialog attempt run as a Runnable: the first run calls prepare, and once
 * showPlatform sets prepared, later runs call show. Each entry point first checks that the object
 * is still Services.consentFlow.platform, so a finished or replaced platform ignores late
 * callbacks. Every outcome goes through complete, which either keeps the attempt alive or hands
 * the status to the manager's launch. fallbackToSimple swaps a failing platform for a
 * SimpleConsentPlatform with the same settings.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.SdkExecutor
import ads.ConsentRequest
import config.SdkConfig

internal abstract class ConsentPlatform : Runnable {
    /**
     * False until showPlatform runs; decides whether run prepares or shows.
     */
    var prepared: Boolean = false
    var forced: Boolean = false
    var useActivityFallback = true
    var activity: Activity? = null
    var listener: ConsentRequest.DismissListener? = null
    var message: String? = null
    var privacyPolicyUrl: String? = null
    var testMode: Boolean = false
    var geography = 1
    /**
     * Set to 3 for deferred requests; complete retries status 11 while it is above 1.
     */
    var presentMode = 0

    /**
     * The simple platform has no further fallback, so a failing simple platform ends the flow with
     * 10.
     */
    fun fallbackToSimple() {
        val mng = Services.consentFlow
        if (mng.platform != this) return

        if (this is SimpleConsentPlatform) {
            mng.launch(10, listener)
        } else {
            // Also switches later requests to the simple dialog, since only platformType 2 tries
            // UMP.
            mng.platformType = 1
            if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "${mng.logTag}: Create Simple GDPR platform")
            val impl = SimpleConsentPlatform()
            impl.listener = listener
            impl.activity = activity
            impl.message = message
            impl.privacyPolicyUrl = privacyPolicyUrl
            impl.useActivityFallback = useActivityFallback
            impl.forced = forced
            impl.testMode = testMode
            impl.geography = geography
            impl.presentMode = presentMode
            // Installed as current before run, so its identity check passes and the old platform's
            // callbacks are ignored.
            mng.platform = impl
            impl.run()
        }
    }

    abstract fun prepare()

    abstract fun show()

    /**
     * Called by subclasses when preparation succeeds; a throwing show completes with 10.
     */
    fun showPlatform() {
        prepared = true
        try {
            show()
        } catch (e: Throwable) {
            Log.e("CAS.AI", "${Services.consentFlow.logTag}: Show failed" + ExceptionUtils.describe(e, StringBuilder(": ")))
            complete(10)
        }
    }

    /**
     * Uses the platform's own activity, else the current one from contextService. Each rejection
     * completes with 12, which with useActivityFallback only clears the activity and waits for
     * onActivityResumed.
     */
    fun resolveActivity(): Activity? {
        val activity = activity ?: Services.contextService.activity
        when {
            activity == null -> {
                Log.e("CAS.AI", "${Services.consentFlow.logTag}: Activity is null")
                complete(12)
                return null
            }

            activity.window == null -> {
                Log.e("CAS.AI", "${Services.consentFlow.logTag}: Activity with null windows is passed in.")
                complete(12)
                return null
            }

            activity.isDestroyed -> {
                Log.e("CAS.AI", "${Services.consentFlow.logTag}: Activity is destroyed")
                complete(12)
                return null
            }

            ScreenAdBase.currentScreenAd != null -> {
                Log.w("CAS.AI", "${Services.consentFlow.logTag}: Fullscreen Ad is visible")
                complete(12)
                return null
            }

            else -> {
                // Stored so onActivityResumed does not rerun for this same activity.
                this.activity = activity
                return activity
            }
        }
    }

    /**
     * Open for subclasses; ignored when this platform is no longer the manager's current one.
     */
    open fun complete(status: Int) {
        val mng = Services.consentFlow
        if (mng.platform != this) return

        when (status) {
            // Without UI context: wait for another activity to be resumed
            12 -> if (useActivityFallback) {
                activity = null
                return
            }

            // No internet connection: retry after a delay
            11 -> if (presentMode > 1 && Services.initServices.underAgeState != 1) {
                presentMode--
                SdkExecutor.schedule(1000, this)
                return
            }
        }
        // launch clears the manager's platform, so later callbacks to this object are ignored.
        mng.launch(status, listener)
        activity = null
        listener = null
    }

    /**
     * With fallback enabled, a newly resumed activity restarts the attempt, resuming at prepare or
     * show according to prepared.
     */
    fun onActivityResumed(activity: Activity) {
        if (useActivityFallback && activity != this.activity) {
            val mng = Services.consentFlow
            if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "${mng.logTag}: Open new dialog on Activity resumed")
            this.activity = activity
            run()
        }
    }

    /**
     * Final so the identity check and error handling cannot be bypassed; any throw from prepare or
     * show completes with 10.
     */
    final override fun run() {
        if (Services.consentFlow.platform != this) return
        try {
            if (prepared) show() else prepare()
        } catch (e: Throwable) {
            Log.e(
                "CAS.AI",
                "${Services.consentFlow.logTag}: ${if (prepared) "Show" else "Prepare"} failed" +
                    ExceptionUtils.describe(e, StringBuilder(": "))
            )
            complete(10)
        }
    }
}
