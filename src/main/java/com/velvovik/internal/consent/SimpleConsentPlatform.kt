/*
 * Decides the consent status for the app and, when the user has to choose, shows a bottom-sheet
 * consent dialog. show() works out a result from the privacy state; any nonzero result is passed
 * at once to complete, while zero builds a dialog, fills its text, button and info rows, and
 * waits. Clicking accept completes with 1 and opt-out with 2, and a failure while building the
 * dialog completes with 10. The single dialog field holds the open dialog, and every completion
 * path runs dismissDialog first, so at most one dialog stays open.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.annotation.DrawableRes
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.IconIds
import com.velvovik.sdk.android.ResourceIds
import com.velvovik.sdk.android.StringIds
import com.velvovik.sdk.android.ViewIds

internal class SimpleConsentPlatform : ConsentPlatform(), View.OnClickListener {
    /**
     * Holds the dialog now on screen, or null. It is set only after the dialog is shown and
     * cleared by dismissDialog.
     */
    private var dialog: Dialog? = null

    private fun createInfoRow(activity: Activity, text: String, @DrawableRes iconId: Int): TextView {
        val row = TextView(activity)
        row.text = text
        row.setTextColor(Color.BLACK)
        val dm = activity.resources.displayMetrics
        // Converts 5 dp to pixels with rounding: at density 2.0, 5 * 2 + 0.5 = 10.5 gives 10, and
        // at 2.75 it gives 14.
        row.compoundDrawablePadding = (5 * dm.density + .5f).toInt()
        // The relative variant places the icon at the start edge, so it moves to the right side in
        // right-to-left layouts.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
        return row
    }

    override fun prepare() {
        showPlatform()
    }

    override fun show() {
        // Any dialog left from an earlier show is closed before a new result is worked out.
        dismissDialog()

        val privacy = Services.privacy
        val result: Int
        // Order matters. A consent status of 1 wins over forced, and forced wins over a stored
        // purpose consents value. Only a result of 0 shows the dialog.
        when {
            privacy.consentStatus == 1 -> result = 5
            forced -> result = 0
            Services.gppData.purposeConsents != null -> result = 3
            testMode || privacy.regulation == null -> {
                Log.println(Log.WARN, "AdSdk", "Consent Flow: Debugging geography $geography")
                // In test mode or with no regulation, geography 1 falls back to the default status
                // and any other geography completes with 4.
                result = if (geography == 1) privacy.defaultStatus else 4
            }
            !privacy.isGdprRequired() && !privacy.isCcpaRequired() -> result = 4
            else -> result = privacy.defaultStatus
        }

        // Zero means the dialog has to be shown
        if (result == 0) {
            try {
                // Without an activity the method returns with no dialog and no completion call.
                val activity = resolveActivity() ?: return
                val view = try {
                    ConsentPlatformFactory.createBottomSheet(activity)
                } catch (ignored: Throwable) {
                    GdprDialog(activity).apply {
                        setCancelable(false)
                        blocking = true
                        setContentView(ResourceIds.consentLayout)
                        ensureBehavior()
                        // ensureBehavior() must run first, or this forced non-null access throws,
                        // and that error is caught by the outer handler.
                        val sheetBehavior = behavior!!
                        sheetBehavior.expandable = false
                        sheetBehavior.setState(3)
                    }
                }
                setupDialog(view, activity)
                view.show()
                // The field is assigned only after show() succeeds, so a failure leaves it null.
                dialog = view
            } catch (ex: Throwable) {
                Log.println(
                    Log.ERROR,
                    "AdSdk",
                    "Consent Flow: Create GDPR dialog failed" + ExceptionUtils.describe(ex, StringBuilder(": "))
                )
                dismissDialog()
                // The base complete is called directly because the dialog has just been dismissed.
                super.complete(10)
            }
        } else {
            dismissDialog()
            super.complete(result)
        }
    }

    /**
     * Completion from outside this class also closes any open dialog before the result is passed
     * on.
     */
    override fun complete(result: Int) {
        dismissDialog()
        super.complete(result)
    }

    private fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (ignored: IllegalArgumentException) {
        } catch (ex: Throwable) {
            Log.println(Log.WARN, "AdSdk", Services.consentFlow.logTag + ": Dismiss dialog failed: " + ex)
        }

        dialog = null
    }

    private fun setupDialog(dialog: Dialog, activity: Activity) {
        val privacyText = dialog.findViewById<TextView>(ViewIds.privacyText)
        if (privacyText != null) {
            val url = privacyPolicyUrl
            // A null or empty policy URL is replaced with the built-in default link.
            val privacyPolicyUrl = if (url == null || url.length <= 0)
                "https://privacy.example/privacy-policy/"
            else
                url
            // The sentence starts with the app's label and embeds the policy link as an HTML
            // anchor.
            privacyText.text = Html.fromHtml(
                activity.packageManager.getApplicationLabel(activity.applicationInfo).toString() +
                        " personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you." +
                        " Refer to our <a href=\"" +
                        privacyPolicyUrl +
                        "\">Privacy Policy</a> for details.",
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
            )
            // The link movement method makes the anchor in the text clickable.
            privacyText.movementMethod = LinkMovementMethod.getInstance()
        }

        // The accept button has to be in the layout, while the privacy text, opt-out text and info
        // container are each optional.
        val acceptButton = dialog.findViewById<Button>(ViewIds.acceptButton)!!
        acceptButton.setOnClickListener(this)
        // Clearing the tint keeps the theme from recoloring the custom drawable set below.
        acceptButton.backgroundTintList = null

        // Draw a round button
        val dm = activity.resources.displayMetrics
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(Color.rgb(66, 133, 244))
        // A radius of 20 dp is rounded to whole pixels, so density 3.0 gives 60.5, which becomes
        // 60.
        background.cornerRadius = (20 * dm.density + .5f).toInt().toFloat()
        acceptButton.background = background

        val optOutText = dialog.findViewById<TextView>(ViewIds.optOutText)
        if (optOutText != null) {
            optOutText.setOnClickListener(this)
            // Under the "ccpa" regulation the opt-out label is replaced with the CCPA string
            // resource.
            if (Services.privacy.regulation == "ccpa") {
                optOutText.text = optOutText.resources.getText(StringIds.ccpaOptOut)
            }
        }

        val infoRows = dialog.findViewById<LinearLayout>(ViewIds.infoContainer)
        if (infoRows != null) {
            infoRows.addView(
                createInfoRow(
                    activity,
                    "You would like a personalized ad experience",
                    IconIds.personalizedAds
                )
            )
            infoRows.addView(
                createInfoRow(
                    activity,
                    "You help to keep our content free for everyone",
                    IconIds.freeContent
                )
            )

            // The third row's wording depends on whether the regulation is "ccpa".
            if (Services.privacy.regulation == "ccpa") {
                infoRows.addView(
                    createInfoRow(
                        activity,
                        "You authorize the sale or sharing of device information",
                        IconIds.deviceData
                    )
                )
            } else {
                infoRows.addView(
                    createInfoRow(
                        activity,
                        "You authorize the store or access to device information",
                        IconIds.deviceData
                    )
                )
            }
        }
    }

    override fun onClick(view: View?) {
        // Only the accept button and the opt-out text map to a status, and a null view or any
        // other id is ignored.
        if (view == null) return
        val status = when (view.id) {
            ViewIds.acceptButton -> 1
            ViewIds.optOutText -> 2
            else -> return
        }
        // Disabling the view stops a second click from completing again before the dialog closes.
        view.isEnabled = false
        dismissDialog()
        super.complete(status)
    }
}
