/*
 * Runs the UMP SDK's consent flow as a ConsentPlatform. prepare requests a consent info update for
 * a resolved activity, and success leads through showPlatform to show. show completes at once when
 * consent is not required, no form is available, or consent is obtained and not forced; otherwise
 * it loads the form and shows it on a resolved activity. Dismissal and every failure callback end
 * in complete with a status, or in fallbackToSimple for publisher-misconfiguration and
 * invalid-server-response errors.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import config.SdkConfig

internal class UmpConsentPlatform(context: Context) : ConsentPlatform(),
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Loaded form waiting for a usable activity; cleared when shown, so a rerun from
     * onActivityResumed shows a waiting form or loads a new one.
     */
    private var form: ConsentForm? = null
    private val information: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
    /**
     * Keeps a rerun from starting a second info update while one is pending; both update callbacks
     * clear it.
     */
    private var requesting = false

    override fun prepare() {
        if (requesting) return

        val activity = resolveActivity() ?: return

        val settings = SdkConfig.settings
        if (settings.debugMode) Log.v("CAS.AI", "Consent Flow: Request Consent info update")
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(Services.initServices.underAgeState == 1)
        val ids = settings.testDeviceIds
        // Debug settings are attached only in test mode or when test device ids are configured.
        if (testMode || ids.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(geography)
                .setForceTesting(testMode)
            ids.forEach {
                debugSettings.addTestDeviceHashedId(it)
            }
            params.setConsentDebugSettings(debugSettings.build())
        }
        requesting = true
        information.requestConsentInfoUpdate(activity, params.build(), this, this)
    }

    override fun show() {
        val status = information.consentStatus
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            complete(4)
            return
        }
        if (!information.isConsentFormAvailable) {
            complete(5)
            return
        }
        // forced comes from byCallback and re-shows the form even when consent is already
        // obtained.
        if (!forced &&
            status == ConsentInformation.ConsentStatus.OBTAINED
        ) {
            complete(3)
            return
        }
        val form = form
        if (form != null) {
            resolveActivity()?.also {
                this.form = null
                if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "Consent Flow: Show Google UMP form")
                form.show(it, this)
            }
        } else {
            if (SdkConfig.settings.debugMode) Log.v("CAS.AI", "Consent Flow: Load Consent form")
            // The form is loaded with the context from contextService, not the activity; the
            // success or failure callback continues the flow.
            UserMessagingPlatform.loadConsentForm(Services.contextService.getContext()!!, this, this)
        }
    }

    private fun handleError(error: FormError) {
        Log.e("CAS.AI", "${Services.consentFlow.logTag}: ${error.message} | Code ${error.errorCode}")
        // Timeouts and network errors map to 11, which may retry. Publisher misconfiguration
        // (invalid operation) and invalid server responses switch to the simple platform, and a
        // destroyed activity maps to 12.
        val status = when (error.errorCode) {
            FormError.ErrorCode.TIME_OUT, FormError.ErrorCode.INTERNET_ERROR -> {
                11
            }

            FormError.ErrorCode.INVALID_OPERATION -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else if (!error.message.contains("Publisher misconfiguration: ")) {
                    10
                } else {
                    fallbackToSimple()
                    return
                }
            }

            FormError.ErrorCode.INTERNAL_ERROR -> {
                if (!error.message.contains("Invalid response from server")) {
                    10
                } else {
                    fallbackToSimple()
                    return
                }
            }

            else -> {
                10
            }
        }
        complete(status)
    }

    /**
     * Obtained consent completes with 3 even when an error came with it; clearing forced makes a
     * later show complete at once instead of re-showing.
     */
    override fun onConsentFormDismissed(e: FormError?) {
        if (information.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            e?.also {
                Log.e("CAS.AI", "${Services.consentFlow.logTag}: Dismissed with error: ${it.message}")
            }
            forced = false
            complete(3)
        } else if (e == null) {
            complete(4)
        } else {
            handleError(e)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleError(error)
    }

    /**
     * If no activity is usable, the form stays stored and is shown when onActivityResumed reruns
     * show.
     */
    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        this.form = form
        resolveActivity()?.also {
            this.form = null

            if (SdkConfig.settings.debugMode) Log.d("CAS.AI", "Consent Flow: Show Google UMP form")
            form.show(it, this)
        }
    }

    /**
     * Clearing requesting lets a later run request the update again.
     */
    override fun onConsentInfoUpdateFailure(error: FormError) {
        requesting = false
        handleError(error)
    }

    /**
     * Calls showPlatform, which marks the platform prepared and calls show.
     */
    override fun onConsentInfoUpdateSuccess() {
        val mng = Services.consentFlow
        val debugMode = SdkConfig.settings.debugMode
        if (debugMode) Log.v("CAS.AI", "${mng.logTag}: Update Consent info success")

        requesting = false
        showPlatform()
    }
}
