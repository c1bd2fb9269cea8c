/*
 * Wraps a loaded Campaign as a mediation native ad. The constructor copies text, image URIs,
 * drawables and the media aspect ratio from the campaign, and the image-load callbacks finish the
 * pending request once. Rendering registers the view with the bid handler if there is one, else
 * with the plain handler. For video ads with a media view, it also schedules a task that re-adds
 * the media view if playback has not started within restoreTimeoutMs; onVideoStart and detaching
 * cancel that task. destroy releases the media view, both handlers and the campaign, after which
 * isExpired reports true.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.api.AdListener
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.nativead.NativeAssets
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice
import config.SdkConfig
import ads.AdError

class MintegralNativeAd(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAd(23, request.unitId),
    OnMBMediaViewListener, OnImageLoadListener {

    private var mediaView: MBMediaView? = null
    private var campaign: Campaign? = ad
    private var request: MediationNativeAdRequest? = request

    private var timeoutJob: ScheduledTask? = null
    private val muteVideo: Boolean
    private val restoreTimeoutMs: Int

    init {
        muteVideo = request.isVideoMuted()
        // Falls back to 500 ms when the request has no such parameter.
        restoreTimeoutMs = request.getIntParameter("native_restore_ms", 500)

        headline = ad.appName
        body = ad.appDesc
        callToAction = ad.adCall
        starRating = ad.rating
        reviewCount = ad.numberRating
        adLabel = null
        if (hasValidText(ad.iconUrl)) {
            iconUri = Uri.parse(ad.iconUrl)
        }
        if (hasValidText(ad.imageUrl)) {
            mediaImageUri = Uri.parse(ad.imageUrl)
        }
        icon = ad.iconDrawable
        mediaImage = ad.bigDrawable
        val isCampaignEx = ad is CampaignEx
        hasVideoContent = if (isCampaignEx) hasValidText((ad as CampaignEx).videoUrlEncode) else false
        mediaContentAspectRatio = 16f / 9f
        mediaContentHeightRequired = 0
        // A parseable videoResolution forces video content on, otherwise a parseable imageSize
        // forces it off. If neither parses, the video-URL result and the 16:9 default stay.
        if (isCampaignEx) {
            ad as CampaignEx
            if (parseAspectRatio(ad.videoResolution)) {
                hasVideoContent = true
            } else if (parseAspectRatio(ad.imageSize)) {
                hasVideoContent = false
            }
        }
    }

    /**
     * For "1280x720" the ratio becomes 1280/720, about 1.78, and it returns true. Text that does
     * not split into exactly two parts, or whose parts are not numbers, returns false and leaves
     * the ratio unchanged.
     */
    private fun parseAspectRatio(text: String?): Boolean {
        return try {
            // Resolution parsing example: 1280x720
            val resol = if (!text.isNullOrEmpty())
                text.split('x')
            else emptyList()
            if (resol.size == 2) {
                mediaContentAspectRatio = resol[0].toFloat() / resol[1].toFloat()
                true
            } else false
        } catch (ignored: Throwable) {
            false
        }
    }

    // Re-adds the media view to its parent when the video has not started in time
    private fun restoreMediaView() {
        // The task has fired, so its handle is dropped before anything else.
        timeoutJob = null

        val media = mediaView ?: return
        var parent: ViewGroup? = media.parent as? ViewGroup

        if (parent == null) {
            return
        }
        // Removing and re-adding the view keeps it in the same parent but detaches and attaches it
        // again, placing it last among the parent's children.
        parent.removeView(media)
        parent.addView(media)
    }

    private fun hasValidText(value: String?): Boolean {
        // Blank text and the literal text "null" both count as missing.
        return !value.isNullOrBlank() && value != "null"
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val ad = campaign ?: return null
        return MBAdChoice(context).apply {
            setCampaign(ad)
        }
    }

    /**
     * The media view is built once and cached, so repeated calls return the same instance. Returns
     * null when the campaign was already cleared.
     */
    override fun createMediaContentView(context: Context): View? {
        val media = mediaView
        if (media == null) {
            val ad = campaign ?: return null

            return MBMediaView(context).apply {
                setVideoSoundOnOff(!muteVideo)
                setOnMediaViewListener(this@MintegralNativeAd)
                setAllowVideoRefresh(false)
                setNativeAd(ad)
                mediaView = this
            }
        }
        return media
    }

    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null
        // Each field is cleared before its listener is removed and it is released, so a second
        // destroy finds null and does nothing.
        bidNativeHandler?.apply {
            bidNativeHandler = null
            setAdListener(null)
            bidRelease()
        }
        nativeHandler?.apply {
            nativeHandler = null
            setAdListener(null)
            release()
        }
        campaign = null
    }

    override fun isExpired(): Boolean = super.isExpired() || campaign == null

    /**
     * For type 2 the icon is refreshed. If an image URI exists but no large drawable yet, a
     * large-image load starts and a later callback finishes the request. Type 3 stores the large
     * drawable, and any other type just completes. Clearing request after success makes every
     * later callback return early.
     */
    override fun loadSuccess(loadImage: Drawable?, type: Int) {
        val request = request ?: return
        val ad = campaign
        if (ad == null) {
            request.onFail(AdError(0, "Loaded ad is lost"))
            return
        }
        when (type) {
            2 -> {
                icon = ad.iconDrawable
                if (mediaImageUri != null && mediaImage == null) {
                    ad.loadImageUrlAsyncWithBlock(this)
                    return
                }
            }

            3 -> mediaImage = ad.bigDrawable
        }
        request.onSuccess(this)
        this.request = null
    }

    override fun loadError(error: String?) {
        // An image failure still completes the load: type 100 matches no branch, so the ad is
        // reported as loaded without that image.
        loadSuccess(null, 100)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        // After destroy the campaign is null and rendering throws.
        val ad = campaign ?: throw UnsupportedOperationException()

        if (mediaView != null && hasVideoContent) {
            timeoutJob = SdkExecutor.schedule(restoreTimeoutMs) { restoreMediaView() }
        }

        val clicks = assets.clickableViews
        // When a bid handler exists its registerView result is non-null, so the plain handler is
        // used only when there is no bid handler.
        bidNativeHandler?.registerView(view, clicks, ad)
            ?: nativeHandler?.registerView(view, clicks, ad)
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAssets) {
        // A pending restore must not touch a view that is being detached.
        timeoutJob?.cancel()
        timeoutJob = null
        val ad = campaign ?: return
        bidNativeHandler?.unregisterView(null, assets.clickableViews, ad)
        nativeHandler?.unregisterView(null, assets.clickableViews, ad)
    }

    override fun onVideoStart() {
        listener?.apply {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: On Video Start")
            }
        }
        // Playback started in time, so the restore is no longer needed.
        timeoutJob?.cancel()
        timeoutJob = null
    }

    override fun onEnterFullscreen() {
    }

    override fun onExitFullscreen() {
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        // Only video clicks are forwarded. Fullscreen and redirection callbacks below are left
        // empty.
        listener?.onAdClicked(this)
    }

    override fun onStartRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
    }
}
