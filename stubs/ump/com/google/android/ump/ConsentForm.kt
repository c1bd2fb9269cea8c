// Stand-in for Google's User Messaging Platform (UMP): ConsentForm, shown as a plain dialog
// with "Consent" and "Do not consent" buttons, and its dismissed listener.
package com.google.android.ump

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A loaded consent form.
 */
class ConsentForm internal constructor(context: Context) {

    private val prefs = ConsentInformation.consentPrefs(context)
    /** The app's default preferences, where a CMP stores the user's choice under the IAB keys. */
    private val appPrefs = context.applicationContext
        .getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(e: FormError?)
    }

    /**
     * Shows a non-cancelable dialog on the activity with the
     * buttons "Consent" and "Do not consent". Either one stores
     * OBTAINED and the choice (gdprApplies 1 and ten purpose
     * consents, all '1' or all '0'), dismisses and calls the
     * listener with null.
     */
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        val dialog = Dialog(activity)
        dialog.setCancelable(false)
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val text = TextView(activity)
        text.text = "This app asks for your consent to use your data for ads."
        content.addView(text)
        for ((label, purpose) in arrayOf("Consent" to '1', "Do not consent" to '0')) {
            val button = Button(activity)
            button.text = label
            button.setOnClickListener {
                appPrefs.edit()
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PurposeConsents", purpose.toString().repeat(10))
                    .apply()
                prefs.edit()
                    .putInt(
                        ConsentInformation.STATUS_KEY,
                        ConsentInformation.ConsentStatus.OBTAINED
                    )
                    .apply()
                dialog.dismiss()
                listener.onConsentFormDismissed(null)
            }
            content.addView(button)
        }
        dialog.setContentView(content)
        dialog.show()
    }
}
