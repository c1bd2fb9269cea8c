/*
 * Renders a mediation native ad into a RenderableNativeAd host by choosing and inflating a layout
 * template for the ad size, then filling its text, icon, AdChoices, media and star rating slots,
 * and reporting the impression once the host is attached. updateLayoutForSize must run before
 * bindAd, because it reassigns the slot references that bindAd fills. Every template lives inside
 * one FrameLayout container owned by the renderer. boundAd holds the mediation ad on screen,
 * renderedAd holds its wrapper, and needsTracking links bindAd to trackView so that the render and
 * impression path runs at most once per bind.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import ads.AdError
import ads.AdNetwork
import ads.AdSize
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.loadImage
import com.velvovik.internal.LogUtils
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.SdkExecutor
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.NativeAdBase
import com.velvovik.sdk.nativead.RenderableNativeAd
import com.velvovik.sdk.nativead.StarRatingView
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

/**
 * The host reaches this renderer through view.renderer, which is how applyState unbinds an ad from
 * the view it was last rendered into.
 */
internal class NativeAdRenderer(context: Context) : LogTagged {

    /**
     * Every template is inflated into this container, and it is re-added to the host whenever it
     * loses its parent; the network's onRenderedInView and onDetachFromView receive it as the
     * second argument.
     */
    private val container = FrameLayout(context)
    private var boundAd: MediationNativeAd? = null
    private var renderedAd: NativeAdImpl? = null

    /**
     * Set at the end of each bindAd and cleared by trackView's first pass or by applyState, so a
     * bind yields at most one render and impression.
     */
    private var needsTracking: Boolean = false

    /**
     * The trackView call does nothing unless a bind is waiting for attachment.
     */
    fun onViewAttached(view: RenderableNativeAd) {
        trackView(view)
        // The host is marked selected 2000 ms later and held by the scheduled block until then.
        SdkExecutor.schedule(2000) { markSelected(view) }
        if (!view.isHardwareAccelerated) {
            Log.println(
                Log.WARN, "CAS.AI",
                "Native Ad View: Attached to non-hardware accelerated window: some native ad views require hardware accelerated Activities to render properly."
            )
        }
    }

    /**
     * The flag is cleared before any check, so a lost listener or an expired ad is not retried on
     * the next attach.
     */
    fun trackView(view: RenderableNativeAd) {
        if (!needsTracking) return
        needsTracking = false
        val ad = boundAd ?: return
        val listener = ad.listener
        if (listener == null) {
            // The log uses the ad's own sourceName when sourceId is 32, and the AdNetwork name for
            // any other id.
            Log.println(
                Log.WARN, "CAS.AI",
                "Native Ad View > " +
                    (if (ad.sourceId == 32) ad.sourceName else AdNetwork.getName(ad.sourceId)) +
                    ": Track Native Ad View skipped with mediation ad listener lost"
            )
            return
        }
        // An expired ad reports onAdExpired and skips both rendering and the impression.
        if (ad.isExpired()) {
            listener.onAdExpired(ad)
            return
        }

        try {
            // The host is recorded in the wrapper's renderedView, so a later applyState can unbind
            // this ad from it.
            ad.onRenderedInView(view, container, view, listener)
            renderedAd?.let {
                it.renderedView.reference = WeakReference(view)
            }
        } catch (e: UnsupportedOperationException) {
            // An UnsupportedOperationException is reported as AdError code 0, and any other
            // throwable is wrapped in a LoadException. Neither catch returns, so the container
            // check and onAdImpression below still run.
            listener.onAdFailed(ad, AdError(0, "The ad may have already been destroyed"))
        } catch (e: Throwable) {
            listener.onAdFailed(ad, LoadException(e.message ?: "The Native ad render failed", e))
        }

        // If the render step left the container without a parent, it goes into the host's first
        // child when that child is a ViewGroup, otherwise into the host. A foreign parent gets a
        // transparent background.
        val parentContainer = container.parent as? ViewGroup
        if (parentContainer == null) {
            val child = view.getChildAt(0) as? ViewGroup
            if (child != null) {
                child.addView(container)
            } else {
                view.addView(container)
            }
        } else if (parentContainer !== view) {
            // Parent container unknown should not have background
            parentContainer.setBackgroundColor(0)
        }
        // Listener
        listener.onAdImpression(ad)
    }

    private fun markSelected(view: RenderableNativeAd) {
        view.isSelected = true
    }

    // Layout Container
    private var adSize: AdSize? = null

    /** The template's slot in dp, which the media must fit; null until a size is set. */
    val mediaInfo: Rect? get() = adSize?.let { Rect(0, 0, it.width, it.height) }

    /**
     * Each dimension that is WRAP_CONTENT in current becomes the adSize pixel value, or stays
     * WRAP_CONTENT while no size is set, and any other value becomes MATCH_PARENT. For example,
     * current of MATCH_PARENT by WRAP_CONTENT with a 320x50 size gives MATCH_PARENT by
     * getHeightPixels of 50. A null current gives MATCH_PARENT for both dimensions.
     */
    fun createLayoutParams(current: ViewGroup.LayoutParams?): FrameLayout.LayoutParams {
        return current?.let {
            val context = container.context
            FrameLayout.LayoutParams(
                if (it.width == FrameLayout.LayoutParams.WRAP_CONTENT) adSize?.getWidthPixels(context)
                    ?: FrameLayout.LayoutParams.WRAP_CONTENT
                else FrameLayout.LayoutParams.MATCH_PARENT,
                if (it.height == FrameLayout.LayoutParams.WRAP_CONTENT) adSize?.getHeightPixels(context)
                    ?: FrameLayout.LayoutParams.WRAP_CONTENT
                else FrameLayout.LayoutParams.MATCH_PARENT
            )
        } ?: FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    // - Bind
    fun bindAd(view: RenderableNativeAd, ad: MediationNativeAd?, adChoicesPlacement: Int) {
        // The previous ad is detached through unbindAd, with its onDetachFromView, before the new
        // one is stored.
        boundAd?.let {
            unbindAd(view, it)
        }
        boundAd = ad

        // - Reset Clickable State
        if (view.hasOnClickListeners())
            view.setOnClickListener(null)
        for (child in view.clickableViews) {
            if (child.hasOnClickListeners())
                child.setOnClickListener(null)
        }

        // When the container is not a direct child, every other child of the host is dropped and
        // the container becomes its only child.
        if (container.parent !== view) {
            view.removeAllViewsInLayout()
            view.requestLayout()
            container.removeFromParent()
            view.addView(container)
        }

        // - Header TextViews
        view.headlineView?.setTextOrHide(ad?.headline)
        view.bodyView?.setTextOrHide(ad?.body)
        view.callToActionView?.setTextOrHide(ad?.callToAction)
        view.advertiserView?.setTextOrHide(ad?.advertiser)
        view.storeView?.setTextOrHide(ad?.store)
        view.priceView?.setTextOrHide(ad?.price)
        view.adLabelView?.setTextOrHide(ad?.adLabel)
        view.reviewCountView?.setTextOrHide(ad?.reviewCount)

        // - Icon Image
        view.iconView?.let { iconView ->
            if (iconView.contentDescription == null) {
                iconView.contentDescription = "Ads icon"
            }
            // A pending Picasso load on the icon is cancelled, on the UI thread only, so a stale
            // image cannot land on the new ad. A shared Picasso is built lazily from the
            // application context and cached in Services. Any failure, including a null context at
            // the !!, is logged rather than thrown.
            runCatching {
                if (SdkExecutor.isUiThread()) {
                    val picasso = Services.picasso ?: Picasso.Builder(
                        Services.contextService.getContext()!!.applicationContext
                    ).build().also {
                        Services.picasso = it
                    }
                    picasso.cancelRequest(iconView)
                }
            }.onFailure {
                LogUtils.log(
                    "Service: Failed to cancel load image",
                    ExceptionUtils.describe(it, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }

            // A drawable takes precedence, then a URI other than null or Uri.EMPTY loaded through
            // loadImage; with neither, the icon is GONE. setImageDrawable(null) clears the old
            // image first.
            val iconDrawable = ad?.icon
            iconView.setImageDrawable(iconDrawable)
            if (iconDrawable != null) {
                iconView.visibility = View.VISIBLE
            } else {
                val iconUrl = ad?.iconUri
                if (iconUrl != null && iconUrl != Uri.EMPTY) {
                    iconView.visibility = View.VISIBLE
                    loadImage(iconUrl, iconView)
                } else {
                    iconView.visibility = View.GONE
                }
            }
        }

        // - Choice View
        val adChoicesView = view.adChoicesView ?: CASChoicesView(view.context).also {
            view.adChoicesView = it
            container.addView(it)
        }
        // Placement 0 maps to top-left, 2 to bottom-right and 3 to bottom-left. Any other value,
        // including NativeAdRequest's default of 1, maps to top-right.
        adChoicesView.setGravity(
            when (adChoicesPlacement) {
                0 -> Gravity.TOP or Gravity.LEFT
                2 -> Gravity.BOTTOM or Gravity.RIGHT
                3 -> Gravity.BOTTOM or Gravity.LEFT
                else -> Gravity.TOP or Gravity.RIGHT
            }
        )
        // The old content is cleared on every bind, but visibility is set to VISIBLE only when the
        // ad returns content; otherwise it stays as it was.
        runCatching {
            // Cleanup choice-view
            adChoicesView.removeAllViews()
            // Bind content
            if (ad != null) {
                ad.createAdChoicesContentView(adChoicesView.context)?.let {
                    it.removeFromParent()
                    adChoicesView.addView(it)
                    adChoicesView.visibility = View.VISIBLE
                }
            }
        }.onFailure {
            LogUtils.log(
                "Service: Create Ad Choices Content View",
                ExceptionUtils.describe(it, StringBuilder(": ")), Log.ERROR, "CAS.AI"
            )
        }

        // - Media View
        view.mediaView?.let { mediaView ->
            runCatching {
                // A null ad empties the media view instead of binding it.
                if (ad != null) {
                    mediaView.bindMediaContent(ad, view)
                } else {
                    mediaView.removeAllViews()
                }
            }.onFailure {
                LogUtils.log(
                    "Service: Create Ad Media View",
                    ExceptionUtils.describe(it, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }
        }

        // - Star Rating View
        val rating: Double? = if (ad != null) {
            var starRating = ad.starRating
            val adSize = view.renderer.adSize
            if (adSize != null) {
                val mediaView = view.mediaView
                if (starRating != null && adSize.height < 250 && adSize.width < 450
                    && (ad.advertiser != null || ad.store != null)
                    && mediaView != null && mediaView.visibility == View.VISIBLE
                ) {
                    // - Remove stars when media view is visible
                    starRating = null
                }
                if (adSize.height < 50) {
                    view.findViewById<View>(R.id.cas_native_body_container)?.let {
                        it.visibility = if (ad.body.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
            starRating
        } else null

        // StarRatingView takes the Double and RatingBar takes a Float; any other view type is
        // shown with no value set.
        view.starRatingView?.let { starRatingView ->
            if (rating == null) {
                starRatingView.visibility = View.GONE
            } else {
                starRatingView.visibility = View.VISIBLE

                when (starRatingView) {
                    is StarRatingView -> {
                        starRatingView.setRating(rating)
                    }
                    is RatingBar -> {
                        starRatingView.rating = rating.toFloat()
                    }
                }
            }
        }

        // - Track View
        needsTracking = true
        if (view.isAttachedToWindow) {
            trackView(view)
        }
    }

    /**
     * Nothing happens unless ad is the same instance as boundAd, so unbinding a stale ad leaves
     * the current one alone. Errors from the network's detach are logged.
     */
    fun unbindAd(view: RenderableNativeAd, ad: MediationNativeAd?) {
        runCatching {
            if (boundAd === ad) {
                boundAd = null
                ad?.onDetachFromView(view, container, view)
            }
        }.onFailure {
            Log.println(
                Log.ERROR, "CAS.AI",
                "Native Ad View: Detach from view error" + ExceptionUtils.describe(it, StringBuilder(": "))
            )
        }
    }

    /**
     * The container must have no parent here, since ViewGroup.addView throws for a child that
     * already has one.
     */
    fun attachContainer(view: RenderableNativeAd) {
        // - Add the dynamic Container
        view.addView(container)
    }

    /**
     * An equal size returns early, which keeps the current template and its bound content.
     * Otherwise the first child, when it is not the container, and the container itself get params
     * derived from the host's params.
     */
    fun updateLayoutForSize(view: RenderableNativeAd, adSize: AdSize) {
        if (this.adSize == adSize) return
        this.adSize = adSize

        val current = view.layoutParams
        view.getChildAt(0)?.let {
            if (it !== container) {
                it.layoutParams = createLayoutParams(current)
            }
        }
        container.layoutParams = createLayoutParams(current)

        // The height buckets are under 50 for 3, 50 to 89 for 0, 90 to 199 for 1, and 200 and up
        // for 2. Buckets 0 and 1 share the adapt template but get different text sizes below; for
        // example, 320x50 falls in bucket 0 and 300x250 in bucket 2.
        val sizeIndex = when {
            adSize.height < 50 -> 3
            adSize.height < 90 -> 0
            adSize.height < 200 -> 1
            else -> 2
        }

        // - Update Layout View
        val res = when (sizeIndex) {
            3 -> R.layout.cas_native_ad_view_minimalist
            2 -> {
                // A tall size at least 350x500 gets md_horizontal, and a wide size at least
                // 500x350 gets md_vertical. For example, 360x640 gets md_horizontal, while 300x250
                // is wide but too narrow and falls to universal.
                val isTall = adSize.height >= adSize.width
                if (isTall && adSize.width >= 350 && adSize.height >= 500)
                    R.layout.cas_native_ad_md_horizontal
                else if (!isTall && adSize.width >= 500 && adSize.height >= 350)
                    R.layout.cas_native_ad_md_vertical
                else R.layout.cas_native_ad_md_universal
            }
            else -> R.layout.cas_native_ad_adapt
        }

        // The view is left holding the container alone, and the container the new template alone,
        // so the lookups below find the template's views.
        view.removeAllViews()
        container.removeAllViews()
        LayoutInflater.from(view.context).inflate(res, container, true)
        view.addView(container)

        // - Update Layout Id
        view.adChoicesView = view.findViewById(R.id.cas_native_choices)
        view.headlineView = view.findViewById(R.id.cas_native_headline)
        view.bodyView = view.findViewById(R.id.cas_native_body)
        // The tint is removed so the drawable's blue shows. Radii are converted from dp and
        // rounded to whole pixels, for example 20 at density 2.75 gives 55.5, which becomes 55.
        view.callToActionView = view.findViewById<Button>(R.id.cas_native_call_to_action)?.apply {
            backgroundTintList = null
            background = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                setColor(Color.rgb(66, 133, 244))
                cornerRadius = (20 * view.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
            }
        }
        view.priceView = view.findViewById(R.id.cas_native_price)
        // The label gets a transparent fill with a 1 dp blue outline and 2 dp corners.
        view.adLabelView = view.findViewById<TextView>(R.id.cas_native_ad_label)?.apply {
            background = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                setColor(Color.TRANSPARENT)
                cornerRadius = (2 * view.context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                setStroke(
                    (1 * view.context.resources.displayMetrics.density + 0.5f).toInt(),
                    Color.rgb(66, 133, 244)
                )
            }
        }
        view.advertiserView = view.findViewById(R.id.cas_native_advertiser)
        view.storeView = view.findViewById(R.id.cas_native_store)
        view.iconView = view.findViewById(R.id.cas_native_icon)
        view.mediaView = view.findViewById(R.id.cas_native_media)
        view.starRatingView = view.findViewById(R.id.cas_native_star_rating)
        view.reviewCountView = view.findViewById(R.id.cas_native_review_count)

        val background = view.findViewById<LinearLayout>(R.id.cas_native_background)
        // Both md templates get a dark host with a translucent black panel with 18 dp corners;
        // every other template gets a white host.
        if (res == R.layout.cas_native_ad_md_horizontal
            || res == R.layout.cas_native_ad_md_vertical
        ) {
            view.setBackgroundColor(Color.rgb(50, 50, 50))

            val context = view.context
            background?.background = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                setColor(Color.argb(104, 0, 0, 0))
                cornerRadius = (18 * context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
            }

            // md_vertical caps the media width at 72% of the ad width, for example 1000 px becomes
            // 720.
            if (res == R.layout.cas_native_ad_md_vertical) {
                view.mediaView?.apply {
                    maxWidth = (adSize.getWidthPixels(context) * 0.72f).toInt()
                }
            }
        } else {
            view.setBackgroundColor(Color.WHITE)
        }

        // For heights under 200, the media is cropped and the icon width is set to the ad height
        // in pixels.
        if (sizeIndex != 2) {
            // - Small sizes customize
            view.mediaView?.imageScaleType = ImageView.ScaleType.CENTER_CROP

            view.iconView?.apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams = layoutParams.also {
                    it.width = adSize.getHeightPixels(view.context)
                }
            }

            // Bucket 1 uses a 20 sp headline, 17 sp price, body, action and small labels, and a
            // 160 dp action width cap. Buckets 0 and 3 set the small labels to 9 sp.
            val dpSize = if (sizeIndex == 1) {
                17f.also {
                    view.headlineView?.textSize = 20f
                    view.priceView?.textSize = it
                    view.bodyView?.textSize = it
                    view.callToActionView?.apply {
                        textSize = it
                        val density = view.context.resources.displayMetrics.density
                        maxWidth = (160f * density + 0.5f).toInt()
                    }
                }
            } else 9f
            // - scale titles
            view.adLabelView?.textSize = dpSize
            view.advertiserView?.textSize = dpSize
            view.storeView?.textSize = dpSize
            view.reviewCountView?.textSize = dpSize
        }
    }

    fun applyState(view: RenderableNativeAd, ad: NativeAdBase?) {
        // A tracking pass left over from an earlier bind is cancelled before rebinding.
        needsTracking = false
        // The previous ad may have rendered into another view, so that view is the one unbound.
        renderedAd?.let {
            // A cleared weak reference skips the unbind.
            val prevView = it.renderedView.reference?.get() as RenderableNativeAd?
            if (prevView != null) {
                it.renderedView.reference = null
                prevView.renderer.unbindAd(prevView, it.content)
            }
        }
        if (ad is NativeAdImpl) {
            renderedAd = ad
            bindAd(view, ad.content, ad.adChoicesPlacement)
        } else { // Unlink Ad
            // The unlink case clears both references without calling onDetachFromView on this
            // view.
            renderedAd = null
            boundAd = null
        }
    }

    // LogTagged
    override val logTag: String get() = "Native Ad View"

}
