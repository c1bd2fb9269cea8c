package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ads.AdSize
import com.velvovik.internal.content.nativead.NativeAdRenderer

/** A view that a native ad renders into: the app's own asset views or the SDK's templates. */
open class RenderableNativeAd @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), NativeAssets {

    var headlineView: TextView? = null
    var bodyView: TextView? = null
    var callToActionView: TextView? = null
    var advertiserView: TextView? = null
    var storeView: TextView? = null
    var priceView: TextView? = null
    var adLabelView: TextView? = null
    var reviewCountView: TextView? = null
    var iconView: ImageView? = null
    var adChoicesView: CASChoicesView? = null
    var mediaView: CASMediaView? = null
    var starRatingView: View? = null

    internal val renderer = NativeAdRenderer(context)

    init {
        // The renderer's container is the first child, so the views the app adds stay on bind.
        renderer.attachContainer(this)
    }

    /** Replaces the content with the SDK's template for a slot of this size in dp; call before setNativeAd. */
    fun setAdTemplateSize(size: AdSize) = renderer.updateLayoutForSize(this, size)

    /** Shows the ad in the asset views; null unbinds the shown ad. */
    fun setNativeAd(ad: NativeAdBase?) = renderer.applyState(this, ad)

    /** The text, icon and rating views that are set; the media and AdChoices views handle their own clicks. */
    override val clickableViews: MutableList<View>
        get() = listOfNotNull<View>(
            headlineView, bodyView, callToActionView, advertiserView, storeView, priceView,
            reviewCountView, iconView, starRatingView
        ).toMutableList()

    /** A view bound while detached is tracked once it is attached. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        renderer.onViewAttached(this)
    }
}
