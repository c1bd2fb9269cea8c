// Stand-in for the exchange's rendering library: BannerView, a banner showing the bid's markup
// as text.
package com.velvovik.adapters.exchange.api.rendering

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.rendering.bidding.BannerBidListener
import com.velvovik.adapters.exchange.rendering.bidding.Bid
import java.lang.ref.WeakReference

/**
 * A banner that shows its markup in a TextView. A click on it
 * calls onBannerClicked; attach and detach call onAdVisible and
 * onAdHidden.
 */
class BannerView(context: Context, config: RenderConfig) : FrameLayout(context) {

    private val main = Handler(Looper.getMainLooper())
    private val content = TextView(context)
    private var listener: BannerBidListener? = null
    private var videoActivity: WeakReference<Activity>? = null

    init {
        content.setOnClickListener { listener?.onBannerClicked() }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The activity for video ads; only kept, as this plain banner
     * plays no video.
     */
    fun setActivityForVideo(activity: Activity) {
        videoActivity = WeakReference(activity)
    }

    /**
     * Shows adMarkup, or the bid's markup when it is null, on the
     * main thread. Blank markup calls onBannerError with "No bids".
     */
    fun load(bid: Bid, listener: BannerBidListener, adMarkup: String?) {
        this.listener = listener
        main.post {
            val markup = adMarkup ?: bid.adm
            if (markup.isBlank()) {
                listener.onBannerError(ExchangeException("No bids: the ad markup is empty"))
            } else {
                content.text = markup
            }
        }
    }

    /**
     * Drops a pending load, the listener and the content.
     */
    fun destroy() {
        main.removeCallbacksAndMessages(null)
        listener = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onAdVisible()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listener?.onAdHidden()
    }
}
