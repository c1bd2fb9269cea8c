// Stand-in for Google's User Messaging Platform (UMP): ConsentInformation, the consent status
// of the app, its update request, status constants and listener types.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Consent status of the app, kept in the app's SharedPreferences,
 * so every instance and the consent form share it.
 */
class ConsentInformation internal constructor(context: Context) {

    private val prefs = consentPrefs(context)
    private var formAvailable = false

    /**
     * Parameters of the last update request, or null before one.
     */
    internal var lastRequest: ConsentRequestParameters? = null
        private set

    /**
     * Consent status values.
     */
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    /**
     * The stored status; UNKNOWN before any update.
     */
    val consentStatus: Int
        get() = prefs.getInt(STATUS_KEY, ConsentStatus.UNKNOWN)

    /**
     * True after a successful update in this instance that left
     * the status other than NOT_REQUIRED.
     */
    val isConsentFormAvailable: Boolean
        get() = formAvailable

    /**
     * Records the parameters and answers the success listener on
     * the main thread. The new status is NOT_REQUIRED for debug
     * geography NOT_EEA, otherwise OBTAINED if already stored,
     * otherwise REQUIRED. Nothing here fails.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        lastRequest = params
        Handler(Looper.getMainLooper()).post {
            val geography = params.debugSettings?.geography
            val status = when {
                geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA ->
                    ConsentStatus.NOT_REQUIRED
                consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
                else -> ConsentStatus.REQUIRED
            }
            prefs.edit().putInt(STATUS_KEY, status).apply()
            formAvailable = status != ConsentStatus.NOT_REQUIRED
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    internal companion object {
        const val STATUS_KEY = "consent_status"

        fun consentPrefs(context: Context) = context.applicationContext
            .getSharedPreferences("ump_consent", Context.MODE_PRIVATE)
    }
}
