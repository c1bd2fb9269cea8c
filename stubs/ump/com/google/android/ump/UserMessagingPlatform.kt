// Stand-in for Google's User Messaging Platform (UMP): UserMessagingPlatform, the entry point
// that gives the consent information and loads the consent form.
package com.google.android.ump

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Entry point of the consent platform.
 */
object UserMessagingPlatform {

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    /**
     * A new view of the app's stored consent information.
     */
    fun getConsentInformation(context: Context): ConsentInformation =
        ConsentInformation(context)

    /**
     * Answers on the main thread. Loads only when the stored status
     * is REQUIRED or OBTAINED, else fails with INVALID_OPERATION.
     */
    fun loadConsentForm(
        context: Context,
        onSuccess: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            val status = ConsentInformation.consentPrefs(context)
                .getInt(ConsentInformation.STATUS_KEY, ConsentInformation.ConsentStatus.UNKNOWN)
            if (status == ConsentInformation.ConsentStatus.REQUIRED ||
                status == ConsentInformation.ConsentStatus.OBTAINED
            ) {
                onSuccess.onConsentFormLoadSuccess(ConsentForm(context))
            } else {
                onFailure.onConsentFormLoadFailure(
                    FormError(FormError.ErrorCode.INVALID_OPERATION, "No consent form available")
                )
            }
        }
    }
}
