/*
 * Adapts a Google NativeAd to the mediation native ad model. Construction copies the text, icon
 * and media fields, and a wrapper bridge set later can override the media fields and take over ad
 * choices, expiry and the render and detach hooks. On render, the host's container is moved inside
 * a new NativeAdView, the asset views are registered, and setNativeAd runs last; detach moves the
 * container back. After destroy, isExpired returns true and rendering fails with NOT_READY.
 */
package com.velvovik.adapters.google

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdListener
import com.velvovik.sdk.nativead.NativeAssets
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdException
import ads.AdError
import ads.AdNetwork
import config.SdkConfig
import java.lang.ref.WeakReference

class GoogleNativeAd(ad: NativeAd) : MediationNativeAd() {

    // Native ad delivered by the mediated wrapper, if any
    private val wrappedAd: MediationNativeAd?
        get() = wrapper?.getAd() as? MediationNativeAd

    private var nativeAd: NativeAd? = ad
    private var wrapper: MediationAdBridge? = null
    private var mediaContentView: View? = null

    init {
        headline = ad.headline
        body = ad.body
        callToAction = ad.callToAction
        starRating = ad.starRating
        advertiser = ad.advertiser
        store = ad.store
        price = ad.price
        adLabel = "Ad"

        ad.icon?.let {
            icon = it.drawable
            iconUri = it.uri
        }

        hasMediaContent = false
        val mediaContent = ad.mediaContent
        // SDK media content takes priority over the image list, and it is the only branch that
        // sets hasVideoContent.
        if (mediaContent != null) {
            mediaContentAspectRatio = mediaContent.aspectRatio
            hasVideoContent = mediaContent.hasVideoContent()
            hasMediaContent = true
            mediaImage = mediaContent.mainImage
        } else {
            ad.images.firstOrNull()?.let {
                hasMediaContent = true
                mediaImage = it.drawable
                mediaImageUri = it.uri
                mediaContentAspectRatio = it.scale.toFloat()
                // A scale of 0 or 1 is treated as giving no ratio, so the drawable's intrinsic
                // size is used instead. For example, 1200x628 gives about 1.91.
                if (mediaContentAspectRatio == 0f || mediaContentAspectRatio == 1f)
                    mediaImage?.let { drawable->
                        mediaContentAspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                    }
            }
        }

        // A media height of 120 is required only when the media content has video; otherwise 0 is
        // required.
        mediaContentHeightRequired = if (hasVideoContent) 120 else 0
    }

    override fun createAdChoicesContentView(context: Context): View {
        wrappedAd?.let {
            return it.createAdChoicesContentView(context)
        }
        val adChoices = AdChoicesView(context)
        // 20 density units converted to pixels; for example, a density of 2.0 gives a 40x40 view.
        val size = (context.resources.displayMetrics.density * 20f).toInt()
        adChoices.layoutParams = FrameLayout.LayoutParams(size, size)
        return adChoices
    }

    override fun createMediaContentView(context: Context): View? {
        // The view is created once and cached. onRenderedInView reads this cache, so media is
        // registered only if this method ran before rendering.
        if (mediaContentView == null) {
            val mediaContent = nativeAd?.mediaContent
            mediaContentView = if (mediaContent != null) {
                val mediaView = MediaView(context)
                mediaView.setMediaContent(mediaContent)
                mediaView
            } else super.createMediaContentView(context)
        }
        return mediaContentView
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
        wrapper?.destroyAd()
        wrapper = null
    }

    override fun isExpired(): Boolean {
        if (super.isExpired() || nativeAd == null) return true
        val ad = wrapper?.getAd()
        // If the wrapped content is expired, this ad counts as expired too. The message is logged
        // only in debug mode and only when a listener is set.
        if (ad != null && ad.isExpired()) {
            val listener = listener
            if (listener != null && SdkConfig.settings.debugMode) {
                // Source 32 logs this ad's own sourceName; others take their name from AdNetwork.
                val sourceName = if (sourceId == 32) this.sourceName
                else AdNetwork.getName(sourceId)
                Log.println(Log.DEBUG, "CAS.AI", "${listener.logTag} > $sourceName: Content in Wrapper is Expired")
            }
            return true
        }
        return false
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets
    ) {
        (view.getChildAt(0) as? NativeAdView)?.let { nativeAdView ->
            try {
                wrappedAd?.onDetachFromView(nativeAdView, container, assets)
            } catch (e: Throwable) {
                // Errors from the wrapped ad do not stop the detach
            }
            // The NativeAdView is added by onRenderedInView. This restores the earlier layout by
            // putting the container back directly under view.
            view.removeView(nativeAdView)
            (container.parent as? ViewGroup)?.removeView(container)
            view.addView(container)
        }
    }

    @Throws(NativeAdException::class)
    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        val ad = nativeAd
        if (ad == null) {
            listener.onAdFailed(this, AdError.NOT_READY)
            return
        }
        // The container must leave its parent before it is added to the new NativeAdView, which
        // takes its place in view.
        view.removeView(container)

        val nativeAdView = NativeAdView(view.context)
        nativeAdView.addView(container)
        view.addView(nativeAdView)

        // Only non-null asset views are assigned, so missing assets leave the NativeAdView slots
        // unset.
        if (assets.headlineView != null) nativeAdView.headlineView = assets.headlineView
        if (assets.bodyView != null) nativeAdView.bodyView = assets.bodyView
        if (assets.callToActionView != null) nativeAdView.callToActionView = assets.callToActionView
        if (assets.iconView != null) nativeAdView.iconView = assets.iconView
        if (assets.advertiserView != null) nativeAdView.advertiserView = assets.advertiserView
        if (assets.storeView != null) nativeAdView.storeView = assets.storeView
        if (assets.priceView != null) nativeAdView.priceView = assets.priceView
        if (assets.starRatingView != null) nativeAdView.starRatingView = assets.starRatingView
        (assets.adChoicesView?.getChildAt(0) as? AdChoicesView)?.let { choices ->
            nativeAdView.adChoicesView = choices
        }
        // A cached MediaView becomes the media view and takes the host's scale type unless that is
        // CENTER_INSIDE. An ImageView from the base class becomes the image view. Anything else is
        // not registered.
        assets.mediaView?.let { media ->
            when (val mediaContentView = mediaContentView) {
                is MediaView -> {
                    nativeAdView.mediaView = mediaContentView
                    if (media.imageScaleType != ImageView.ScaleType.CENTER_INSIDE)
                        mediaContentView.setImageScaleType(media.imageScaleType)
                }
                is ImageView -> nativeAdView.imageView = mediaContentView
                else -> {}
            }
        }

        // A weak reference, so the bridge does not keep the listener reachable.
        wrapper?.setListenerRef(WeakReference(listener))
        wrappedAd?.onRenderedInView(nativeAdView, container, assets, listener)

        // Binding comes last, after every available asset view has been assigned.
        nativeAdView.setNativeAd(ad)
    }

    fun setWrapper(wrapper: MediationAdBridge?) {
        this.wrapper = wrapper
        // When the wrapper supplies a native ad, its media fields, review count and label replace
        // the values copied in init, and a null label falls back to "Ad".
        wrappedAd?.let {
            mediaContentHeightRequired = it.mediaContentHeightRequired
            mediaContentAspectRatio = it.mediaContentAspectRatio
            hasMediaContent = it.hasMediaContent
            mediaImage = it.mediaImage
            mediaImageUri = it.mediaImageUri
            reviewCount = it.reviewCount
            adLabel = it.adLabel ?: "Ad"
        }
    }

}
