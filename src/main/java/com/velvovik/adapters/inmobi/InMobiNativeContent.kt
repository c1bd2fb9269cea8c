/*
 * Maps a loaded InMobiNative into the mediation native ad model. Text, icon, rating, price, store
 * and media hints are read from the ad and its custom JSON content at construction. The media view
 * is created lazily and cached, then filled after layout with InMobi's primary view, which also
 * refines the aspect ratio. Rendering, detaching, clicks, expiry and destroy are passed on to the
 * native ad.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdListener
import com.velvovik.sdk.nativead.NativeAssets
import com.inmobi.ads.InMobiNative

class InMobiNativeContent(
    private val nativeAd: InMobiNative
) : MediationNativeAd() {

    private var mediaLayout: FrameLayout? = null

    init {
        headline = nativeAd.adTitle
        body = nativeAd.adDescription
        callToAction = nativeAd.adCtaText
        hasVideoContent = nativeAd.isVideo == true
        // An empty or missing icon URL leaves iconUri null.
        iconUri = nativeAd.adIconUrl?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        mediaContentAspectRatio = 1.9050859f

        nativeAd.customAdContent?.let { customAdContent ->
            starRating = customAdContent.opt("rating")?.toString()?.toDoubleOrNull()
            price = customAdContent.opt("price")?.toString()
            // Only the key's presence is checked, not its value.
            if (customAdContent.has("package_name")) {
                store = "Google Play"
            }

            customAdContent.optJSONObject("screenshots")?.let { screenshots ->
                screenshots.optDouble("aspectRatio").takeIf {
                    !it.isNaN()
                }?.let {
                    mediaContentAspectRatio = it.toFloat()
                }

                mediaImageUri = screenshots.opt("url")?.toString()?.takeIf { it.isNotEmpty() }
                    ?.let { Uri.parse(it) }
            }

            // Read after screenshots, so for video ads the video ratio overrides the screenshot
            // ratio.
            if (hasVideoContent) {
                customAdContent.optJSONObject("video")?.let { screenshots ->
                    screenshots.optDouble("aspectRatio").takeIf {
                        !it.isNaN()
                    }?.let {
                        mediaContentAspectRatio = it.toFloat()
                    }
                }
            }
        }

        if (starRating == null) {
            // A zero adRating is treated as no rating, so starRating stays null.
            starRating = nativeAd.adRating.toDouble().takeIf { it != 0.0 }
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        return null
    }

    override fun createMediaContentView(context: Context): View? {
        // Repeated calls return the cached layout and ignore the new context, until destroy clears
        // the cache.
        return mediaLayout ?: FrameLayout(context)
            .apply {
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Posted so the layout has a measured width by the time the primary view is
                // requested at that width.
                post {
                    val mainView = nativeAd.getPrimaryViewOfWidth(context, null, this, width)
                    if (mainView != null) {
                        addView(mainView)
                        // Layout params of 640 by 360 give a ratio of about 1.78; a height of zero
                        // or less leaves the ratio unchanged.
                        if (mainView.layoutParams.height > 0) {
                            val aspectRatio = mainView.layoutParams.width.toFloat() /
                                    mainView.layoutParams.height
                            mediaContentAspectRatio = aspectRatio
                        }
                    }
                }
            }
            .also {
                mediaLayout = it
            }
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
        mediaLayout = null
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || !nativeAd.isReady
    }

    override fun onClick(view: View) {
        nativeAd.reportAdClickAndOpenLandingPage()
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAssets) {
        nativeAd.pause()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        // Clicks on the asset views are handled by this ad, and then the native ad resumes.
        overrideClickHandling(assets.clickableViews)
        nativeAd.resume()
    }
}
