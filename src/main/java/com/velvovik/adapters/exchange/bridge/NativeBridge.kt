/*
 * Adapts a parsed NativeAdResponse into a mediation native ad. The constructor copies the text and
 * image assets; when a video renderer is present, it marks video content and takes the video's
 * aspect ratio. Once the ad is rendered in a view, a click opens the click URL or the fallback and
 * sends the click trackers once. An impression sends the impression trackers one at a time through
 * onResult, then reports loaded to the listener.
 */
package com.velvovik.adapters.exchange.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.api.rendering.AdRenderingUtils
import com.velvovik.adapters.exchange.nativead.NativeAdResponse
import com.velvovik.adapters.exchange.rendering.utils.helpers.IntentHelper
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.api.NativeClickListener
import com.velvovik.sdk.nativead.NativeAssets

internal class NativeBridge(data: NativeAdResponse) : MediationNativeAd(), NativeClickListener {

    private val videoView: AdRenderingUtils? = data.renderer
    private var mediaView: View? = null

    private val clickUrl = data.clickUrl
    private val clickTrackerUrls = data.clickTrackers
    private val impressionTrackerUrls = data.impressionTrackers

    private val adChoicesUrl = data.privacy
    private val fallbackUrl = data.fallbackUrl


    init {
        headline = data.title
        // Each asset is read from the data values by fixed index. The first index in each chain
        // that yields a value wins, and a short list gives null rather than throwing.
        body = data.dataValues.getOrNull(2)
            ?: data.dataValues.getOrNull(10)
            ?: data.dataValues.getOrNull(9)
            ?: data.dataValues.getOrNull(0)
        callToAction = data.dataValues.getOrNull(12)
        advertiser = data.dataValues.getOrNull(1)
            ?: data.dataValues.getOrNull(11)
            ?: data.dataValues.getOrNull(8)
        price = data.dataValues.getOrNull(7)
            ?: data.dataValues.getOrNull(6)
        // A rating that does not parse as a number becomes null instead of failing the ad.
        starRating = data.dataValues.getOrNull(3)?.toDoubleOrNull()
        reviewCount = data.dataValues.getOrNull(4)
            ?: data.dataValues.getOrNull(5)

        // An empty icon URL leaves the icon unset instead of parsing an empty Uri.
        iconUri = data.iconImage?.url?.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        hasMediaContent = false
        data.mainImage?.let { media ->
            val mediaUrl = media.url
            if (mediaUrl.isNotEmpty()) {
                hasMediaContent = true
                mediaImageUri = Uri.parse(mediaUrl)
                // The ratio needs a width above zero and a non-zero height; for example, 1200x628
                // gives about 1.91.
                if (media.width > 0) {
                    if (media.height != 0) {
                        mediaContentAspectRatio = media.width.toFloat() / media.height
                    }
                }
            }
        }

        // A video renderer overrides the image: it forces both content flags, and its metadata
        // ratio replaces the image ratio when both video sides are positive.
        videoView?.let { videoView ->
            hasMediaContent = true
            hasVideoContent = true
            videoView.setOnClickVideoListener(this)

            videoView.renderView?.let { renderView ->
                renderView.videoModel?.metadata?.let { metadata ->
                    if (metadata.height > 0 && metadata.width > 0) {
                        mediaContentAspectRatio = metadata.width.toFloat() / metadata.height
                    }
                }
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View {
        return createAdChoicesContent(context, adChoicesUrl)
    }

    override fun createMediaContentView(context: Context): View? {
        // With video, the renderer itself is the media view and starts playing on its own.
        // Otherwise the base class's view is created once and then reused.
        videoView?.let {
            it.setAutoPlay(true)
            return it
        }

        if (mediaView == null) {
            mediaView = super.createMediaContentView(context)
        }
        return mediaView
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAssets) {
        super.onDetachFromView(view, container, assets)
        videoView?.detach()
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup, assets: NativeAssets, listener: AdListener
    ) {
        val clickableViews = assets.clickableViews
        // With video, the activity is bound and playback starts. Only when there is no video is
        // the image media view added to the clickable views.
        videoView?.let {
            val activity = listener.contextService.activity
            if (activity != null) {
                it.renderView?.bindActivity(activity)
            }
            it.start()
        } ?: mediaView?.let {
            clickableViews += it
        }
        overrideClickHandling(clickableViews)
        overrideImpressionHandling(view)
    }

    override fun onResult(url: String) {
        fireTrackers()
    }

    override fun onClick(view: View?) {
        // Trackers and the click callback fire only if some URL opened. The tracker list is then
        // cleared, so later clicks do not send the trackers again.
        if (view != null && openClickUrl(view)) {
            if (clickTrackerUrls.isNotEmpty()) {
                for (url in clickTrackerUrls) {
                    MediationLogger.trackUrl(url, null)
                }
                clickTrackerUrls.clear()
            }
            listener?.onAdClicked(this)
        }
    }

    override fun onViewImpression(view: View) {
        fireTrackers()
    }

    override fun destroy() {
        super.destroy()
        videoView?.destroy()
    }

    /**
     * Tries the click URL first, then a non-empty fallback URL. An exception from either attempt
     * is swallowed, and the method returns false.
     */
    private fun openClickUrl(view: View): Boolean {
        val context = view.context
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
            IntentHelper.openIntent(context, intent)
            return true
        } catch (e: Exception) {
            if (!fallbackUrl.isNullOrEmpty()) {
                try {
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                    IntentHelper.openIntent(context, fallbackIntent)
                    return true
                } catch (ignore: Exception) {
                }
            }
            return false
        }
    }

    private fun fireTrackers() {
        // One tracker URL is sent at a time, and its answer (onResult) sends the next. With none
        // left, onAdLoaded is called instead.
        impressionTrackerUrls.removeFirstOrNull()?.let {
            MediationLogger.trackUrl(it, this)
        } ?: run {
            listener?.onAdLoaded(this)
        }
    }

}
