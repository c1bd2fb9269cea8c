// Stand-in for the exchange's rendering library: AdRenderingUtils, a video renderer that reads
// the media file from a VAST document and plays it in a VideoView.
package com.velvovik.adapters.exchange.api.rendering

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.rendering.views.video.BaseVideoView
import com.velvovik.adapters.exchange.rendering.views.video.VideoModel
import com.velvovik.adapters.exchange.rendering.views.video.VideoRenderView

/**
 * A video ad view. load reads the VAST on the main thread, then
 * adds a VideoRenderView for its media file and calls
 * onVideoComplete, or calls onVideoError.
 * A click on the video goes to the click-video listener.
 */
class AdRenderingUtils(context: Context, config: RenderConfig) : FrameLayout(context) {

    private val main = Handler(Looper.getMainLooper())
    private var listener: BaseVideoView? = null
    private var clickListener: View.OnClickListener? = null
    private var autoPlay = false
    private var playRequested = false

    /**
     * The player, once a load succeeded.
     */
    var renderView: VideoRenderView? = null
        private set

    fun setVideoViewListener(listener: BaseVideoView?) {
        this.listener = listener
    }

    fun setOnClickVideoListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    /**
     * With autoplay, playing starts when the view is attached.
     */
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun load(config: RenderConfig, vastTag: String) {
        main.post {
            val model = try {
                VideoModel.fromVast(vastTag)
            } catch (e: Exception) {
                listener?.onVideoError(this, ExchangeException("Invalid VAST: ${e.message}"))
                return@post
            }
            if (model == null) {
                listener?.onVideoError(this, ExchangeException("No media file in VAST"))
                return@post
            }
            val view = VideoRenderView(context, model)
            view.setOnClickListener { clickListener?.onClick(this) }
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            renderView = view
            if (playRequested) view.start()
            listener?.onVideoComplete(this, AdDetails())
        }
    }

    /**
     * Plays now, or as soon as the load succeeds.
     */
    fun start() {
        playRequested = true
        renderView?.start()
    }

    /**
     * Pauses and takes this view out of its parent.
     */
    fun detach() {
        playRequested = false
        renderView?.pause()
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Drops a pending load, stops playing and drops the listeners.
     */
    fun destroy() {
        main.removeCallbacksAndMessages(null)
        renderView?.stopPlayback()
        renderView = null
        removeAllViews()
        listener = null
        clickListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoPlay) start()
    }
}
