/*
 * Adapts a Pangle native ad to MediationNativeAd. The constructor copies the title, text, button
 * label, icon and media flags from the SDK data, and the two create methods supply the ad logo
 * view and the media view. onRenderedInView then registers the rendered views, so the SDK reports
 * clicks and impressions back through this object to the listener.
 */
package com.velvovik.adapters.pangle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.nativead.NativeAssets
import java.util.ArrayList
import kotlin.math.roundToInt

internal class PangleNativeAd(
    private val nativeAd: PAGNativeAd,
    placementId: String
) : MediationNativeAd(24, placementId), PAGNativeAdInteractionListener {

    init {
        // Assets are read once, during construction, and later changes to the SDK data are not
        // copied.
        nativeAd.nativeAdData.let { data ->
            headline = data.title
            body = data.description
            callToAction = data.buttonText
            // An icon without an image URL leaves iconUri null.
            iconUri = data.icon?.imageUrl?.let { Uri.parse(it) }
            setAdLabel(null)
            hasVideoContent = data.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo
            mediaContentHeightRequired = 0
            // Media is reported only when the SDK gives a media view, the same view that
            // createMediaContentView returns.
            hasMediaContent = data.mediaView != null
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // Returns null when the SDK data has no logo view.
        val adLogoView = nativeAd.nativeAdData?.adLogoView ?: return null
        // For example, at density 2.0 the logo is 50 by 30 pixels, and at 2.75 it is 69 by 41
        // after rounding.
        val density = context.resources.displayMetrics.density
        // Ad logo is sized 25x15 dp
        adLogoView.layoutParams = FrameLayout.LayoutParams(
            (25.0f * density).roundToInt(),
            (density * 15.0f).roundToInt()
        )
        return adLogoView
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.nativeAdData?.mediaView
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdShowed() {
        listener?.onAdShown(this)
    }

    override fun onAdDismissed() {
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        // Only the one call-to-action view, if present, goes in this list, while clickableViews
        // are passed separately.
        val callToActionView = ArrayList<View>()
        assets.callToActionView?.let {
            callToActionView.add(it)
        }

        // This object is registered as the interaction listener, so onAdClicked and onAdShowed can
        // fire only after the ad has been rendered into a view.
        nativeAd.registerViewForInteraction(
            view,
            assets.clickableViews,
            callToActionView,
            null,
            this
        )
    }
}
