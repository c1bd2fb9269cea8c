/*
 * Binds native ad assets into views. setTextOrHide fills a text asset and collapses the view when
 * there is no text. initAttributes reads the media view's size limits from XML and adds a
 * placeholder label only in the layout editor. bindMediaContent swaps the CASMediaView's child for
 * the ad's own media view and hides the container when the media area is too short or no view is
 * produced. Otherwise it attaches an impression tracker and copies the aspect ratio and scale
 * type.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.bindImpressionTracker
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.android.CASViewStyle
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.NativeAssets
import com.velvovik.sdk.nativead.RenderableNativeAd

internal fun TextView.setTextOrHide(text: String?) {
    // Any click listener already on the view is removed, so the text view carries no click handler
    // after binding.
    if (hasOnClickListeners()) {
        setOnClickListener(null)
    }
    this.text = text
    // Null and empty text both give GONE, so the view takes no layout space: "" hides it, "Buy"
    // shows it.
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

internal fun CASMediaView.initAttributes(
    context: Context,
    attrs: AttributeSet?
) {
    context.theme.obtainStyledAttributes(
        attrs,
        CASViewStyle.attrs,
        0,
        0
    ).apply {
        try {
            // An absent attribute defaults to Int.MAX_VALUE, which puts no XML limit on that
            // dimension.
            maxWidth = getDimensionPixelSize(CASViewStyle.maxWidthAttr, Int.MAX_VALUE)
            maxHeight = getDimensionPixelSize(CASViewStyle.maxHeightAttr, Int.MAX_VALUE)
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            recycle()
        }
    }

    // Layout-editor preview only: a full-size placeholder label.
    if (isInEditMode) {
        addView(
            TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Media View"
                gravity = Gravity.CENTER
            },
            MATCH_PARENT,
            MATCH_PARENT
        )
    }
}

internal fun CASMediaView.bindMediaContent(adContent: MediationNativeAd, assets: NativeAssets?) {
    // Clearing first means each bind leaves at most the new media view as the only child.
    removeAllViews()
    if (assets is RenderableNativeAd) {
        assets.renderer.mediaInfo?.let { metrics ->
            if (metrics.height() < adContent.mediaContentHeightRequired) {
                visibility = View.GONE
                return
            }
            // For areas taller than 300, the width becomes MATCH_PARENT under CENTER_CROP and
            // WRAP_CONTENT otherwise; reassigning layoutParams makes the view apply the change.
            if (metrics.height() > 300) {
                layoutParams?.apply {
                    width =
                        if (imageScaleType == ImageView.ScaleType.CENTER_CROP) MATCH_PARENT else WRAP_CONTENT
                    layoutParams = this
                }
            }
        }
    }
    val mediaView = adContent.createMediaContentView(context)
    // A null view hides the container; the info log appears only when logging is enabled and the
    // ad still has a listener.
    if (mediaView == null) {
        visibility = View.GONE
        if (Services.isLoggingEnabled()) {
            adContent.listener?.let { listener ->
                Log.println(
                    Log.INFO,
                    "CAS.AI",
                    listener.logTag + ": MediaContentView is null"
                )
            }
        }
        return
    }
    bindImpressionTracker(mediaView, adContent)
    // The container takes its aspect ratio from the ad content rather than from the media view.
    aspectRatio = adContent.mediaContentAspectRatio
    (mediaView as? ImageView)?.let {
        // The scale type is applied only when the media view is an ImageView; other view types
        // keep their own.
        it.scaleType = imageScaleType
    }
    // A media view kept by the ad may still sit in the view it was rendered into before.
    mediaView.removeFromParent()
    addView(mediaView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // Visibility is set last because the earlier exits leave the container GONE.
    visibility = View.VISIBLE
}
