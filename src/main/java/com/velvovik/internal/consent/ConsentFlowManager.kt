/*
 * Coordinates one consent dialog at a time for the SDK. It reads the platform choice from the
 * remote config, decides whether a request needs a dialog, builds a ConsentPlatform and reports
 * the final status to the caller's dismiss listener. A request enters through presentAutomatically
 * or presentFlow, which pick a UI context and reach showConsentForm; that method stores the built
 * platform in platform and posts it to run. The platform later calls launch, which clears platform
 * and, on the UI thread, maps, stores and reports the status. While platform is non-null, a second
 * request is refused with status 13.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.main.InitServices
import com.velvovik.internal.main.ServicesObserver
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.sdk.base.SdkExecutor
import ads.ConsentRequest
import config.SdkConfig

internal class ConsentFlowManager : LogTagged, ServicesObserver {

    override val logTag: String get() = "Consent Flow"
    /**
     * Last status seen by the manager: mapped by applyResult after a platform finishes, or set
     * directly to 4 or 5 when platformType 0 skips the dialog.
     */
    var status: Int = 0
    /**
     * Platform currently in progress; platforms compare themselves to this to ignore late
     * callbacks, and null means a new request is accepted.
     */
    var platform: ConsentPlatform? = null
    /**
     * Pending automatic request, taken once by presentAutomatically or presentFlow, which both set
     * this to null.
     */
    var flow: ConsentRequest? = ConsentRequest()
    var shown: Boolean = false
    /**
     * 0 shows no dialog and only reports a status, 2 tries UMP first, and any other value builds
     * the simple dialog; stays 2 until the config overrides it.
     */
    var platformType = 2

    override fun applyConfig(services: InitServices) {
        // optInt keeps the current value when the key is absent, and the elvis covers a config
        // without json.
        platformType = services.config.json?.optInt("consentPlatform", platformType)
            ?: platformType
        // The user's regulation ("gdpr", "ccpa") as the server sees the user's region; none without the key.
        Services.privacy.regulation = services.config.json?.optString("regulation")?.ifEmpty { null }
    }

    /**
     * Runs on the UI thread through launch; the raw status is mapped by initServices before it is
     * stored and reported.
     */
    private fun applyResult(status: Int, listener: ConsentRequest.DismissListener?) {
        this.status = Services.initServices.mapStatus(status)
        shown = false
        reportStatus(this.status, listener)

        // Only logged after reporting, so the listener still gets its status before
        // initialization.
        if (!Services.isInitialized()) {
            Log.e("CAS.AI", "$logTag: SDK is not initialized")
        }
    }

    /**
     * Clears platform before posting, so a new request is accepted at once and callbacks from the
     * old platform fail their identity check.
     */
    fun launch(status: Int, listener: ConsentRequest.DismissListener?) {
        platform = null
        shown = false
        SdkExecutor.runOnUi {
            applyResult(status, listener)
        }
    }

    /**
     * Returns true only when a dialog was scheduled; the pending flow is cleared first, so even a
     * disabled or skipped request is tried only once.
     */
    fun presentAutomatically(): Boolean {
        val flow = flow ?: return false
        this.flow = null
        if (!flow.isEnabled()) return false
        if (platformType == 0) {
            val listener = flow.dismissListener
            // For example, when initServices says consent is required the listener gets 5
            // (unavailable), otherwise 4 (not required).
            status = if (Services.initServices.checkConsentRequired()) 5 else 4
            reportStatus(status, listener)
            return false
        }
        if (Services.privacy.consentStatus == 1) {
            flow.setPersonalized(true)
        }
        if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "$logTag: Presented automatically")
        shown = true
        // byCallback false keeps an already obtained consent from being shown again, and
        // showDeferred true gives the platform presentMode 3.
        SdkExecutor.runLater {
            presentFlow(flow, false, true)
        }
        return true
    }

    /** Consent is required for the user (InitConfig.isConsentRequired). */
    fun isConsentRequired(): Boolean = Services.initServices.checkConsentRequired()

    /**
     * Logs the status in debug mode and posts the listener call for later; a throwing listener is
     * caught and logged so it cannot break the executor.
     */
    fun reportStatus(status: Int, listener: ConsentRequest.DismissListener?) {
        if (SdkConfig.settings.debugMode) {
            val statusDescription = when (status) {
                11 -> "no internet connection"
                4 -> "not required"
                3 -> "obtained"
                5 -> "unavailable"
                13 -> "failed due to another dialog already shown"
                12 -> "failed without UI Context"
                else -> "failed internal"
            }
            Log.d("CAS.AI", "$logTag: Status: $statusDescription")
        }

        if (listener != null) {
            SdkExecutor.runLater {
                try {
                    listener.onDismissed(status)
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "$logTag: On dismiss listener" + ExceptionUtils.describe(e, StringBuilder(": ")))
                }
            }
        }
    }

    fun presentFlow(
        flow: ConsentRequest,
        byCallback: Boolean,
        showDeferred: Boolean
    ) {
        this.flow = null
        // Another platform is still in progress, so this request fails with 13 and the running one
        // is left alone.
        if (platform != null) {
            reportStatus(13, flow.dismissListener)
            return
        }
        if (platformType == 0) {
            // launch clears platform and stores status 5 on the UI thread without a listener; the
            // request's own listener is told separately below.
            launch(5, null)
            val listener = flow.dismissListener
            status = if (Services.initServices.checkConsentRequired()) 5 else 4
            reportStatus(status, listener)
            return
        }
        // Flag 1: the UI context for the consent dialog is provided by the application
        if (Services.featureFlags and 1 != 1) {
            // When the flag is clear and the request carries an activity, the form is built on the
            // UI thread with that activity; otherwise the application context is used.
            flow.activity?.let {
                SdkExecutor.runOnUi(ShowConsentFormTask(it, flow, byCallback, showDeferred))
                return
            }
        }
        // A null application reaches the 12 branch in showConsentForm.
        showConsentForm(Services.contextService.application, flow, byCallback, showDeferred)
    }

    /**
     * Builds the platform on the context and posts it: UMP when asked for and present, else the
     * simple dialog.
     */
    fun showConsentForm(context: Context?, flow: ConsentRequest, byCallback: Boolean, showDeferred: Boolean) {
        if (context == null) {
            launch(12, null)
            reportStatus(12, flow.dismissListener)
            return
        }
        // The class is looked up by name so UMP stays optional at runtime; a factory exception
        // also falls through to the simple platform.
        val instance = (if (platformType == 2 && runCatching { Class.forName("com.google.android.ump.UserMessagingPlatform") }.isSuccess) {
            if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "$logTag: Create Google User Messaging platform")
            try {
                ConsentPlatformFactory.createPlatform(context)
            } catch (e: Exception) {
                Log.e("CAS.AI", "$logTag: Failed: $e")
                null
            }
        } else null)
            ?: run {
                if (platformType == 2 && SdkConfig.settings.debugMode) {
                    Log.d("CAS.AI", "$logTag: Google User Messaging platform not included in build")
                }
                if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "$logTag: Create Simple GDPR platform")
                SimpleConsentPlatform()
            }
        instance.forced = byCallback
        instance.activity = flow.activity
        instance.listener = flow.dismissListener
        instance.message = flow.message
        instance.privacyPolicyUrl = flow.privacyPolicyUrl
        instance.geography = flow.geography
        instance.testMode = flow.testMode
        // Deferred requests get presentMode 3, which allows two delayed retries on status 11;
        // otherwise the platform waits for resumed activities only when the request has no
        // activity.
        if (showDeferred) {
            instance.presentMode = 3
        } else {
            instance.useActivityFallback = flow.activity == null
        }
        // Stored before posting, because run returns at once unless the platform is still the
        // manager's current one.
        platform = instance
        shown = true
        SdkExecutor.runLater(instance)
    }
}
