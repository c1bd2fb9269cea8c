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

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(e: FormError?)
    }

    /**
     * Shows a non-cancelable dialog on the activity with the
     * buttons "Consent" and "Do not consent". Either one stores
     * OBTAINED, dismisses and calls the listener with null.
     */
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        val dialog = Dialog(activity)
        dialog.setCancelable(false)
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val text = TextView(activity)
        text.text = "This app asks for your consent to use your data for ads."
        content.addView(text)
        for (label in arrayOf("Consent", "Do not consent")) {
            val button = Button(activity)
            button.text = label
            button.setOnClickListener {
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
