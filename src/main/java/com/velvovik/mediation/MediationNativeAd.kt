package com.velvovik.mediation

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.bindImpressionTracker
import com.velvovik.internal.loadImage
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.sdk.nativead.NativeAssets

/** A loaded native ad of a source: its texts and images, and how it binds to the app's views. */
abstract class MediationNativeAd : AdBase() {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var advertiser: String? = null
    var store: String? = null
    var price: String? = null
    var adLabel: String? = null
    var reviewCount: String? = null
    /** Out of 5; null when the source gives none. */
    var starRating: Double? = null
    var icon: Drawable? = null
    var iconUri: Uri? = null
    var mediaImageUri: Uri? = null
    var hasMediaContent: Boolean = false
    var hasVideoContent: Boolean = false
    /** Width over height of the media; 0 when unknown. */
    var mediaContentAspectRatio: Float = 0f
    /** The least slot height the media needs to be shown. */
    var mediaContentHeightRequired: Int = 0

    /** The source's AdChoices view, or null for none. */
    open fun createAdChoicesContentView(context: Context): View? = null

    /** The media view: by default an image loaded from mediaImageUri, or null without one. */
    open fun createMediaContentView(context: Context): View? {
        val uri = mediaImageUri ?: return null
        return ImageView(context).also { loadImage(uri, it) }
    }

    /** Binds the ad to the rendered view; the listener hears its events. */
    abstract fun onRenderedInView(view: ViewGroup, container: ViewGroup, assets: NativeAssets, listener: AdListener)

    /** Unbinds the ad from the view: its asset views stop opening the ad. */
    open fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAssets) {
        for (asset in assets.clickableViews) asset.setOnClickListener(null)
    }

    /** Called once the tracked view stayed visible long enough to count. */
    open fun onViewImpression(view: View) {}

    /** A small "i" label that opens the privacy URL, when there is one, on click. */
    fun createAdChoicesContent(context: Context, url: String?): View = TextView(context).apply {
        text = "i"
        gravity = Gravity.CENTER
        setTextColor(Color.GRAY)
        if (!url.isNullOrEmpty()) setOnClickListener {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** Routes clicks on the views to this ad when it handles clicks itself, else reports them to the listener. */
    fun overrideClickHandling(views: List<View>) {
        val handler = this as? View.OnClickListener ?: View.OnClickListener { listener?.onAdClicked(this) }
        for (view in views) view.setOnClickListener(handler)
    }

    /** Counts the ad's view impression by the view's visibility: see onViewImpression. */
    fun overrideImpressionHandling(view: View) {
        bindImpressionTracker(view, this)
    }
}
