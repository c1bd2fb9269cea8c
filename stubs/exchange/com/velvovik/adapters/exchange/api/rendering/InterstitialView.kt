// Stand-in for the exchange's rendering library: InterstitialView, an interstitial shown as a
// plain full-screen Dialog with the bid's markup as text and a "Close" button.
package com.velvovik.adapters.exchange.api.rendering

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.rendering.bidding.Bid
import com.velvovik.adapters.exchange.rendering.bidding.InterstitialViewListener
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import java.lang.ref.WeakReference

/**
 * An interstitial. load takes the bid's markup; showing puts this
 * view, with the markup and a "Close" button, in a full-screen
 * dialog. A click on the markup calls onAdClicked, and "Close"
 * dismisses the dialog and calls onAdClosed.
 */
class InterstitialView(context: Context) : FrameLayout(context) {

    private val main = Handler(Looper.getMainLooper())
    private val content = TextView(context)
    private var listener: InterstitialViewListener? = null
    private var markup: String? = null
    private var dialog: Dialog? = null

    /**
     * Keeps the activity the ad is shown for.
     */
    val activityBinder = ActivityBinder()

    /**
     * Holds the settings of the next show.
     */
    val settingsProvider = SettingsProvider()

    class ActivityBinder {
        private var activity: WeakReference<Activity>? = null

        fun bind(activity: Activity) {
            this.activity = WeakReference(activity)
        }
    }

    class SettingsProvider {
        val currentSettings = Settings()
    }

    /**
     * Settings of a show; only carried in this plain form.
     */
    class Settings {
        var isVast: Boolean = false
        var extras: Any? = null
    }

    init {
        content.setTextColor(Color.WHITE)
        content.setOnClickListener { listener?.onAdClicked(this) }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val close = Button(context)
        close.text = "Close"
        close.setOnClickListener { dialog?.dismiss() }
        addView(
            close,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
        )
        setPubBackGroundOpacity(1f)
    }

    fun setInterstitialViewListener(listener: InterstitialViewListener?) {
        this.listener = listener
    }

    /**
     * Opacity, 0 to 1, of the black background behind the markup.
     */
    fun setPubBackGroundOpacity(opacity: Float) {
        val alpha = Math.round(opacity.coerceIn(0f, 1f) * 255)
        setBackgroundColor(Color.argb(alpha, 0, 0, 0))
    }

    /**
     * Takes the bid's markup and calls onAdLoaded on the main
     * thread. Blank markup calls onRenderFailed with "No bids".
     */
    fun load(config: RenderConfig, bid: Bid) {
        main.post {
            if (bid.adm.isBlank()) {
                listener?.onRenderFailed(this, ExchangeException("No bids: the ad markup is empty"))
            } else {
                markup = bid.adm
                content.text = bid.adm
                listener?.onAdLoaded(this)
            }
        }
    }

    fun showFullscreen(activity: Activity) {
        present(activity)
    }

    /**
     * A VAST ad is shown like any other here: its markup as text.
     */
    fun showVast(activity: Activity, config: RenderConfig) {
        present(activity)
    }

    /**
     * Closes a shown ad without callbacks and drops the listener.
     */
    fun destroy() {
        main.removeCallbacksAndMessages(null)
        listener = null
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Shows the dialog and calls onAdImpression. Without loaded
     * markup, calls onRenderFailed instead. Ignored while shown.
     */
    private fun present(activity: Activity) {
        if (dialog != null) return
        if (markup == null) {
            listener?.onRenderFailed(this, ExchangeException("No ad loaded to show"))
            return
        }
        (parent as? ViewGroup)?.removeView(this)
        val shown = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        shown.setCancelable(false)
        shown.setContentView(this)
        shown.setOnDismissListener {
            dialog = null
            listener?.onAdClosed(this, AdDetails())
        }
        dialog = shown
        shown.show()
        listener?.onAdImpression(this)
    }
}
